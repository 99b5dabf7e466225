/*
 * Rebuilds and saves an indirect-cost rate comparison record for one bid-clearing setting,
 * analysis dimension and tab key. updateRateComFromBidClearSetting loads the setting's bills,
 * finds or creates the record, clears its data entry and passes it to updateDataEntryCollData.
 * That method takes one reference bill, groups its rate rows by tab key and its tax rows by tab
 * name, and writes a two-level tree of rows linked by pid. For each child row,
 * updateDataEntrySubEntry adds one sub-entry per bill holding that bill's rate for the row with
 * the same seq. All rates are stored as fractions, i.e. the percentage divided by 100.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.enums.BillStatusEnum;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;

/**
 * @description: 间接费率分析服务帮助类
 */
public class ReIndirectRateComServiceHelper {

    /**
     * Field that receives the hierarchical sort number written on each data entry row.
     */
    public static final String DATAENTRY_SEQ = "seq";
    /**
     * Single grouping key for tax rows when the reference bill's price is not tax-inclusive, which
     * puts all its tax rows into one group.
     */
    public static final String UNIQUENESSKEY = "uniquenesskey";
    
    public static final  DynamicObject updateRateComFromBidClearSetting (DynamicObject bidClearSetting, String analysisDime, String tabKeyId) {
        
        // 1.确定 指定清标基准列，和 分录行清单对象BOS
        long specificBaseColumnId = BidClearSettingServiceHelper.getSpecificBaseColumnId(bidClearSetting);
        // With no bills there is nothing to compare, so no record is created or saved and null is
        // returned; callers must handle null.
        List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
        if(tenListBillIdList.isEmpty()) {
            return null;
        }
        // Row seq fields are loaded because rows of different bills are matched by seq when
        // sub-entries are filled.
        String selectProperties = String.join(",", "priceintaxflag", "setentry", "setentry_tabkey", "setentry_tabname",
                "taxsetentry", "taxsetentry.seq", "taxsetentry_feebasics", "taxsetentry_feename", "taxsetentry_ntfeename",
                "taxsetentry_rate", "taxsetentry_tabname",
                "ratesetentry", "ratesetentry.seq", "ratesetentry_tabname", "ratesetentry_feename", "ratesetentry_feebasics", "ratesetentry_tabkey", "ratesetentry_rate");
        DynamicObject [] tenListBillArray = BusinessDataServiceHelper.load("relis_tenlistbill", selectProperties, 
                new QFilter [] { new QFilter("id",QCP.in, tenListBillIdList) });

        String entityId = MetaDataUtil.getEntityId("rebm", "indirectratecom");
        Date now = new Date();
        // The creator id is the current user's id, parsed from the request context's string value.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // An existing record is identified by setting, dimension and tab key together; only its id
        // is read here, and the full object is loaded afterwards.
        DynamicObject indirectRateComTemp = BusinessDataServiceHelper.loadSingle(entityId, "id", 
                new QFilter [] {
                        new QFilter("bidclearsettingid", QCP.equals, bidClearSetting.getPkValue()),
                        new QFilter("analysisdime", QCP.equals, analysisDime),
                        new QFilter("tabentrykey", QCP.equals, tabKeyId)
        });
        DynamicObject indirectRateCom = null;
        if (indirectRateComTemp != null) {
            indirectRateCom = BusinessDataServiceHelper.loadSingle(indirectRateComTemp.getPkValue(), entityId);
        } else {
            // A new record takes its dimension and tab key from analysisDime and tabKeyId, the
            // same keys the lookup above uses.
            indirectRateCom = createNewIndirectRateCom(bidClearSetting, entityId, now, userId);
            indirectRateCom.set("analysisdime", analysisDime);
            indirectRateCom.set("tabentrykey", tabKeyId);
        }
        

        DynamicObjectCollection dataEntryColl = indirectRateCom.getDynamicObjectCollection("dataentry");
        // Clearing first makes every call a full rebuild, so rows from an earlier run are not kept
        // alongside the new ones.
        dataEntryColl.clear();
        updateDataEntryCollData(dataEntryColl, tenListBillArray, specificBaseColumnId);
        // The record is saved only after its entry has been rebuilt, and the same object is
        // returned.
        SaveServiceHelper.save(new DynamicObject [] { indirectRateCom });
        

        return indirectRateCom;
    }
    
