/*
 * Runs bid list operations through Ops on bid documents, publishing bills and opening bills, then
 * checks errors, bill statuses, list links and sent messages. On submit, a document must link a
 * list for each section when its project requires lists. On save, it cannot link a list when
 * another version of that list is linked by another project's document. Audit writes the project
 * and section onto lists, and unaudit repoints entries at the latest list. Republishing copies
 * lists to invited tender intents and messages the users of tendering suppliers. Opening enables
 * tender lists and links each tenderer to one list. The helpers build single-quoted JSON fragments
 * for seeding.
 */
package kd.repc.npbm.opplugin.bill;

import static kd.repc.npbm.opplugin.bill.Ops.errors;
import static kd.repc.npbm.opplugin.bill.Ops.load;
import static kd.repc.npbm.opplugin.bill.Ops.run;
import static kd.repc.npbm.opplugin.bill.Ops.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Journal;

/** Bid lists on bid documents (save, submit, audit, unaudit), on publishing (confirm publish) and on opening (confirm open). */
class BidListOperationTest {

    private static final String DOC = "rebm_biddocument_edit";
    /**
     * Section A of a project, with id 51.
     */
    private static final String SECTION = "'bidsection':[{'id':51,'sectionname':'A'}]";

    /**
     * Builds a reference to an entity row; list wraps such a reference as an entry's bid list
     * field.
     */
    private static String ref(String entity, long id) {
        return "{'_entity':'" + entity + "','id':" + id + "}";
    }

    private static String list(long id) {
        return "'listentry_listbill':" + ref("relis_bidlistbill", id);
    }

    /**
     * Loads a bill and returns one of its entries.
     */
    private static DynamicObjectCollection rows(String entity, long id, String entry) {
        return load(entity, id).getDynamicObjectCollection(entry);
    }

    @Test
    void submitNeedsAListForEverySectionWhenTheProjectRequiresLists() {
        // Project 5 enables and requires lists; project 6 only enables them. Doc 10 has no list
        // entries and doc 11 has section A without a list, so both are refused, each with its own
        // message. Doc 12 submits to B.
        seed("{'rebm_project':[{'id':5,'isenablelist':true,'isrequiredlist':true},{'id':6,'isenablelist':true}],"
                + "'" + DOC + "':[{'id':10,'bidproject':" + ref("rebm_project", 5) + "},"
                + "{'id':11,'bidproject':" + ref("rebm_project", 5) + ",'listentry':[{'listentry_sectionname':'A'}]},"
                + "{'id':12,'bidproject':" + ref("rebm_project", 6) + "}]}");
        assertEquals(List.of("该采购类型清单为必填项，请关联清单", "该采购类型清单为必填项，标段: A请关联清单"),
                errors(run("submit", DOC, load(DOC, 10), load(DOC, 11), load(DOC, 12))));
        assertEquals("B", load(DOC, 12).getString("billstatus"));
        assertFalse("B".equals(load(DOC, 11).getString("billstatus")));
        // The requirement is checked on submit, so doc 11 still saves.
        assertTrue(run("save", DOC, load(DOC, 11)).isSuccess());
    }

    @Test
    void aListWhoseVersionAnotherProjectsDocumentLinksIsRefused() {
        // Lists 101 and 102 are versions of 100, while 300 stands alone. Doc 20 of project 乙 links
        // 101, so doc 10 of project 甲, which links 102, is refused with 102's name and 乙's. Doc
        // 10's link to 300, which doc 22 of the same project also uses, draws no error. Doc 11
        // also links 102, but its row is flagged listentry_isauditsync and draws no error, and the
        // document stays in status A.
        seed("{'rebm_project':[{'id':5,'name':'项目甲'},{'id':6,'name':'项目乙'}],"
                + "'relis_bidlistbill':[{'id':100,'name':'清单A'},{'id':101,'baseversionid':100,'name':'清单A-2'},"
                + "{'id':102,'baseversionid':100,'name':'清单A-3'},{'id':300,'name':'清单B'}],"
                + "'" + DOC + "':[{'id':20,'bidproject':" + ref("rebm_project", 6) + ",'listentry':[{" + list(101) + "}]},"
                + "{'id':22,'bidproject':" + ref("rebm_project", 5) + ",'listentry':[{" + list(300) + "}]},"
                + "{'id':10,'bidproject':" + ref("rebm_project", 5) + ",'listentry':[{" + list(102) + "},{" + list(300) + "}]},"
                + "{'id':11,'bidproject':" + ref("rebm_project", 5) + ",'listentry':[{" + list(102) + ",'listentry_isauditsync':true}]}]}");
        assertEquals(List.of("招标清单“清单A-3”或其他版本已被“项目乙”引用，请重新选择"),
                errors(run("save", DOC, load(DOC, 10), load(DOC, 11))));
        assertEquals("A", load(DOC, 11).getString("billstatus"));
    }

