/*
 * Rebuilds each bid-clear analysis of setting 100 from seeded tender bills and checks the single
 * record each one writes. seed builds the bills and their templates through string helpers and
 * gives subentry_laborfee a caption in the template metadata. setting() sets the base column in
 * memory only, so every call can pick its own base. rows() reloads the one record tied to setting
 * 100. row(), sub() and dec() find rows by a field's string form and compare decimals by value.
 */
package kd.repc.npbm.business.Helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

/** The analyses that a flagged save of bid-clear setting 100 rebuilds from tender bills 1 and 2 (bill 3 is unit 8's second round). */
class BidClearAnalysisTest {

    /**
     * Tab A names specialty 7 and a head setting on head field 95, whose fieldtag is laborfee; tab
     * D has no specialty.
     */
    private static final String TABS = "setentry: [{setentry_tabkey: 'A', setentry_tabname: '土建', setentry_tabtype: 'C',"
            + " setentry_specialtyproject: {_entity: 'relis_specialty', id: 7},"
            + " setentry_headsetting: [{fbasedataid: {_entity: 'relis_headfield', id: 95}}]},"
            + " {setentry_tabkey: 'D', setentry_tabname: '措施项目', setentry_tabtype: 'D'}]";

    /**
     * Builds a tender bill of project 50, with prices including tax, the tabs above, and one fee
     * rate and one tax rate on tab A.
     */
    private static String bill(int id, int unit, int round, int rate, int tax) {
        return "{id: " + id + ", billtype: 'tender', bidproject: 50, priceintaxflag: true, offerrounds: " + round
                + ", tenderunit: {_entity: 'bd_supplier', id: " + unit + "}, " + TABS + ", ratesetentry: [{ratesetentry_tabkey: 'A',"
                + " ratesetentry_feename: {_entity: 'relis_feename', id: 91}, ratesetentry_feebasics: '人工费', ratesetentry_rate: " + rate
                + "}], taxsetentry: [{taxsetentry_tabname: 'A', taxsetentry_feename: {_entity: 'relis_feename', id: 92},"
                + " taxsetentry_rate: " + tax + "}]}";
    }

