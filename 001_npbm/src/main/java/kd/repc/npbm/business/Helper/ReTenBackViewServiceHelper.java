/*
 * Builds or refreshes a tender review record from a bid clearing setting and saves it. The entry
 * method finds the review already linked to the setting or creates one, loads the project's tender
 * list bills, and passes them to two routines. One fills the final entry table from each tender
 * unit's highest-round bill, plus a target cost row and a purchase control price row, then ranks
 * the rows. The other fills the history table with every round per unit. Both read per-bill totals
 * from summary table records, using the summary rules on each bill's setting entries.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.repc.common.util.NumberUtil;

/**
 * @desc 招标回顾公共辅助类
 */
public class ReTenBackViewServiceHelper {

    /**
     * Keys of the per-bill totals map built by getTenListBillIdBigDecimalMap and read when final
     * and history rows are filled.
     */
    public static final String TOTAL_AMOUNT = "total_amount";
    public static final String TOTAL_NOTAXAMO = "total_notaxamo";
    public static final String TOTAL_TAX = "total_tax";

    /**
     * Main entry point: returns the saved review for the given bid clearing setting. The setting
     * must carry a bidproject reference, and also a bidsection when that project enables multiple
     * sections.
     */
    public static DynamicObject updateTenBackViewFromBidClearSetting(DynamicObject bidClearSetting) {
        //获取数据类型
        String entityId = MetaDataUtil.getEntityId("npbm", "tenbackview");
        //是否存在已生成过的招标回顾和评标报告检查
        DynamicObject tenBackViewIdLoad = BusinessDataServiceHelper.loadSingle(entityId, "id",
                new QFilter[]{new QFilter("bidclearsettingid", "=", bidClearSetting.getPkValue())});
        // The same timestamp and user are used both for a newly created review and for the
        // modifier stamp, so creation and modification times match on first build.
        Date now = new Date();
        // The request context's user id is a string, so parseLong throws if it is not numeric.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject tenBackView = null;
        // A review linked to this setting id is reloaded in full, so its finalentry and
        // historyentry tables can be cleared and rebuilt instead of adding a duplicate review.
        if (tenBackViewIdLoad != null) {
            //获取招标回顾和评标报告单
            tenBackView = BusinessDataServiceHelper.loadSingle(tenBackViewIdLoad.getPkValue(), entityId);
        } else {
            //创建新的招标回顾
            tenBackView = createNewTenBackViewData(bidClearSetting, entityId, now, userId);
        }
        //查询投标清单数据，若不存在直接保存返回即可
        DynamicObject bidProject = bidClearSetting.getDynamicObject("bidproject");
        // Tender list bills are selected by bid project. When the project enables multiple
        // sections, the search is narrowed to this setting's section, so bills for other sections
        // never enter the review.
        QFilter qFilter1 = new QFilter("bidproject", "=", bidProject.getPkValue());
        if (bidProject.getBoolean("enablemultisection")){
            //启用多标段生成
            qFilter1.and(new QFilter("sectionname", "=", bidClearSetting.getDynamicObject("bidsection").getPkValue()));
        }
        // Only bills whose billtype is tender are taken.
        qFilter1.and(new QFilter("billtype", "=", "tender"));
        // Only the fields read later are loaded: tender unit, offer round, tax flag and the
        // setting entry rows with their summary rules and tab keys.
        DynamicObject[] tenListBillLoadArray = BusinessDataServiceHelper.load("relis_tenlistbill",
                "id,tenderunit,offerrounds,priceintaxflag," +
                        "setentry,setentry_summaryrule,setentry_tabkey",
                new QFilter[]{qFilter1});
        // With no bills, the review is saved with untouched entry tables and no modifier stamp. A
        // new review is still persisted, so the next call finds it.
        if (tenListBillLoadArray.length == 0) { //如果投标清单为空，则保存后直接返回
            saveTenBackView(tenBackView);
            return tenBackView;
        }
        //如果投标清单有值，则为投标清单上的含税价字段，否则为false
        boolean priceInTaxFlag = tenListBillLoadArray.length > 0 ? tenListBillLoadArray[0].getBoolean("priceintaxflag") : false;
        //处理最终投标单(基于本次招标清标设置单中的范围)
        updateFinalEntryData("relis", tenBackView, tenListBillLoadArray, priceInTaxFlag, bidClearSetting);
        //处理历史投标单
        updateHistoryEntryData("relis", tenBackView, tenListBillLoadArray, priceInTaxFlag);
        //处理其他字段
        updataOtherData(tenBackView, now, userId);
        // Saving happens only after both entry tables and the modifier fields are set, so one save
        // writes the whole review.
        saveTenBackView(tenBackView);
        return tenBackView;
    }