    @Test
    void auditWritesProjectAndSectionOntoEveryVersionOfTheLinkedLists() {
        // Section A (51) links list 200, a version of 100, so on audit lists 100, 200 and 201 all
        // get project 5 and section 51. Section B's row is flagged listentry_isauditsync, so list
        // 300 keeps no project.
        seed("{'rebm_project':[{'id':5,'bidsection':[{'id':51,'sectionname':'A'},{'id':52,'sectionname':'B'}]}],"
                + "'relis_bidlistbill':[{'id':100},{'id':200,'baseversionid':100},{'id':201,'baseversionid':100},{'id':300}],"
                + "'" + DOC + "':[{'id':10,'billstatus':'B','bidproject':" + ref("rebm_project", 5) + ",'listentry':["
                + "{'listentry_sectionname':'A'," + list(200) + "},{'listentry_sectionname':'B'," + list(300) + ",'listentry_isauditsync':true}]}]}");
        assertTrue(run("audit", DOC, load(DOC, 10)).isSuccess());
        assertEquals("C", load(DOC, 10).getString("billstatus"));
        for (long id : new long[]{100, 200, 201}) {
            assertEquals(5L, load("relis_bidlistbill", id).getLong("bidproject"));
            assertEquals(51L, load("relis_bidlistbill", id).getLong("sectionname"));
        }
        assertNull(load("relis_bidlistbill", 300).get("bidproject"));
    }

    @Test
    void unauditPointsEachLinkedEntryAtTheLatestListOfItsSection() {
        // List 300 is the latest for section 51 and 299 is an older one. After unaudit, entry A
        // points at 300. Entry B names a section the project lacks and loses its list. Both are
        // flagged listentry_isauditsync. Entry C, which had no list, stays unflagged, and the
        // document returns to A.
        seed("{'rebm_project':[{'id':5," + SECTION + "}],'relis_bidlistbill':[{'id':300,'bidproject':5,'islatestversion':true,'sectionname':51},"
                + "{'id':299,'bidproject':5,'islatestversion':false,'sectionname':51}],"
                + "'" + DOC + "':[{'id':10,'billstatus':'C','bidproject':" + ref("rebm_project", 5) + ",'listentry':["
                + "{'listentry_sectionname':'A'," + list(200) + "},{'listentry_sectionname':'B'," + list(210) + "},{'listentry_sectionname':'C'}]}]}");
        assertTrue(run("unaudit", DOC, load(DOC, 10)).isSuccess());
        DynamicObjectCollection entries = rows(DOC, 10, "listentry");
        assertEquals(300L, entries.get(0).getLong("listentry_listbill"));
        assertNull(entries.get(1).getDynamicObject("listentry_listbill"));
        assertTrue(entries.get(0).getBoolean("listentry_isauditsync") && entries.get(1).getBoolean("listentry_isauditsync"));
        assertFalse(entries.get(2).getBoolean("listentry_isauditsync"));
        assertEquals("A", load(DOC, 10).getString("billstatus"));
    }