    public static void updateDataEntryCollData(DynamicObjectCollection dataEntryColl, DynamicObject [] tenListBillArray, long specificBaseColumnId) {
        
        String tabName = "";
        String tabKey = "";
        String feeNmme = "";
        String feeBasics = "";
        BigDecimal rate = null;
        boolean priceInTaxFlag;
        DynamicObjectCollection setEntryColl = null;
        DynamicObjectCollection rateSetEntryColl = null;
        DynamicObjectCollection taxSetEntryColl = null;
        DynamicObject tenListBillZero = null;
        
        // With a computed base column (id 0) the first loaded bill supplies the row layout;
        // otherwise the bill with the given id does, falling back to the first. The array must
        // hold at least one bill.
        if (specificBaseColumnId == 0) {
            tenListBillZero = tenListBillArray[0];
        } else {
            tenListBillZero = getBaseColumnTenListBill(tenListBillArray, specificBaseColumnId);   
        }
        priceInTaxFlag = tenListBillZero.getBoolean("priceintaxflag");
        setEntryColl = tenListBillZero.getDynamicObjectCollection("setentry");
        rateSetEntryColl = tenListBillZero.getDynamicObjectCollection("ratesetentry");
        taxSetEntryColl = tenListBillZero.getDynamicObjectCollection("taxsetentry");
        
        // 组分录标签页特征值，后面直接进行取值
        Map<String, List<DynamicObject>> rateValueMapZero = new LinkedHashMap<>();
        List<DynamicObject> rateValueList = null;
        // Rate rows are grouped by tab key in first-seen order, and this order decides the order
        // of the parent rows written below.
        for (DynamicObject rateSetEntryRow : rateSetEntryColl) {
            tabKey = rateSetEntryRow.getString("ratesetentry_tabkey");
            rateValueList = rateValueMapZero.get(tabKey);
            if (rateValueList == null) {
                rateValueList = new ArrayList<>();
                rateValueList.add(rateSetEntryRow);
            } else {
                rateValueList.add(rateSetEntryRow);
            }
            rateValueMapZero.put(tabKey, rateValueList);
        }
        
        Map<String, List<DynamicObject>> taxValueMapZero = new LinkedHashMap<>();
        List<DynamicObject> taxValueList = null;
        // For tax-inclusive prices, tax rows are grouped by their tab name, and these groups are
        // later looked up with a rate tab key; otherwise every tax row goes under UNIQUENESSKEY.
        for (DynamicObject taxSetEntryRow : taxSetEntryColl) {
            if (priceInTaxFlag) {
                tabKey = taxSetEntryRow.getString("taxsetentry_tabname");
            } else {
                tabKey = UNIQUENESSKEY;
            }
            taxValueList = taxValueMapZero.get(tabKey);
            if (taxValueList == null) {
                taxValueList = new ArrayList<>();
                taxValueList.add(taxSetEntryRow);
            } else {
                taxValueList.add(taxSetEntryRow);
            }
            taxValueMapZero.put(tabKey, taxValueList);
        }

        // 在主判断中每一个分录都新建了分录行。用于取子分录的值
        DynamicObject parentRow = null;
        long parentRowId = 0;
        int seq = 0; // 分录行不是实际分录行的行号，而是层级关系的排序号seq
        List<DynamicObject> valueList = null;
        int rateEntryseq = 0;
        int taxEntryseq = 0;
        // Records the tax groups already written under a rate tab so the second pass skips them;
        // the initial capacity is only a sizing hint.
        List<String> addEdTaxEntryTabKeyList = new ArrayList<>(taxValueList == null ? 0 : taxValueList.size());
            
        // Each rate tab yields one parent row, then its rate rows, then (for tax-inclusive prices)
        // its tax rows, with seq counting across all rows. Example: tab A with two rate rows and
        // one tax row takes seq 1 to 4, and the next tab's parent row gets 5.
        for (Map.Entry<String, List<DynamicObject>> zeroEntry : rateValueMapZero.entrySet()) {
            tabKey = zeroEntry.getKey();
            
            tabName = getTabNameFromSetEntry(tabKey, setEntryColl);
            seq++;
            parentRow = createDataEntryRow(dataEntryColl, tabName, null, "setentryrow", null, seq);
            // The parent id is generated before saving so that child rows can point to it through
            // pid.
            parentRowId = genLongId(parentRow);
            parentRow.set("id", parentRowId);
            valueList = zeroEntry.getValue();
            for (DynamicObject value : valueList) {
                // The fee name is a referenced data object, and its name becomes the row name.
                feeNmme = value.getDynamicObject("ratesetentry_feename").getString("name");
                feeBasics = value.getString("ratesetentry_feebasics");
                rate = value.getBigDecimal("ratesetentry_rate");
                rateEntryseq = value.getInt("seq");
                seq++;
                DynamicObject sonRowData = createDataEntryRow(dataEntryColl, feeNmme, feeBasics, "ratesetentryrow", rate, seq);
                sonRowData.set("pid", parentRowId);
                // Passing true makes the sub-entries read each bill's rate rows; the tax loops
                // pass false so that tax rows are read instead.
                updateDataEntrySubEntry(sonRowData, rateEntryseq, tenListBillArray, true);
            }
            if (priceInTaxFlag) {
                valueList = taxValueMapZero.get(tabKey);
                if (valueList != null) {
                    addEdTaxEntryTabKeyList.add(tabKey);
                    for (DynamicObject value : valueList) {
                        feeNmme = value.getDynamicObject("taxsetentry_feename").getString("name");
                        feeBasics = value.getString("taxsetentry_feebasics");
                        rate = value.getBigDecimal("taxsetentry_rate");
                        taxEntryseq = value.getInt("seq");
                        seq++;
                        DynamicObject sonRowData = createDataEntryRow(dataEntryColl, feeNmme, feeBasics, "taxsetentryrow", rate, seq);
                        sonRowData.set("pid", parentRowId);
                        updateDataEntrySubEntry(sonRowData, taxEntryseq, tenListBillArray, false);
                    }
                }
            }
        }
        // Tax groups with no matching rate tab get their own parent row here, after all rate tabs.
        // When the price is not tax-inclusive, no tax rows are written at all.
        if (priceInTaxFlag) {
            for (Entry<String, List<DynamicObject>> taxValueMapEntry : taxValueMapZero.entrySet()){
                tabKey = taxValueMapEntry.getKey();
                if (addEdTaxEntryTabKeyList.contains(tabKey)) {
                    continue;
                }
                valueList = taxValueMapZero.get(tabKey);
                if (valueList != null) {
                    tabName = getTabNameFromSetEntry(tabKey, setEntryColl);
                    seq++;
                    parentRow = createDataEntryRow(dataEntryColl, tabName, null, "setentryrow", null, seq);
                    parentRowId = genLongId(parentRow);
                    parentRow.set("id", parentRowId);
                    for (DynamicObject value : valueList) {
                        feeNmme = value.getDynamicObject("taxsetentry_feename").getString("name");
                        feeBasics = value.getString("taxsetentry_feebasics");
                        rate = value.getBigDecimal("taxsetentry_rate");
                        taxEntryseq = value.getInt("seq");
                        seq++;
                        DynamicObject sonRowData = createDataEntryRow(dataEntryColl, feeNmme, feeBasics, "taxsetentryrow", rate, seq);
                        sonRowData.set("pid", parentRowId);
                        updateDataEntrySubEntry(sonRowData, taxEntryseq, tenListBillArray, false);
                    }
                }
            }
        }
        
    }

    
    public static void updateDataEntrySubEntry(DynamicObject sonRowData, int entryseq, DynamicObject [] tenListBillArray, boolean isRateSetEntry) {
        
        BigDecimal oneHundred = new BigDecimal("100");
        DynamicObjectCollection subEntryColl = sonRowData.getDynamicObjectCollection("subentry");
        // Adds one sub-entry per bill in array order, the reference bill included.
        for (DynamicObject tenListBill : tenListBillArray) {
            DynamicObject addNew = subEntryColl.addNew();
            addNew.set("subentry_tenlistbill", tenListBill.getLong("id"));
            if (isRateSetEntry) {
                for (DynamicObject rateSetEntryRow : tenListBill.getDynamicObjectCollection("ratesetentry")) {
                    // Rows are matched by seq, not by fee name, so each bill is compared by row
                    // position. If no row has that seq, subentry_rate is left unset; if several
                    // do, the last one wins. A rate of 6 becomes 0.0600 (four decimals,
                    // ROUND_HALF_UP).
                    if (rateSetEntryRow.getInt("seq") == entryseq) {
                        BigDecimal rowRate = rateSetEntryRow.getBigDecimal("ratesetentry_rate");
                        addNew.set("subentry_rate", rowRate == null ? null : rowRate.divide(oneHundred, 4, 4));
                    }
                }
            } else {
                for (DynamicObject taxSetEntryRow : tenListBill.getDynamicObjectCollection("taxsetentry")) {
                    if (taxSetEntryRow.getInt("seq") == entryseq) {
                        BigDecimal rowRate = taxSetEntryRow.getBigDecimal("taxsetentry_rate");
                        addNew.set("subentry_rate", rowRate == null ? null : rowRate.divide(oneHundred, 4, 4));
                    }
                }
            }
        }
    }
    