    /**
     * Wraps the single review in an array for the batch save call.
     */
    protected static void saveTenBackView(DynamicObject tenBackView) {
        SaveServiceHelper.save(new DynamicObject[]{tenBackView});
    }

    /**
     * 处理其他的数据问题
     *
     * @param tenBackView 招标回顾和评标报告单
     * @param now         当前时间
     * @param userId      修改用户id
     */
    public static void updataOtherData(DynamicObject tenBackView, Date now, long userId) {
        // Stamps the user and time of this refresh. Called on every non-empty rebuild.
        tenBackView.set("modifier", userId);
        tenBackView.set("modifytime", now);
    }

    /**
     * 创建新的招标回顾单
     *
     * @param bidClearSetting 招标清单设置
     * @param entityId        招标回顾单实体编码
     * @param now             当前时间
     * @param userId          创建用户id
     * @return 新的招标回顾单
     */
    public static DynamicObject createNewTenBackViewData(DynamicObject bidClearSetting, String entityId, Date now, long userId) {
        // The new review is built from the entity's cached metadata, so it has that entity's
        // fields and entry tables, including finalentry and historyentry.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject tenBackView = new DynamicObject(mainType);
        tenBackView.set("createtime", now);
        tenBackView.set("creator", userId);
        // Storing the setting's primary key here lets later calls find and reuse this review
        // instead of creating another.
        tenBackView.set("bidclearsettingid", bidClearSetting.getPkValue());
        tenBackView.set("org", bidClearSetting.get("org"));
        // A new review starts in the saved (draft) status.
        tenBackView.set("billstatus", BillStatusEnum.SAVE.getVal());
        return tenBackView;
    }

