/*
 * Computes a benchmark ("base column") value for bid clearing from a bid-clearing setting record.
 * The setting's tenlistbill entries supply bill IDs. getTabPageValueMap turns those IDs into a map
 * from bill key to summed total cost. getBaseColumnValue then picks either a statistic over that
 * map (lowest, second lowest or trimmed average) or the total of one specific bill. The statistic
 * helpers all rely on getDescEntryList, which orders entries from highest to lowest, so the lowest
 * value sits at the end of the list.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

/**
 * @description: 投标清标设置帮助类
 */
public class BidClearSettingServiceHelper {
    
    /**
     * 获取分录招投标清单列表的主档ID集合
     * @param bidClearSetting 投标清标设置
     * @return
     */
    public static List<Long> getTenListBillIdList(DynamicObject bidClearSetting){
        
        // Collects IDs in the order the setting's multi-select entries are stored; each entry's
        // fbasedataid is the referenced bill, and a bill listed twice is added twice.
        List<Long> tenListBillIdList = new ArrayList<>();
        DynamicObjectCollection multiTenListBillColl = bidClearSetting.getDynamicObjectCollection("tenlistbill");
        for (DynamicObject multiTenListBill : multiTenListBillColl) {
            DynamicObject tenListBill = multiTenListBill.getDynamicObject("fbasedataid");
            tenListBillIdList.add(Long.valueOf(tenListBill.getLong("id")));
        }
        
        return tenListBillIdList;
    }
    