    /**
     * Linear search by id; when no bill matches, the first bill is returned, so a non-empty array
     * always yields a bill.
     */
    public static DynamicObject getBaseColumnTenListBill(DynamicObject [] tenListBillArray, long specificBaseColumnId) {
        
        for (DynamicObject tenListBill : tenListBillArray) {
            if(tenListBill.getLong("id") == specificBaseColumnId) {
                return tenListBill;
            }
        }
        
        return tenListBillArray[0];
    }
    
    /**
     * Asks the ORM for a new long id for the row's entity type, so the id is known before the
     * record is saved.
     */
    public static long genLongId(DynamicObject data) {
        return ORM.create().genLongId(data.getDataEntityType());
    }
    

    /**
     * Adds a row to the collection and returns it. The base-column rate is stored as a fraction
     * with four decimals, e.g. 3.5 becomes 0.0350, and a null rate stays null; parent rows pass
     * null for both fee basics and rate.
     */
    public static DynamicObject createDataEntryRow(DynamicObjectCollection dataEntryColl, String tabName, String feeBasics, String dataSource, BigDecimal baseColRate, int seq) {
        
        BigDecimal oneHundred = new BigDecimal("100");
        DynamicObject addNew = dataEntryColl.addNew();
        addNew.set("dataentry_name", tabName);
        addNew.set("dataentry_feebasics", feeBasics);
        addNew.set("dataentry_datasource", dataSource);
        addNew.set("dataentry_basecolrate", baseColRate == null ? null : baseColRate.divide(oneHundred, 4, 4));
        addNew.set(DATAENTRY_SEQ, seq);
        
        return addNew;
    }
    
