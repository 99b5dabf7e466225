/*
 * Takes a bid clearing setting from the list, through its validations, to the result page and its
 * child pages. The seed has project 5, which has two sections, lists enabled and member user 1,
 * and project 6, which has lists disabled. It also holds an opened bid for project 5 with
 * suppliers 80 (marked as tender) and 81, and three tender bills built from BILL. Bills 1001 and
 * 1002 come from supplier 80 in rounds 1 and 130, and bill 1003 comes from 81. Only 1002 and 1003
 * get analysis data. The first test fills, saves and issues a setting. The second checks the
 * validations. The third reads the result tabs, the review ranking, the threshold colours and the
 * export.
 */
package kd.repc.npbm.formplugin.bidlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Client;
import standin.FormView;
import standin.Runner;
import standin.Store;

/** Setting up a bid clearing (project, section and tender bills, base column, thresholds, issue, history). */
class BidClearSettingTest extends FormsTestBase {

    /**
     * The three %d values are bill id, offer rounds and supplier id. Every bill has a C tab
     * (specialty 7, head field 95) and a D tab with price model PRICE.
     */
    static final String BILL = "{'id':%d,'bidproject':5,'enable':true,'billtype':'tender','sectionname':61,'offerrounds':%d,"
            + "'tenderunit':{'_entity':'bd_supplier','id':%d},'priceintaxflag':true,'project':[{'fbasedataid':{'_entity':'bd_project','id':7}}],"
            + "'setentry':[{'setentry_tabtype':'C','setentry_specialtyproject':{'_entity':'relis_specialty','id':7},"
            + "'setentry_headsetting':[{'fbasedataid':{'_entity':'relis_headfield','id':95}}]},{'setentry_tabtype':'D','setentry_pricemodel':'PRICE'}]}";

    /** Bill data for the analyses: summary total, unit prices (01 / 01.02 under 土建) and a measure price. */
    static String data(int bill, int amount, int unitPrice) {
        // Amounts become JSON decimals: data(1002, 900, 90) gives total 900.0 and price 90.0. Row
        // ids are offset from the bill id, so 1002 owns rows 1012 to 1014 and 1022 to 1023.
        String total = amount + ".0";
        String price = unitPrice + ".0";
        return "'relis_summarytabletpl':[{'listbill':" + bill + ",'dataentry':[{'dataentry_name':'土建','dataentry_amount':" + total + "}]}],"
                + "'relis_specialprjtpl':[{'listbill':" + bill + ",'specialtyproject':{'_entity':'relis_specialty','id':7},'dataentry':[{'id':" + (bill + 10)
                + ",'dataentry_name':'土建','dataentry_fullname':'土建','dataentry_parent':0,'dataentry_isleaf':true,'subentry':[{'id':" + (bill + 11)
                + ",'subentry_number':'01','subentry_parentid':0,'subentry_name':'土方','subentry_isleaf':false,'subentry_level':1,'subentry_amount':" + total
                + "},{'id':" + (bill + 12) + ",'subentry_number':'01.02','subentry_parentid':" + (bill + 11) + ",'subentry_name':'挖土方','subentry_isleaf':true,"
                + "'subentry_level':2,'subentry_workload':10.0,'subentry_integratedprice':" + price + ",'subentry_laborfee':1.0,'subentry_amount':" + total + "}]}]}],"
                + "'relis_measurecost_pricetp':[{'listbill':" + bill + ",'dataentry':[{'id':" + (bill + 20) + ",'dataentry_name':'安全文明施工',"
                + "'dataentry_fullname':'安全文明施工','dataentry_parent':0,'dataentry_islast':true,'subentry':[{'id':" + (bill + 21)
                + ",'subentry_name':'围挡','subentry_workload':10.0,'subentry_integratedprice':" + price + ",'subentry_amount':" + total + "}]}]}]";
    }

    @BeforeEach
    void seed() {
        // The JSON is written with single quotes and converted to double quotes before seeding.
        Store.seed(("{'bos_org':[{'id':100}],'bd_supplier':[{'id':80,'name':'A'},{'id':81,'name':'B'}],"
                + "'npbm_project':[{'id':5,'name':'P','enablemultisection':true,'isenablelist':true,"
                + "'bidsection':[{'id':61,'sectionname':'S1'},{'id':62,'sectionname':'S2'}],"
                + "'memberentity':[{'user':{'_entity':'bos_user','id':1},'respbusiness':'03,17'}]},{'id':6,'name':'Q','isenablelist':false}],"
                + "'npbm_bidsection':[{'id':61,'sectionname':'S1'},{'id':62,'sectionname':'S2'}],"
                + "'npbm_bidopen':[{'bidproject':{'_entity':'npbm_project','id':5},'billstatus':'O','entitytypeid':'npbm_bidopen','org':{'_entity':'bos_org','id':100},"
                + "'bidsection':[{'sectionname':'S1','supplierentry':[{'supplier':{'_entity':'bd_supplier','id':80},'supplier_istender':true},"
                + "{'supplier':{'_entity':'bd_supplier','id':81}}]}]},"
                + "{'bidproject':{'_entity':'npbm_project','id':6},'billstatus':'O','entitytypeid':'npbm_bidopen','org':{'_entity':'bos_org','id':100}}],"
                + "'relis_tenlistbill':[" + String.format(BILL, 1001, 1, 80, "PRICE") + "," + String.format(BILL, 1002, 130, 80, "PRICE")
                + "," + String.format(BILL, 1003, 1, 81, "PRICE") + "],"
                + "'relis_headfield':[{'id':95,'fieldtag':'laborfee'}]}").replace('\'', '"'));
        Store.seed(("{" + data(1002, 900, 90) + "}").replace('\'', '"'));
        Store.seed(("{" + data(1003, 1000, 100) + "}").replace('\'', '"'));
    }

