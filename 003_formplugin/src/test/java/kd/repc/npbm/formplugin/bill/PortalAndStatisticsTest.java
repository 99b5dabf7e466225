/*
 * Opens portal and home-page forms with custom parameters and checks what they list and open. The
 * invitation and award cards list announcement bills by type, status and sign-up end time. Their
 * hyperlinks open the announcement while carrying the browser tab name. The attachment form
 * renders a bill's attachments as escaped HTML links. The Qing data class builds a table of this
 * year's recommended suppliers under top-level purchase types. The statistic cards count bills of
 * projects where the user has a duty. Each test seeds its own records, and open() builds the show
 * parameter for forms that take custom parameters.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.BillList;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Client;
import standin.FormView;
import standin.Runner;
import standin.Store;

/** Portal cards of announcements, announcement attachments, the analytics table of top suppliers and the home-page cards. */
class PortalAndStatisticsTest extends FormsTestBase {

    /**
     * JSON of an announcement named "A" plus its id, with the given type, bill status and sign-up
     * end time.
     */
    private static String anno(long id, String type, String status, String end) {
        return "{\"id\": " + id + ", \"name\": \"A" + id + "\", \"annotype\": \"" + type + "\", \"billstatus\": \"" + status
                + "\", \"entitytypeid\": \"npbm_announcement\", \"signendtime\": \"" + end + "\"}";
    }

    /**
     * Parameters come as alternating name and value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException, and a name that is not a String throws ClassCastException.
     */
    private static void open(String formId, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView.open(p, null);
    }

    @Test
    void invitationCardListsOpenReleasedInvitationsAndOpensOne() {
        // Announcement 1 is a decision. Announcements 2 to 6 are released bid projects whose
        // sign-up ends in the future, and 7 is still in status "A".
        StringBuilder annos = new StringBuilder(anno(1, "decision", "F", "2999-01-01"));
        for (int i = 2; i <= 7; i++) {
            annos.append(", ").append(anno(i, "bidproject", i == 7 ? "A" : "F", "2999-01-0" + i));
        }
        // Announcement 8 is released but its sign-up has ended. This leaves exactly five listable
        // invitations, 2 to 6.
        Store.seed("{\"npbm_announcement\": [" + annos + ", " + anno(8, "bidproject", "F", "2000-01-01") + "]}");
        open("npbm_portalcard_inv", "browsertabname", "tab");
        BillList list = form().getControl("billlistap");
        assertEquals(5, list.getListModel().getDataCount());
        assertEquals("E", list.rows().get(0).getString("status"));
        // With exactly five entries the flexpanelap7 panel stays hidden.
        assertFalse(form().isVisible("flexpanelap7"));
        // The second row opens A3 and keeps the caller's tab name.
        Runner.exec("hyperlink 2");
        assertEquals("npbm_announcement", form().getMeta().id);
        assertEquals("A3", form().getModel().getDataEntity().getString("name"));
        assertEquals("tab", form().getFormShowParameter().getCustomParam("browsertabname"));
        // A sixth open invitation (9) makes the panel visible.
        Store.seed("{\"npbm_announcement\": [" + anno(9, "bidproject", "F", "2999-02-01") + "]}");
        open("npbm_portalcard_inv");
        assertTrue(form().isVisible("flexpanelap7"));
        // The filterInfo parameter narrows the card to announcement A9 alone.
        open("npbm_portalcard_inv", "filterInfo", "name = 'A9'");
        assertEquals(1, ((BillList) form().getControl("billlistap")).getListModel().getDataCount());
    }

    @Test
    void awardCardListsReleasedDecisionAnnouncements() {
        // Only announcement 1 is a released decision. Its past sign-up end time does not hide it
        // here, unlike on the invitation card.
        Store.seed("{\"npbm_announcement\": [" + anno(1, "decision", "F", "2000-01-01") + ", " + anno(2, "decision", "A", "2000-01-01")
                + ", " + anno(3, "bidproject", "F", "2999-01-01") + "]}");
        open("npbm_portalcard_win");
        assertEquals(1, ((BillList) form().getControl("billlistap")).getListModel().getDataCount());
        Runner.exec("hyperlink 1");
        assertEquals("A1", form().getModel().getDataEntity().getString("name"));
    }