    @Test
    void republishCopiesListsToTenderIntentsAndTellsEachSectionsTenderingSuppliers() {
        String sup = "'supplier':" + ref("resm_official_supplier", 900);
        // before 900 in section B: 902 has no official supplier record, 903's partner has no user; neither stops the message to 7
        String skipped = "{'supplier':" + ref("resm_official_supplier", 902) + "},{'supplier':" + ref("resm_official_supplier", 903) + "},";
        // Intent 30 is INVITED and 31 is TENDERED, both for supplier 900. Section B lists 902,
        // 903, 900 and the UNTENDERED 901. 900's partner 800 has user 7 and 901's partner 801 has
        // user 8.
        seed("{'npbm_project':[{'id':5,'name':'项目甲'}],"
                + "'resm_official_supplier':[{'id':900,'bizpartner':" + ref("bd_bizpartner", 800) + "},{'id':901,'bizpartner':" + ref("bd_bizpartner", 801) + "},"
                + "{'id':903,'bizpartner':" + ref("bd_bizpartner", 803) + "}],"
                + "'bos_bizpartneruser':[{'bizpartner':" + ref("bd_bizpartner", 800) + ",'user':" + ref("bos_user", 7) + "},"
                + "{'bizpartner':" + ref("bd_bizpartner", 801) + ",'user':" + ref("bos_user", 8) + "}],"
                + "'resp_mytender':[{'id':30,'bidproject':5,'tenderstatus':'INVITED'," + sup + ",'listentry':[{'listentry_sectionname':'旧'}]},"
                + "{'id':31,'bidproject':5,'tenderstatus':'TENDERED'," + sup + ",'listentry':[{'listentry_sectionname':'旧'}]}],"
                + "'npbm_bidpublish':[{'id':10,'source':'republish','bidproject':" + ref("npbm_project", 5) + ",'bidsection':["
                + "{'sectionname':'A'},{'sectionname':'B','supplierentry':[" + skipped + "{" + sup + "},"
                + "{'supplier':" + ref("resm_official_supplier", 901) + ",'tenderstatus':'UNTENDERED'}]}],"
                + "'listentry':[{'listentry_sectionname':'A','listentry_listbill':" + ref("relis_bidlistbill", 123) + "},"
                + "{'listentry_sectionname':'B','listentry_listbill':" + ref("relis_bidlistbill", 124) + ",'listentry_description':[{'fbasedataid':77}]}]}]}");
        assertTrue(run("confirmpublish", "npbm_bidpublish", load("npbm_bidpublish", 10)).isSuccess());
        // Intent 30's old list rows are replaced by one row for section B, the section holding
        // 900, carrying list 124 and description 77. Intent 31, already TENDERED, keeps its old
        // row.
        DynamicObjectCollection intent = rows("resp_mytender", 30, "listentry");
        assertEquals(1, intent.size());
        assertEquals("B", intent.get(0).getString("listentry_sectionname"));
        assertEquals(124L, intent.get(0).getLong("listentry_listbill"));
        assertEquals(77L, intent.get(0).getDynamicObjectCollection("listentry_description").get(0).getLong("fbasedataid"));
        assertEquals("旧", rows("resp_mytender", 31, "listentry").get(0).getString("listentry_sectionname"));
        // Only user 7 is messaged; 901 is UNTENDERED, so user 8 gets nothing. The content names
        // the project, and the link opens the view form of list 124.
        List<Object> sent = Journal.of("message");
        assertEquals(1, sent.size());
        MessageInfo m = (MessageInfo) sent.get(0);
        assertEquals(List.of(7L), m.getUserIds());
        assertEquals("招标清单更新", m.getTitle());
        assertEquals("项目甲已重新发布招标清单，请及时下载最新版本并进行报价，原报价清单无法上传。", m.getContent());
        assertEquals("http://localhost:8080/local/index.html?formId=relis_bidlistbill_view&pkId=124", m.getContentUrl());
    }

    /**
     * Tender list for project 5, section 51 and the given supplier, with its enable flag and offer
     * round count.
     */
    private static String tenList(long id, String enable, long supplier, int rounds) {
        return "{'id':" + id + ",'enable':'" + enable + "','bidproject':5,'tenderunit':" + ref("bd_supplier", supplier)
                + ",'sectionname':" + ref("rebm_bidsection", 51) + ",'offerrounds':" + rounds + "}";
    }

    /**
     * Bid opening of the given type and project, with one section A holding the given supplier
     * rows.
     */
    private static String opening(long id, String openType, long project, String suppliers) {
        return "{'id':" + id + ",'opentype':'" + openType + "','bidproject':" + ref("npbm_project", project)
                + ",'bidsection':[{'sectionname':'A','supplierentry':[" + suppliers + "]}]}";
    }

