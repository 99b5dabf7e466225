/*
 * Rebuilds and saves the total-cost comparison record for one bid-clearing setting. The main
 * method finds the record by setting id, analysis dimension and tab key, or creates one if none is
 * found. It then clears the data entry and adds one row per tender bill total. If needed, it
 * appends a base-column row and fills deviations on the tender rows. Finally it copies the
 * total-cost thresholds from the setting and saves. The row counter seq is passed along so that
 * the base row is numbered right after the tender rows.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.enums.BillStatusEnum;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

/**
* @description 总报价对比分析数据的维护
*/ 
public class ReTotalCostComServiceHelper {
	
	public static final String DATAENTRY_SEQ = "seq";

	/**
	 * @description 刷新分录数据
	 * @param bidClearSetting
	 * @param analysisDime
	 * @param tabKeyId
	 * @return
	 */
	public static DynamicObject updateTotalCostComFromBidClearSetting(DynamicObject bidClearSetting,
			String analysisDime, String tabKeyId) {
		// 获取标段下所有投标清单单据
		List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
		// 获取各投标清单单据的总报价
		Map<String, BigDecimal> valueMap = BidClearSettingServiceHelper.getSummaryTableDataMap(tenListBillIdList);
		// The same entity id is used for the existence lookup, the full load and the metadata of a
		// newly created record.
		String entityId = MetaDataUtil.getEntityId("rebm", "totalcostcom");
		// Only the id field is loaded here, to test whether a record exists for this setting,
		// dimension and tab; the full object is loaded afterwards by its primary key.
		DynamicObject totalCostComIdLoad = BusinessDataServiceHelper.loadSingle(entityId, "id", new QFilter[] {
				new QFilter("bidclearsettingid", "=", (Long) bidClearSetting.getPkValue()),
				new QFilter("analysisdime", "=", analysisDime),
				new QFilter("tabentrykey", "=", tabKeyId)});
		// One timestamp and one user id are shared by the create fields and the modify fields, so
		// on a new record they match; parseLong throws if the context user id is not numeric.
		Date now = new Date();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject totalCostCom = null;
		if (totalCostComIdLoad != null) {
			// 加载对象
			totalCostCom = BusinessDataServiceHelper.loadSingle(totalCostComIdLoad.getPkValue(), entityId);
		} else {
			// 创建新的
			totalCostCom = createNewTotalCostCom(bidClearSetting, entityId, now, userId);
			// createNewTotalCostCom may already have set these from the total-cost set entry; the
			// caller's dimension and tab key overwrite them.
			totalCostCom.set("analysisdime", analysisDime);
			totalCostCom.set("tabentrykey", tabKeyId);
		}

		// 分析数据行-先更新投标单总报价（刷新：重建分录、基准列单独维护）（赋值修改人、修改时间）
		DynamicObjectCollection dataEntryColl = totalCostCom.getDynamicObjectCollection("dataentry");
		// 清除所有行
		dataEntryColl.clear();
		// The cleared entry is rebuilt on every refresh, so rows from an earlier run, including an
		// old base row, never survive.
		DynamicObject tenListRow = null;
		// 序号
		int seq = 0;
		BigDecimal priceValue = BigDecimal.ZERO;
		// Row order follows the map's iteration order and seq starts at 1; three bills give seq 1,
		// 2, 3 and a base row would get 4.
		for (String tenListBillId : valueMap.keySet()) {
			tenListRow = dataEntryColl.addNew();
			priceValue = valueMap.get(tenListBillId);
			seq += 1;
			// 新增分录赋值
			setDataEntryRowData(tenListBillId, seq, priceValue, tenListRow, "tenderlist");
		}
		// 单独处理基准列的行
		boolean needBaseRowFlag = getNeedBaseRowFlag(bidClearSetting, tenListBillIdList);
		// seq is passed by value, so the base row takes seq + 1 and the local counter is not
		// advanced.
		if (needBaseRowFlag) {
			updateBaseColumnRow(bidClearSetting, valueMap, dataEntryColl, seq);
		}
		// 更新其他信息
		updateOtherData(totalCostCom, bidClearSetting, now, userId);
		// 保存
		SaveServiceHelper.save(new DynamicObject[] {totalCostCom});
		return totalCostCom;
	}