    /**
     * 获取指定基准栏的id，若是全局计算值则返回0
     * @param bidClearSetting 投标清标设置
     * @return
     */
    public static long getSpecificBaseColumnId(DynamicObject bidClearSetting) {
        
        // The three enum values mean a statistic computed over all bills, which callers see as 0;
        // any other value is read as a bill id in text form, and Long.parseLong throws
        // NumberFormatException when it is null or not numeric.
        String baseColumn = bidClearSetting.getString("basecolumn");
        if (StringUtils.equals(BaseColumnEnum.LOWEST.getValue(), baseColumn)
                || StringUtils.equals(BaseColumnEnum.LOWER.getValue(), baseColumn)
                || StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(), baseColumn)) {
            // 基准栏所有的分录行
            return 0L;
        } else {
            return Long.parseLong(baseColumn);
        }
    }
    
    /**
     * 获取基准栏值
     * @param bidClearSetting 投标清标设置
     * @param valueMap 清单搜索页的明细请求信息
     * @param specificTab 指定基准栏所在的页签
     * @return
     */
    public static BigDecimal getBaseColumnValue(DynamicObject bidClearSetting, Map<String, BigDecimal> valueMap, String specificTab) {
        
        // A caller may pass a prebuilt map to avoid a reload; when the map is null it is built
        // from the setting's bills for the given tab.
        if (valueMap == null) {
            List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
            valueMap = getTabPageValueMap(specificTab, tenListBillIdList);
        }
        
        String baseColumn = bidClearSetting.getString("basecolumn");
        BigDecimal value = BigDecimal.ZERO;
        if (StringUtils.equals(BaseColumnEnum.LOWEST.getValue(), baseColumn)) {
            value = getTotalCostLowestValue(valueMap);
            
        } else if (StringUtils.equals(BaseColumnEnum.LOWER.getValue(), baseColumn)) {
            value = getTotalCostLowerValue(valueMap);
            
        } else if (StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(), baseColumn)) {
            int cancleHighestNum = bidClearSetting.getInt("canclehighestnum");
            int cancleLowestNum = bidClearSetting.getInt("canclelowestnum");
            value = getTotalCostAverageValue(valueMap, cancleHighestNum, cancleLowestNum);
            
        } else {
            // A specific base column is only resolved for the summary table tab; for any other tab
            // the value stays zero. specificTab must not be null here or in getTabPageValueMap,
            // because a switch on a null String throws NullPointerException.
            switch (specificTab) {
                case "relis_summarytabletpl":
                    value = getSpecificTenListSummaryTabValue(baseColumn);
                    break;
                default:
                    break;
            }
        }
        
        return value;
    }
    
    /**
     * 获取清单搜索页的基准栏的指定tab页信息
     * @param specificTab 指定tab页
     * @param tenListBillIdList 招标书ID集合
     * @return
     */
    public static Map<String, BigDecimal> getTabPageValueMap(String specificTab, List<Long> tenListBillIdList) {
        
        Map<String, BigDecimal> valueMap = new LinkedHashMap<>();
        // Any other tab yields an empty map, and an empty map makes every statistic below return
        // zero.
        switch (specificTab) {
            case "relis_summarytabletpl":
                valueMap = getSummaryTableDataMap(tenListBillIdList);
                break;
            default:
                break;
        }
        
        return valueMap;
    }
    
    /**
     * 获取汇总表的信息，key:投标书id，值：总造价
     * @param tenListBillIdList 招标书ID集合
     * @return
     */
    public static Map<String, BigDecimal> getSummaryTableDataMap(List<Long> tenListBillIdList){
        
        String entityId = "relis_summarytabletpl";
        String selectProperties = String.join(",", "listbill", "dataentry", "dataentry_amount");
        DynamicObject[] summaryTableArray = BusinessDataServiceHelper.load(entityId, selectProperties,
                new QFilter[] { new QFilter("listbill", QCP.in, tenListBillIdList) });
        Map<String, BigDecimal> valueMap = new LinkedHashMap<>();
        // Each table's amount is the sum of all its entry rows, e.g. rows of 100 and 250 give 350;
        // if two loaded tables share a listbill, the later one replaces the earlier under the same
        // key.
        for (DynamicObject summaryTable : summaryTableArray) {
            DynamicObjectCollection dataEntry = summaryTable.getDynamicObjectCollection("dataentry");
            BigDecimal value = BigDecimal.ZERO;
            for (DynamicObject dataEntryRow : dataEntry) {
                value = value.add(dataEntryRow.getBigDecimal("dataentry_amount"));
            }
            valueMap.put(summaryTable.getString("listbill"), value);
        }
        
        return valueMap;
    }
    
    /**
     * 获取汇总表中，指定招标清单主档的单据值
     * @param baseColumn 基准栏
     * @return
     */
    public static BigDecimal getSpecificTenListSummaryTabValue(String baseColumn) {
        String entityId = "relis_summarytabletpl";
        String selectProperties = String.join(",", "listbill", "dataentry", "dataentry_amount");
        // Loads the one summary table linked to the bill id held in baseColumn; a missing table
        // gives zero rather than null.
        DynamicObject summaryTable = BusinessDataServiceHelper.loadSingle(entityId, selectProperties,
                new QFilter[] { new QFilter("listbill", QCP.equals, Long.parseLong(baseColumn)) });
        BigDecimal amountSum = BigDecimal.ZERO;
        if (summaryTable == null) {
            return amountSum;
        }
        for (DynamicObject dataEntryRow : summaryTable.getDynamicObjectCollection("dataentry")) {
            amountSum = amountSum.add(dataEntryRow.getBigDecimal("dataentry_amount"));
        }
        
        return amountSum;
    }
    
    /**
     * 获取总造价的平均值
     * @param valueMap 清单搜索页的明细请求信息
     * @param cancleHighestNum 剔除最高项
     * @param cancleLowestNum 剔除最低项
     * @return
     */
    public static BigDecimal getTotalCostAverageValue(Map<String, BigDecimal> valueMap, 
            int cancleHighestNum, int cancleLowestNum) {

        // Entries are ranked highest first, and the entry at 1-based position p is kept only when
        // cancleHighestNum < p <= size - cancleLowestNum. Example: values 50, 40, 30, 20, 10 with
        // one highest and one lowest removed keep positions 2 to 4, giving (40 + 30 + 20) / 3 =
        // 30.00.
        List<Entry<String, BigDecimal>> entrylist = getDescEntryList(valueMap);
        
        BigDecimal sum = BigDecimal.ZERO;
        int remain = 0;
        int nowIndex = 0;
        int size = entrylist.size();
        Entry<String, BigDecimal> entry = null;
        for(int i = 0; i < entrylist.size(); i++) {
            entry = entrylist.get(i);
            nowIndex = i + 1;
            if (nowIndex > cancleHighestNum && nowIndex <= size - cancleLowestNum ){
                remain++;
                sum = sum.add(entry.getValue());
            }
        }
        
        // 没有剩余项时不做除法
        if (remain == 0) {
            return BigDecimal.ZERO;
        }
        // The result has two decimals, and rounding mode 4 is ROUND_HALF_UP, so a sum of 100 over
        // 3 entries gives 33.33.
        return sum.divide(new BigDecimal(remain), 2, 4);

    }
    
    /**
     * 获取总造价的次低值
     * @param valueMap 清单搜索页的明细请求信息
     * @return
     */
    public static BigDecimal getTotalCostLowerValue(Map<String, BigDecimal> valueMap) {
        
        // In the descending list the second-last entry is the second lowest, e.g. 30, 20, 10 gives
        // 20. A single entry returns itself and an empty map returns zero. Equal values are not
        // merged, so 20, 10, 10 gives 10.
        List<Entry<String, BigDecimal>> entrylist = getDescEntryList(valueMap);
        BigDecimal result = BigDecimal.ZERO;
        if(entrylist.size() == 1) {
            result = entrylist.get(entrylist.size() - 1).getValue();
            
        } else if (entrylist.size() > 1) {
            result = entrylist.get(entrylist.size() - 2).getValue();
            
        } else {
            result = BigDecimal.ZERO;
        }
        
        return result;
    }
    
    /**
     * 获取总造价中的总价的最低值
     * @param valueMap 清单搜索页的明细请求信息
     * @return
     */
    public static BigDecimal getTotalCostLowestValue(Map<String, BigDecimal> valueMap) {
        
        // The last entry of the descending list holds the lowest value; an empty map yields zero.
        List<Entry<String, BigDecimal>> entrylist = getDescEntryList(valueMap);
        
        BigDecimal result = BigDecimal.ZERO;
        if(entrylist.size() >= 1) {
            result = entrylist.get(entrylist.size() - 1).getValue();
        }
        
        return result;
    }
    
    /**
     * 获取总造价中的总价的最低的Entry键值对集合
     * @param valueMap 清单搜索页的明细请求信息
     * @return
     */
    public static Entry<String, BigDecimal> getTotalCostLowestMapEntry(Map<String, BigDecimal> valueMap) {
        
        // Picks the same lowest entry but returns the whole entry, so callers also get the bill
        // key; returns null when the map is empty, so callers must check for it.
        List<Entry<String, BigDecimal>> entrylist = getDescEntryList(valueMap);
        
        Entry<String, BigDecimal> result = null;
        if(entrylist.size() >= 1) {
            result = entrylist.get(entrylist.size() - 1);
        }
        
        return result;
    }
    
    /**
     * 获取降序的键值对集合
     * @param valueMap 清单搜索页的明细请求信息
     * @return
     */
    public static List<Entry<String, BigDecimal>> getDescEntryList(Map<String, BigDecimal> valueMap){
        
        // Sorts a new list of the entries, so the map's own order is unchanged. Collections.sort
        // is stable, so equal amounts keep the map's iteration order, and BigDecimal.compareTo
        // treats 2.0 and 2.00 as equal. A null amount throws NullPointerException in the
        // comparator.
        List<Entry<String, BigDecimal>> entrylist = new ArrayList<>(valueMap.entrySet());
        Collections.sort(entrylist, new Comparator<Entry<String, BigDecimal>>() {
            public int compare(Entry<String, BigDecimal> o1, Entry<String, BigDecimal> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });
        
        return entrylist;
    }
    
}