    /**
     * Rows take their names from the array by position, so at most four amounts fit. Bill 1 totals
     * 1000 + 260 + 50 + 100 = 1410, bill 2 totals 1270, and bill 3 has one row of 1200.
     */
    private static String summary(int bill, int... amounts) {
        String[] names = {"土建", "措施项目", "其他项目", "税费"};
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            rows.append(i == 0 ? "" : ", ").append("{dataentry_name: '").append(names[i]).append("', dataentry_amount: ").append(amounts[i]).append('}');
        }
        return "{listbill: " + bill + ", dataentry: [" + rows + "]}";
    }

    /** Unit "土建" with details 01 / 01.02 / 01.02.03 (the leaf: 50 at the given unit price). */
    private static String unitPrices(int bill, int id, int price, int labor) {
        // Every detail level carries the leaf amount, 50 times the unit price: 1000 for bill 1 at
        // 20 and 900 for bill 2 at 18. The unit row takes id, its details take id + 1 to id + 3,
        // and each detail's parent is the one before.
        String amount = ", subentry_amount: " + 50 * price + ".0}";
        return "{listbill: " + bill + ", specialtyproject: {_entity: 'relis_specialty', id: 7}, dataentry: [{id: " + id
                + ", dataentry_name: '土建', dataentry_fullname: '土建', dataentry_parent: 0, dataentry_isleaf: true, subentry: ["
                + "{id: " + (id + 1) + ", subentry_number: '01', subentry_parentid: 0, subentry_name: '土方', subentry_isleaf: false, subentry_level: 1" + amount
                + ", {id: " + (id + 2) + ", subentry_number: '01.02', subentry_parentid: " + (id + 1) + ", subentry_name: '挖运', subentry_isleaf: false, subentry_level: 2" + amount
                + ", {id: " + (id + 3) + ", subentry_number: '01.02.03', subentry_parentid: " + (id + 2) + ", subentry_name: '挖土方', subentry_isleaf: true,"
                + " subentry_level: 3, subentry_workload: 50, subentry_integratedprice: " + price + ", subentry_laborfee: " + labor + amount + "]}]}";
    }

    /**
     * The line has workload 10, so its amount is 100 for bill 1 at price 10 and 90 for bill 2 at
     * price 9.
     */
    private static String measurePrices(int bill, int id, int price) {
        return "{listbill: " + bill + ", dataentry: [{id: " + id + ", dataentry_name: '安全文明施工', dataentry_fullname: '安全文明施工',"
                + " dataentry_parent: 0, dataentry_islast: true, subentry: [{id: " + (id + 1) + ", subentry_name: '围挡',"
                + " subentry_workload: 10, subentry_integratedprice: " + price + ", subentry_amount: " + 10 * price + "}]}]}";
    }

    @BeforeEach
    void seed() {
        Store.clear();
        // Bill 3 is not in tenlistbill, so of these tests only the tender review draws on it. The
        // rate templates pair the lower rate with the higher amount on bill 1 (2.5 with 260) and
        // the reverse on bill 2 (3 with 240).
        Store.seed("{npbm_bidclearsetting: [{id: 100, org: {_entity: 'bos_org', id: 1}, canclehighestnum: 1, canclelowestnum: 1,"
                + " bidproject: {_entity: 'rebm_project', id: 50}, bidsection: {_entity: 'rebm_bidsection', id: 51},"
                + " tenlistbill: [{fbasedataid: {_entity: 'relis_tenlistbill', id: 1}}, {fbasedataid: {_entity: 'relis_tenlistbill', id: 2}}],"
                + " setentry: [{id: 101, setentry_analysisdime: 'totalcost', setentry_reasonablelow: -0.05},"
                + " {id: 102, setentry_analysisdime: 'listunitprice'}, {id: 103, setentry_analysisdime: 'measuresfee_price'},"
                + " {id: 104, setentry_analysisdime: 'measuresfee_rate'}, {id: 105, setentry_analysisdime: 'indirectcostsrate'},"
                + " {id: 106, setentry_analysisdime: 'summarydetail'}]}],"
                + " rebm_project: [{id: 50, enablemultisection: false}], relis_headfield: [{id: 95, fieldtag: 'laborfee'}],"
                + " relis_feename: [{id: 91, name: '管理费'}, {id: 92, name: '增值税'}],"
                + " relis_tenlistbill: [" + bill(1, 8, 1, 6, 9) + ", " + bill(2, 9, 1, 5, 3) + ", {id: 3, billtype: 'tender', bidproject: 50,"
                + "   offerrounds: 2, tenderunit: {_entity: 'bd_supplier', id: 8}}],"
                + " relis_summarytabletpl: [" + summary(1, 1000, 260, 50, 100) + ", " + summary(2, 900, 240, 40, 90) + ", " + summary(3, 1200) + "],"
                + " relis_specialprjtpl: [" + unitPrices(1, 200, 20, 8) + ", " + unitPrices(2, 210, 18, 7) + "],"
                + " relis_measurecost_pricetp: [" + measurePrices(1, 300, 10) + ", " + measurePrices(2, 310, 9) + "],"
                + " relis_measurecost_ratetpl: [{listbill: 1, dataentry: [{dataentry_name: '安全文明施工费', dataentry_rate: 2.5, dataentry_amount: 260}]},"
                + "   {listbill: 2, dataentry: [{dataentry_name: '安全文明施工费', dataentry_rate: 3, dataentry_amount: 240}]}]}");
        // the caption that the host's metadata gives the fee field
        EntityMetadataCache.getDataEntityType("relis_specialprjtpl").entryType("dataentry").entryType("subentry")
                .addProperty("subentry_laborfee", "人工费");
    }

    /**
     * The base column is not saved, so the stored setting stays unchanged between calls.
     */
    private static DynamicObject setting(String baseColumn) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(100L, "npbm_bidclearsetting");
        setting.set("basecolumn", baseColumn);
        return setting;
    }

    /** The one analysis record of the setting, its rows. */
    private static DynamicObjectCollection rows(String entity, String entry) {
        // Requiring exactly one record proves that rerunning a helper replaces the setting's
        // record instead of adding one.
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("bidclearsettingid", "=", 100L)});
        assertEquals(1, found.length);
        return found[0].getDynamicObjectCollection(entry);
    }

    private static DynamicObject row(DynamicObjectCollection rows, String field, Object value) {
        // Matching is done on string form, so 8L is compared as "8". The first match wins, and a
        // miss fails with the rows listed.
        return rows.stream().filter(r -> r.getString(field).equals(String.valueOf(value))).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + field + " = " + value + " in " + rows));
    }

    private static DynamicObject sub(DynamicObject row, String field, long bill) {
        return row(row.getDynamicObjectCollection("subentry"), field, bill);
    }

    private static void dec(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so "1200" matches a stored 1200.00.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " of " + row);
    }

    private static Map<String, BigDecimal> totals(int... values) {
        Map<String, BigDecimal> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            map.put("B" + i, BigDecimal.valueOf(values[i]));
        }
        return map;
    }

    @Test
    void baseColumnRules() {
        String tab = "relis_summarytabletpl";
        DynamicObject setting = setting("lowest");
        // A named base such as "lowest" is not a bill, so the specific id is 0; "2" below names
        // bill 2 and gives 2.
        assertEquals(0L, BidClearSettingServiceHelper.getSpecificBaseColumnId(setting));
        // Over 100, 90, 85, 70 and 60, the lowest value is 60 and the second lowest is 70.
        assertEquals(new BigDecimal(60), BidClearSettingServiceHelper.getBaseColumnValue(setting, totals(100, 90, 85, 70, 60), tab));
        setting.set("basecolumn", "lower");
        assertEquals(new BigDecimal(70), BidClearSettingServiceHelper.getBaseColumnValue(setting, totals(100, 90, 85, 70, 60), tab));
        setting.set("basecolumn", "average");
        // The expected 81.67 is (90 + 85 + 70) / 3, the values left once the setting's one highest
        // and one lowest value are dropped. With only 100 and 90, nothing is left and zero is
        // expected.
        assertEquals(new BigDecimal("81.67"), BidClearSettingServiceHelper.getBaseColumnValue(setting, totals(100, 90, 85, 70, 60), tab));
        assertEquals(BigDecimal.ZERO, BidClearSettingServiceHelper.getBaseColumnValue(setting, totals(100, 90), tab));
        setting.set("basecolumn", "2");
        assertEquals(2L, BidClearSettingServiceHelper.getSpecificBaseColumnId(setting));
        // For a specific bill the totals map may be null. The value is bill 2's summary total, 900
        // + 240 + 40 + 90 = 1270.
        assertEquals(0, new BigDecimal(1270).compareTo(BidClearSettingServiceHelper.getBaseColumnValue(setting, null, tab)));
        assertNull(BidClearSettingServiceHelper.getTotalCostLowestMapEntry(totals()));
    }

    @Test
    void tenderReviewRanksEachUnitsLastRound() {
        // Unit 8 is ranked on its last round, bill 3 at 1200, not on bill 1 at 1410. Unit 9 then
        // deviates by 1270 - 1200 = 70, and 70 / 1200 = 0.05833 is kept to four places.
        ReTenBackViewServiceHelper.updateTenBackViewFromBidClearSetting(setting("lowest"));
        DynamicObjectCollection finals = rows("npbm_tenbackview", "finalentry");
        DynamicObject first = row(finals, "finalentry_tenderunit", 8L);
        DynamicObject second = row(finals, "finalentry_tenderunit", 9L);
        dec("1200", first, "finalentry_amount");
        assertEquals(1, first.getInt("finalentry_ranking"));
        dec("70", second, "finalentry_deviation");
        dec("0.0583", second, "finalentry_deviationrate");
        assertEquals(2, second.getInt("seq"));
        // Unit 8's history keeps both rounds: round 1 with bill 1's 1410 and round 2 pointing at
        // bill 3.
        DynamicObjectCollection history = row(rows("npbm_tenbackview", "historyentry"), "historyentry_tenderunit", 8L)
                .getDynamicObjectCollection("histsubentry");
        assertEquals(2, history.size());
        dec("1410", row(history, "histsubentry_tenround", 1), "histsubentry_amount");
        assertEquals(3L, row(history, "histsubentry_tenround", 2).getLong("histsubentry_tenlistbill"));
    }

    @Test
    void totalPricesAgainstTheBaseRow() {
        // The key is the setentry id as a string. The record stores it as tabentrykey and copies
        // that entry's reasonablelow of -0.05.
        ReTotalCostComServiceHelper.updateTotalCostComFromBidClearSetting(setting("lowest"), "totalcost", "101");
        DynamicObjectCollection rows = rows("rebm_totalcostcom", "dataentry");
        DynamicObject first = row(rows, "dataentry_tenlistbill", 1);
        // The base is the lower of bills 1 and 2, 1270, so bill 1 deviates by 140, and 140 / 1270
        // = 0.1102. The base row follows both bill rows as seq 3.
        dec("1410", first, "dataentry_tenderprice");
        dec("140", first, "dataentry_deviation");
        dec("0.1102", first, "dataentry_devirate");
        DynamicObject base = row(rows, "dataentry_datasource", "basecolumn");
        dec("1270", base, "dataentry_tenderprice");
        assertEquals(3, base.getInt("seq"));
        DynamicObject record = BusinessDataServiceHelper.load("rebm_totalcostcom", "id", null)[0];
        assertEquals(101L, record.getLong("tabentrykey"));
        dec("-0.05", record, "reasonablelow");

        // the first bill without tax and a computed base: the same record gets no base row and no deviations
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(1L, "relis_tenlistbill");
        // The flag is saved, not only set, because the helper is handed the setting and not this
        // bill object.
        bill.set("priceintaxflag", false);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        ReTotalCostComServiceHelper.updateTotalCostComFromBidClearSetting(setting("lowest"), "totalcost", "101");
        rows = rows("rebm_totalcostcom", "dataentry");
        assertEquals(2, rows.size());
        assertNull(row(rows, "dataentry_tenlistbill", 1).get("dataentry_deviation"));
    }

    @Test
    void unitPricesAsATreeWithThreeLevelNumbers() {
        // Each number segment gets its own row under the unit: 土建, 土建.01, 土建.01.02, the leaf
        // 土建.01.02.03, and the 人工费 row under the leaf, named by the caption added in seed.
        ReUnitPriceComServiceHelper.updateUnitPriceFromBidClearSetting(setting("lowest"), "listunitprice", "102");
        DynamicObjectCollection rows = rows("npbm_unitpricecompare", "dataentry");
        assertEquals(5, rows.size());
        DynamicObject unit = row(rows, "dataentry_fullname", "土建");
        DynamicObject leaf = row(rows, "dataentry_fullname", "土建.01.02.03");
        DynamicObject cost = row(rows, "dataentry_fullname", "土建.01.02.03.人工费");
        assertEquals("挖运", row(rows, "dataentry_fullname", "土建.01.02").getString("dataentry_name"));
        // Standards are the lower bill's values: 900 for the unit and for 01.02, 18 for the leaf
        // price and 7 for the labour fee.
        dec("900", unit, "dataentry_count");
        dec("900", row(rows, "dataentry_fullname", "土建.01.02"), "dataentry_count");
        dec("18", leaf, "dataentry_count");
        dec("7", cost, "dataentry_count");
        assertEquals("综合单价", leaf.getString("dataentry_pricename"));
        // The leaf is one level deeper than its three number segments because the unit row sits
        // above it. Its seq is 4, after the unit, 01 and 01.02.
        assertEquals(4, leaf.getInt("dataentry_level"));
        // Bill 1 deviates at the leaf by 20 - 18 = 2, giving 2 / 18 = 0.1111. The unit deviates by
        // 1000 - 900 = 100, and the fee by 1, giving 1 / 7 = 0.1429.
        dec("20", sub(leaf, "subentry_tenlist", 1), "subentry_amount");
        dec("2", sub(leaf, "subentry_tenlist", 1), "subentry_devivalue");
        dec("0.1111", sub(leaf, "subentry_tenlist", 1), "subentry_rate");
        dec("100", sub(unit, "subentry_tenlist", 1), "subentry_devivalue");
        dec("0.1429", sub(cost, "subentry_tenlist", 1), "subentry_rate");
        assertEquals(unit.getLong("id"), leaf.getLong("pid"));
        assertEquals(leaf.getLong("id"), cost.getLong("pid"));
        assertEquals(4, leaf.getInt("seq"));
    }

    @Test
    void measureFeePricesUnderTheFixedTotalRow() {
        // A fixed 措施费合计 row comes first as seq 1 and parents the item, which parents its line.
        // Full names join the row names with a dot.
        ReMeaCostComServiceHelper.updateMeasurePriceFromBidClearSetting(setting("lowest"), "measuresfee_price", "103");
        DynamicObjectCollection rows = rows("rebm_meacostcom_price", "dataentry");
        DynamicObject total = row(rows, "dataentry_fullname", "措施费合计");
        DynamicObject top = row(rows, "dataentry_fullname", "安全文明施工");
        DynamicObject line = row(rows, "dataentry_fullname", "安全文明施工.围挡");
        assertEquals(1, total.getInt("seq"));
        assertEquals(total.getLong("id"), top.getLong("pid"));
        assertEquals(top.getLong("id"), line.getLong("pid"));
        // Bill 2's 90 is the standard for the total and the item, so bill 1's 100 deviates by 10.
        // At the line, price 10 against 9 gives 1 / 9 = 0.1111.
        dec("90", total, "dataentry_count");
        dec("90", top, "dataentry_count");
        dec("9", line, "dataentry_count");
        dec("100", sub(total, "subentry_tenlist", 1), "subentry_amount");
        dec("10", sub(top, "subentry_tenlist", 1), "subentry_devivalue");
        dec("0.1111", sub(line, "subentry_tenlist", 1), "subentry_rate");
    }

    @Test
    void measureFeeRatesTakeTheAmountOfTheLowestRate() {
        // With the lowest base, the standard is the amount beside the lowest rate. Bill 1's 2.5 is
        // the lowest rate, so 260 is taken although 240 is smaller.
        ReMeaRateComServiceHelper.updateMeasurePriceFromBidClearSetting(setting("lowest"), "measuresfee_rate", "104");
        DynamicObject row = rows("rebm_meacostcom_rate", "dataentry").get(0);
        dec("260", row, "dataentry_amount");
        dec("240", sub(row, "subentry_tenlist", 2), "subentry_amount");

        // Naming bill 2 takes its amount 240 and its rate 3, reported as 0.03.
        ReMeaRateComServiceHelper.updateMeasurePriceFromBidClearSetting(setting("2"), "measuresfee_rate", "104");
        row = rows("rebm_meacostcom_rate", "dataentry").get(0);
        dec("240", row, "dataentry_amount");
        dec("0.03", row, "dataentry_rate");

        // a fee only the first bill has: the second lowest of one amount is that amount
        Store.seed("{relis_measurecost_ratetpl: [{listbill: 1, dataentry: [{dataentry_name: '夜间施工费', dataentry_rate: 1, dataentry_amount: 30}]}]}");
        ReMeaRateComServiceHelper.updateMeasurePriceFromBidClearSetting(setting("lower"), "measuresfee_rate", "104");
        dec("30", row(rows("rebm_meacostcom_rate", "dataentry"), "dataentry_name", "夜间施工费"), "dataentry_amount");
    }

    @Test
    void feeRatesPerTabWithTheirTaxLines() {
        // Tab A gives a tab row, then its fee row, then its tax row under it, at seq 1 to 3.
        // Seeded whole-number rates come back as fractions: 6 as 0.06, and bill 2's 5 and 3 as
        // 0.05 and 0.03.
        ReIndirectRateComServiceHelper.updateRateComFromBidClearSetting(setting("lowest"), "indirectcostsrate", "105");
        DynamicObjectCollection rows = rows("rebm_indirectratecom", "dataentry");
        assertEquals(3, rows.size());
        DynamicObject tab = row(rows, "dataentry_name", "土建");
        DynamicObject fee = row(rows, "dataentry_name", "管理费");
        DynamicObject tax = row(rows, "dataentry_name", "增值税");
        assertEquals(1, tab.getInt("seq"));
        assertEquals(3, tax.getInt("seq"));
        assertEquals(tab.getLong("id"), fee.getLong("pid"));
        assertEquals(tab.getLong("id"), tax.getLong("pid"));
        assertEquals("taxsetentryrow", tax.getString("dataentry_datasource"));
        dec("0.06", fee, "dataentry_basecolrate");
        dec("0.05", sub(fee, "subentry_tenlistbill", 2), "subentry_rate");
        dec("0.03", sub(tax, "subentry_tenlistbill", 2), "subentry_rate");

        // Clearing the bill list in memory leaves nothing to compare, and null is returned instead
        // of a record.
        DynamicObject noBills = setting("lowest");
        noBills.getDynamicObjectCollection("tenlistbill").clear();
        assertNull(ReIndirectRateComServiceHelper.updateRateComFromBidClearSetting(noBills, "indirectcostsrate", "105"));
    }

    @Test
    void feeRatesOfTwoTabsKeepOneRecordPerTabOverUpdates() {
        DynamicObject twoTabs = setting("lowest");
        DynamicObject second = twoTabs.getDynamicObjectCollection("setentry").addNew();
        second.set("id", 107L);
        second.set("setentry_analysisdime", "indirectcostsrate");
        // Two rounds must leave exactly one record for 105 and one for 107. Each run replaces only
        // its own key's record. Sorting makes the check independent of load order.
        for (int run = 0; run < 2; run++) {
            ReIndirectRateComServiceHelper.updateRateComFromBidClearSetting(twoTabs, "indirectcostsrate", "105");
            ReIndirectRateComServiceHelper.updateRateComFromBidClearSetting(twoTabs, "indirectcostsrate", "107");
        }
        assertEquals(List.of("105", "107"), Arrays.stream(BusinessDataServiceHelper.load("rebm_indirectratecom", "tabentrykey",
                new QFilter[]{new QFilter("bidclearsettingid", "=", 100L)})).map(r -> r.getString("tabentrykey")).sorted().toList());
    }

    @Test
    void summaryDetailTakesTabStandardsFromTheOtherAnalyses() {
        DynamicObject setting = setting("lowest");
        // The measure-price record is passed as null; the tab standards come from the two records
        // built here.
        DynamicObject unitPrice = ReUnitPriceComServiceHelper.updateUnitPriceFromBidClearSetting(setting, "listunitprice", "102");
        DynamicObject rate = ReMeaRateComServiceHelper.updateMeasurePriceFromBidClearSetting(setting, "measuresfee_rate", "104");
        ReSummaryDetailServiceHelper.updateSummaryDetailFromBidClearSetting(setting, "summarydetail", "106", unitPrice, null, rate);
        DynamicObjectCollection rows = rows("npbm_summarydetail", "dataentry");
        // 措施项目 takes 260 from the rate record, not the lower summary amount 240. Bill 2 then
        // deviates by (240 - 260) / 260 = -0.0769.
        dec("900", row(rows, "dataentry_pagedetail", "土建"), "dataentry_totalprice");
        DynamicObject measure = row(rows, "dataentry_pagedetail", "措施项目");
        dec("260", measure, "dataentry_totalprice");
        dec("-0.0769", sub(measure, "subentry_tenlist", 2), "subentry_rate");
        DynamicObject other = row(rows, "dataentry_pagedetail", "其他项目");
        // 其他项目 is not a tab of the bills and takes the lower summary amount, 40. Bill 1's 50 then
        // deviates by 10 / 40 = 0.25.
        dec("40", other, "dataentry_totalprice");
        dec("0.25", sub(other, "subentry_tenlist", 1), "subentry_rate");
        dec("0", sub(row(rows, "dataentry_pagedetail", "税费"), "subentry_tenlist", 1), "subentry_devivalue");
        // 合计 comes first with the sum of the four standards: 900 + 260 + 40 + 100 = 1300, where 税费
        // shows no deviation for bill 1's 100. Bill 1's 1410 deviates by 110, and 110 / 1300 =
        // 0.0846.
        DynamicObject total = row(rows, "dataentry_pagedetail", "合计");
        assertEquals(1, total.getInt("seq"));
        dec("1300", total, "dataentry_totalprice");
        dec("110", sub(total, "subentry_tenlist", 1), "subentry_devivalue");
        dec("0.0846", sub(total, "subentry_tenlist", 1), "subentry_rate");
        dec("1270", sub(total, "subentry_tenlist", 2), "subentry_amount");
    }
}