	/**
	 * @description 更新主表的其他信息
	 * @param totalCostCom
	 * @param bidClearSetting
	 * @param now
	 * @param userId
	 */
	public static void updateOtherData(DynamicObject totalCostCom, DynamicObject bidClearSetting, Date now,
			long userId) {
		totalCostCom.set("modifier", userId);
		totalCostCom.set("modifytime", now);
		DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
		// Every set entry is checked, so if several have the total-cost dimension the last one's
		// thresholds win.
		for (DynamicObject setEntryRow : setEntryColl) {
			if (StringUtils.equals(AnalysisDimeEnum.TOTALCOST.getValue(),
					setEntryRow.getString("setentry_analysisdime"))) {
				totalCostCom.set("reabiaslowlow", setEntryRow.get("setentry_reabiaslowlow"));
				totalCostCom.set("reasonablelow", setEntryRow.get("setentry_reasonablelow"));
				totalCostCom.set("reasonablehigh", setEntryRow.get("setentry_reasonablehigh"));
				totalCostCom.set("reabiashighhigh", setEntryRow.get("setentry_reabiashighhigh"));
			}
		}
	}

	/**
	 * @description 单独赋值基准行的数据
	 * @param bidClearSetting
	 * @param valueMap
	 * @param dataEntryColl
	 * @param seq
	 */
	public static void updateBaseColumnRow(DynamicObject bidClearSetting, Map<String, BigDecimal> valueMap,
			DynamicObjectCollection dataEntryColl, int seq) {
		// The base value is derived from the setting and the per-bill totals using the
		// summary-table template key, and it is shared by every tender row.
		BigDecimal baseColumnValue = BidClearSettingServiceHelper.getBaseColumnValue(bidClearSetting, valueMap, "relis_summarytabletpl");
		// 更新投标清单的偏差值和偏差率
		BigDecimal tenderPrice = BigDecimal.ZERO;
		BigDecimal deviation = BigDecimal.ZERO;
		BigDecimal devirate = BigDecimal.ZERO;
		// Only tender rows get deviation = price − base and rate = deviation / base at 4 decimals,
		// half-up; price 105 and base 100 give 5 and 0.0500. A zero base yields rate 0 rather than
		// dividing by zero.
		for (DynamicObject dataEntryRow : dataEntryColl) {
			if (StringUtils.equals("tenderlist", dataEntryRow.getString("dataentry_datasource"))) {
				tenderPrice = dataEntryRow.getBigDecimal("dataentry_tenderprice");
				deviation = tenderPrice.subtract(baseColumnValue);
				if (baseColumnValue.compareTo(BigDecimal.ZERO) != 0) {
					devirate = deviation.divide(baseColumnValue, 4, BigDecimal.ROUND_HALF_UP);
				} else {
					devirate = BigDecimal.ZERO;
				}
				dataEntryRow.set("dataentry_deviation", deviation);
				dataEntryRow.set("dataentry_devirate", devirate);
			}
		}
		// 维护基准行的数据
		DynamicObject baseColumnRow = dataEntryColl.addNew();
		// The base row is appended after all tender rows with bill id "0", since it belongs to no
		// bill, and its deviation and rate stay null.
		seq += 1;
		// 新增分录赋值
		setDataEntryRowData("0", seq, baseColumnValue, baseColumnRow, "basecolumn");
	}
	
