/*
 * Builds and saves a unit-price comparison record for a bid-clearing setting. It reuses the record
 * that matches the setting, analysis dimension and tab key, or creates one, then rebuilds its
 * "dataentry" tree from the first tender list bill's relis_specialprjtpl records: summary rows,
 * detail lines and fee rows for the tagged fee fields. Each tender list bill is then read in list
 * order; its values are keyed by dot-joined full names, gathered into maps shared across bills,
 * and one "subentry" row per bill is added to every tree row. A base price per row is then chosen
 * by the setting's base column (lowest, second lowest, trimmed average or one named bill),
 * deviations are written, row ids are regenerated and the record is saved. Full-name strings are
 * the only join between tree rows and bill values, so the naming in the tree builder and in the
 * bill readers must stay identical.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.enums.BillStatusEnum;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.common.util.NumberUtil;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

/**
 * Stateless helper: every member is static and passes its working state through the maps and
 * collections given as arguments.
 */
public class ReUnitPriceComServiceHelper {
	/**
	 * 结算清标的标底价配置-- >更新工单价比较
	 */
	public static DynamicObject updateUnitPriceFromBidClearSetting(DynamicObject bidClearSetting, String analysisDime, String tabKeyId) {
		// The tender bill order returned here matters later: the first bill shapes the tree, and
		// list order sets each bill's position in the per-line value lists.
		List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting); //获取招标清单表
		// With no tender bills there is nothing to compare.
		if (tenListBillIdList.isEmpty()) {
			// Callers get null rather than an empty record when there are no tender bills, so they
			// must check for it.
			return null;
		}
		// Holds either a BaseColumnEnum value (lowest, second lowest, average) or the id of one
		// tender list bill as text; setStanColByBaseVal picks the branch from it.
		String baseColumn = bidClearSetting.getString("basecolumn"); //标底列
		// 获取对象
		String entityId = MetaDataUtil.getEntityId("npbm", "unitpricecompare");
		// Only the id is fetched to test whether a record already exists for this setting,
		// dimension and tab; the full record is loaded by pk below.
		DynamicObject unitPriceIdLoad = BusinessDataServiceHelper.loadSingle(entityId, "id", new QFilter[] {
				new QFilter("bidclearsettingid", "=", bidClearSetting.getPkValue().toString()),
				new QFilter("analysisdime", "=", analysisDime),
                new QFilter("tabentrykey", "=", tabKeyId)});
		Date now = new Date();
		// The same user id and timestamp are used for creator and modifier, so a new record shows
		// one consistent time.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject unitPriceCom = null;
		if (unitPriceIdLoad != null) {
			unitPriceCom = BusinessDataServiceHelper.loadSingle(unitPriceIdLoad.getPkValue(), entityId);
		} else {
            // createNewUnitPriceCom fills the dimension and tab key from the setting, and the two
            // sets below overwrite them with the arguments, so the lookup above finds this record
            // on the next call.
            unitPriceCom = createNewUnitPriceCom(bidClearSetting, entityId, now, userId);
            unitPriceCom.set("analysisdime", analysisDime);
            unitPriceCom.set("tabentrykey", tabKeyId);
		}
		// 获取dataentry分录
		DynamicObjectCollection dataEntryColl = unitPriceCom.getDynamicObjectCollection("dataentry");
		// The entry is rebuilt from scratch on each call, so nothing from the previous comparison
		// survives. The tree below takes its shape only from the first bill's templates, and tree
		// rows are later matched to each bill by full name.
		dataEntryColl.clear();
		// 获取招标清单的工单价
		DynamicObject[] specialPrjs = getSpecialPrjs(tenListBillIdList.get(0));
		// 投标列表头创建--->有下级
		DynamicObjectCollection dataEntry = setTreeEntryData(specialPrjs, dataEntryColl);
		// 投标列表字段赋值 & 标底字段赋值
		setTenderList(dataEntry, tenListBillIdList, baseColumn, bidClearSetting);

		// 单据中的所有ID都必须替换
		replacePrimaryKey(dataEntry);