    /**
     * Values of one field across an entry's rows. Base-data references are reduced to their
     * primary keys, and other values are kept as they are.
     */
    private static List<Object> rows(String entry, String field) {
        return form().getModel().getEntryEntity(entry).stream().map(r -> r.get(field) instanceof DynamicObject
                ? ((DynamicObject) r.get(field)).getPkValue() : r.get(field)).collect(Collectors.toList());
    }

    @Test
    void projectSectionAndLatestBillsThenSaveIssuesAndOpensTheResult() {
        // The project lookup offers a single row, and of the seeded projects only project 6 has
        // isenablelist false.
        Runner.exec("list npbm_bidclearsetting", "search org.id=100", "op new", "set org 100", "f7 bidproject");
        assertEquals(1, ((ListView) form()).getPage().size());
        Runner.exec("pick 1");
        // Picking project 5 selects its first section, 61. It fills the latest bill of each
        // supplier: 1002, because round 130 beats 1001's round 1, and 1003.
        assertEquals(61L, ((DynamicObject) form().getModel().getValue("bidsection")).getPkValue());
        assertEquals(List.of(1002L, 1003L), rows("tenlistbill", "fbasedataid"));
        // Adds bill 1004 of supplier 81 for section 62 and project 8. After switching to 62 and
        // back to 61, the project field holds only 7.
        Store.seed(("{'relis_tenlistbill':[" + String.format(BILL, 1004, 1, 81).replace("'sectionname':61", "'sectionname':62")
                .replace("'bd_project','id':7", "'bd_project','id':8") + "]}").replace('\'', '"'));
        Runner.exec("set bidsection 62", "set bidsection 61");
        assertEquals(List.of(7L), rows("project", "fbasedataid"));
        // The C tab and the PRICE D tab yield these four analysis dimensions in this order.
        assertEquals(List.of("totalcost", "summarydetail", "listunitprice", "measuresfee_price"), rows("setentry", "setentry_analysisdime"));
        assertEquals("1002", form().getModel().getValue("basecolumn"));
        // Combo item 3's caption joins supplier name A with round 130.
        assertEquals("A第130次报价", ((ComboEdit) form().getControl("basecolumn")).getComboItems().get(3).getCaption().toString());
        // A multi-section project shows bidsection, and highlowflex stays hidden because the base
        // column is not average.
        assertTrue(form().isVisible("bidsection") && !form().isVisible("highlowflex"));

        // A reasonablehigh of 8 is copied into setentry_reabiashighlow of row 0. The later 10 then
        // fails the check against that 8, shows the message and leaves 8 in place.
        Runner.exec("setrow setentry 1 setentry_reasonablehigh 8");
        assertEquals(new BigDecimal("8"), form().getModel().getValue("setentry_reabiashighlow", 0));
        Runner.exec("setrow setentry 1 setentry_reasonablehigh 10");
        assertTrue(shown("setentry第1行：合理高值当前值应小于合理偏高高值"));
        assertEquals(new BigDecimal("8"), form().getModel().getValue("setentry_reasonablehigh", 0));

        // The save opens the result page captioned project/section and logs one entry, and one
        // tender review record is stored.
        Runner.exec("op save");
        assertTrue(shown("[opened npbm_clearresultmain \"P/S1\" {bidClearSettingId="));
        DynamicObject saved = Store.select("npbm_bidclearsetting", null, null).get(0);
        assertEquals(1, saved.getDynamicObjectCollection("logentry").size());
        assertEquals(1, Store.select("npbm_tenbackview", null, null).size());
        Runner.exec("close", "op loglist");
        assertEquals(1, form().getModel().getEntryEntity("logentry").size());
        Runner.exec("close", "close");
        assertTrue(shown("tenbackcase=1/2"));
        // The saved setting is found by the project id 7 of its bills.
        Runner.exec("search queryproject.id=7");
        assertEquals(1, ((ListView) form()).getPage().size());
    }