    /**
     * 处理最终投标单(值来源于本次招标清标设置单中的范围)
     *
     * @param appId                   应用编码
     * @param tenBackView             招标回顾和评标报告单
     * @param tenListBillLoadArray    投标清单基础数据
     * @param priceInTaxFlag          含税标记
     * @param bidClearSetting         招标清单设置
     */
    public static void updateFinalEntryData(String appId, DynamicObject tenBackView,
                                            DynamicObject[] tenListBillLoadArray, boolean priceInTaxFlag,
                                            DynamicObject bidClearSetting) {
        // Keyed by bill id as a string, matching the listbill string that keys the totals map, so
        // each final row can find its tender unit.
        Map<String, DynamicObject> tenListBillTenderUnitMap = new HashMap<>();
        Map<String, Integer> tenderUnitlastOfferRoundMap = new HashMap<>();
        Map<String, Long> tenderUnitIdLastTenListBillIdMap = new HashMap<>();
        long tenListBillLoadId = 0L;
        String tenListBillLoadIdStr = "";
        int offerrounds = 0;
        Integer lastOfferRound = 0;
        String tenderUnitId = "";
        List<DynamicObjectCollection> setEntryList = new ArrayList<>();
        // Per tender unit, keeps the bill with the highest offer round. The comparison is strict,
        // so on equal rounds the bill seen first wins. Example: unit U with bills 11 (round 1), 12
        // (round 3) and 13 (round 2) keeps bill 12.
        for (DynamicObject tenListBillLoad : tenListBillLoadArray) {
            tenListBillLoadId = tenListBillLoad.getLong("id");
            // Setting entries from every bill are gathered, not only the latest ones, so all tab
            // keys have a summary rule when totals are computed.
            DynamicObjectCollection setEntry = tenListBillLoad.getDynamicObjectCollection("setentry");
            setEntryList.add(setEntry);
            tenListBillLoadIdStr = String.valueOf(tenListBillLoadId);
            offerrounds = tenListBillLoad.getInt("offerrounds");
            DynamicObject tenderUnit = tenListBillLoad.getDynamicObject("tenderunit");
            tenderUnitId = tenderUnit.getPkValue().toString();
            if (tenListBillTenderUnitMap.get(tenListBillLoadIdStr) == null) {
                tenListBillTenderUnitMap.put(tenListBillLoadIdStr, tenderUnit);
            }
            lastOfferRound = tenderUnitlastOfferRoundMap.get(tenderUnitId);
            //只取最大轮次的投标清单
            if (lastOfferRound == null) {
                tenderUnitlastOfferRoundMap.put(tenderUnitId, offerrounds);
                tenderUnitIdLastTenListBillIdMap.put(tenderUnitId, tenListBillLoadId);
            } else {
                if (offerrounds > lastOfferRound) {
                    tenderUnitlastOfferRoundMap.put(tenderUnitId, offerrounds);
                    tenderUnitIdLastTenListBillIdMap.put(tenderUnitId, tenListBillLoadId);
                }
            }
        }
        // Holds the id of the last bill in the loop, so an empty array leaves it at zero and
        // nothing is rebuilt.
        if (tenListBillLoadId == 0) {
            return;
        }
        //获取最终投标单单据，之前遍历获取的最终投标单ID
        DynamicObject[] lastTenListBillSummaryDataArray = getSummaryTableArray(appId, new QFilter[]{new QFilter("listbill", "in", tenderUnitIdLastTenListBillIdMap.values())});
        //获取投标单的金额汇总
        Map<String, Map<String, BigDecimal>> lastTenListBillIdDataMap = getTenListBillIdBigDecimalMap(priceInTaxFlag, lastTenListBillSummaryDataArray, setEntryList);
        //遍历出最低投标单
        BigDecimal lowestAmount = getLowestAmountFromDataMap(lastTenListBillIdDataMap);
        // The final table is cleared before rows are added, so a refresh replaces earlier rows
        // rather than appending to them.
        DynamicObjectCollection finalEntryColl = tenBackView.getDynamicObjectCollection("finalentry");
        finalEntryColl.clear();
        //处理投标清单的数据
        createFinalEntryTenListRow(tenListBillTenderUnitMap, lastTenListBillIdDataMap, lowestAmount, finalEntryColl);
        createFinalEntryTargetCostRow(finalEntryColl, tenListBillLoadId, bidClearSetting);
        createFinalEntryPurConPriceRow(finalEntryColl, bidClearSetting);
        rankFinalEntryByAmount(finalEntryColl);
    }