    /**
     * Supplier row of an opening, flagged as tendering or not, with an optional linked tender
     * list.
     */
    private static String row(long supplier, boolean tender, Long listBill) {
        return "{'supplier':" + ref("bd_supplier", supplier) + ",'supplier_istender':" + tender
                + (listBill == null ? "" : ",'supplier_listbill':" + ref("relis_tenlistbill", listBill)) + "}";
    }

    @Test
    void openDoorEnablesFirstRoundListsAndLinksEachTendererToItsHighestRound() {
        // Supplier 7 has lists 41 (round 1, enabled) and 40 (round 3, disabled). Supplier 8 has 42
        // (round 2, enabled) and 43 (round 5, disabled). Supplier 9 has 45. The bidding record
        // links 40 and 43.
        seed("{'bos_sysparam':[{'app':'npbm','enable':'true'}],"
                + "'npbm_project':[{'id':5,'isenablelist':true," + SECTION + "}],"
                + "'relis_tenlistbill':[" + tenList(41, "1", 7, 1) + "," + tenList(40, "0", 7, 3) + "," + tenList(42, "1", 8, 2) + ","
                + tenList(43, "0", 8, 5) + "," + tenList(45, "1", 9, 1) + "],"
                + "'resp_bidding':[{'bidproject':5,'rounds':0,'billstatus':'B','entry':[{'listentry':["
                + "{'listentry_listbill':" + ref("relis_tenlistbill", 40) + "},{'listentry_listbill':" + ref("relis_tenlistbill", 43) + "}]}]}],"
                + "'npbm_bidopen':[" + opening(10, "BUSSINESS", 5, row(7, true, null) + "," + row(8, true, null) + "," + row(9, false, null)) + "]}");
        assertTrue(run("confirmopen", "npbm_bidopen", load("npbm_bidopen", 10)).isSuccess());
        // After the opening, 40 is enabled and 43 stays disabled. Supplier 7 is linked to 40, its
        // highest round, and 8 to 42, its highest enabled list. Supplier 9 is not tendering and
        // gets no list.
        assertEquals("1", load("relis_tenlistbill", 40).getString("enable"));
        assertEquals("0", load("relis_tenlistbill", 43).getString("enable"));
        DynamicObjectCollection suppliers = rows("npbm_bidopen", 10, "bidsection").get(0).getDynamicObjectCollection("supplierentry");
        assertEquals(40L, suppliers.get(0).getLong("supplier_listbill"));
        assertEquals(42L, suppliers.get(1).getLong("supplier_listbill"));
        assertNull(suppliers.get(2).get("supplier_listbill"));
    }

    @Test
    void closedDoorEnablesLinkedListsOnlyForBusinessOrMultiOpeningsWithLists() {
        // Each opening links one list to supplier 7, and the npbm enable parameter is not seeded
        // here. Only the MULTI opening of a project with lists enables its list (50). The
        // TECHNICAL opening (51) and the BUSSINESS opening of project 6, which has lists off (52),
        // leave their lists disabled.
        seed("{'npbm_project':[{'id':5,'isenablelist':true},{'id':6,'isenablelist':false}],"
                + "'relis_tenlistbill':[{'id':50,'enable':'0'},{'id':51,'enable':'0'},{'id':52,'enable':'0'}],"
                + "'npbm_bidopen':[" + opening(10, "MULTI", 5, row(7, true, 50L)) + "," + opening(11, "TECHNICAL", 5, row(7, true, 51L)) + ","
                + opening(12, "BUSSINESS", 6, row(7, true, 52L)) + "]}");
        assertTrue(run("confirmopen", "npbm_bidopen", load("npbm_bidopen", 10), load("npbm_bidopen", 11), load("npbm_bidopen", 12)).isSuccess());
        assertEquals("1", load("relis_tenlistbill", 50).getString("enable"));
        assertEquals("0", load("relis_tenlistbill", 51).getString("enable"));
        assertEquals("0", load("relis_tenlistbill", 52).getString("enable"));
    }
}
