/*
 * Checks bid-list handling on several bills of project 5, which is single-section with lists
 * enabled. Bid document 10 references list 701, whose latest version is 702. Opening 20 has
 * supplier 80 without a list and supplier 81 with tender list 900, and it sits beside evaluation
 * 30 and clarification 40, which allows resubmission. The purchase-type pair 61 > 62 has an
 * enabling row for leaf 62. The tests cover updating to the latest list on submit, uploading and
 * removing tender lists, the clarification upload, list enabling, and the Chinese numeral helper.
 */
package kd.repc.npbm.formplugin.bidlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.repc.npbm.formplugin.FormsTestBase;
import kd.repc.npbm.formplugin.bidlist.util.BidListUtils;
import standin.Runner;
import standin.Store;

/** Jobs 4 to 8: bid lists on the bid document, tender lists at opening, evaluation and clarification, list enabling, numerals. */
class BidListFormsTest extends FormsTestBase {

    /**
     * Supplier rows for the opening: 80 with no tender list and 81 already holding list 900.
     */
    private static final String SUPPLIERS = "'supplierentry':[{'supplier':{'_entity':'resm_official_supplier','id':80}},"
            + "{'supplier':{'_entity':'resm_official_supplier','id':81},'supplier_listbill':{'_entity':'relis_tenlistbill','id':900}}]";

    @BeforeEach
    void seed() {
        Store.seed(("{'bos_org':[{'id':100},{'id':200}],'bos_sysparam':[{'app':'rebm','enable':false}],"
                + "'bos_org_structure':[{'view':'02','org':200,'parent':1}],"
                + "'rebm_project':[{'id':5,'name':'P','purmodel':'01','isenablelist':true,'doctype':'BUSSINESS','enablemultisection':false}],"
                + "'relis_bidlistbill':[{'id':701,'name':'L1','islatestversion':false},{'id':702,'name':'L1','islatestversion':true,'baseversionid':701,'org':{'_entity':'bos_org','id':100}}],"
                + "'relis_tenlistbill':[{'id':900},{'id':901},{'id':902}],'bd_attachment':[{'id':950},{'id':951}],"
                + "'rebm_biddocument_edit':[{'id':10,'org':{'_entity':'bos_org','id':100},'bidproject':{'_entity':'rebm_project','id':5},'billstatus':'C',"
                + "'listentry':[{'listentry_sectionname':'S1','listentry_listbill':{'_entity':'relis_bidlistbill','id':701}}]}],"
                + "'rebm_bidopen':[{'id':20,'bidproject':{'_entity':'rebm_project','id':5},'opentype':'BUSSINESS','billstatus':'O',"
                + "'bidsection':[{'sectionname':'S1'," + SUPPLIERS + "}]}],"
                + "'rebm_onlinebideval':[{'id':30,'bidproject':{'_entity':'rebm_project','id':5},'evaltype':'BUSSINESS',"
                + "'bidsectionenroll':[{'sectionname2':'S1','supplierentry':[{'supplier':{'_entity':'resm_official_supplier','id':81}}]}]}],"
                + "'rebm_questionclarify':[{'id':40,'bidproject':{'_entity':'rebm_project','id':5},'resubmisstenders':true,'clarifytype':'BUSSINESS',"
                + "'bidsection':[{'sectionname':'S1','supplierdetail':[{'pursupplier':{'_entity':'resm_official_supplier','id':80}}]}]}],"
                + "'rebm_purtype':[{'id':61,'name':'工程','entitytypeid':'rebm_purtype'},{'id':62,'name':'土建','parent':61,'entitytypeid':'rebm_purtype'}],"
                + "'rebm_listenable':[{'group':{'_entity':'rebm_purtype','id':62},'createorg':{'_entity':'bos_org','id':1},'isenablelist':true}]}")
                .replace('\'', '"'));
    }

    /**
     * Primary key of a reference field, or null when the field is empty.
     */
    private static Object listOf(DynamicObject row, String field) {
        return row.getDynamicObject(field) == null ? null : row.getDynamicObject(field).getPkValue();
    }

    @Test
    void bidDocumentOffersToTakeTheLatestListOnSubmitAndChecksTheViewRight() {
        // The bid document shows the list card and hides the section column, and its project has
        // enablemultisection false.
        Runner.exec("open rebm_biddocument_edit 10");
        assertTrue(form().isVisible("bidlistcard") && !form().isVisible("listentry_sectionname"));
        // Opening the list detail fails with a no-view-right message.
        Runner.exec("detail listentry_listbill 1");
        assertTrue(shown("无\"招标清单\"查看权，请联系管理员"));
        // Submitting finds that 701 has a newer version and asks. Yes swaps in 702 and completes
        // the submit, giving billstatus B.
        Runner.exec("close", "op submit");
        assertTrue(shown("招标清单：L1存在新的版本，是否更新？"));
        Runner.exec("answer yes");
        assertEquals(702L, listOf(load("rebm_biddocument_edit", 10).getDynamicObjectCollection("listentry").get(0), "listentry_listbill"));
        assertEquals("B", load("rebm_biddocument_edit", 10).getString("billstatus"));
        // List management shows one row, the latest version 702.
        Runner.exec("click btn_listmanage");
        assertEquals(702L, ((kd.bos.mvc.list.ListView) form()).getPage().get(0).getPkValue());
        assertEquals(1, ((kd.bos.mvc.list.ListView) form()).getPage().size());
    }