	/**
	 * @description 分录注入的数据
	 * @param tenListBillId
	 * @param seq
	 * @param priceValue
	 * @param rowData
	 * @param dataSource
	 */
	public static void setDataEntryRowData(String tenListBillId, int seq, BigDecimal priceValue,
			DynamicObject rowData, String dataSource) {
		// Deviation and rate are reset to null here, so only updateBaseColumnRow ever fills them,
		// and then only on tender rows.
		rowData.set("dataentry_tenderprice", priceValue);
		rowData.set("dataentry_datasource", dataSource);
		// The bill key must be a numeric string, or Long.valueOf throws NumberFormatException.
		rowData.set("dataentry_tenlistbill", Long.valueOf(tenListBillId));
		rowData.set("dataentry_deviation", null);
		rowData.set("dataentry_devirate", null);
		rowData.set("seq", seq);
		rowData.getDataEntityState().setPushChanged(true);
	}

	/**
	 * @description 获取投标清单分录标准格式的数据
	 * @param tenListBillIdList
	 * @return
	 */
	public static Map<String, BigDecimal> getTenListBillRowMap(List<Long> tenListBillIdList) {
		return null;
	}

	/**
	 * @description 判断是否需要设置基准行的数据（不含税且基准列取最低、较低或平均时不需要设置）
	 * @param bidClearSetting
	 * @param tenListBillIdList
	 * @return
	 */
	public static boolean getNeedBaseRowFlag(DynamicObject bidClearSetting, List<Long> tenListBillIdList) {
		boolean result = false;
		String baseColumn = bidClearSetting.getString("basecolumn");
		// Only the first bill's tax flag is read, and it stands for all bills. With no bills there
		// are no tender rows, so no base row is needed.
		if (tenListBillIdList.isEmpty()) {
			return false;
		}
		// Only the tax flag of the first bill in the list is queried.
		DynamicObject tenListBill = QueryServiceHelper.queryOne("relis_tenlistbill", String.join(",", "priceintaxflag"),
				new QFilter[] { new QFilter("id", "=", tenListBillIdList.get(0)) });
		// The base row is skipped only when prices exclude tax and the base column is lowest,
		// lower or average; a tax-inclusive bill with LOWEST still returns true.
		if (!tenListBill.getBoolean("priceintaxflag")
				&& (StringUtils.equals(BaseColumnEnum.LOWEST.getValue(), baseColumn)
						|| StringUtils.equals(BaseColumnEnum.LOWER.getValue(), baseColumn)
						|| StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(), baseColumn))) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * @description 创建新的总报价主表单据
	 * @param bidClearSetting
	 * @param entityId
	 * @param now
	 * @param userId
	 * @return
	 */
	public static DynamicObject createNewTotalCostCom(DynamicObject bidClearSetting, String entityId, Date now,
			long userId) {
		// The object is built in memory from the entity metadata and is not saved here; the caller
		// persists it.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
		DynamicObject totalCostCom = new DynamicObject(mainType);
		// 创建时间
		totalCostCom.set("createtime", now);
		// 创建人
		totalCostCom.set("creator", userId);
		// 引用工作表主键Id
		totalCostCom.set("bidclearsettingid", bidClearSetting.getPkValue());
		// 组织
		totalCostCom.set("org", bidClearSetting.get("org"));
		// 单据状态
		totalCostCom.set("billstatus", BillStatusEnum.SAVE.getVal());
		// 获取分析项id
		DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
		// The dimension and tab key come from the matching set entry, with the last match winning;
		// if there is none, both stay unset until the caller sets them.
		for (DynamicObject setEntryRow : setEntryColl) {
			if (StringUtils.equals(AnalysisDimeEnum.TOTALCOST.getValue(),
					setEntryRow.getString("setentry_analysisdime"))) {
				// 分析维度
				totalCostCom.set("analysisdime", AnalysisDimeEnum.TOTALCOST.getValue());
				// 标段基础维护单据分析项id
				totalCostCom.set("tabentrykey", setEntryRow.getPkValue());
			}
		}
		return totalCostCom;
	}
	
}
