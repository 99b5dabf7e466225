/*
 * Builds and saves the detail summary record that compares every selected tender bill's
 * summary-table amounts, row by row, against a standard value. Entry rows are seeded from the
 * first tender bill's summary tables. Each tender bill then adds one subentry per row with its
 * amount, and its amounts are also gathered into lists keyed by row name. The base column picks
 * each row's standard: lowest, second lowest, trimmed average, or one tender bill's own amounts,
 * with special-tab rows taken from the supplied unit-price and measure-cost records. Deviations, a
 * total row at seq 1 and the threshold fields follow, and the steps must run in this order because
 * each one reads what the previous step wrote.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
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
import kd.repc.common.util.NumberUtil;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

/**
 * description: 工程投标清标汇总表（明细）服务类
 *
 */
public class ReSummaryDetailServiceHelper {
	
	/**
     *  更新投标清标汇总表（明细）信息
     * @param   bidClearSetting,          清标参数设置
     *          analysisDime,             分析方案（明细）           
     *			tabKeyId,                 清标参数设置分录行
     *			unitPrice,                专业工程暂估价单价            
     *			meacostPrice,             措施费单价套用                  
     *			meacostRate,              措施费费率清标
     */
	public static void updateSummaryDetailFromBidClearSetting(DynamicObject bidClearSetting, String analysisDime, 
			String tabKeyId, DynamicObject unitPrice, DynamicObject meacostPrice, DynamicObject meacostRate) {
		
		// 获取参与分析的投标清单ID List
		List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
		// With no tender bills there is nothing to compare.
		if (tenListBillIdList.isEmpty()) {
			// Returning here means no summary record is created, changed or saved.
			return;
		}
		
		// 基准列
		String baseColumn = bidClearSetting.getString("basecolumn");
		
        // The same entity id is used for the lookup, the full reload and the creation of a new
        // record.
        String entityId = MetaDataUtil.getEntityId("npbm", "summarydetail");
        
        // Only the id is fetched first; a record that matches setting, analysis dimension and
        // set-entry key is reused, so a rerun rewrites one record instead of adding another.
        DynamicObject summaryDetailIdLoad = BusinessDataServiceHelper.loadSingle(entityId, "id", 
        		new QFilter[] { new QFilter("bidclearsettingid", "=", bidClearSetting.getPkValue()),
        				new QFilter("analysisdime", "=", analysisDime),
        				new QFilter("tabentrykey", "=", tabKeyId) });

        // One timestamp and one user id serve both the creation fields of a new record and the
        // modifier fields, so they match within one run.
        Date now = new Date();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        
        DynamicObject summaryDetail = null;
        if (summaryDetailIdLoad != null) {
        	// The record is reloaded in full by primary key because the id-only load above does
        	// not bring the entry collections rewritten below.
        	summaryDetail = BusinessDataServiceHelper.loadSingle(summaryDetailIdLoad.getPkValue(), entityId);
        } else {
        	// 新建投标清标汇总表（明细）
        	summaryDetail = createNewSummaryDetail(bidClearSetting, entityId, now, userId);
        }
        
        /**
         * 设置dataentry单据头
         */
        DynamicObjectCollection dataEntryColl = summaryDetail.getDynamicObjectCollection("dataentry");
        // Clearing removes the rows and subentries of an earlier run; every row is rebuilt below
        // from the current tender bills.
        dataEntryColl.clear();
        
        /**
         * 获取汇总表明细数据
         */
        DynamicObject[] summaryTables = getSummaryTable(tenListBillIdList.get(0));
        
        /**
         * 设置第一条数据
         */
        DynamicObjectCollection dataEntry = setEntryData(summaryTables, dataEntryColl);
        
        /**
         * 循环投标单位
         */
        setTenderList(dataEntry, tenListBillIdList, baseColumn,bidClearSetting, unitPrice, meacostPrice,meacostRate);
		
		/**
		 * 添加“合计”行
		 */
		addTotalPrice(dataEntryColl, bidClearSetting, tenListBillIdList);
        /**
         * 单据、审核相关数据更新
         */
        updateOtherData(summaryDetail, bidClearSetting, now, userId);

        // A single save stores the new or reused record with all rows, deviations and the total
        // row.
        SaveServiceHelper.save(new DynamicObject[] { summaryDetail });
	}
	
	/**
	 * 投标清单列表
	 * @param dataEntryColl,
	 *            dataentry分录对象
	 * @param tenListBillIdList,
	 *            投标清单列表
	 * @param baseColumn,
	 *            基准列
	 * @param bidClearSetting,
	 *            清标参数设置
	 * @param unitPrice,
	 *            专业工程暂估价单价
	 * @param meacostPrice, 
	 *             措施费单价套用
	 * @param meacostRate, 
	 *             措施费费率清标
	 *             
	 */
	protected static void setTenderList(DynamicObjectCollection dataEntryColl, List<Long> tenListBillIdList,
			String baseColumn,DynamicObject bidClearSetting, DynamicObject unitPrice, 
			DynamicObject meacostPrice,DynamicObject meacostRate) {
		// key:清单分录名称，value:投标总金额，用于基准值的计算
		Map<String, List<BigDecimal>> amountCompare = new HashMap<>();
		// key:明细行名称，value:各投标清单该行的金额
		Map<String, List<BigDecimal>> lastListLine = new HashMap<>();
		Map<String, List<BigDecimal>> lastListLineIner = new HashMap<>();

		// Each pass adds exactly one subentry to every entry row, so afterwards each row holds one
		// subentry per tender bill in list order and each amountCompare list holds that many
		// amounts.
		for (int i = 0; i < tenListBillIdList.size(); i++) {
			Long tenListBillId = tenListBillIdList.get(i);
			// 获取汇总表数据
			DynamicObject[] summaryTables = getSummaryTable(tenListBillId);
			/**
			 * 设置明细行数据
			 */
			setTenRowDatas(summaryTables, amountCompare, lastListLine, lastListLineIner, dataEntryColl, tenListBillId);
		}

		// 设置基准列
		setStandarValue(amountCompare, baseColumn, lastListLine,lastListLineIner, dataEntryColl, tenListBillIdList,bidClearSetting, unitPrice, meacostPrice,meacostRate);

	}