    @Test
    void bidDocumentTakesForEachOutdatedListTheLatestOfItsOwnBase() {
        // Document 11 has three rows: 701 (latest 702), 801 (latest 802) and 901, which has no
        // newer version.
        Store.seed(("{'relis_bidlistbill':[{'id':801,'name':'L2','islatestversion':false},{'id':802,'name':'L2','islatestversion':true,'baseversionid':801},"
                + "{'id':901,'name':'L3','islatestversion':false}],'rebm_biddocument_edit':[{'id':11,'org':{'_entity':'bos_org','id':100},"
                + "'bidproject':{'_entity':'rebm_project','id':5},'billstatus':'C','listentry':[{'listentry_sectionname':'S1','listentry_listbill':"
                + "{'_entity':'relis_bidlistbill','id':701}},{'listentry_sectionname':'S1','listentry_listbill':{'_entity':'relis_bidlistbill','id':801}},"
                + "{'listentry_sectionname':'S2','listentry_listbill':{'_entity':'relis_bidlistbill','id':901}}]}]}").replace('\'', '"'));
        Runner.exec("open rebm_biddocument_edit 11", "op submit", "answer yes");
        // Each outdated row takes the latest version of its own base, and 901 stays unchanged.
        assertEquals(Arrays.asList(702L, 802L, 901L), load("rebm_biddocument_edit", 11).getDynamicObjectCollection("listentry").stream()
                .map(r -> listOf(r, "listentry_listbill")).toList());
    }

    @Test
    void tenderListsAreUploadedAtOpeningAndShownInTheEvaluation() {
        // Removing with no supplier row selected only shows a message.
        Runner.exec("open rebm_bidopen 20", "op removelistbill");
        assertTrue(shown("未获取到供应商信息"));
        // The upload opens an import page and passes the bill's entity id as BillEntryId.
        Runner.exec("selectrows bidsection 1", "selectrows supplierentry 1", "op uploadlistbill");
        assertEquals("rebm_bidopen", form().getFormShowParameter().getCustomParam("BillEntryId"));
        // The returned list 901 goes onto supplier row 1 and is stored without a save message.
        Runner.exec("return newId=901 rebm_bidopen=950");
        DynamicObject row = load("rebm_bidopen", 20).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(901L, listOf(row, "supplier_listbill"));
        assertFalse(shown("[save done]"));
        // the import page closed without an upload, then remove with no row selected: the second row keeps its list
        Runner.exec("selectrows bidsection 1", "selectrows supplierentry 2", "op uploadlistbill", "close");
        ((EntryGrid) form().getControl("supplierentry")).selectRows(new int[0]);
        // Closing the import page uploads nothing. With the selection then cleared, the removal
        // leaves row 2's list 900.
        Runner.exec("op removelistbill");
        row = load("rebm_bidopen", 20).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(1);
        assertEquals(900L, listOf(row, "supplier_listbill"));
        // The evaluation's only supplier is 81, so its row 1 detail opens tender list 900.
        Runner.exec("close", "open rebm_onlinebideval 30", "detail supplier_listbill 1");
        assertEquals(900L, form().getModel().getDataEntity().getPkValue());
    }

    @Test
    void clarificationTakesOneResubmittedListPerSection() {
        // Deleting before any upload shows a message. The upload then stores list 902 and
        // attachment 951 on the section's first list row.
        Runner.exec("open rebm_questionclarify 40", "click bar_deletelistbill");
        assertTrue(shown("还未上传投标清单"));
        Runner.exec("click bar_uploadlistbill");
        Runner.exec("return newId=902 rebm_questionclarify=951");
        DynamicObject list = load("rebm_questionclarify", 40).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("listentry").get(0);
        assertEquals(902L, listOf(list, "listentry_listbill"));
        assertEquals(951L, listOf(list.getDynamicObjectCollection("listentry_listattach").get(0), "fbasedataid"));
    }

    @Test
    void listEnablingIsOnePerLeafTypeAndComesToTheBidProject() {
        // Node 61 is not a leaf and has no enabling row, so it lists nothing and refuses new. Leaf
        // 62 already has its one row.
        Runner.exec("list rebm_listenable", "node 61");
        assertTrue(((kd.bos.mvc.list.ListView) form()).getPage().isEmpty());
        Runner.exec("op new");
        assertTrue(shown("非末级采购类型不能新增数据"));
        Runner.exec("node 62", "op new");
        assertTrue(shown("每个采购类型只能存在一条数据"));
        // A project of org 200 with type 62 takes isenablelist true from the enabling row created
        // by org 1, which is 200's parent in view 02, and isrequiredlist false.
        Runner.exec("open rebm_project", "set org 200", "set purtype 62");
        assertEquals(Boolean.TRUE, form().getModel().getValue("isenablelist"));
        assertEquals(Boolean.FALSE, form().getModel().getValue("isrequiredlist"));
    }

    @Test
    void numeralsSpellZeroToNineHundredNinetyNine() {
        // 0 gives an empty string. 105 inserts 零 for the empty tens, 110 spells the tens as 一十,
        // and 1000 gives "toolarge".
        assertEquals("", BidListUtils.getTextFromDigital(0));
        assertEquals("十五", BidListUtils.getTextFromDigital(15));
        assertEquals("一百零五", BidListUtils.getTextFromDigital(105));
        assertEquals("一百一十", BidListUtils.getTextFromDigital(110));
        assertEquals("toolarge", BidListUtils.getTextFromDigital(1000));
    }
}