    @Test
    void checksBeforeBillsAndSaveAndTheAverageRemovalCounts() {
        // The bill lookup needs a project first, and a save with no bill is refused and stores
        // nothing.
        Runner.exec("list npbm_bidclearsetting", "op new", "set org 100", "f7 tenlistbill");
        assertTrue(shown("请先选择招标立项。"));
        Runner.exec("op save");
        assertTrue(shown("请至少选择一份投标文件。") && Store.select("npbm_bidclearsetting", null, null).isEmpty());
        // Removing one highest and one lowest makes 2, which is not fewer than the selected bills.
        // So canclelowestnum is reset to 0, and average as the base column shows highlowflex.
        Runner.exec("set bidproject 5", "set basecolumn average", "set canclehighestnum 1", "set canclelowestnum 1");
        assertTrue(shown("基准列去掉个数大于或等于已选投标文件数，请修改。"));
        assertEquals(0, form().getModel().getValue("canclelowestnum"));
        assertTrue(form().isVisible("highlowflex"));
        // Picking page rows 1 and 3 replaces the bills with 1001 and 1003.
        Runner.exec("f7 tenlistbill", "pick 1,3");
        assertEquals(List.of(1001L, 1003L), rows("tenlistbill", "fbasedataid"));
    }

    /**
     * First open form with the given metadata id. It throws if none is open.
     */
    private static FormView page(String id) {
        return Client.forms().stream().filter(f -> f.getMeta().id.equals(id)).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    @Test
    void resultPageShowsTheReviewAndOneComparisonPerDimensionAndExports() {
        // Re-seeds bill 1002 with an extra D tab using price model RATE, plus rate data. The
        // result page therefore gets a second measure-fee tab, five tabs in all.
        Store.seed(("{'relis_tenlistbill':[" + String.format(BILL, 1002, 130, 80).replace("'PRICE'}", "'PRICE'},{'setentry_tabtype':'D','setentry_pricemodel':'RATE'}")
                + "],'relis_measurecost_ratetpl':[{'listbill':1002,'dataentry':[{'dataentry_name':'安全文明施工费','dataentry_rate':3.0}]}]}").replace('\'', '"'));
        Runner.exec("list npbm_bidclearsetting", "op new", "set org 100", "set bidproject 5", "op save");
        FormView result = form();
        Map<String, Object> tabs = result.getCustomControlMetas().get(0);
        assertEquals("tabap_businesscom", tabs.get("id"));
        assertEquals(List.of("工程总价对比", "汇总明细对比", "清单单价对比", "措施费对比", "措施费对比"),
                ((List<Map<String, Object>>) tabs.get("items")).stream().map(t -> t.get("name")).collect(Collectors.toList()));
        assertEquals("tab_tenbackview", ((Tab) result.getControl("navigationtabap")).getActiveKey());

        // the tender review ranks the tenders by total and keeps them before the reference rows
        FormView review = page("rebm_tenbackview");
        // Ranking by amount orders the tender rows 900 then 1000 and gives the first row rank 1.
        Runner.exec("click amountrank");
        assertEquals(List.of(900, 1000), review.getModel().getEntryEntity("finalentry").stream()
                .filter(r -> "tenlistbill".equals(r.getString("finalentry_datasource")))
                .map(r -> r.getBigDecimal("finalentry_amount").intValue()).collect(Collectors.toList()));
        assertEquals(1, review.getModel().getEntryEntity("finalentry").get(0).getInt("finalentry_ranking"));

        // unit names, the tender groups of the summary, colours by the thresholds
        FormView total = page("rebm_totalcostcom");
        // Unit names join supplier name and round, and the base-price row comes after the tenders.
        assertEquals(List.of("A第130次报价", "B第1次报价", "基准价"), total.getModel().getEntryEntity("dataentry").stream()
                .map(r -> r.getString("dataentry_unitname")).collect(Collectors.toList()));
        List<CellStyle> styles = ((EntryGrid) total.getControl("dataentry")).getCellStyles();
        assertEquals(List.of("#FFF", "#FF9D23"), styles.stream().map(CellStyle::getBackColor).collect(Collectors.toList()));
        FormView summary = page("rebm_summarydetail");
        // Summary columns are named per bill, so bill 1003's 土建 total 1000 lands in
        // dyn_1003amount.
        assertTrue(summary.getCustomControlMetas().get(0).get("columns").toString().contains("dyn_1003devirate"));
        assertEquals(0, summary.getModel().getEntryEntity("dataentry").get(0).getBigDecimal("dyn_1003amount").compareTo(new BigDecimal("1000")));

        // The first saveandquery is cancelled. After valid thresholds are entered, the same
        // operation succeeds.
        total.invokeOperation("saveandquery");
        assertTrue(shown("[saveandquery cancelled]"));
        // 12 is above the bias limit, so a message shows and the value goes back to 5. Then -12 is
        // rejected against the low limit, and 8 is accepted.
        total.getModel().setValue("reasonablehigh", new BigDecimal("12"));
        assertTrue(shown("合理高值当前值应小于合理偏高-高值"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) total.getModel().getValue("reasonablehigh")));
        total.getModel().setValue("reasonablelow", new BigDecimal("-12"));
        assertTrue(shown("合理低值当前值应大于合理偏低-低值"));
        total.getModel().setValue("reasonablehigh", new BigDecimal("8"));
        assertTrue(total.invokeOperation("saveandquery").isSuccess());

        // Export on the result page produces a download.
        result.invokeOperation("excelport");
        assertTrue(shown("[download] "));
    }
}