	/**
	 * 设置标准值和偏差值和偏差率
	 * 
	 * @param dataEntry
	 * @param tenListBillIdList
	 * @param baseColumn
	 * @param bidClearSetting
	 * @param lastListLineIner
	 * @param lastListLine
	 * @param unitPrice
	 */
	protected static void setStandarValue(Map<String, List<BigDecimal>> amountCompare, String baseColumn,
			Map<String, List<BigDecimal>> lastListLine, Map<String, List<BigDecimal>> lastListLineIner,
			DynamicObjectCollection dataEntry, List<Long> tenListBillIdList, DynamicObject bidClearSetting,
			DynamicObject unitPrice, DynamicObject meacostPrice,DynamicObject meacostRate) {
		// mapCount is shared by all rows: in lowest or second-lowest mode it is refilled for every
		// row on each call and then read by row name.
		Map<String, BigDecimal> mapCount = new HashMap<>();
		/**
		 * 判断基准值
		 */
		BigDecimal standardAmount ;

		// The special-tab name lists stay empty unless the base column is lowest, second lowest or
		// average, so in tender-bill mode no row is treated as a special tab.
		boolean flag = checkBaseColumn(baseColumn);
		
		// 措施费单价套用名称
		List<String> mscostList = new ArrayList<>();
		// 专业工程暂估价名称
		List<String> specialprjList = new ArrayList<>();
		
		// 当基准值是 最低、次低、平均价 的时候 才需要
		if (flag) {
			// Both name lists come from the first tender bill's setentry tabs only, by tab type
			// "D" and "C".
			mscostList = getMscost(tenListBillIdList);
			specialprjList = getSpecialprj(tenListBillIdList);
		}
		
		/**
		 * 循环每行的数据
		 */
		for (DynamicObject entryRow : dataEntry) {
			// The row name is the key into amountCompare and mapCount; the amount list is sorted
			// ascending in place before use, which lets the average mode trim by index.
			String fullName = entryRow.getString("dataentry_pagedetail");
			standardAmount = BigDecimal.ZERO;

			// 每个明细行的投标总金额
			List<BigDecimal> list = amountCompare.get(fullName);
			// 升序
			Collections.sort(list);
			// 设置标准值
			if (StringUtils.equals("税费", fullName)) {
				// Rows named "税费" get no standard, so setRowDevi writes zero deviation and rate,
				// and their totalprice keeps the value copied from the first tender bill.
				standardAmount = null;
			} else {
				// When a standard is found it also overwrites dataentry_totalprice, and
				// addTotalPrice later sums that column into the grand total.
				standardAmount = setStanColBybaseVal(baseColumn, lastListLine, dataEntry, entryRow, fullName,
						standardAmount, list, lastListLineIner, bidClearSetting, mapCount, mscostList, specialprjList, 
						unitPrice, meacostPrice,meacostRate);
			}
			// 设置每一行清单的偏差值和偏差率
			setRowDevi(entryRow, standardAmount, tenListBillIdList);
		}

	}

	/**
	 * 每一行清单的偏差值和偏差率（被setStandarValue调用）
	 * @param entryRow,分录
	 * @param standardAmount,标准值
	 * @param tenListBillIdList,投标清单
	 */
	protected static void setRowDevi(DynamicObject entryRow, BigDecimal standardAmount,
			List<Long> tenListBillIdList) {
		/**
		 * 循环tenlist
		 */
		for (int i = 0; i < tenListBillIdList.size(); i++) {
			// Each entry row holds one subentry per tender bill, so for each id the inner scan
			// updates exactly the subentry tagged with that id.
			Long tenListBill = tenListBillIdList.get(i);
			DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
			for (DynamicObject subEntryRow : subEntry) {
				long tenListId = subEntryRow.getLong("subentry_tenlist");
				if (tenListId == tenListBill) {
					BigDecimal subAmount = subEntryRow.getBigDecimal("subentry_amount");
					// 设置偏差值
					BigDecimal deviValue = setDevivalue(subAmount, standardAmount);
					// 设置偏差率
					BigDecimal deviRate = setDevirate(deviValue, standardAmount);
					
					// Example: a tender amount of 110 against a standard of 100 gives deviation 10
					// and rate 10/100 = 0.1000; a null standard gives 0 for both.
					subEntryRow.set("subentry_devivalue", standardAmount == null ? 0 : deviValue);
					subEntryRow.set("subentry_rate", standardAmount == null ? 0 : deviRate);
				}
			}
		}

	}