    /**
     * Returns the tab name of the first setentry row whose key matches, or null when no row
     * matches.
     */
    public static String getTabNameFromSetEntry (String tabKey, DynamicObjectCollection setEntryColl) {

        String tabName = null;
        for (DynamicObject setEntryRow : setEntryColl) {
            if (StringUtils.equals(tabKey, setEntryRow.getString("setentry_tabkey"))) {
                tabName = setEntryRow.getString("setentry_tabname");
                break;
            }
         }
        
        return tabName;
    }
    
    /**
     * Builds an unsaved record with creation time, creator, setting link, organisation and SAVE
     * status, and the caller saves it. If several setentry rows carry the indirect-cost dimension,
     * the last one's primary key becomes tabentrykey; updateRateComFromBidClearSetting then
     * replaces both fields.
     */
    public static DynamicObject createNewIndirectRateCom (DynamicObject bidClearSetting, String entityId, Date now, long userId) {
        
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject indirectRateCom = new DynamicObject(mainType);
        indirectRateCom.set("createtime", now);
        indirectRateCom.set("creator", userId);
        indirectRateCom.set("bidclearsettingid", bidClearSetting.getPkValue());
        indirectRateCom.set("org", bidClearSetting.get("org"));
        indirectRateCom.set("billstatus", BillStatusEnum.SAVE.getVal());
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        for (DynamicObject setEntryRow : setEntryColl) {
            if (StringUtils.equals(AnalysisDimeEnum.INDIRECTCOSTSRATE.getValue(), setEntryRow.getString("setentry_analysisdime"))) {
                indirectRateCom.set("analysisdime", AnalysisDimeEnum.INDIRECTCOSTSRATE.getValue());
                indirectRateCom.set("tabentrykey", setEntryRow.getPkValue());
            }
        }
        return indirectRateCom;
    }

}