		// 其他赋值
       	updateOtherData(unitPriceCom, bidClearSetting, now, userId);
		// replacePrimaryKey runs only after setTenderList because the base-price rollups match
		// "pid" to "id" using the source pks copied into the tree rows.
		SaveServiceHelper.save(new DynamicObject[] { unitPriceCom });
		return unitPriceCom;
	}
	/**
	 * 单据中的所有ID都必须替换
	 */
	protected static void replacePrimaryKey(DynamicObjectCollection dataEntryColl) {
		// Gives every row a newly generated long id and a 1-based seq, recording old pk text to
		// new id, then remaps each nonzero pid through that map. Two passes let a child be
		// remapped even when its parent comes later in the collection. Example: rows with pk 500
		// (pid 0) and 501 (pid 500) end with the second row's pid set to the id generated for the
		// first; pid 0 marks a root and is left alone.
		Map <String, Long> idMap = new HashMap <String, Long>();
		for (int i = 0; i < dataEntryColl.size(); i++) {
			DynamicObject dataEntryRow = (DynamicObject) dataEntryColl.get(i);
			String oldPkValue = dataEntryRow.getPkValue().toString();
			long genLongId = ORM.create().genLongId(dataEntryRow.getDataEntityType());
			idMap.put(oldPkValue, genLongId);
			dataEntryRow.set("id", genLongId);
			dataEntryRow.set("seq", i + 1);
		}
		for (DynamicObject dataEntryRow : dataEntryColl) {
			long pid = dataEntryRow.getLong("pid");
			if (pid != 0) {
				dataEntryRow.set("pid", idMap.get(String.valueOf(pid)));
			}
		}
	}
	/**
	 * 其他赋值
	 */
	public static void updateOtherData(DynamicObject unitPriceCom, DynamicObject bidClearSetting, Date now,
			long userId) {
		// 修改人与时间
		unitPriceCom.set("modifier", userId);
		// Every setentry row whose analysis dimension is LISTUNITPRICE has its four
		// reasonable-deviation bounds copied; with several such rows the last one wins, and with
		// none the record keeps its earlier bounds.
		unitPriceCom.set("modifytime", now);
		// 合理偏差设置下载与上限
		// (遍历分析纬度注意是否有清单单价 如果有记录,没有则不记录)
		DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
		for (DynamicObject setEntryRow : setEntryColl) {
			if (StringUtils.equals(AnalysisDimeEnum.LISTUNITPRICE.getValue(),
					setEntryRow.getString("setentry_analysisdime"))) {
				unitPriceCom.set("reabiaslowlow", setEntryRow.get("setentry_reabiaslowlow"));
				unitPriceCom.set("reasonablelow", setEntryRow.get("setentry_reasonablelow"));
				unitPriceCom.set("reasonablehigh", setEntryRow.get("setentry_reasonablehigh"));
				unitPriceCom.set("reabiashighhigh", setEntryRow.get("setentry_reabiashighhigh"));
			}
		}
	}
	/**
	 * 查询招标清单的工单价
	 */
	protected static DynamicObject[] getSpecialPrjs(Long tenListBillId) {
		// Returns the fully loaded relis_specialprjtpl records whose listbill equals the given id.
		List<QFilter> list = new ArrayList <QFilter>();
		list.add(new QFilter("listbill", "=", tenListBillId));
		return getData(list, "relis_specialprjtpl");
	}
	/**
	 * 通用查询公用方法
	 */
	protected static DynamicObject[] getData(List<QFilter> qFilters, String entityName) {
		// Two-step load: the first query returns only ids that match the filters, and the second
		// loads those pks with the entity's full type so every field and entry is present. No
		// matches gives an empty array.
		DynamicObject[] datas = BusinessDataServiceHelper.load(entityName, "id", qFilters.toArray(new QFilter[qFilters.size()]));
		Object[] projectPk = Arrays.stream(datas).map(DataEntityBase::getPkValue).collect(Collectors.toList()).stream().toArray(Object[]::new);
		datas = BusinessDataServiceHelper.load(projectPk, EntityMetadataCache.getDataEntityType(entityName));
		return datas;
	}
	/**
	 * 投标列表创建
	 */
	protected static DynamicObjectCollection setTreeEntryData(DynamicObject[] specialPrjtpls, DynamicObjectCollection dataEntryColl) {
		// Appends each template's rows to dataEntryColl using that template's own fee tags, and
		// returns the same collection it was given.
		for (DynamicObject specialPrjtpl : specialPrjtpls) {
			// ③根据招标清单引用关系和工程专业,带出分录表头字段设置中的表头字段（基础列打上了标识的）(包财务费用)合价汇总明细
			List<String> headSettingFieldTag = getHeadSettingFieldTag(specialPrjtpl);
			// ④A到①进行分录渲染,逻辑处理
			DynamicObjectCollection subEntryDatas = specialPrjtpl.getDynamicObjectCollection("dataentry");
			buildTreeBillData(dataEntryColl, subEntryDatas, headSettingFieldTag);
		}
		return dataEntryColl;
	}
	/**
	 * 根据招标清单引用关系和工程专业,带出分录表头字段设置中的表头字段
	 */
	protected static List <String> getHeadSettingFieldTag(DynamicObject specialPrjtpl) {
		// ③根据招标清单引用关系和工程专业,带出分录表头字段设置中的表头字段（基础列打上了标识的）(包财务费用)合价汇总明细
		List <String> headSettingFieldTag = new ArrayList <String>();
		// Loads the template's listbill with only its setentry fields, keeps setentry rows of tab
		// type "C" whose specialty project matches the template's, and adds each head-setting
		// fieldtag that judgePropertyName accepts, prefixed with "subentry_". Example: tags
		// "laborfee" and "taxes" give "subentry_laborfee" and "subentry_taxes". Several matching
		// setentry rows can add the same name twice.
		long listBillId = specialPrjtpl.getLong("listbill");
		// 招标清单表单列表设置查询
		DynamicObject listBill = BusinessDataServiceHelper.loadSingle(listBillId, "relis_tenlistbill", String.join(",", "setentry", "setentry_tabtype","setentry_headsetting","setentry_specialtyproject"));
		DynamicObjectCollection senEntry = listBill.getDynamicObjectCollection("setentry");
		for (DynamicObject setEntryRow : senEntry) {			
			String tabType = setEntryRow.getString("setentry_tabtype");
			if(!"C".equals(tabType)) {
				continue;
			}
			// The pk is compared as text with the template's specialtyproject id, so both sides go
			// through string form.
			Object curEntryRowSpePrjId = setEntryRow.getDynamicObject("setentry_specialtyproject").getPkValue();
			Long curSpePrjId = specialPrjtpl.getLong("specialtyproject");
			if(!StringUtils.equals(curEntryRowSpePrjId.toString(), String.valueOf(curSpePrjId))) {
				continue;
			}
			// 分录表头字段设置
			DynamicObjectCollection headSettings = setEntryRow.getDynamicObjectCollection("setentry_headsetting");
			for (DynamicObject headSetting : headSettings) {
				DynamicObject baseData = headSetting.getDynamicObject("fbasedataid");
				String fieldTag = baseData.getString("fieldtag");
				//获取到指定的分录属性
				if(judgePropertyName(fieldTag)) {
					headSettingFieldTag.add(subentryIden()+fieldTag);
				}
			}
		}
		return headSettingFieldTag;
	}
	
	/**
	 * Prefix that turns a head-setting field tag into the property name used on detail lines.
	 */
	protected static String subentryIden() {
		return "subentry_";
	}
	/**
	 * 刷新树形节点与字段(只刷新合价明细费用)
	 */
	protected static void buildTreeBillData(DynamicObjectCollection entryEntity, DynamicObjectCollection subEntryDatas, List <String> headSettingFieldTag) {
		// 获取分形合价分录数据
		for (DynamicObject subEntryData : subEntryDatas) {
			// For each source row, adds a summary row; leaf rows also get one row per detail line,
			// plus fee rows under leaf lines. Level is 1 when the name equals the full name,
			// otherwise the count of dot segments, so "A.B.C" gives 3.
			Boolean isLeaf = (Boolean) subEntryData.get("dataentry_isleaf");
			String fullName = subEntryData.getString("dataentry_fullname");
			String subName = subEntryData.getString("dataentry_name");
			int level = 0; 
			if(StringUtils.equals(subName,fullName)) {
				level = 1;
			}else {
				String[] fullNameArr = fullName.split("\\.");
				level = fullNameArr.length;
			}
			// 单位工程一级行刷新
			buildUnitPriceSubProTree(subEntryData, entryEntity,level);
			if (!isLeaf) {
				continue;
			}
			// 明细子行
			DynamicObjectCollection suberEntryDatas = subEntryData.getDynamicObjectCollection("subentry");
			// 获取父级分录的ID
			String suberParentId = subEntryData.getPkValue().toString();
			// Every detail row of this leaf gets the leaf's pk as pid whatever its own nesting;
			// nesting shows only in its level and full name.
			for (DynamicObject suberEntryData : suberEntryDatas) {
				/** 三级明细动创建 **/
				String suberFullName = "" ; 
				// setTenLastLine builds full names with the same rules, and the two must agree or
				// bill values will not reach these rows.
				String parent = suberEntryData.getString("subentry_parentid");
				
				String number = suberEntryData.getString("subentry_number");
				// A line with parent "0" takes the last segment of its number: leaf full name
				// "A.B" with number "01.03" gives "A.B.03". Nested lines get their ancestors' last
				// segments prepended by detailLineFullName.
				if("0".equals(parent)) {
					if (number.contains(".")) {
						String [] split = number.split("\\.");
						suberFullName = fullName + "." + split[split.length-1];
					}else {
						suberFullName = fullName + "." + number;
					}
				}else {
					String[] splitNumber = number.split("\\.");
					suberFullName = fullName + "." + detailLineFullName(parent, suberEntryDatas,splitNumber[splitNumber.length-1]);
				}
				// 树形组合创建明细行
				buildUnitPriceDetailedLine(suberEntryData, suberParentId, entryEntity, suberFullName, level, headSettingFieldTag);
			}
		}
	}
	
	/**
	 * Prepends the last segment of the number of the parent row and of each row above it. With
	 * parent "01.02" (whose parent is "01") and number "03" the result is "01.02.03". If no row has
	 * the parent's pk, number comes back unchanged.
	 */
	protected static String detailLineFullName(String parent,DynamicObjectCollection suberEntryDatas,String number) {
		if("0".equals(parent)) {
			return number;
		}
		for (DynamicObject suberEntryData : suberEntryDatas) {
			// Recursion continues from the matched row's own parent, and the break stops after the
			// first row with that pk.
			if(!parent.equals(suberEntryData.getPkValue().toString())) {
				continue;
			}
			String parentNumber = suberEntryData.getString("subentry_number");
			String newNum = "";
			if (parentNumber.contains(".")) {
				String [] split = parentNumber.split("\\.");
				newNum = split[split.length-1];
			}else {
				newNum = parentNumber;
			}
			number = newNum + "." +number;
			String parentId = suberEntryData.getString("subentry_parentid");
			number = detailLineFullName(parentId, suberEntryDatas, number);
			break;
		}
		return number;
	}
	
	/**
	 * Fills rowAmount through setLastAmount and hands back the same map, not a copy.
	 */
	protected static Map<String, BigDecimal> saveBigDecial(DynamicObjectCollection entryEntity,Map<String, BigDecimal> rowAmount) {
		setLastAmount(entryEntity ,rowAmount);
		return rowAmount ;
	}
	
	protected static void setLastAmount(DynamicObjectCollection entryEntity ,Map<String, BigDecimal> rowAmount) {
		for (DynamicObject entryPro : entryEntity) {
			Boolean isLeaf = (Boolean) entryPro.get("dataentry_isleaf");
			if(isLeaf) {
				BigDecimal totalPrice = BigDecimal.ZERO;
				String fullName = entryPro.getString("dataentry_fullname");
				String lastRowParentId = entryPro.getString("dataentry_parent");
				DynamicObjectCollection tarSuberEntry = entryPro.getDynamicObjectCollection("subentry");
				for (DynamicObject tarSuberData : tarSuberEntry) {
					boolean isSubLeaf = tarSuberData.getBoolean("subentry_isleaf");
					if(isSubLeaf) {
						BigDecimal  linePrice = (BigDecimal) tarSuberData.get("subentry_amount");
						totalPrice = NumberUtil.add(totalPrice, linePrice);
					}
				}
				rowAmount.put(fullName, totalPrice);
				setParentAmount(lastRowParentId, entryEntity, totalPrice ,rowAmount);
			}
		}
	}
	
	/**
	 * Walks up the dataentry_parent chain and adds totalPrice to each ancestor's full-name entry,
	 * starting the ancestor at totalPrice on first touch. It stops at "0" or when no row has the
	 * id, and returns after the first match so each level is counted once.
	 */
	protected static void setParentAmount(String ParentId, DynamicObjectCollection entryEntity, BigDecimal totalPrice ,Map<String, BigDecimal> rowAmount) {
		if("0".equals(ParentId)) {
			return;
		}
		BigDecimal newPrice = BigDecimal.ZERO;
		for (DynamicObject entryRow : entryEntity) {
			String entryRowId = entryRow.getString("id");
			if(entryRowId.equals(ParentId)) {
				String fullName = entryRow.getString("dataentry_fullname");
				String entryRowParentId = entryRow.getString("dataentry_parent");
				if(rowAmount.get(fullName) == null) {
					rowAmount.put(fullName, totalPrice);
				}else {
					newPrice = NumberUtil.add(rowAmount.get(fullName), totalPrice);
					rowAmount.put(fullName, newPrice);
				}
				setParentAmount(entryRowParentId, entryEntity, totalPrice ,rowAmount);
				return;
			}
		}
	}

	/**
	 * 单位工程层级的刷新
	 */
	public static void buildUnitPriceSubProTree(DynamicObject subTreeData, DynamicObjectCollection entryEntity,int level) {
		// 创建单位工程的新行
		DynamicObject subPro = entryEntity.addNew();
		// 根据招标清单的引用关系查询子分录的ID,设置父ID
		String parentid = subTreeData.getString("dataentry_parent");
		// The new summary row keeps the source pk as id and the source parent as pid, so the
		// pid-chain lookups in the rollups still work before replacePrimaryKey renumbers them.
		String rowPk = subTreeData.getString("ID");
		subPro.set("id", rowPk);
		subPro.set("pid", parentid);
		subPro.set("dataentry_name", subTreeData.getString("dataentry_name"));
		//单价名称取值单位工程 + (合价汇总）
		subPro.set("dataentry_pricename", "合价汇总");
		subPro.set("dataentry_fullname",subTreeData.getString("dataentry_fullname"));
		subPro.set("dataentry_level",level);
	}

	/**
	 * 编码层级的明细层级刷新
	 */
	public static void buildUnitPriceDetailedLine(DynamicObject suberEntryData, String parentId, DynamicObjectCollection entryEntity , String fullName, int parentLevel, List <String> headSettingFieldTag) {
		// 创建明细子项行
		DynamicObject suberBillRow = entryEntity.addNew();
		// Level is the line's own subentry_level plus the owning row's level, e.g. 2 + 2 = 4. Leaf
		// lines are labelled 综合单价 and get a quantity and fee rows; other lines are labelled 合价汇总.
		String currentRowId = suberEntryData.getPkValue().toString();
		Boolean isleaf = (Boolean) suberEntryData.get("subentry_isleaf");
		// 树形单据分录数据的组装
		suberBillRow.set("id", currentRowId);
		suberBillRow.set("pid", parentId);
		suberBillRow.set("dataentry_number", suberEntryData.get("subentry_number"));
		suberBillRow.set("dataentry_name", suberEntryData.getString("subentry_name"));
		suberBillRow.set("dataentry_profeatures", suberEntryData.get("subentry_prjfeature"));
		suberBillRow.set("dataentry_unit", suberEntryData.get("subentry_unit"));
		suberBillRow.set("dataentry_fullname", fullName);
		suberBillRow.set("dataentry_level", suberEntryData.getInt("subentry_level")+parentLevel);
		suberBillRow.set("dataentry_workcontent", suberEntryData.get("subentry_workcontent"));
		suberBillRow.set("dataentry_calcrules", suberEntryData.get("subentry_calcrules"));
		if(isleaf) {
			suberBillRow.set("dataentry_pricename", "综合单价");
			suberBillRow.set("dataentry_totalquantity", suberEntryData.get("subentry_workload"));
			// 明细子行-指定费用的引用
			buildUnitPriceCostDetail (suberEntryData, currentRowId, entryEntity, fullName, headSettingFieldTag);
		}else {
			suberBillRow.set("dataentry_pricename", "合价汇总");
		}
		
	}
	/**
	 * 费用明细行的创建
	 */
	protected static void buildUnitPriceCostDetail(DynamicObject suberEntryData, String parentId,DynamicObjectCollection entryEntity, String parentFullName, List <String> headSettingFieldTag) {
		// 明细子项行查询所有的属性字段
		DataEntityPropertyCollection suberEntryProperties = suberEntryData.getDataEntityType().getProperties();
		// Adds one child row per property whose name is in the tag list, in the entity's property
		// order, so a duplicated tag still yields one row. Its full name, parent full name plus
		// "." plus display name, is the key tenCostDetailsLine uses for bill values. No id is set
		// here; replacePrimaryKey assigns one later.
		for (int i = 0; i<suberEntryProperties.size(); i++) {
			IDataEntityProperty suberEntryProperty = (IDataEntityProperty) suberEntryProperties.get(i);
			String propertyName = suberEntryProperty.getName();
			if(headSettingFieldTag.contains(propertyName)) {
				DynamicObject costDetail = entryEntity.addNew();
				String costFullName = parentFullName + "." + suberEntryProperty.getDisplayName();
				costDetail.set("pid", parentId);
				costDetail.set("dataentry_pricename", suberEntryProperty.getDisplayName());
				costDetail.set("dataentry_fullname", costFullName);
			}
		}
	}
	
	/**
	 * 投标列表数据存放
	 */
	protected static void setTenEntryData(DynamicObject[] specialPrjtpls, Map <String, List<BigDecimal>> lastListLine, Map<Long, Map<String, BigDecimal>> supplierLineMap, Long tenListBillId, Map<String, List<BigDecimal>> lastListLineIner, DynamicObjectCollection dataEntryColl, Map<Long, Map<String, BigDecimal>> supplierCountMap) {
		// tenRowData gathers this bill's values across all of its templates before one subentry
		// row per tree row is added for the bill.
		Map <String, BigDecimal> tenRowData= new HashMap<String, BigDecimal>();
		for (DynamicObject specialPrjtpl : specialPrjtpls) {
			// A 单位获取到选择标段的供应商报价的汇总价格(选中的合价汇总的分录的final totalPrice)
			// 明细行查询
			DynamicObjectCollection subEntryDatas = specialPrjtpl.getDynamicObjectCollection("dataentry");
			Map<String, BigDecimal> rowAmount = new HashMap<>();
			// Yields the summary-row totals from setLastAmount, keyed by the template's own full
			// names.
			Map<String, BigDecimal> rowData = saveBigDecial(subEntryDatas, rowAmount);
			
			List<String> headSettingFieldTag = getHeadSettingFieldTag(specialPrjtpl);
			// 投标清单的明细行
			//BD 单位获取所有的选择标段的供应商报价的汇总价格
			tenDetailLine(subEntryDatas, tenRowData, lastListLine, supplierLineMap, tenListBillId, lastListLineIner,supplierCountMap,headSettingFieldTag);
			// Applied after tenDetailLine so the summed totals replace any detail value that has
			// the same full name.
			tenRowData.putAll(rowData);
		}
		// 投标列表表头行
		// U 按每个供应商在该标段费用明细字段里引用该费用字段值，赋值给采购清单表单同名同级费用字段
		tenSprcialPrjEntryData(dataEntryColl, tenRowData, tenListBillId);
	}

	/**
	 * Adds exactly one subentry row per tree row for this bill, holding the bill's value for that
	 * full name or zero when the bill has none. After all bills, each row holds one subentry per
	 * bill in list order.
	 */
	protected static void tenSprcialPrjEntryData(DynamicObjectCollection entryEntity, Map<String, BigDecimal> tenRowData, Long tenListBillId) {
		for (DynamicObject entryRow : entryEntity) {
			String fullName = entryRow.getString("dataentry_fullname");
			BigDecimal dynSupplierAmount = BigDecimal.ZERO;
			if(tenRowData.get(fullName) != null) {
				dynSupplierAmount = NumberUtil.add(dynSupplierAmount, tenRowData.get(fullName));
			}
			DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
			// 增加分录行
			DynamicObject subEntryRow = subEntry.addNew();
			subEntryRow.set("subentry_tenlist", tenListBillId);
			subEntryRow.set("subentry_amount", dynSupplierAmount);
		}
	}

	/**
	 * map and countMap are fresh for each template and shared by all its leaf rows. map ends with
	 * unit prices for leaf lines, summed amounts for other lines and fee values; countMap holds
	 * leaf-line amounts. Both are merged into the per-bill maps once every row is read.
	 */
	protected static void tenDetailLine(DynamicObjectCollection subEntryDatas, Map <String, BigDecimal> tenRowData, Map <String, List<BigDecimal>> lastListLine, Map<Long, Map<String, BigDecimal>> supplierLineMap, long tenListBillId, Map<String, List<BigDecimal>> lastListLineIner, Map<Long, Map<String, BigDecimal>> supplierCountMap, List<String> headSettingFieldTag) {
		Map <String, BigDecimal> map = new HashMap<String, BigDecimal>();
		Map <String, BigDecimal> countMap = new HashMap<String, BigDecimal>();
		for (DynamicObject subEntryData : subEntryDatas) {
			DynamicObjectCollection suberEntryDatas;
			boolean isLeaf = subEntryData.getBoolean("dataentry_isleaf");
			if(isLeaf) {
				String parentFullName = subEntryData.getString("dataentry_fullname");
				// 招标清单的子明细遍历层级
				suberEntryDatas = subEntryData.getDynamicObjectCollection("subentry");
				setTenLastLine(lastListLine, parentFullName, suberEntryDatas, map, lastListLineIner,countMap,headSettingFieldTag);
				tenRowData.putAll(map);
			}
		}
		addSupplierMapData(supplierLineMap, tenListBillId, map);
		addSupplierMapData(supplierCountMap, tenListBillId, countMap);
	}

	/**
	 * The first call for a bill stores the given map itself; later calls for the same bill merge
	 * their entries into it, later keys overwriting earlier ones.
	 */
	protected static void addSupplierMapData(Map<Long, Map<String, BigDecimal>> supplierLineMap, long tenListBillId, Map <String, BigDecimal> map) {
		if(supplierLineMap.get(tenListBillId) == null) {
			supplierLineMap.put(tenListBillId, map);
		}else {
			supplierLineMap.get(tenListBillId).putAll(map);
		}
	}

	/**
	 * Leaf lines put their amount in countMap and lastListLine and their integrated price in map
	 * and lastListLineIner. Both lists are appended together, so index i in each belongs to the
	 * same bill. Non-leaf lines store their amount in map, adding to any earlier value under the
	 * same full name.
	 */
	protected static void setTenLastLine(Map <String, List<BigDecimal>> lastListLine, String parentFullName, DynamicObjectCollection suberEntryDatas, Map <String, BigDecimal> map, Map <String, List<BigDecimal>> lastListLineIner, Map <String, BigDecimal> countMap,List<String> headSettingFieldTag) {
		for (DynamicObject suberEntryData : suberEntryDatas) {
			boolean isSubLeaf = suberEntryData.getBoolean("subentry_isleaf");
			String number = suberEntryData.getString("subentry_number");
			String suberFullName = "" ; 
			String parent = suberEntryData.getString("subentry_parentid");
			if("0".equals(parent)) {
				if (number.contains(".")) {
					String [] split = number.split("\\.");
					suberFullName = parentFullName + "." + split[split.length-1];
				}else {
					suberFullName = parentFullName + "." + number;
				}
			}else {
				String[] splitNumber = number.split("\\.");
				suberFullName = parentFullName + "." + detailLineFullName(parent, suberEntryDatas, splitNumber[splitNumber.length-1]);
			}
			if(isSubLeaf) {
				BigDecimal detailLineSynPrice = suberEntryData.getBigDecimal("subentry_integratedprice");
				BigDecimal detailLineAmount = suberEntryData.getBigDecimal("subentry_amount");
				countMap.put(suberFullName, detailLineAmount);
				map.put(suberFullName, detailLineSynPrice);
				addlastLineData(lastListLine, suberFullName, detailLineAmount);
				getIntegratedPrice(lastListLineIner, suberFullName, detailLineSynPrice);
				
				// U 按每个供应商在该标段费用明细字段里引用该费用字段值，赋值给采购清单表单同名同级费用字段
				tenCostDetailsLine(suberEntryData, suberFullName, map,headSettingFieldTag);
				continue;
			}
			
			BigDecimal detailLineAmount = suberEntryData.getBigDecimal("subentry_amount");
			BigDecimal parentLineAmount = BigDecimal.ZERO;
			// A repeated non-leaf full name accumulates, e.g. amounts 30 then 20 leave 50.
			if(map.get(suberFullName) == null) {
				map.put(suberFullName, detailLineAmount);
			}else {
				parentLineAmount = NumberUtil.add(detailLineAmount, map.get(suberFullName));
				map.put(suberFullName, parentLineAmount);
			}
		}
	}
	
	/**
	 * Drops the last dot segment: "A.B.C" gives "A.B", and an empty name stays empty.
	 */
	protected static String parentFullName(String fullName) {
		String newFullName = "";
		if (!fullName.isEmpty()) {
			newFullName = fullName.substring(0, fullName.lastIndexOf("."));
		}
		return newFullName;
	}

	protected static void tenCostDetailsLine(DynamicObject suberEntryData, String fullName, Map <String, BigDecimal> map, List <String> headSettingFieldTag) {
		// 明细行
		DataEntityPropertyCollection suberEntryProperties = suberEntryData.getDataEntityType().getProperties();
		// Each tagged fee field is stored under fullName plus "." plus its display name, the same
		// key the fee rows in the tree carry.
		for (int i = 0; i < suberEntryProperties.size(); i++) {
			IDataEntityProperty suberEntryProperty = (IDataEntityProperty) suberEntryProperties.get(i);
			String propertyName = suberEntryProperty.getName();
			if(headSettingFieldTag.contains(propertyName)) {
				BigDecimal costFee = suberEntryData.getBigDecimal(propertyName);
				//获取字段名称
				LocaleString name = suberEntryProperty.getDisplayName();
				map.put(fullName + "." + name, costFee);
			}
		}
	}

	/**
	 * Only these eight fee field names become fee rows; any other head-setting tag is ignored.
	 */
	protected static Boolean judgePropertyName(String propertyName) {
		return  "laborfee".equals(propertyName)|| "materialfee".equals(propertyName) || "machineryfee".equals(propertyName) || "managementfee".equals(propertyName) || "profit".equals(propertyName) || "fees".equals(propertyName) || "measurefee".equals(propertyName) || "taxes".equals(propertyName);
	}

	/**
	 * Appends this bill's integrated price to the line's list, creating the list on first use.
	 */
	protected static void getIntegratedPrice(Map <String, List<BigDecimal>> lastListLineIner, String suberFullName, BigDecimal detailLineSynPrice) {
		if (lastListLineIner.get(suberFullName)==null) {
			List <BigDecimal> list = new ArrayList <BigDecimal>();
			list.add(detailLineSynPrice);
			lastListLineIner.put(suberFullName, list);
		}else {
			lastListLineIner.get(suberFullName).add(detailLineSynPrice);
		}
	}

	/**
	 * Appends this bill's line amount to the line's list, creating the list on first use.
	 */
	protected static void addlastLineData(Map <String, List<BigDecimal>> lastListLine, String fullName, BigDecimal detailLineAmount) {
		if(lastListLine.get(fullName) == null) {
			List <BigDecimal> list = new ArrayList <BigDecimal>();
			list.add(detailLineAmount);
			lastListLine.put(fullName, list);
		}else {
			lastListLine.get(fullName).add(detailLineAmount);
		}
	}

	protected static void setTenderList(DynamicObjectCollection dataEntryColl, List<Long> tenListBillIdList, String baseColumn, DynamicObject bidClearSetting) {
		//获取招标清单的汇总合价(在分录表头字段前提下)
		//DT 单位获取所有的最低、次低的供应商
		Map <Long, Map<String, BigDecimal>> supplierLineMap = new HashMap<Long,Map<String, BigDecimal>>();
		// The four maps are shared across all bills, each read in list order, and then passed to
		// setStandarValue to pick base prices.
		Map <Long, Map<String, BigDecimal>> supplierCountMap = new HashMap<Long,Map<String, BigDecimal>>();
		Map <String, List<BigDecimal>> lastListLine = new HashMap<String,List<BigDecimal>>();
		Map <String, List<BigDecimal>> lastListLineIner = new HashMap<String,List<BigDecimal>>();
		for (int i = 0; i < tenListBillIdList.size(); i++) {
			Long tenListBillId = tenListBillIdList.get(i);
			// 查询单位工程,获取单位工程分录的数据
			DynamicObject[] specialPrjs = getSpecialPrjs(tenListBillId);
			// 招标清单分录表头获取
			setTenEntryData(specialPrjs, lastListLine, supplierLineMap, tenListBillId, lastListLineIner, dataEntryColl,supplierCountMap);
		}
		// 标底赋值
		setStandarValue(baseColumn, tenListBillIdList, lastListLine, supplierLineMap, lastListLineIner, dataEntryColl, bidClearSetting, supplierCountMap );
	}
	
	/**
	 * For lowest or second lowest, map receives the chosen leaf unit prices and mapCount the
	 * rolled-up totals and fee values. For average, averageMap receives both. A base column that
	 * names a bill uses neither map.
	 */
	protected static void setStandarValue(String baseColumn, List <Long> tenListBillIdList, Map <String, List<BigDecimal>> lastListLine, Map<Long, Map<String, BigDecimal>> supplierLineMap, Map <String, List<BigDecimal>> lastListLineIner, DynamicObjectCollection dataEntryColl, DynamicObject bidClearSetting, Map <Long, Map<String, BigDecimal>> supplierCountMap ) {
		Map <String, BigDecimal> mapCount = new HashMap<String, BigDecimal>();
		Map <String, BigDecimal> map = new HashMap<String, BigDecimal>();
		//DT单位工程一级赋值，通过分录数据类型可以判断是投标列表
		if(BaseColumnEnum.LOWEST.getValue().equals(baseColumn) || BaseColumnEnum.LOWER.getValue().equals(baseColumn)){
			//(为最低则取lastLine中的最小,否则按次低)赋值
			lowStanderdCol(dataEntryColl, lastListLine, baseColumn, lastListLineIner, map ,mapCount );
			//AB 循环,Map 判断 key 值一样,找出最低投标的
			for (Map.Entry<String, BigDecimal> m : map.entrySet()) {
				// For each chosen line, the first bill in list order that quotes exactly that unit
				// price supplies the fee values for the line's child rows.
				String key = m.getKey();
				BigDecimal value = m.getValue();
				lowStandardAmount(dataEntryColl, key, value, supplierLineMap,mapCount,tenListBillIdList);
			}
		}
		//按每一行(标底以三级为基准),求出该行所有投标供应商的合价汇总从小到大排序,去掉最低若干家,去掉最高若干家后剩下的价格,求算数平均,保留 2 位小数,输出给该行对应的标底单价字段,四舍五入
		Map <String, BigDecimal> averageMap = new HashMap<String, BigDecimal>();
		if(BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)){
			// Only the first bill's line map is later used to find ancestor names for the average
			// totals.
			Long tenlistBillId = tenListBillIdList.get(0);
			int cancleLowestNum = bidClearSetting.getInt("canclelowestnum"); 
			int cancleHighestNum = bidClearSetting.getInt("canclehighestnum");
			averageStanderdCol(lastListLine, cancleLowestNum, cancleHighestNum, averageMap, dataEntryColl,supplierLineMap,tenlistBillId,supplierCountMap);
		}
		// Every tree row gets a base price and then a deviation and rate for each bill's subentry.
		for (DynamicObject entryRow : dataEntryColl) {
			// sd 标底赋值
			String fullName = entryRow.getString("dataentry_fullname");
			BigDecimal standardAmount = BigDecimal.ZERO;
			// 标底赋值
			standardAmount = setStanColByBaseVal(baseColumn, entryRow, fullName, standardAmount,mapCount,map,averageMap);
			//SE 单位赋值标底偏差价格和偏差率
			setRowDevi(tenListBillIdList, entryRow, standardAmount);
		}
	}

	/**
	 * For each bill, that bill's subentry rows get deviation = amount − base and rate = deviation
	 * ÷ base. Example: amount 110 against base 100 gives 10 and a rate of about 0.1.
	 */
	protected static void setRowDevi(List<Long> tenListBillIdList, DynamicObject entryRow, BigDecimal standardAmount) {
		for (Long tenListBillId : tenListBillIdList) {
			DynamicObjectCollection dynEntry = entryRow.getDynamicObjectCollection("subentry");
			for (DynamicObject dynEntryRow : dynEntry) {
				long tenListId = dynEntryRow.getLong("subentry_tenlist");
				// The Long list element is unboxed for this comparison, so values are compared,
				// not references.
				if(tenListBillId == tenListId) {
					BigDecimal subAmount = dynEntryRow.getBigDecimal("subentry_amount");
					// 标底偏差=该供应商的该行报价（当前行）-该行(当前行)的标底单价,以该供应商所在标段的选择的基础列为准,如果为某一确定的供应商,则偏差值取该确定的供应商的偏差值
					BigDecimal deviValue = setDevivalue(subAmount, standardAmount);
					//标底偏差比率=该供应商的该行(当前行)标底偏差/该行的标底单价
					BigDecimal deviRate = setDevirate(deviValue,standardAmount);
					dynEntryRow.set("subentry_devivalue", deviValue);
					dynEntryRow.set("subentry_rate", deviRate);
				}
			}
		}
	}

	/**
	 * Writes dataentry_count and returns the base price. For lowest or second lowest, leaf lines
	 * take the chosen unit price from map, other rows take totals from mapCount, and rows in
	 * neither get zero. For average, the value comes from averageMap. Any other base column is
	 * read as a bill id.
	 */
	protected static BigDecimal setStanColByBaseVal(String baseColumn, DynamicObject entryRow, String fullName, BigDecimal standardAmount, Map <String, BigDecimal> mapCount, Map <String, BigDecimal> map,  Map <String, BigDecimal> averageMap ) {
		// 单位:按基础列来赋值标底
		if(BaseColumnEnum.LOWEST.getValue().equals(baseColumn) || BaseColumnEnum.LOWER.getValue().equals(baseColumn)) {
			// AN单位:判断分录中是否有 map 集合中找出最低投标的集合,有赋值标底单价为投标单价
			if(map.get(fullName) != null) {
				standardAmount = NumberUtil.add(standardAmount, map.get(fullName));
				entryRow.set("dataentry_count", standardAmount);
			}else if(mapCount.get(fullName) != null){
				standardAmount = NumberUtil.add(standardAmount, mapCount.get(fullName));
				entryRow.set("dataentry_count", standardAmount);
			}else {
				entryRow.set("dataentry_count", BigDecimal.ZERO);
			}
		}else if(BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)) {
			standardAmount = NumberUtil.add(standardAmount, averageMap.get(fullName));
			entryRow.set("dataentry_count", averageMap.get(fullName));
		}else {
			//基础列选择某一具体投标清单后,标底赋值
			BigDecimal stanAmount = setStanAmountByList(baseColumn, entryRow);
			standardAmount = NumberUtil.add(standardAmount, stanAmount);
		}
		return standardAmount;
	}

	/**
	 * Sums subentry_amount over the subentry rows whose tenlist id, as text, equals baseColumn;
	 * with one subentry per bill this is that bill's value. When none match it returns zero and
	 * leaves dataentry_count untouched.
	 */
	protected static BigDecimal setStanAmountByList(String baseColumn, DynamicObject entryRow) {
		DynamicObjectCollection subtry = entryRow.getDynamicObjectCollection("subentry");
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject subEntryRow : subtry) {
			long tenListId = subEntryRow.getLong("subentry_tenlist");
			// The bill id is compared as text because baseColumn is held as a string.
			if(baseColumn.equals(String.valueOf(tenListId))) {
				amount = NumberUtil.add(amount, subEntryRow.getBigDecimal("subentry_amount"));
				entryRow.set("dataentry_count", amount);
			}
		}
		return amount;
	}
	
	/**
	 * Handles only rows found in lastListLine, that is leaf detail lines. Each bill's value for
	 * the line is sorted ascending, and the given counts are dropped from each end. The kept unit
	 * prices are averaged into finalAmount, their amounts from supplierCountMap into finalCount,
	 * and their fee children into costMap.
	 */
	protected static void averageStanderdCol(Map <String, List<BigDecimal>> lastListLine, int canclelowestnum, int canclehighestnum, Map<String, BigDecimal> averageMap, DynamicObjectCollection dataEntry, Map<Long, Map<String, BigDecimal>> supplierLineMap, Long tenlistBillId, Map <Long, Map<String, BigDecimal>> supplierCountMap ) {
		for (DynamicObject dataEntryRow : dataEntry) {
			String fullName = dataEntryRow.getString("dataentry_fullname");
			String parentId = dataEntryRow.getString("pid");
			if(lastListLine.get(fullName) != null) {
				BigDecimal finalAmount = BigDecimal.ZERO;
				BigDecimal finalCount = BigDecimal.ZERO;
				// Each element is a single-entry map from bill id to that bill's value, so sorting
				// keeps each value paired with its bill.
				List <Map<Long, Map<String, BigDecimal>>> mapList = new ArrayList<Map<Long,Map<String,BigDecimal>>>();
				//算出该行的所有供应商投标符合要求的价格
				for (Long tenBiilId : supplierLineMap.keySet()) {
					Map <Long, Map<String, BigDecimal>> newSuppMap = new HashMap<Long, Map<String, BigDecimal>>();
					Map <String, BigDecimal> newSupperMap = new HashMap<String, BigDecimal>();
					Map <String, BigDecimal> suppLineMap = supplierLineMap.get(tenBiilId);
					BigDecimal newSuppVal = suppLineMap.get(fullName);
					newSupperMap.put(fullName, newSuppVal);
					newSuppMap.put(tenBiilId, newSupperMap);
					mapList.add(newSuppMap);
				}
				compareLastLine(fullName, mapList);
				Map <String, List<BigDecimal>> costMap = new LinkedHashMap<String, List<BigDecimal>>();
				// Example: unit prices 8, 10 and 12 with canclelowestnum 1 and canclehighestnum 0
				// keep 10 and 12, giving an average of 11.00.
				List <Map<Long, Map<String, BigDecimal>>> maps = mapList.subList(canclelowestnum, mapList.size()-canclehighestnum);
				for (Map<Long, Map<String, BigDecimal>> map : maps) {
					Long tenBillId = 0L;
					for (Map.Entry<Long, Map<String, BigDecimal>> newMap :  map.entrySet()) {
						BigDecimal amount = newMap.getValue().get(fullName);
						finalAmount = NumberUtil.add(finalAmount, amount);
						tenBillId = newMap.getKey();
						addAverageCostAmount(dataEntry, supplierLineMap, fullName, costMap, tenBillId);
					}
					BigDecimal count = supplierCountMap.get(tenBillId).get(fullName);
					finalCount = NumberUtil.add(finalCount, count);
				}
				//求出每一个费用明细的算数平均
				for (String costName : costMap.keySet()) {
					List <BigDecimal> costList = costMap.get(costName);
					BigDecimal finalCost = BigDecimal.ZERO;
					if(costList != null && costList.size() > 0) {
						for (BigDecimal cost : costList) {
							if(cost == null) {
								continue;
							}
							finalCost = NumberUtil.add(finalCost, cost);
						}
						// Divides by the list size including null entries skipped in the sum, to
						// two decimals with rounding mode 4 (HALF_UP): 3 and 4 give 3.50.
						finalCost = finalCost.divide(new BigDecimal(costList.size()),2, 4);
					}
					averageMap.put(costName, finalCost);
				}
				//单独求出算数平均合计
				finalCount = finalCount.divide(new BigDecimal(maps.size()),2,4);
				// The averaged total is stored first so getLineParent and setStanParentAmount add
				// it to the line's ancestors.
				averageMap.put(fullName, finalCount);
				getLineParent(fullName, finalCount, supplierLineMap.get(tenlistBillId), averageMap);
				setStanParentAmount(parentId, dataEntry, finalCount, averageMap);
				//求出算数平均
				finalAmount = finalAmount.divide(new BigDecimal(maps.size()),2, 4);
				// The line's own entry is then overwritten with the average unit price, so
				// ancestors hold totals while the line shows a unit price.
				averageMap.put(fullName,finalAmount);
				
			}
		}
	}

	/**
	 * 分录行的升序排列
	 */
	protected static void compareLastLine(String fullName, List <Map<Long, Map<String, BigDecimal>>> mapList) {
		//mapList 根据该行的金额排序
		Collections.sort(mapList, new Comparator <Map<Long, Map<String, BigDecimal>>>() {
			// Each map has one entry, so the loops only pull out that entry's value for fullName;
			// the list is sorted in place, ascending.
			@Override
			public int compare(Map <Long, Map<String, BigDecimal>> o1, Map<Long, Map<String, BigDecimal>> o2) {
				BigDecimal o1Val = BigDecimal.ZERO;
				BigDecimal o2Val = BigDecimal.ZERO;
				for (Map.Entry <Long, Map<String, BigDecimal>> longMapEntry : o1.entrySet()) {
					o1Val = longMapEntry.getValue().get(fullName);
				}
				for (Map.Entry <Long, Map<String, BigDecimal>> longMapEntry : o2.entrySet()) {
					o2Val = longMapEntry.getValue().get(fullName);
				}
				return o1Val.compareTo(o2Val);
			}
		});
	}

	/**
	 * For every row directly under fullName by name (its full name minus the last segment equals
	 * fullName), appends this bill's value under that row's name. It is called once per kept bill,
	 * so each list holds one entry per kept bill.
	 */
	protected static void addAverageCostAmount(DynamicObjectCollection dataEntry, Map<Long, Map<String, BigDecimal>> supplierLineMap, String fullName, Map <String, List<BigDecimal>> costMap,Long tenBillId) {
		for (DynamicObject entryRow : dataEntry) {
			String costFullName = entryRow.getString("dataentry_fullname");
			if(costFullName.length() > fullName.length() && costFullName.contains(".") && fullName.equals(parentFullName(costFullName))) {
				Map <String, BigDecimal> suppMap = supplierLineMap.get(tenBillId);
				if(costMap.get(costFullName) == null) {
					List <BigDecimal> costList = new ArrayList<BigDecimal>();
					costList.add(suppMap.get(costFullName));
					costMap.put(costFullName, costList);
				}else {
					costMap.get(costFullName).add(suppMap.get(costFullName));
				}
			}
		}
	}

	/**
	 * Uses the first bill in list order whose value for the line equals standardAmount under
	 * BigDecimal.equals, which also compares scale, so 10.0 and 10.00 do not match. It then stops.
	 */
	protected static void lowStandardAmount(DynamicObjectCollection entryEntity, String fullName, BigDecimal standardAmount, Map <Long, Map<String, BigDecimal>> supplierLineMap, Map <String, BigDecimal> mapCount, List <Long> tenListBillIdList) {
		for (int i = 0; i < tenListBillIdList.size(); i++) {
			Long tenListBillId = tenListBillIdList.get(i);
			Map <String, BigDecimal> suppMap = supplierLineMap.get(tenListBillId);
			if(suppMap == null) {
				continue;
			}
			BigDecimal bigDecimal = suppMap.get(fullName);
			if(bigDecimal == null) {
				continue;
			}
			// Bills whose value differs are skipped, so only a bill that quoted the chosen price
			// contributes fee values.
			if(!bigDecimal.equals(standardAmount)) {
				continue;
			}
			setCostLine(entryEntity, fullName, suppMap,mapCount);
			return;
		}
		
	}
	
	/**
	 * Looks only at rows present in the bill's map. Direct children of fullName by name take this
	 * bill's value into mapCount; rows not longer than fullName go to parentDetailLine once
	 * mapCount holds a total for fullName.
	 */
	protected static void setCostLine(DynamicObjectCollection entryEntity, String fullName, Map <String, BigDecimal> suppMap,  Map <String, BigDecimal> mapCount) {
		for (DynamicObject entryRow : entryEntity) {
			String rowFullName = entryRow.getString("dataentry_fullname");
			//判断供应商所有列表是否有对应的数据，没有则不作为最低投标供应商
			if(suppMap.get(rowFullName) == null) {
				continue;
			}
			//先循环分录表头(名称)-》判断分录行是否有子行(名称)-》有则判断是否为父节点，是在判断父节点是否存在map中，否则在继续在父节点中判断子节点
			if(rowFullName.length() > fullName.length()) {
				String parent = parentFullName(rowFullName);
				if(StringUtils.equals(parent, fullName)) {
					// 命名相同为子节点
					mapCount.put(rowFullName, suppMap.get(rowFullName));
				}
			}else {
				BigDecimal amount = mapCount.get(fullName);
				if(amount != null) {
					parentDetailLine(fullName, amount, rowFullName, suppMap,mapCount);
				}
			}
		}
	}
	
	/**
	 * Acts only when rowFullName is the direct parent name of fullName, adding the amount there
	 * and to further ancestors that the bill's map contains.
	 */
	protected static void parentDetailLine(String fullName, BigDecimal standardAmount, String rowFullName, Map <String, BigDecimal> suppMap, Map <String, BigDecimal> mapCount) {
		String parentName = parentFullName(fullName);
		if(rowFullName.equals(parentName)) {
			setCount(standardAmount, mapCount, rowFullName);
			getLineParent(rowFullName, standardAmount, suppMap, mapCount);
		}
	}
	
	/**
	 * Walks up by name, adding standardAmount to each ancestor present in suppMap and stopping at
	 * the first missing one. Example: "A.B.03" adds to "A.B" if present, then to "A" if present.
	 */
	protected static void getLineParent(String fullName, BigDecimal standardAmount, Map <String, BigDecimal> suppMap, Map <String, BigDecimal> mapCount) {
		String parentName = parentFullName(fullName);
		if(suppMap.get(parentName) == null) {
			return;
		}
		setCount(standardAmount, mapCount, parentName);
		getLineParent(parentName, standardAmount, suppMap ,mapCount);
	}
	
	
	/**
	 * Puts the amount when the name is new, otherwise adds it to the stored value.
	 */
	protected static void setCount(BigDecimal standardAmount, Map <String, BigDecimal> mapCount, String fullName) {
		BigDecimal zero = BigDecimal.ZERO;
		if(mapCount.get(fullName) == null) {
			mapCount.put(fullName, standardAmount);
		}else {
			standardAmount = NumberUtil.add(standardAmount, mapCount.get(fullName));
			mapCount.put(fullName, standardAmount);
		}
	}

	/**
	 * 该方法是单位赋值方式中其他列中打了基础标识进行对比判断某一列的划分,最低or次低
	 * @param map 存放最低投标的单位集合
	 */
	protected static void lowStanderdCol(DynamicObjectCollection entryEntity, Map <String, List<BigDecimal>> lastListLine, String baseColumn, Map <String, List<BigDecimal>> lastListLineIner, Map <String, BigDecimal> map, Map <String, BigDecimal> mapCount) {
		// Lines without a lastListLine entry are skipped, so only leaf detail lines choose a price
		// here; parents receive totals through the rollup.
		for (DynamicObject sonEntryRow : entryEntity) {
			String fullName = sonEntryRow.getString("dataentry_fullname");
			List <BigDecimal> list = lastListLine.get(fullName);
			List <BigDecimal> bigDecimals = lastListLineIner.get(fullName);
			String parentId = sonEntryRow.getString("pid");
			BigDecimal totalPrice = BigDecimal.ZERO;
			BigDecimal unitPrice = BigDecimal.ZERO;
			if(list == null) {
				continue;
			}
				// Pairs each unit price with the amount at the same bill index. It must be built
				// before sorting because the sort reorders lastListLineIner in place. Equal unit
				// prices share one key, keeping the later bill's amount.
				Map<BigDecimal ,BigDecimal> newMap = new HashMap<BigDecimal, BigDecimal>();
				for (int i = 0; i < list.size(); i++) {
					newMap.put(bigDecimals.get(i),list.get(i));
				}
				//判断key值排序是否为最低，如果是最低的,则算出总价最低的为三级基准的投标单价，
				List <BigDecimal> descIntegEntryList = getDescEntryList(bigDecimals);
				// Example: unit prices 12, 9, 10 with amounts 120, 90, 100 sort to 9, 10, 12.
				// Lowest picks 9 with total 90; otherwise 10 with total 100. A single bill uses
				// its own price under either choice.
				if(list.size() > 1 ) {
					//最低
					if(BaseColumnEnum.LOWEST.getValue().equals(baseColumn)) {
						unitPrice = NumberUtil.add(unitPrice, descIntegEntryList.get(0));
					}else {
						//次低
						unitPrice = NumberUtil.add(unitPrice, descIntegEntryList.get(1));
					}
				}else if(list.size() == 1){
					unitPrice = NumberUtil.add(unitPrice, descIntegEntryList.get(0));
				}
				//该分录行的最低or次低的合价汇总价,三级基准为最低投标供应商的综合单价
				totalPrice = NumberUtil.add(totalPrice, newMap.get(unitPrice));
			// 标底取值从下往上累加,第一个 key 值为长度最长，其父节点为次长，以此类推
			setCount(totalPrice, mapCount, fullName);
			setStanParentAmount(parentId, entryEntity, totalPrice ,mapCount);
			// map keeps the chosen unit price, while mapCount keeps the matching total and its
			// rollups.
			map.put(fullName, unitPrice);
		}
	}

	/**
	 * Works like setParentAmount but follows "pid" through the comparison tree, adding totalPrice
	 * to every ancestor's full-name entry until "0" or an unknown id.
	 */
	protected static void setStanParentAmount(String ParentId, DynamicObjectCollection entryEntity, BigDecimal totalPrice ,Map<String, BigDecimal> rowAmount) {
		if("0".equals(ParentId)) {
			return;
		}
		BigDecimal newPrice = BigDecimal.ZERO;
		for (DynamicObject entryRow : entryEntity) {
			String entryRowId = entryRow.getString("id");
			if(entryRowId.equals(ParentId)) {
				String fullName = entryRow.getString("dataentry_fullname");
				String entryRowParentId = entryRow.getString("pid");
				if(rowAmount.get(fullName) == null) {
					rowAmount.put(fullName, totalPrice);
				}else {
					newPrice = NumberUtil.add(totalPrice, rowAmount.get(fullName));
					rowAmount.put(fullName, newPrice);
				}
				setStanParentAmount(entryRowParentId, entryEntity, totalPrice ,rowAmount);
				return;
			}
		}
	}

	/**
	 * 对招标清单各份子分录中的单位合价汇总字段数据源-》升序
	 */
	protected static List <BigDecimal> getDescEntryList(List <BigDecimal> list) {
		// Sorts the given list ascending in place and returns that same list, so the caller's list
		// is reordered.
		list.sort(new Comparator <BigDecimal>() {

			@Override
			public int compare(BigDecimal o1, BigDecimal o2) {
				
				return o1.compareTo(o2);
			}
		});
		return list;
	}

	/**
	 * 标底偏差
	 */
	protected static BigDecimal setDevivalue(BigDecimal bidAmount, BigDecimal standardAmount) {
		// Zero when either value is null, otherwise bid minus base.
		BigDecimal result = BigDecimal.ZERO;
		if(bidAmount != null && standardAmount != null) {
			result = NumberUtil.subtract(bidAmount, standardAmount);
		}
		return  result;
	}
	
	/**
	 * 标底偏差比率
	 */
	protected static BigDecimal setDevirate(BigDecimal devivalue, BigDecimal standardAmount) {
		// Zero when the base is null; otherwise the deviation is divided by the base with four
		// decimal places.
		BigDecimal rateResult = BigDecimal.ZERO;
		if(standardAmount != null) {
			rateResult = NumberUtil.divide(devivalue, standardAmount, 4, 4);
		}
		return rateResult;
	}

    /**
     * The analysis dimension and tab key come from the last LISTUNITPRICE setentry row. When the
     * setting is used through updateUnitPriceFromBidClearSetting, that caller overwrites both with
     * its own arguments.
     */
    protected static DynamicObject createNewUnitPriceCom(DynamicObject bidClearSetting, String entityId, Date now,
            long userId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject unitPriceCom = new DynamicObject(mainType);
        unitPriceCom.set("createtime", now);
        unitPriceCom.set("creator", userId);
        unitPriceCom.set("bidclearsettingid", bidClearSetting.getPkValue());
        unitPriceCom.set("org", bidClearSetting.get("org"));
        unitPriceCom.set("billstatus", BillStatusEnum.SAVE.getVal());
        //分析纬度及Key
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        for (DynamicObject setEntryRow : setEntryColl) {
            if(StringUtils.equals(AnalysisDimeEnum.LISTUNITPRICE.getValue(),setEntryRow.getString("setentry_analysisdime"))) {
                unitPriceCom.set("analysisdime", AnalysisDimeEnum.LISTUNITPRICE.getValue());
                unitPriceCom.set("tabentrykey", setEntryRow.getPkValue());
            }
        }
        return unitPriceCom;
    }	
}