	/**
	 * set基准值(被setStandarValue调用)
	 * @param baseColumn,基准列
	 * @param lastListLine,汇总行数据重最低或者次低价数据
	 * @param entryEntity,分录
	 * @param entryRow,分录行
	 * @param fullName,pageDetail,情单名称
	 * @param standardAmount,标准值
	 * @param list,
	 * @param lastListLineIner,汇总行数据
	 * @param bidClearSetting,清标参数
	 * @param mapCount, 计算的数据
	 *                  --------------------
	 * @param mscostList,               措施费用单价套用名称
	 * @param specialprjList,           专业工程暂估价名称
	 * @param unitPrice,                专业工程暂估价单价
	 * @param meacostPrice,             特殊招标需求清标---措施费用单价套用
	 * @param meacostRate               特殊招标需求清标---措施费用费率清标
	 */
	protected static BigDecimal setStanColBybaseVal(String baseColumn, Map<String, List<BigDecimal>> lastListLine,
			DynamicObjectCollection entryEntity, DynamicObject entryRow, String fullName, BigDecimal standardAmount,
			List<BigDecimal> list, Map<String, List<BigDecimal>> lastListLineIner, DynamicObject bidClearSetting,
			Map<String, BigDecimal> mapCount, List<String> mscostList, List<String> specialprjList, 
			DynamicObject unitPrice, DynamicObject meacostPrice,DynamicObject meacostRate) {
		// 最低价、次低价、平均价
		if (BaseColumnEnum.LOWEST.getValue().equals(baseColumn) || BaseColumnEnum.LOWER.getValue().equals(baseColumn)) {
			Map<String, BigDecimal> map = new HashMap<>();
			// The standards of all rows are computed again into mapCount, and only this row's
			// value is picked out by name below.
			lowStanderdCol(entryEntity, lastListLine, baseColumn, lastListLineIner, map, mapCount, mscostList,
					specialprjList, unitPrice, meacostPrice,meacostRate);

			// A row name missing from lastListLine gets no mapCount value, so the standard stays
			// zero and the row's copied totalprice is not replaced.
			if (mapCount.get(fullName) != null) {
				standardAmount = standardAmount.add(mapCount.get(fullName));
				entryRow.set("dataentry_totalprice", standardAmount);
			}

		} else if (BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)) {
			// The numbers of cheapest and dearest amounts to drop before averaging are read from
			// the setting.
			int cancleLowestNum = bidClearSetting.getInt("canclelowestnum");
			int cancleHighestNum = bidClearSetting.getInt("canclehighestnum");
			standardAmount = averageStanderdCol(fullName, list, cancleLowestNum, cancleHighestNum, baseColumn,
					mscostList, specialprjList, unitPrice, meacostPrice,meacostRate);
			entryRow.set("dataentry_totalprice", standardAmount);
		} else {
			// Any other base column value is treated as a tender bill id, and that bill's amount
			// on this row becomes the standard.
			standardAmount = standardAmount.add(setStanAmountByList(baseColumn, entryRow));
		}
		return standardAmount;
	}

	/**
	 * 通过基准列ID来加基准值，汇总行ID即基准列ID时，加上subEntry该汇总行ID的金额
	 * 
	 * @param baseColumn,基准列ID
	 * @param entryRow
	 * @return
	 */
	protected static BigDecimal setStanAmountByList(String baseColumn, DynamicObject entryRow) {
		DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject subEntryRow : subEntry) {
			long tenListId = subEntryRow.getLong("subentry_tenlist");
			// The id is compared as decimal text; if no subentry matches, the standard is zero and
			// dataentry_totalprice is left unchanged.
			if (baseColumn.equals(String.valueOf(tenListId))) {
				amount = amount.add(subEntryRow.getBigDecimal("subentry_amount"));
				entryRow.set("dataentry_totalprice", amount);
			}
		}
		return amount;
	}

	/**
	 * 平均价（被setStanColBybaseVal调用）
	 * 
	 * @param fullName,清单明细行名称
	 * @param bigList,标准值list
	 * @param canclelowestnum,去掉的低标数
	 * @param canclehighestnum,去掉的高标数
	 * @param baseColumn,基准列
	 * @param mscostList,措施费单价套用名称
	 * @param specialprjList,专业工程暂估价名称
	 * @param unitPrice,专业工程暂估价单价
	 * @param meacostPrice,措施费单价套用
	 * @param meacostRate,措施费费率清标
	 * @return
	 */
	protected static BigDecimal averageStanderdCol(String fullName, List<BigDecimal> bigList, int canclelowestnum,
			int canclehighestnum, String baseColumn, List<String> mscostList, List<String> specialprjList,
			DynamicObject unitPrice, DynamicObject meacostPrice,DynamicObject meacostRate) {
		// value
		BigDecimal finalAmount = BigDecimal.ZERO;
		// This method is reached only in average mode, so the flag is true here and only the two
		// name lists decide the branch.
		boolean flag = checkBaseColumn(baseColumn);
		// 专业工程暂估价
		if (flag && specialprjList.contains(fullName)) {
			// Rows named as special project estimates take the count of the first matching
			// unitPrice entry instead of tender amounts; with no match the standard is zero.
			DynamicObjectCollection entryColl = unitPrice.getDynamicObjectCollection("dataentry");
			for (DynamicObject entry : entryColl) {
				String dataentryName = entry.getString("dataentry_name");
				BigDecimal count = entry.getBigDecimal("dataentry_count");
				if (fullName.equals(dataentryName)) {
					finalAmount = finalAmount.add(count);
					break;
				}
			}
		}
		// 单价套用和费率清标
		else if (flag && mscostList.contains(fullName)) {
			// 单价套用
			DynamicObjectCollection entryColl = null;
			// A supplied unit-price record decides alone and the method returns here, so
			// meacostRate is read only when meacostPrice is null.
			if(meacostPrice != null) {
				entryColl = meacostPrice.getDynamicObjectCollection("dataentry");
				for (DynamicObject entry : entryColl) {
					String dataentryName = entry.getString("dataentry_name");
					BigDecimal count = entry.getBigDecimal("dataentry_count");
					if (fullName.equals(dataentryName)) {
						finalAmount = finalAmount.add(count);
						break;
					}
				}
				return finalAmount;
			}
			// 费率清标
			if(meacostRate != null) {
				// The rate-mode standard adds up every dataentry_amount in meacostRate without
				// filtering by row name, so every measure-cost row gets the same sum.
				entryColl = meacostRate.getDynamicObjectCollection("dataentry");
				for (DynamicObject entry : entryColl) {
					BigDecimal count = entry.getBigDecimal("dataentry_amount");
					finalAmount = finalAmount.add(count);
				}
			}
			
		}else {
			// 平均价的计算,amountCompare Key:清单分录名称 List<BigDecimal> value:投标总金额，用于基准值的计算
			// 平均价-》求取标准值过程中可配置去掉多少不确定性标高和偏低的投标控制价
			// 需要特殊处理的canclelowestnum，canclehighestnum
			List<BigDecimal> newBigDecimals = new ArrayList<>();
			// Negative drop counts give a zero standard.
			if (canclelowestnum < 0 || canclehighestnum < 0) {
				return BigDecimal.ZERO;
			}
			
			// 如果恰好去掉高标和低标，则用大list
			if (bigList.size() == canclelowestnum + canclehighestnum) {
				// When the drop counts equal the list size nothing would remain, so all values are
				// averaged instead; e.g. three amounts with 1 low and 2 high drops averages all
				// three.
				newBigDecimals = bigList;
			}
			// 比总数小的才去截取
			else if (bigList.size() > canclelowestnum + canclehighestnum) {
				// The list arrives sorted ascending, so subList removes the cheapest and dearest;
				// e.g. [10,20,30,40,50] with 1 and 1 keeps [20,30,40], whose average is 30.00.
				newBigDecimals = bigList.subList(canclelowestnum, bigList.size() - canclehighestnum);
			}else {
				// More drops than amounts gives a zero standard.
				return BigDecimal.ZERO;
			} 
			for (BigDecimal newBigDecimal : newBigDecimals) {
				finalAmount = finalAmount.add(newBigDecimal);
			}
			// The mean is rounded half up to 2 decimal places.
			finalAmount = finalAmount.divide(new BigDecimal(newBigDecimals.size()), 2, BigDecimal.ROUND_HALF_UP);
		}
		return finalAmount;
	}

	/**
	 * 最低、次低标准值
	 * 
	 * @param entryEntity
	 * @param lastListLine
	 * @param baseColumn
	 * @param lastListLineIner
	 * @param map
	 * @param mapCount
	 *             -----------------------------
	 * @param mscostList,
	 *            措施费单价套用
	 * @param specialprjList,
	 *            专业工程暂估价
	 * @param unitPrice,
	 *            专业工程暂估价单价
	 * @param meacostPrice,
	 *            措施费单价套用
	 * @param meacostRate,
	 *            措施费费率清标
	 */
	protected static void lowStanderdCol(DynamicObjectCollection entryEntity,
			Map<String, List<BigDecimal>> lastListLine, String baseColumn,
			Map<String, List<BigDecimal>> lastListLineIner, Map<String, BigDecimal> map,
			Map<String, BigDecimal> mapCount, List<String> mscostList, List<String> specialprjList,
			DynamicObject unitPrice, DynamicObject meacostPrice,
			DynamicObject meacostRate) {	
		boolean flag = checkBaseColumn(baseColumn);
		for (DynamicObject sonEntryRow : entryEntity) {
			// 清单分录名称
			String fullName = sonEntryRow.getString("dataentry_pagedetail");
			// lastListLine holds one amount per summary-table row of that name in each tender
			// bill, so a list can be shorter than the tender count when some bills lack the name.
			List<BigDecimal> totalPriceList = lastListLine.get(fullName);
			BigDecimal totalPrice = BigDecimal.ZERO;
			// Rows absent from lastListLine are skipped and get no mapCount entry.
			if (totalPriceList != null) {
				// 对获取到的价格进行升序排序
				List<BigDecimal> descEntryList = getDescEntryList(totalPriceList);
				// 专业工程暂估价
				if (flag && specialprjList.contains(fullName)) {
					// As in the average mode, the count of the first unitPrice entry with the same
					// name is used, and zero if none matches.
					DynamicObjectCollection entryColl = unitPrice.getDynamicObjectCollection("dataentry");
					for (DynamicObject entry : entryColl) {
						String dataentryName = entry.getString("dataentry_name");
						BigDecimal count = entry.getBigDecimal("dataentry_count");
						if (fullName.equals(dataentryName)) {
							totalPrice = totalPrice.add(count);
							break;
						}
					}
				}
				// 措施费单价套用和措施费费率清标
				else if (flag && mscostList.contains(fullName)) {
					// 单价套用
					DynamicObjectCollection entryColl = null;
					// The price record takes precedence and the rate record is used only when
					// meacostPrice is null, the same choice averageStanderdCol makes by returning
					// early.
					if(meacostPrice != null) {
						entryColl = meacostPrice.getDynamicObjectCollection("dataentry");
						for (DynamicObject entry : entryColl) {
							String dataentryName = entry.getString("dataentry_name");
							BigDecimal count = entry.getBigDecimal("dataentry_count");
							if (fullName.equals(dataentryName)) {
								totalPrice = totalPrice.add(count);
								break;
							}
						}
						
					}
					// 费率清标
					else if(meacostRate != null) {
						entryColl = meacostRate.getDynamicObjectCollection("dataentry");
						for (DynamicObject entry : entryColl) {
							BigDecimal count = entry.getBigDecimal("dataentry_amount");
							totalPrice = totalPrice.add(count);
						}
					}
				}
				else if (totalPriceList.size() > 1) {
					// Example: amounts [300,100,200] sort to [100,200,300]; lowest mode takes 100,
					// and any other base column reaching here, second lowest, takes 200.
					if (BaseColumnEnum.LOWEST.getValue().equals(baseColumn)) {
						totalPrice = totalPrice.add(descEntryList.get(0));
					} else {
						totalPrice = totalPrice.add(descEntryList.get(1));
					}
				} else if (totalPriceList.size() == 1) {
					// With one amount, both lowest and second lowest use it, since there is no
					// second value.
					totalPrice = totalPrice.add(descEntryList.get(0));

				} else {
					totalPrice = BigDecimal.ZERO;
				}
				// Results are keyed by row name, so rows sharing a name share one standard.
				mapCount.put(fullName, totalPrice);
			}

		}
	}

	/**
	 * 将价格升序排序，用于获取最低、次低标准值
	 * 
	 * @param list
	 * @return
	 */
	protected static List<BigDecimal> getDescEntryList(List<BigDecimal> list) {
		// The caller's list is sorted ascending in place, so the lists stored in lastListLine are
		// reordered, and the same list object is returned.
		list.sort(new Comparator<BigDecimal>() {
			@Override
			public int compare(BigDecimal o1, BigDecimal o2) {
				return o1.compareTo(o2);
			}
		});
		return list;
	}

	/**
	 * 
	 * 设置明细行数据,计算明细行和特殊行的数据
	 * 
	 * @param specialPrjs,
	 *            明细行
	 * @param amountCompare,
	 *            投标总金额
	 * @param lastListLine,汇总行相关数据
	 * @param lastListLineIner
	 * @param dataEntry,
	 *            明细分录
	 * 
	 */
	protected static void setTenRowDatas(DynamicObject[] specialPrjs, Map<String, List<BigDecimal>> amountCompare,
			Map<String, List<BigDecimal>> lastListLine, Map<String, List<BigDecimal>> lastListLineIner,
			DynamicObjectCollection dataEntry, Long tenListBillId) {

		BigDecimal fixedRowAmount = BigDecimal.ZERO;
		// Holds row name to amount for this tender bill over all its summary tables; a later table
		// with the same name overwrites an earlier one.
		Map<String, BigDecimal> tenRowData = new HashMap<>();

		/**
		 * 循环明细行
		 */
		for (DynamicObject specialPrj : specialPrjs) {
			// 明细行的数组对象
			DynamicObjectCollection tarDataEntry = specialPrj.getDynamicObjectCollection("dataentry");
			// key:行的全称 value:行的金额
			Map<String, BigDecimal> amountData = setData(tarDataEntry);
			// 明细行数据
			tenRowData.putAll(amountData);
			// Besides putting the same amounts into tenRowData, this call appends each one to
			// lastListLine, which is what the lowest and second-lowest modes read.
			tenDetailLine(tarDataEntry, tenRowData, lastListLine, lastListLineIner);

		}

		/**
		 * 明细行数据赋值，dataentry
		 */
		tenSprcialPrjEntryData(dataEntry, tenRowData, amountCompare, tenListBillId);

	}

	/**
	 * 明细行数据赋值
	 * 
	 * @param entryEntity
	 * @param tenRowData
	 * @param amountCompare
	 */
	protected static void tenSprcialPrjEntryData(DynamicObjectCollection entryEntity, Map<String, BigDecimal> tenRowData,
			Map<String, List<BigDecimal>> amountCompare, Long tenListBillId) {

		// Row names come from the first tender bill, and every tender bill is matched to them by
		// name.
		for (DynamicObject entryRow : entryEntity) {
			String fullName = entryRow.getString("dataentry_pagedetail");
			BigDecimal dynSupplierAmount = BigDecimal.ZERO;
			// 当前行的投标总金额
			if (tenRowData.get(fullName) != null) {
				// A tender bill without this row name contributes zero, and that zero still enters
				// amountCompare and the subentry, so averages count it.
				dynSupplierAmount = dynSupplierAmount.add(tenRowData.get(fullName));
			}
			// The first tender bill creates the list for a name and later ones append, so list
			// order follows tender bill order until it is sorted.
			if (amountCompare.get(fullName) == null) {
				// 供应商当前明细行的在所有预算费用中列表 list=[1,2,3 ...]
				List<BigDecimal> amountList = new ArrayList<>();
				amountList.add(dynSupplierAmount);
				// key : 清单分录名称,value:list=[1,2,3 ...]
				amountCompare.put(fullName, amountList);
			} else {
				amountCompare.get(fullName).add(dynSupplierAmount);
			}
			/**
			 * 明细行dataentry_subentry，subentry数据紧挨着 dataentry新增的数组
			 */
			DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
			// One subentry per tender bill per row, tagged with the bill id, which is how
			// setRowDevi and addTotalPrice find each bill's amount.
			DynamicObject subEntryRow = subEntry.addNew();

			subEntryRow.set("subentry_tenlist", tenListBillId);
			subEntryRow.set("subentry_amount", dynSupplierAmount);

		}
	}

	/**
	 * 明细行集合
	 * 
	 * @param entryEntity
	 * @return
	 */
	protected static Map<String, BigDecimal> setData(DynamicObjectCollection entryEntity) {
		// Maps dataentry_name to dataentry_amount; when names repeat, the last row's amount is
		// kept.
		Map<String, BigDecimal> rowAmount = new HashMap<>();
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryRow = entryEntity.get(i);
			// 行的全称
			String entryRowName = entryRow.getString("dataentry_name");
			// 行的金额
			BigDecimal amount = entryRow.getBigDecimal("dataentry_amount");
			rowAmount.put(entryRowName, amount);
		}
		return rowAmount;
	}

	/**
	 * 投标单位明细行，记录行金额并加入汇总行数据
	 * 
	 * @param subEntryDatas,明细行数组
	 * @param tenRowData,key：明细行名称 value: 明细行金额
	 * @param lastListLine,汇总行数据
	 * @param lastListLineIner
	 */
	protected static void tenDetailLine(DynamicObjectCollection subEntryDatas, Map<String, BigDecimal> tenRowData,
			Map<String, List<BigDecimal>> lastListLine, Map<String, List<BigDecimal>> lastListLineIner) {
		/**
		 * 投标清单明细行汇总和 subEntryDetail:明细行数组数据值
		 */
		for (DynamicObject subEntryData : subEntryDatas) {
			// 明细行名字
			String name = subEntryData.getString("dataentry_name");
			// 明细行数据
			BigDecimal amount = subEntryData.getBigDecimal("dataentry_amount");
			// For lastListLine every occurrence is appended, so a name repeated within one tender
			// bill adds several amounts to the list.
			tenRowData.put(name, amount);
			// 明细行加入汇总行
			addlastLineData(lastListLine, name, amount);

		}
	}

	/**
	 * 累加分录中在rowAmount里有金额的行
	 * 
	 * @param entryEntity
	 * @param rowAmount
	 * @param toalAmount
	 * @return
	 */
	protected static BigDecimal setFixedRowAmount(DynamicObjectCollection entryEntity, Map<String, BigDecimal> rowAmount,
			BigDecimal toalAmount) {
		// Adds to toalAmount the amount of every entry row whose name has a non-null value in
		// rowAmount and returns the new sum; the caller's variable is not changed, as BigDecimal
		// is immutable.
		for (DynamicObject row : entryEntity) {
			String rowFullname = row.getString("dataentry_name");
			if (rowAmount.get(rowFullname) != null) {
				toalAmount = toalAmount.add(rowAmount.get(rowFullname));
			}
		}

		return toalAmount;

	}

	/**
	 * Appends the amount to the list for that name, creating the list on first use, so each list
	 * has at least one element.
	 */
	protected static void addlastLineData(Map<String, List<BigDecimal>> lastListLine, String fullName,
			BigDecimal detailLineAmount) {
		if (lastListLine.get(fullName) == null) {
			List<BigDecimal> list = new ArrayList<>();
			list.add(detailLineAmount);
			lastListLine.put(fullName, list);
		} else {
			lastListLine.get(fullName).add(detailLineAmount);
		}
	}

	/**
	 * 更新单据其他数据
	 * 
	 * @param summaryTable,汇总表
	 * @param bidClearSetting,清标表
	 * @param now,时间             @param userId，用户ID
	 */
	public static void updateOtherData(DynamicObject summaryTable, DynamicObject bidClearSetting, Date now,
			long userId) {

		// The modifier fields are set on every run, for new and reused records alike.
		summaryTable.set("modifier", userId);
		summaryTable.set("modifytime", now);

		DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
		for (DynamicObject setEntryRow : setEntryColl) {
			// The four thresholds are copied from setting entries of the summary-detail dimension;
			// if several entries match, the last one wins.
			if (StringUtils.equals(AnalysisDimeEnum.SUMMARYDETAIL.getValue(),
					setEntryRow.getString("setentry_analysisdime"))) {
				summaryTable.set("reabiaslowlow", setEntryRow.get("setentry_reabiaslowlow"));
				summaryTable.set("reasonablelow", setEntryRow.get("setentry_reasonablelow"));
				summaryTable.set("reasonablehigh", setEntryRow.get("setentry_reasonablehigh"));
				summaryTable.set("reabiashighhigh", setEntryRow.get("setentry_reabiashighhigh"));
			}
		}

	}

	/**
	 * 获取汇总表数据，设置showHeaderEnty标题
	 * 
	 * @param summaryTables,汇总表数据
	 * @param dataEntryColl,参与分析的投标清单
	 * @return
	 */
	protected static DynamicObjectCollection setEntryData(DynamicObject[] summaryTables,
			DynamicObjectCollection dataEntryColl) {
		// 设置tab第一行数据
		for (DynamicObject summaryTable : summaryTables) {
			// 一行数据的具体标头
			DynamicObjectCollection subEntryDatas = summaryTable.getDynamicObjectCollection("dataentry");
			// Each row of each summary table becomes one entry row, named after it and holding the
			// first tender bill's amount as its starting totalprice.
			for (DynamicObject subEntryData : subEntryDatas) {
				DynamicObject subPro = dataEntryColl.addNew();
				subPro.set("dataentry_pagedetail", subEntryData.get("dataentry_name"));
				subPro.set("dataentry_totalprice", subEntryData.get("dataentry_amount"));
			}
		}
		// The same collection that was filled is returned.
		return dataEntryColl;
	}

	/**
	 * 获取汇总表数据
	 * 
	 * @param tenListBillId
	 * @return
	 */
	protected static DynamicObject[] getSummaryTable(Long tenListBillId) {

		List<QFilter> list = new ArrayList<>();
		// Summary-table records are selected by their listbill link to the given tender bill.
		list.add(new QFilter("listbill", "=", tenListBillId));
		return getData(list, "relis_summarytabletpl");
	}

	/**
	 * Loads matching ids first and then the full objects by those ids, so the returned records
	 * carry the entry collections that the callers read.
	 */
	protected static DynamicObject[] getData(List<QFilter> qFilters, String entityName) {
		DynamicObject[] datas = BusinessDataServiceHelper.load(entityName, "id",
				qFilters.toArray(new QFilter[qFilters.size()]));
		Object[] projectPk = Arrays.stream(datas).map(DataEntityBase::getPkValue).collect(Collectors.toList()).stream()
				.toArray(Object[]::new);
		datas = BusinessDataServiceHelper.load(projectPk, EntityMetadataCache.getDataEntityType(entityName));
		return datas;
	}

	/**
	 * 校验投标清单的“是否含税”标识和“基准列”的值（最低价、次低价、平均价），为是时，回显只显示不含税合计值且偏差值和偏差率为0，否则显示“合计”和偏差值和偏差率。
	 * 
	 * @param bidClearSetting
	 * 
	 * @param tenListBillIdList
	 * @return 返回是否显示“合计”行标识
	 */
	public static boolean getNeedShowFlag(DynamicObject bidClearSetting, List<Long> tenListBillIdList) {
		boolean result = false;
		String baseColumn = bidClearSetting.getString("basecolumn");
		// The tax flag is read only from the first tender bill in the list.
		DynamicObject tenListBill = QueryServiceHelper.queryOne("relis_tenlistbill",
				String.join(",", "priceintaxflag"), new QFilter[] { new QFilter("id", "=", tenListBillIdList.get(0)) });// 查询一个投标清单对象，看含税标记
		
		// True, meaning the plain total, when prices include tax or the base column is none of
		// lowest, second lowest or average; false only for tax-exclusive bills in those three
		// modes.
		if (tenListBill.getBoolean("priceintaxflag") || !(StringUtils.equals(BaseColumnEnum.LOWEST.getValue(), baseColumn)
				|| StringUtils.equals(BaseColumnEnum.LOWER.getValue(), baseColumn)
				|| StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(), baseColumn))) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}
	/**
	 * 检查基准列
	 * 
	 * @param baseColumn,基准列
	 * @return 最低、次低、平均返回true
	 */
	public static boolean checkBaseColumn(String baseColumn) {
		boolean result = false;
		if (StringUtils.equals(BaseColumnEnum.LOWEST.getValue(), baseColumn)
				|| StringUtils.equals(BaseColumnEnum.LOWER.getValue(), baseColumn)
				|| StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(), baseColumn)) {
			result = true;
		}
		return result;

	}

	/**
	 * 获取第一个投标清单的税设置页签名称
	 * @param bidClearSetting
	 * @param tenListBillIdList
	 * @return 不含税页签名
	 */
	public static List<String> getPageName(DynamicObject bidClearSetting, List<Long> tenListBillIdList) {
		// Tax-setting page names are taken from the first tender bill's taxsetentry rows, one name
		// per row.
		DynamicObject billArray = BusinessDataServiceHelper.loadSingle(tenListBillIdList.get(0), "relis_tenlistbill");// 查询第一个投标清单
		DynamicObjectCollection dataEntry = billArray.getDynamicObjectCollection("taxsetentry");// 页签名称与标准费用设置名称
		List<String> nameList = new ArrayList<>();
		for (DynamicObject entry : dataEntry) {
			// 获取页签名称
			String ntfeename = entry.getString("taxsetentry_ntfeename");
			nameList.add(ntfeename);
		}
		return nameList;
	}

	// 专业工程暂估价名称list
	public static List<String> getSpecialprj(List<Long> tenListBillIdList) {
		return getNameList(tenListBillIdList, "C");
	}

	// 措施费用单价套用名称list
	public static List<String> getMscost(List<Long> tenListBillIdList) {
		return getNameList(tenListBillIdList, "D");
	}

	// 按页签类型获取第一个投标清单的页签名称list
	public static List<String> getNameList(List<Long> tenListBillIdList, String letter) {
		// The whole first tender bill is loaded on every call, so getSpecialprj and getMscost each
		// load it again.
		DynamicObject billArray = BusinessDataServiceHelper.loadSingle(tenListBillIdList.get(0), "relis_tenlistbill");
		DynamicObjectCollection dataEntry = billArray.getDynamicObjectCollection("setentry");
		List<String> nameList = new ArrayList<>();
		for (DynamicObject entry : dataEntry) {
			String tabType = entry.getString("setentry_tabtype");
			String tabname = entry.getString("setentry_tabname");
			// Only setentry rows whose tab type equals the letter exactly contribute their tab
			// name.
			if (letter.equals(tabType)) {
				nameList.add(tabname);
			}
		}
		return nameList;
	}

	/**
	 * 计算偏差值
	 * 
	 * @param bidAmount
	 * @param standardAmount
	 * @return
	 */
	protected static BigDecimal setDevivalue(BigDecimal bidAmount, BigDecimal standardAmount) {
		BigDecimal result = BigDecimal.ZERO;
		if (bidAmount != null && standardAmount != null) {
			// Deviation is bid amount minus standard, and zero when either one is null.
			result = NumberUtil.subtract(bidAmount, standardAmount);
		}
		return result;
	}

	/**
	 * 计算偏差率
	 * 
	 * @param bidAmount
	 * @param standardAmount
	 * @return
	 */
	protected static BigDecimal setDevirate(BigDecimal bidAmount, BigDecimal standardAmount) {

		BigDecimal rateResult = BigDecimal.ZERO;
		if (standardAmount != null) {
			// The result is rounded half up to 4 decimal places; callers pass a deviation as the
			// first argument, so it is the deviation divided by the standard.
			rateResult = NumberUtil.divide(bidAmount, standardAmount, 4, BigDecimal.ROUND_HALF_UP);
		}
		return rateResult;
	}
	/**
     *   创建投标清单汇总表（明细）
     * @param   bidClearSetting,          清标参数设置
     *          entityId,                    实体ID         
     *			now,                    当前时间
     *			userId                当前用户ID            
     * @return
     */
	protected static DynamicObject createNewSummaryDetail(DynamicObject bidClearSetting,
			String entityId, Date now, long userId) {

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        // The new record is only built in memory here; it is saved by the caller after its rows
        // are filled.
        DynamicObject summaryDetail = new DynamicObject(mainType);
        summaryDetail.set("createtime", now);
        summaryDetail.set("creator", userId);
        summaryDetail.set("bidclearsettingid", bidClearSetting.getPkValue());
        summaryDetail.set("org", bidClearSetting.get("org"));
        // A new record starts in the saved bill status.
        summaryDetail.set("billstatus", BillStatusEnum.SAVE.getVal());

        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        for (DynamicObject setEntryRow : setEntryColl) {
            // Analysis dimension and tab entry key come from the setting entry of the
            // summary-detail dimension; the last match wins, and with no match both stay unset.
            if (StringUtils.equals(AnalysisDimeEnum.SUMMARYDETAIL.getValue(), setEntryRow.getString("setentry_analysisdime"))) {
            	summaryDetail.set("analysisdime", AnalysisDimeEnum.SUMMARYDETAIL.getValue());
            	summaryDetail.set("tabentrykey", setEntryRow.getPkValue());
            }
        }
		return summaryDetail;
	}

	
	/**
	 * 
	 * 添加合计行
	 * @param dataEntryColl,
	 *            dataentry分录对象
	 * @param bidClearSetting,
	 *            清标参数设置
	 * @param tenListBillIdList,
	 *            投标清单列表
	 *            
	 */
	protected static void addTotalPrice(DynamicObjectCollection dataEntryColl, 
			DynamicObject bidClearSetting, List<Long> tenListBillIdList) {
		
		// 合计行名称
		String page = "";
		// 不含税合计时 所有页签的税处理行的名称，不包括合计
		List<String> pageNameList = new ArrayList<>();
		
		// 查出是否需要显示合计（可以显示、不显示只显示不含税合计行）
		boolean flag = getNeedShowFlag(bidClearSetting,tenListBillIdList);
		// True gives the label "合计" and counts every row; false gives "不含税合计" and leaves the
		// tax-setting page rows out.
		if(flag) {
			page = "合计";
		}else {
			page = "不含税合计";
			// 查询相应的税处理页签名称list
			pageNameList = getPageName(bidClearSetting,tenListBillIdList);
			// A null name list is replaced by an empty one so the contains checks below work.
			if(pageNameList == null) {
				pageNameList = new ArrayList<>();
			}
		}
		
		// 计算投标总金额
		BigDecimal totalPrice = BigDecimal.ZERO;
		// key : 投标清单id，value:[投标清单合计,偏差值，偏差率]
		Map<Long, List<BigDecimal>>  subMap= new HashMap<>();
		
		// 遍历计算投标清单总金额
		for(int i = 0;i<(dataEntryColl.size());i++) {
			// Existing rows get seq i+2 so the total row added at the end can take seq 1 and show
			// first.
			DynamicObject dataEntry = dataEntryColl.get(i);
			String pageDetail = dataEntry.getString("dataentry_pagedetail");
			BigDecimal price = dataEntry.getBigDecimal("dataentry_totalprice");
			
			// 如果是不含税合计时的税点行，即不包含taxsetentry的标准费用（不含合计），不加入合计
			if (!flag && pageNameList.contains(pageDetail)) {
				// Tax-setting page rows are zeroed in totalprice and left out of the grand total.
				dataEntry.set("dataentry_totalprice", 0);
			}else {
				// The grand total adds the standards written by setStandarValue, or the first
				// tender bill's copied amount where no standard replaced it.
				totalPrice = totalPrice.add(price);
				// 存入合计价格（无偏差值和偏差率）
				dataEntry.set("dataentry_totalprice", price);
			}
			// 设置合计的单据头
			dataEntry.set("seq", i+2);
		}
		
		// 遍历设置投标清单的合计列
		for(Long biilId :tenListBillIdList) {
			// [投标清单合计,偏差值，偏差率]
			List<BigDecimal> list = new ArrayList<>();
			// 投标清单合计
			BigDecimal amount = BigDecimal.ZERO;
			// 偏差值
			BigDecimal devivalue = BigDecimal.ZERO;
			// 遍历计算投标清单的一条数据，从单据头dataentry循环
			for(int i = 0;i<(dataEntryColl.size());i++) {
				DynamicObject dataEntry = dataEntryColl.get(i);
				String pageDetail = dataEntry.getString("dataentry_pagedetail");
				
				// 从dataentry的单据头中获取subentry，单据体，里面存有各个投标清单
				DynamicObjectCollection subDataEntry = dataEntry.getDynamicObjectCollection("subentry");
				// 每一行规费的名称
				for(DynamicObject entry :subDataEntry) {
					// 投标清单的id
					Long tenListId = entry.getLong("subentry_tenlist");
					// Only the subentry tagged with the current tender bill id counts for this
					// bill.
					if(!biilId.equals(tenListId)) {
						continue;
					}
					// 如果是不含税合计时的税点行, 偏差率和偏差值为0
					if (!flag && pageNameList.contains(pageDetail)) {
						// Tax-setting page rows get a zero rate and stay out of this bill's amount
						// and deviation sums.
						entry.set("subentry_devivalue", devivalue);
						entry.set("subentry_rate", 0);
					}else {
						// 对单个投标清单进行合计，求总金额
						amount = amount.add(entry.getBigDecimal("subentry_amount"));
						// 求总的偏差值
						if(entry.getBigDecimal("subentry_devivalue") != null) {
							// Null deviations are skipped so the sum can continue.
							devivalue = devivalue.add(entry.getBigDecimal("subentry_devivalue"));
						}
					}
					// Each row holds one subentry per tender bill, so the scan stops after that
					// bill's subentry.
					break;
				}	
			}
			// [投标清单合计,偏差值，偏差率]
			list.add(amount);
			list.add(devivalue);
			// The rate compares total deviation with the grand total of standards; e.g. standards
			// 100 and 50 total 150, amounts 110 and 45 give deviations 10 and -5, so 5/150 =
			// 0.0333.
			list.add(setDevirate(devivalue, totalPrice));
			subMap.put(biilId,list);
		}
		
		// 新建“合计”行
		DynamicObject newDataEntry = dataEntryColl.addNew();
		// 设置合计行名称
		newDataEntry.set("dataentry_pagedetail", page);
		// 设置投标总金额
		newDataEntry.set("dataentry_totalprice", totalPrice);
		// 设置单据体到第一行
		newDataEntry.set("seq", 1);
		
		// 遍历设置投标清单
		DynamicObjectCollection subEntry = newDataEntry.getDynamicObjectCollection("subentry");
		// key : 投标清单id value 投标清单金额，偏差金额，偏差率
		for(Map.Entry<Long,List<BigDecimal>>  entry: subMap.entrySet()) {
			
			Long biilId =entry.getKey();
			List<BigDecimal> list = entry.getValue();
			// subMap is a HashMap, so the total row's subentries follow the map's iteration order
			// rather than the tender list order; each carries its tender bill id.
			DynamicObject dataEntry = subEntry.addNew();
			// 设置投标清单合计列
			dataEntry.set("subentry_amount", list.get(0));
			// 设置投标清单偏差值
			dataEntry.set("subentry_devivalue", list.get(1));
			// 设置投标清单偏差率
			dataEntry.set("subentry_rate", list.get(2));
			// 设置投标清单，明细序号合计列
			dataEntry.set("subentry_tenlist", biilId);
		}
	}
	
}
