/*
 * Builds and saves a measure cost rate comparison record for one bid clearing setting, analysis
 * dimension and tab key. The entry method finds or creates the record, clears its data entry, and
 * copies row names, fee bases and amounts from the rate templates of the first tender list bill.
 * It then adds one subentry per bill to each data row, matching rows by name, and sets each row's
 * benchmark amount. While doing so, it fills a map of rows grouped by name that is shared between
 * setTenColumn and setStanAmount, and setStanAmount needs that map complete first. Audit fields
 * and reasonable-range bounds are then copied from the setting, and the record is saved.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.enums.BillStatusEnum;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

/**
 *
 * 安措费率对比分析服务类Helper
 *
 */
public class ReMeaRateComServiceHelper{



    /**
     * Returns null without saving when the setting yields no tender list bills; otherwise it
     * returns the saved record. A record that matches the setting id, dimension and tab key is
     * reused, so repeated calls update one record instead of adding more.
     */
    public static DynamicObject updateMeasurePriceFromBidClearSetting(DynamicObject bidClearSetting, String analysisDime, String tabKeyId){
        List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
        // With no tender bills there is nothing to compare.
        if (tenListBillIdList.isEmpty()) {
            return null;
        }
        // Holds either one of the aggregate kinds handled in setStanAmount or a tender list bill
        // id in string form.
        String baseColumn = bidClearSetting.getString("basecolumn");
        String entityId = MetaDataUtil.getEntityId("rebm", "meacostcom_rate");
        // Only the id is loaded here to test whether a record exists; the full record is loaded
        // below by that id. The setting key is compared as a string.
        DynamicObject unitPriceIdLoad = BusinessDataServiceHelper.loadSingle(entityId, "id", new QFilter[]{new QFilter("bidclearsettingid", "=", String.valueOf(bidClearSetting.getPkValue())),new QFilter("analysisdime","=",analysisDime),new QFilter("tabentrykey","=",tabKeyId)});
        Date now = new Date();
        // The user id comes from the request context as a string and is parsed to a long for the
        // creator and modifier fields.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject measureRateCom = null;
        if (unitPriceIdLoad != null) {
            measureRateCom = BusinessDataServiceHelper.loadSingle(unitPriceIdLoad.getPkValue(), entityId);
        }else{
            measureRateCom = createNewMeasureRateCom(bidClearSetting,entityId,now,userId);
            // These overwrite any dimension and tab key that createNewMeasureRateCom took from the
            // setting entry, so the caller's arguments win.
            measureRateCom.set("analysisdime", analysisDime);
            measureRateCom.set("tabentrykey", tabKeyId);
        }
        DynamicObjectCollection dataEntryColl = measureRateCom.getDynamicObjectCollection("dataentry");
        // Clearing first makes each run rebuild the rows instead of appending to rows from an
        // earlier save.
        dataEntryColl.clear();
        // The row layout comes from the first bill only. A name found only in later bills gets no
        // data row, though it is still grouped in the shared map.
        DynamicObject[] targetPageDatas =  getData(tenListBillIdList.get(0));
        DynamicObjectCollection dataEntry = initData(dataEntryColl, targetPageDatas);
        setDynColSubEntry(dataEntry,tenListBillIdList,baseColumn, bidClearSetting);
        updateOtherData(measureRateCom, bidClearSetting, now, userId);
        SaveServiceHelper.save(new DynamicObject[]{measureRateCom});
        return measureRateCom;
    }


    /*
     * 初始化数据
     */
    protected static  DynamicObjectCollection initData(DynamicObjectCollection dataEntryColl, DynamicObject[] targetPageDatas){
        // Adds one data row per template row, in template order; duplicate names give duplicate
        // rows.
        for(DynamicObject tarData: targetPageDatas){
            DynamicObjectCollection tarDataEntry = tarData.getDynamicObjectCollection("dataentry");
            for (DynamicObject tarDataEntryRow : tarDataEntry){
                bulidMeaRateProLine(dataEntryColl, tarDataEntryRow);
            }
        }
        return dataEntryColl;

    }
    /**
     * 构建单条记录并放到dataEntryColl
     * @param dataEntryColl
     * @param tarDataEntryRow
     */
    public static void bulidMeaRateProLine(DynamicObjectCollection dataEntryColl, DynamicObject tarDataEntryRow) {
        // Only name, fee basis and amount are copied; the rate stays unset unless setStanAmount
        // fills it in the bill-id case.
        DynamicObject dataEntryRow = dataEntryColl.addNew();
        dataEntryRow.set("dataentry_name",tarDataEntryRow.get("dataentry_name"));
        dataEntryRow.set("dataentry_feebasics",tarDataEntryRow.get("dataentry_feebasics"));
        dataEntryRow.set("dataentry_amount",tarDataEntryRow.get("dataentry_amount"));
    }