    /**
     * 最终投标排名
     *
     * @param finalEntryColl 最终投标单分录
     */
    public static void rankFinalEntryByAmount(DynamicObjectCollection finalEntryColl) {
        // Insertion-ordered map from tender unit id to total amount, covering only rows whose data
        // source is tenlistbill. A repeated unit keeps its last amount.
        Map<String, BigDecimal> idValueMap = new LinkedHashMap<>();
        for (DynamicObject finalEntryRow : finalEntryColl) {
            if (StringUtils.equals("tenlistbill", finalEntryRow.getString("finalentry_datasource"))) {
                idValueMap.put(finalEntryRow.getDynamicObject("finalentry_tenderunit").getPkValue().toString(),
                        finalEntryRow.getBigDecimal("finalentry_amount"));
            }
        }
        //根据最低投标中的总金额算出投标排名
        List<Map.Entry<String, BigDecimal>> entrylist = new ArrayList<>(idValueMap.entrySet());
        // Sorts ascending by amount, so the lowest bid ranks first. The sort is stable, so equal
        // amounts keep their table order.
        Collections.sort(entrylist, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });
        // Counts only tender rows, so the target cost and control price rows are numbered after
        // the last rank.
        int size = entrylist.size();
        for (DynamicObject finalEntryRow : finalEntryColl) {
            if (StringUtils.equals("tenlistbill", finalEntryRow.getString("finalentry_datasource"))) {
                for (int i = 0; i < size; i++) {
                    if (StringUtils.equals(entrylist.get(i).getKey(), finalEntryRow.getDynamicObject("finalentry_tenderunit").getPkValue().toString())) {
                        // seq and ranking are both the 1-based sorted position. Example: A 120 and
                        // B 100 give B rank 1 and A rank 2, target cost seq 3 and control price
                        // seq 4.
                        finalEntryRow.set("seq", i + 1);
                        finalEntryRow.set("finalentry_ranking", i + 1);
                        break;
                    }
                }
            } else if (StringUtils.equals("targetcost", finalEntryRow.getString("finalentry_datasource"))) {
                finalEntryRow.set("seq", size + 1);
            } else if (StringUtils.equals("purcontrolprice", finalEntryRow.getString("finalentry_datasource"))) {
                finalEntryRow.set("seq", size + 2);
            }
        }
    }

    /**
     * 现生新增一条采购控制价的数据到最终投标单上
     *
     * @param finalEntryColl          最终投标单分录
     * @param bidClearSetting         招标清单设置
     */
    public static void createFinalEntryPurConPriceRow(DynamicObjectCollection finalEntryColl, DynamicObject bidClearSetting) {
        // Adds one row that shows the budget ceiling for this section, labelled as the purchase
        // control price.
        DynamicObject purControlPriceRow = finalEntryColl.addNew();
        purControlPriceRow.set("finalentry_tenunitview", "采购控制价");
        purControlPriceRow.set("finalentry_datasource", "purcontrolprice");
        DynamicObject bidProject = bidClearSetting.getDynamicObject("bidproject");
        DynamicObject bidSection = bidClearSetting.getDynamicObject("bidsection");
        //查询项目信息
        DynamicObject rebmProjectLoad = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "rebm_project",
                "bidsection,sectionname,projectentry,controlamount,controlvat,ctrlamtexceptvat");
        DynamicObjectCollection bidSectionColl = rebmProjectLoad.getDynamicObjectCollection("bidsection");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalVat = BigDecimal.ZERO;
        BigDecimal totalExctaxamt = BigDecimal.ZERO;
        // Only the section whose primary key equals the setting's section is summed. The loop
        // stops after that section. With no match, all three amounts stay zero.
        for (DynamicObject bidSectionRow : bidSectionColl) {
            //获取本次投标标段的控制价
            if (!StringUtils.equals(bidSection.getPkValue().toString(), bidSectionRow.getPkValue().toString())) {
                continue;
            }
            DynamicObjectCollection projectEntryColl = bidSectionRow.getDynamicObjectCollection("projectentry");
            for (DynamicObject projectEntryRow : projectEntryColl) {
                // Control amounts are summed over every project entry row of the section. Example:
                // rows with 500 and 300 give a total of 800.
                totalAmount = totalAmount.add(projectEntryRow.getBigDecimal("controlamount"));
                totalVat = totalVat.add(projectEntryRow.getBigDecimal("controlvat"));
                totalExctaxamt = totalExctaxamt.add(projectEntryRow.getBigDecimal("ctrlamtexceptvat"));
            }
            break;
        }
        // Tax-inclusive total, amount excluding tax, and tax are written to the same three columns
        // that tender rows use, so they can be compared side by side.
        purControlPriceRow.set("finalentry_amount", totalAmount);
        purControlPriceRow.set("finalentry_notaxamo", totalExctaxamt);
        purControlPriceRow.set("finalentry_tax", totalVat);
    }

    /**
     * 现生新增一条目標成本的数据到最终投标单上
     *
     * @param finalEntryColl          最终投标单分录
     * @param tenListBillLoadId       投标清单基础数据id
     * @param bidClearSetting         招标清单设置
     */
    public static void createFinalEntryTargetCostRow(DynamicObjectCollection finalEntryColl, long tenListBillLoadId, DynamicObject bidClearSetting) {
        // Adds one row labelled as target cost, built from the program contracts referenced by the
        // section's project entries.
        DynamicObject targetCostRow = finalEntryColl.addNew();
        targetCostRow.set("finalentry_tenunitview", "目标成本");
        targetCostRow.set("finalentry_datasource", "targetcost");
        //获取目标成本的值
        DynamicObject bidProject = bidClearSetting.getDynamicObject("bidproject");
        DynamicObject bidSection = bidClearSetting.getDynamicObject("bidsection");
        //查询项目信息
        DynamicObject rebmProjectLoad = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "rebm_project",
                "bidsection,sectionname,projectentry,programcontract");
        DynamicObjectCollection bidSectionColl = rebmProjectLoad.getDynamicObjectCollection("bidsection");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalVat = BigDecimal.ZERO;
        BigDecimal totalExctaxamt = BigDecimal.ZERO;
        DynamicObject programContract = null;
        // Same section match as the control price row. The amounts come from each entry's program
        // contract instead of the entry itself.
        for (DynamicObject bidSectionRow : bidSectionColl) {
            //只汇总本次投标标段的合约规划
            if (!StringUtils.equals(bidSection.getPkValue().toString(), bidSectionRow.getPkValue().toString())) {
                continue;
            }
            DynamicObjectCollection projectEntryColl = bidSectionRow.getDynamicObjectCollection("projectentry");
            for (DynamicObject projectEntryRow : projectEntryColl) {
                programContract = projectEntryRow.getDynamicObject("programcontract");
                // Entries without a program contract add nothing. If no entry has one, the target
                // cost row shows zeros.
                if (programContract == null) continue;
                totalAmount = totalAmount.add(programContract.getBigDecimal("controlamount"));
                totalVat = totalVat.add(programContract.getBigDecimal("ctrlvat"));
                totalExctaxamt = totalExctaxamt.add(programContract.getBigDecimal("exctaxctrlamt"));
            }
            break;
        }
        targetCostRow.set("finalentry_amount", totalAmount);
        targetCostRow.set("finalentry_notaxamo", totalExctaxamt);
        targetCostRow.set("finalentry_tax", totalVat);
    }

    /**
     * 处理最终投标单中类型为【投标清单】的数据
     *
     * @param tenListBillTenderUnitMap    投标清单id与投标单位对应关系
     * @param lastTenListBillIdDataMap    投标清单id与金额数值对象map
     * @param lowestAmount                最低投标总金额
     * @param finalEntryColl              最终投标单
     */
    public static void createFinalEntryTenListRow(Map<String, DynamicObject> tenListBillTenderUnitMap, Map<String, Map<String, BigDecimal>> lastTenListBillIdDataMap, BigDecimal lowestAmount, DynamicObjectCollection finalEntryColl) {
        // The loop runs over the totals map, so it adds one row per summary record found. A
        // winning bill with no summary record gets no final row.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal noTaxAmo = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal deviation = BigDecimal.ZERO;
        BigDecimal deviation_rate = BigDecimal.ZERO;
        DynamicObject tenderUnit = null;
        Map<String, BigDecimal> bigDecimalMap = null;
        for (String tenListBillIdKey : lastTenListBillIdDataMap.keySet()) {
            bigDecimalMap = lastTenListBillIdDataMap.get(tenListBillIdKey);
            amount = bigDecimalMap.get(ReTenBackViewServiceHelper.TOTAL_AMOUNT);
            noTaxAmo = bigDecimalMap.get(ReTenBackViewServiceHelper.TOTAL_NOTAXAMO);
            tax = bigDecimalMap.get(ReTenBackViewServiceHelper.TOTAL_TAX);
            // Deviation is the bid's total minus the lowest total, so the lowest bidder shows
            // zero.
            deviation = amount.subtract(lowestAmount);
            // The rate is deviation divided by the lowest total, to 4 decimals, rounded half up.
            // Example: 110 against a lowest of 100 gives deviation 10 and rate 0.1000. A zero
            // lowest total leaves the rate at zero for every row.
            if (lowestAmount.compareTo(BigDecimal.ZERO) != 0) {
                deviation_rate = deviation.divide(lowestAmount, 4, BigDecimal.ROUND_HALF_UP);
            }
            // The map key is the summary record's listbill id string, used here to find the tender
            // unit that submitted that bill.
            tenderUnit = tenListBillTenderUnitMap.get(tenListBillIdKey);
            DynamicObject addNew = finalEntryColl.addNew();
            addNew.set("finalentry_tenderunit", tenderUnit);
            addNew.set("finalentry_amount", amount);
            addNew.set("finalentry_notaxamo", noTaxAmo);
            addNew.set("finalentry_tax", tax);
            addNew.set("finalentry_deviation", deviation);
            addNew.set("finalentry_deviationrate", deviation_rate);
            addNew.set("finalentry_datasource", "tenlistbill");
        }
    }

    /**
     * 单独遍历最低总金额
     *
     * @param lastTenListBillIdDataMap 投标清单id与金额数值对象map
     * @return 最低总金额
     */
    public static BigDecimal getLowestAmountFromDataMap(Map<String, Map<String, BigDecimal>> lastTenListBillIdDataMap) {
        // Returns the smallest total amount in the map, or null when the map is empty. In that
        // case the calling row builder adds no rows.
        BigDecimal lowestAmount = null;
        BigDecimal total_Amount = null;
        for (String tenListBillIdKey : lastTenListBillIdDataMap.keySet()) {
            Map<String, BigDecimal> bigDecimalMap = lastTenListBillIdDataMap.get(tenListBillIdKey);
            total_Amount = bigDecimalMap.get(ReTenBackViewServiceHelper.TOTAL_AMOUNT);
            if (lowestAmount == null) {
                lowestAmount = total_Amount;
            }
            // Replaces the current minimum when it is greater than the total. Example: 120, 100
            // and 110 give 100.
            if (lowestAmount.compareTo(total_Amount) == 1) {
                lowestAmount = total_Amount;
            }
        }
        return lowestAmount;
    }

    /**
     * 处理历史投标历史
     *
     * @param appId                  应用编码
     * @param tenBackView            招标回顾和评标报告单
     * @param tenListBillLoadArray   投标清单基础数据
     * @param priceInTaxFlag         含税标记
     */
    public static void updateHistoryEntryData(String appId, DynamicObject tenBackView, DynamicObject[] tenListBillLoadArray, boolean priceInTaxFlag) {
        // Maps each tender unit id to all of its bill ids in load order, so every offer round
        // appears in the history, not only the latest.
        Map<String, List<Long>> unitIdListIdListMap = new HashMap<>();
        Map<String, DynamicObject> unitIdtenderUnitDyMap = new HashMap<>();
        Map<String, Integer> listIdRoundMap = new HashMap<>();
        Set<Long> listIdSet = new HashSet<>();
        long listId = 0L;
        String unitId = "";
        int offerrounds = 0;
        DynamicObjectCollection setEntry = null;
        List<DynamicObjectCollection> setEntryList = new ArrayList<>();
        for (DynamicObject listLoad : tenListBillLoadArray) {
            listId = listLoad.getLong("id");
            offerrounds = listLoad.getInt("offerrounds");
            unitId = listLoad.getDynamicObject("tenderunit").getPkValue().toString();
            setEntry = listLoad.getDynamicObjectCollection("setentry");
            if (unitIdListIdListMap.get(unitId) == null) {
                List<Long> listIdList = new ArrayList<>();
                listIdList.add(listId);
                unitIdListIdListMap.put(unitId, listIdList);
            } else {
                List<Long> listIdList = unitIdListIdListMap.get(unitId);
                listIdList.add(listId);
                unitIdListIdListMap.put(unitId, listIdList);
            }
            // Keeps the tender unit object from the unit's first bill, to show on the history row.
            if (unitIdtenderUnitDyMap.get(unitId) == null) {
                unitIdtenderUnitDyMap.put(unitId, listLoad.getDynamicObject("tenderunit"));
            }
            // Maps each bill id, as a string, to its offer round, so history subrows can show the
            // round.
            listIdRoundMap.put(String.valueOf(listId), offerrounds);
            listIdSet.add(listId);
            setEntryList.add(setEntry);
        }
        //获取投标单据
        DynamicObject[] tenListBillSummaryDataArray = getSummaryTableArray(appId, new QFilter[]{new QFilter("listbill", "in", listIdSet)});
        Map<String, Map<String, BigDecimal>> tenListBillIdDataMap = getTenListBillIdBigDecimalMap(priceInTaxFlag, tenListBillSummaryDataArray, setEntryList);
        DynamicObjectCollection historyEntryColl = tenBackView.getDynamicObjectCollection("historyentry");
        // History is cleared first so a refresh rebuilds it from the current bills.
        historyEntryColl.clear();
        createHistoryEntryRow(unitIdListIdListMap, unitIdtenderUnitDyMap, listIdRoundMap, tenListBillIdDataMap, historyEntryColl);
    }

    /**
     * 处理回顾的招标历史信息分录表
     *
     * @param unitIdListIdListMap    投标单位和投标单map
     * @param unitIdtenderUnitDyMap  投标单位ID和投标单位基础数据map
     * @param listIdRoundMap         投标单ID和轮次评map
     * @param tenListBillIdDataMap   投标单ID和金额map
     * @param historyEntryColl       投标历史分录表
     */
    public static void createHistoryEntryRow(Map<String, List<Long>> unitIdListIdListMap, Map<String, DynamicObject> unitIdtenderUnitDyMap, Map<String, Integer> listIdRoundMap, Map<String, Map<String, BigDecimal>> tenListBillIdDataMap, DynamicObjectCollection historyEntryColl) {
        // Adds one history row per tender unit. HashMap iteration sets the order, so the row order
        // is not tied to load order.
        for (String unitIdStr : unitIdListIdListMap.keySet()) {
            DynamicObject unit = unitIdtenderUnitDyMap.get(unitIdStr);
            DynamicObject addNew = historyEntryColl.addNew();
            addNew.set("historyentry_tenderunit", unit);
            DynamicObjectCollection hisSubEntryColl = addNew.getDynamicObjectCollection("histsubentry");
            List<Long> listIdList = unitIdListIdListMap.get(unitIdStr);
            // Adds one subrow per bill of the unit, with its round, totals and bill id. Bills
            // without a summary record are skipped.
            for (Long listIdLong : listIdList) {
                String listIdStr = String.valueOf(listIdLong);
                Integer round = listIdRoundMap.get(listIdStr);
                Map<String, BigDecimal> dataMap = tenListBillIdDataMap.get(listIdStr);
                if (dataMap == null) continue;
                DynamicObject hisSubEntryAddNew = hisSubEntryColl.addNew();
                hisSubEntryAddNew.set("histsubentry_tenround", round);
                hisSubEntryAddNew.set("histsubentry_amount", dataMap.get("total_amount"));
                hisSubEntryAddNew.set("histsubentry_notaxamo", dataMap.get("total_notaxamo"));
                hisSubEntryAddNew.set("histsubentry_tax", dataMap.get("total_tax"));
                hisSubEntryAddNew.set("histsubentry_tenlistbill", listIdLong);
            }
        }
    }

    /**
     * 计算投标单的总金额，不包含税总金额，税总金额
     *
     * @param priceInTaxFlag      含税标记
     * @param summaryDataArray    投标单据
     * @param setEntryList        设置分录集合
     * @return 计算投标单的总金额，不包含税总金额，税总金额
     */
    public static Map<String, Map<String, BigDecimal>> getTenListBillIdBigDecimalMap(boolean priceInTaxFlag, DynamicObject[] summaryDataArray, List<DynamicObjectCollection> setEntryList) {
        // Returns totals keyed by each summary record's listbill id string. A later record for the
        // same bill replaces the earlier one.
        Map<String, Map<String, BigDecimal>> resultMap = new HashMap<>();
        Map<String, String> setMap = new HashMap<>();
        // Maps every tab key to its summary rule across all bills' setting entries. For a tab key
        // that repeats, the last rule seen wins.
        for (DynamicObjectCollection setEntry : setEntryList) {
            for (DynamicObject setEntryRow : setEntry) {
                String tabkey = setEntryRow.getString("setentry_tabkey");
                String summaryRule = setEntryRow.getString("setentry_summaryrule");
                setMap.put(tabkey, summaryRule);
            }
        }
        for (DynamicObject summaryData : summaryDataArray) {
            DynamicObjectCollection dataEntry = summaryData.getDynamicObjectCollection("dataentry");
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalNoTaxAmo = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            // When prices include tax, each row already carries its amount, amount excluding tax
            // and tax, so the three are summed directly. Missing amounts excluding tax and tax
            // count as zero.
            if (priceInTaxFlag) {
                //含税
                for (DynamicObject dataEntryRow : dataEntry) {
                    totalAmount = totalAmount.add(dataEntryRow.getBigDecimal("dataentry_amount"));
                    BigDecimal notaxamt = dataEntryRow.getBigDecimal("dataentry_notaxamt") == null ? BigDecimal.ZERO : dataEntryRow.getBigDecimal("dataentry_notaxamt");
                    totalNoTaxAmo = totalNoTaxAmo.add(notaxamt);
                    BigDecimal vat = dataEntryRow.getBigDecimal("dataentry_vat") == null ? BigDecimal.ZERO : dataEntryRow.getBigDecimal("dataentry_vat");
                    totalTax = totalTax.add(vat);
                }
            } else {
                //不含税
                for (DynamicObject dataEntryRow : dataEntry) {
                    // When prices exclude tax, rows from the tax entry data source add only to
                    // tax. Other rows are added to or subtracted from the amount excluding tax by
                    // their tab's rule. Rows whose tab has no rule are ignored.
                    String tabSetEntryKey = dataEntryRow.getString("dataentry_tabsetentrykey");
                    BigDecimal amount = dataEntryRow.getBigDecimal("dataentry_amount");
                    String dataSource = dataEntryRow.getString("dataentry_datasource");
                    if (StringUtils.equals("taxentrydata", dataSource)) {
                        totalTax = totalTax.add(dataEntryRow.getBigDecimal("dataentry_amount"));
                        continue;
                    }
                    if (setMap.get(tabSetEntryKey) != null) {
                        totalNoTaxAmo = amountSummaryRule(setMap.get(tabSetEntryKey), totalNoTaxAmo, amount);
                    }
                }
                // The tax-inclusive total is derived: for example, a tab with rule add at 1000, a
                // tab with rule sub at 200 and a tax row of 80 give 800 excluding tax, 80 tax and
                // 880 total.
                totalAmount = NumberUtil.add(totalNoTaxAmo, totalTax);
            }
            Map<String, BigDecimal> totalMap = new HashMap<>();
            totalMap.put(ReTenBackViewServiceHelper.TOTAL_AMOUNT, totalAmount);
            totalMap.put(ReTenBackViewServiceHelper.TOTAL_NOTAXAMO, totalNoTaxAmo);
            totalMap.put(ReTenBackViewServiceHelper.TOTAL_TAX, totalTax);
            resultMap.put(summaryData.getString("listbill"), totalMap);
        }
        return resultMap;
    }

    /**
     * 根据合计规则计算包含相加项目和相减项目的金额
     *
     * @param rule        合计规则add相加 sub相减
     * @param totalAmount 合计金额
     * @param amount      当前行项金额
     * @return 计算后的合计金额
     */
    protected static BigDecimal amountSummaryRule(String rule, BigDecimal totalAmount, BigDecimal amount) {
        // A missing row amount leaves the running total unchanged.
        if (amount == null){
            return totalAmount;
        }
        // add adds the row amount and sub subtracts it. Any other rule leaves the total unchanged.
        switch (rule) {
            //相加
            case "add":
                totalAmount = totalAmount.add(amount);
                break;
            //相减
            case "sub":
                totalAmount = totalAmount.subtract(amount);
                break;
            default:
                break;
        }
        return totalAmount;
    }

    /**
     * 查询汇总表
     *
     * @param appId    应用编码
     * @param qFilters 过滤条件
     * @return 汇总表数据
     */
    public static DynamicObject[] getSummaryTableArray(String appId, QFilter[] qFilters) {
        // Loads the summary table entity under the given app code, with listbill and the data
        // entry fields that the totals calculation reads.
        DynamicObject[] lastTenListBillSummaryDataArray = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "summarytabletpl"),
                String.join(",", "listbill", "dataentry", "dataentry_name", "dataentry_amount", "dataentry_notaxamt", "dataentry_vat", "dataentry_datasource", "dataentry_tabsetentrykey", "dataentry_taxentrykey"), qFilters);
        return lastTenListBillSummaryDataArray;
    }
}