    @Test
    void announcementAttachmentsBecomeEscapedLinks() {
        // One attachment belongs to announcement bill 5. Its file name contains "&" so the
        // escaping can be checked.
        Store.seed("{\"bos_attachment\": [{\"fbilltype\": \"rebm_announcement\", \"finterid\": \"5\", \"fattachmentpanel\": \"attachmentpanel\", \"fattachmentname\": \"a&b.pdf\", \"ffileid\": \"u\"}]}");
        // Bill 6 has no attachments, so nothing is written to the rich text editor.
        Runner.exec("open npbm_annoattachment annoId=6");
        assertFalse(shown("[richtexteditorap]"));
        Runner.exec("open npbm_annoattachment annoId=5");
        // Bill 5's attachment becomes a blue download link with the name escaped to "a&amp;b.pdf".
        assertTrue(shown("[richtexteditorap] <p") && shown("附件：</strong> <a style='color:blue;' href = \"u\"download=\"file\">a&amp;b.pdf</a>"));
    }

    @Test
    void topSuppliersAreTheRecommendedOnesOfDecisionsOfTopLevelTypes() {
        // Template of a supplier row in a decision. Only the id and the recommended flag vary, and
        // the amount without tax is always 100.
        String rec = "{\"supplier\": {\"_entity\": \"resm_official_supplier\", \"id\": %d}, \"isrecommended\": %s, \"finalexceptvat\": 100}";
        // Type 400 is top level and 401 is its child. The status "C" decision dated this year
        // under project 200 (type 400) recommends 701 but not 702. The "A" and "S" decisions carry
        // no suppliers.
        Store.seed("{\"resm_official_supplier\": [{\"id\": 701, \"name\": \"S1\"}, {\"id\": 702, \"name\": \"S2\"}],"
                + "\"npbm_purtype\": [{\"id\": 400, \"name\": \"土建\", \"parent\": 0}, {\"id\": 401, \"name\": \"桩基\", \"parent\": 400}],"
                + "\"npbm_project\": [{\"id\": 200, \"purmodel\": \"01\", \"purtype\": {\"_entity\": \"npbm_purtype\", \"id\": 400}},"
                + " {\"id\": 201, \"purmodel\": \"01\", \"purtype\": {\"_entity\": \"npbm_purtype\", \"id\": 401}}],"
                + "\"rebm_decision\": [{\"billstatus\": \"C\", \"auditdate\": \"" + java.time.Year.now() + "-01-01\", \"entitytypeid\": \"rebm_decision\", \"bidproject\": {\"_entity\": \"rebm_project\", \"id\": 200},"
                + " \"bidsection\": [{\"supplierentry\": [" + String.format(rec, 701, "true") + ", " + String.format(rec, 702, "false") + "]}]},"
                + " {\"billstatus\": \"A\", \"entitytypeid\": \"rebm_decision\", \"bidproject\": {\"_entity\": \"rebm_project\", \"id\": 200}},"
                + " {\"billstatus\": \"S\", \"entitytypeid\": \"rebm_decision\", \"bidproject\": {\"_entity\": \"rebm_project\", \"id\": 201}}]}");
        Runner.exec("qing kd.repc.npbm.formplugin.bill.qing.Top10SupPurchasedThisYear supplier,purtype,amount 1 20");
        // The table holds one row: recommended supplier S1 under type 土建 with amount 100.
        assertEquals(List.of("[table t_rebm_top10supplier] 1 rows", "  [S1, 土建, 100]"), Client.lines());
    }

    @Test
    void cardsCountTheBillsOfTheUsersDuty() {
        // User 1 holds duty "08" on project 200, is director of 201, and has no place on 202.
        Store.seed("{\"npbm_project\": [{\"id\": 200, \"memberentity\": [{\"user\": {\"_entity\": \"bos_user\", \"id\": 1}, \"respbusiness\": \"08\"}]},"
                + " {\"id\": 201, \"memberentity\": [{\"user\": {\"_entity\": \"bos_user\", \"id\": 1}, \"isdirector\": true}]}, {\"id\": 202}],"
                + "\"npbm_decision\": [{\"bidproject\": 200}, {\"bidproject\": 201}, {\"bidproject\": 202}],"
                + "\"npbm_bidopen\": [{\"bidproject\": 200}, {\"bidproject\": 201}]}");
        Runner.exec("open npbm_cardstatistic formType=decision");
        // Decisions of projects 200 and 201 are counted, while 202's is not.
        assertEquals(2, form().getModel().getValue("count"));
        Runner.exec("open npbm_mulcardstatistic formTypes=decision,bidopen");
        assertEquals(2, form().getModel().getValue("decisioncount"));
        // The multi-card counts both forms at once: two decisions but only one bid opening.
        assertEquals(1, form().getModel().getValue("bidopencount"));
        // With the role, all three decisions are counted regardless of membership.
        Store.seed("{\"perm_userrole\": [{\"user\": 1, \"role\": \"/V6OAY0JH+8R\"}]}");
        Runner.exec("open npbm_cardstatistic formType=decision");
        assertEquals(3, form().getModel().getValue("count"));
    }
}