    /*
     * 设置动态列的子单据体
     */
    protected static void setDynColSubEntry(DynamicObjectCollection dataEntry,List<Long> tenListBillIdList,String baseColumn, DynamicObject bidClearSetting){
        // Keyed by row name, it collects the template rows of every bill in bill order;
        // setStanAmount reads it only after all bills are processed.
        Map<String,List<DynamicObject>> dyMap = new HashMap<>();
        for(Long tenListBillId: tenListBillIdList){
            // Each bill's templates are loaded again here, including the first bill already loaded
            // for the layout.
            DynamicObject[] targetPageDatas =  getData(tenListBillId);
            setTenColumn(targetPageDatas, dataEntry,tenListBillId,dyMap);
        }
        // This must run after the loop, since rankings and averages need every bill's rows.
        setStanAmount(dataEntry,baseColumn,dyMap, bidClearSetting);

    }

    /*
     * 设置标准金额数据
     */
    protected static void setStanAmount(DynamicObjectCollection dataEntry,String baseColumn,Map<String,List<DynamicObject>> dyMap, DynamicObject bidClearSetting){
        for(DynamicObject dataEntryRow: dataEntry){
            String name = dataEntryRow.getString("dataentry_name");
            // Any value other than the three aggregate kinds is treated as a tender list bill id
            // and matched against each subentry's bill.
            if(!BaseColumnEnum.LOWEST.getValue().equals(baseColumn) && !BaseColumnEnum.LOWER.getValue().equals(baseColumn) && !BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)){
                DynamicObjectCollection subEntry = dataEntryRow.getDynamicObjectCollection("subentry");
                for(DynamicObject subEntryRow: subEntry){
                    Object pkValue = subEntryRow.getLong("subentry_tenlist");
                    if(baseColumn.equals(String.valueOf(pkValue))){
                        BigDecimal rate = subEntryRow.getBigDecimal("subentry_rate");
                        BigDecimal amount = subEntryRow.getBigDecimal("subentry_amount");
                        //费率需要除以100
                        BigDecimal newRate = rate.divide(new BigDecimal(100),2,4);
                        dataEntryRow.set("dataentry_rate", newRate);
                        // If no subentry matches the bill, the row keeps the amount copied from
                        // the first bill and has no rate.
                        dataEntryRow.set("dataentry_amount", amount);
                    }
                }
            }else {
                List<DynamicObject> dyObjectList = dyMap.get(name);
                // Sorts the shared list in place by ascending rate, so lowest and lower pick a row
                // by its rate, not its amount, and then take that row's amount.
                dyObjectList.sort(Comparator.comparing(dylist -> dylist.getBigDecimal("dataentry_rate")));
                // This serves as the running total; if no case below matches, the row amount is
                // set to zero.
                BigDecimal zero = BigDecimal.ZERO;
                BigDecimal price = BigDecimal.ZERO;
                switch (baseColumn) {
                    case "lowest":
                        price = dyObjectList.get(0).getBigDecimal("dataentry_amount");
                        zero = zero.add(price);
                        break;
                    case "lower":
                        // With only one bill having a row of this name, that bill's amount is used.
                        price = dyObjectList.get(Math.min(1, dyObjectList.size() - 1)).getBigDecimal("dataentry_amount");
                        zero = zero.add(price);
                        break;
                    case "average":
                        int cancleLowestNum = bidClearSetting.getInt("canclelowestnum");
                        int cancleHighestNum = bidClearSetting.getInt("canclehighestnum");
                        // The counts cut entries from the rate-sorted list. If together they would
                        // leave no entry, the mean is taken over all entries.
                        List<DynamicObject> newList = cancleLowestNum + cancleHighestNum < dyObjectList.size()
                                ? dyObjectList.subList(cancleLowestNum, dyObjectList.size() - cancleHighestNum) : dyObjectList;
                        // For example, five entries with one lowest and one highest cut give
                        // subList(1, 4), so the three middle amounts are summed and divided by 3.
                        for (DynamicObject dy : newList) {
                            price = dy.getBigDecimal("dataentry_amount");
                            zero = zero.add(price);
                        }
                        // Divides by the number of entries actually averaged and keeps two decimal
                        // places, rounded half up.
                        zero = zero.divide(BigDecimal.valueOf(newList.size()),2,4);
                        break;
                }
                dataEntryRow.set("dataentry_amount",zero);
            }

        }

    }

    /*
     * 设置一条投标清单动态列的数据
     */
    protected static void setTenColumn(DynamicObject[] targetPageDatas,DynamicObjectCollection entryEntity,Long tenListBillId, Map<String,List<DynamicObject>> dyMap){
        for(DynamicObject tarData: targetPageDatas){
            DynamicObjectCollection tarDataEntry = tarData.getDynamicObjectCollection("dataentry");
            for (DynamicObject targetPageData : tarDataEntry){
                String name = targetPageData.getString("dataentry_name");
                BigDecimal rate = targetPageData.getBigDecimal("dataentry_rate");
                BigDecimal amount = targetPageData.getBigDecimal("dataentry_amount");
                // Every template row is grouped, including rows whose name has no data row.
                if(dyMap.get(name) == null){
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(targetPageData);
                    dyMap.put(name,list);
                }else {
                    dyMap.get(name).add(targetPageData);
                }
                // Each data row with the same name gets a subentry for this bill, so a name
                // repeated in the layout receives one subentry per copy.
                for(DynamicObject entryRow : entryEntity){
                    String entryRowName = entryRow.getString("dataentry_name");
                    if(name.equals(entryRowName)){
                        DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
                        setSubEntryData(tenListBillId, subEntry, rate, amount);
                    }
                }
            }
        }
    }

    /*
     * 设置子单据体数据
     */
    protected static void setSubEntryData(Long tenListBillId, DynamicObjectCollection subEntry, BigDecimal rate, BigDecimal amount){
        DynamicObject subEntryRow = subEntry.addNew();
        subEntryRow.set("subentry_tenlist", tenListBillId);
        subEntryRow.set("subentry_rate", rate);
        subEntryRow.set("subentry_amount", amount);
    }
    /*
     * 通过清单的primaryKey获取所有的安措费率需数据
     */
    protected static DynamicObject[] getData(Long tenListBillId){
        // The first load fetches only the ids of the bill's rate template records; the second
        // loads those records with all fields of the entity type.
        DynamicObject[] rateDatas = BusinessDataServiceHelper.load("relis_measurecost_ratetpl", "id",new QFilter[]{new QFilter("listbill", "=", tenListBillId)});
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("relis_measurecost_ratetpl");
        return BusinessDataServiceHelper.load(Arrays.stream(rateDatas).map(r -> r.getPkValue()).collect(Collectors.toList()).toArray(), entityType);
    }

    /**
     * 更新安措费率对比的其他字段
     * @param measurePriceCom 安措费率分析对比主实体
     * @param bidClearSetting 分析维度配置主实体
     * @param now 当前日期
     * @param userId 当前用户Id
     */
    public static void updateOtherData(DynamicObject measurePriceCom,DynamicObject bidClearSetting, Date now, long userId){
        measurePriceCom.set("modifier",userId);
        measurePriceCom.set("modifytime",now);
        // If several setting entries carry the measure fee rate dimension, the last one's bounds
        // are kept; with none, the bounds are left as they were.
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        for (DynamicObject setEntryRow : setEntryColl) {
            if (StringUtils.equals(AnalysisDimeEnum.MEASURESFEE_RATE.getValue(), setEntryRow.getString("setentry_analysisdime")))
            {
                measurePriceCom.set("reabiaslowlow", setEntryRow.get("setentry_reabiaslowlow"));
                measurePriceCom.set("reasonablelow", setEntryRow.get("setentry_reasonablelow"));
                measurePriceCom.set("reasonablehigh", setEntryRow.get("setentry_reasonablehigh"));
                measurePriceCom.set("reabiashighhigh", setEntryRow.get("setentry_reabiashighhigh"));
            }
        }
    }

    /**
     * Creates an unsaved record in save status with creation audit fields, the setting's id and
     * org. Dimension and tab key come from the matching setting entry if there is one, though the
     * caller replaces them.
     */
    protected static DynamicObject createNewMeasureRateCom(DynamicObject bidClearSetting, String entityId, Date now, long userId){
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject measureRateCom = new DynamicObject(mainType);
        measureRateCom.set("createtime", now);
        measureRateCom.set("creator", userId);
        measureRateCom.set("bidclearsettingid", bidClearSetting.getPkValue());
        measureRateCom.set("org", bidClearSetting.get("org"));
        measureRateCom.set("billstatus", BillStatusEnum.SAVE.getVal());
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        for (DynamicObject setEntryRow : setEntryColl) {
            if (StringUtils.equals(AnalysisDimeEnum.MEASURESFEE_RATE.getValue(), setEntryRow.getString("setentry_analysisdime")))
            {
                measureRateCom.set("analysisdime", AnalysisDimeEnum.MEASURESFEE_RATE.getValue());
                measureRateCom.set("tabentrykey", setEntryRow.getPkValue());
            }
        }
        return measureRateCom;
    }
}
