/*
 * Covers signing audited bid decision 500, from the bill and from the list. SEED is a format
 * string whose single %s picks the first purchase project of section 1. seed() pairs it with the
 * rebm integratetactics value. With tactics 1 the tests expect a contract bill to be pushed
 * straight from the sign page. With tactics 2 they expect the owning project to be chosen first in
 * npbm_belongsingleproject or npbm_belongmultiproject. section() reloads the stored section each
 * time, so assertions see what was saved, not the open form. The journal is cleared before each
 * test, so message counts start at zero.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Journal;
import standin.Runner;
import standin.Store;

/** Signing an audited decision: the contract pushed from the sign-info page, or the owning project linked by hand. */
class SignDecisionTest extends FormsTestBase {

    /**
     * Project 301 has source REMD and a base master data bill, 302 has source ec, and 303 has
     * source eas. Purchase type 400 maps to contract type 900. Decision 500 has one unsigned
     * section, 510, recommending supplier 700 at a final price of 1000.
     */
    static final String SEED = "{\"resm_official_supplier\": [{\"id\": 700, \"name\": \"S\"}],"
            + "\"bos_user\": [{\"id\": 1, \"name\": \"张三\"}, {\"id\": 9, \"name\": \"U\"}],"
            + "\"npbm_purtype\": [{\"id\": 400, \"name\": \"土建\", \"contracttype_cq\": {\"_entity\": \"bd_contracttype\", \"id\": 900}}],"
            + "\"npbm_purproject\": [{\"id\": 301, \"name\": \"P1\", \"projectsource\": \"REMD\", \"belongmanageorg\": {\"_entity\": \"bos_org\", \"id\": 100}},"
            + " {\"id\": 302, \"name\": \"P2\", \"projectsource\": \"ec\"}, {\"id\": 303, \"name\": \"P3\", \"projectsource\": \"eas\"}],"
            + "\"repmd_projectbill\": [{\"purprojectid\": 301, \"isbase\": true, \"fullname\": \"主数据P1\"}],"
            + "\"bid_mode\": [{\"id\": 60, \"name\": \"邀请招标\"}],"
            + "\"npbm_project\": [{\"id\": 200, \"name\": \"项目A\", \"purmodel\": \"01\", \"bidmode\": {\"_entity\": \"bid_mode\", \"id\": 60},"
            + " \"purtype\": {\"_entity\": \"npbm_purtype\", \"id\": 400}, \"bidsection\": [{\"sectionname\": \"标段1\", \"projectentry\": ["
            + "{\"purentryproject\": {\"_entity\": \"npbm_purproject\", \"id\": %s}}, {\"purentryproject\": {\"_entity\": \"npbm_purproject\", \"id\": 302}}]}]}],"
            + "\"npbm_decision\": [{\"id\": 500, \"billno\": \"D-1\", \"billstatus\": \"C\", \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200},"
            + " \"bidsection\": [{\"id\": 510, \"decisionid\": 500, \"sectionname\": \"标段1\", \"signstatus\": \"unsign\", \"supplierentry\": [{\"supplier\":"
            + " {\"_entity\": \"resm_official_supplier\", \"id\": 700}, \"isrecommended\": true, \"issign\": false, \"finalprice\": 1000, \"finaltaxrate\": 0.09}]}]}]}";

    /**
     * firstProject fills the %s, so a test chooses whether section 1 lists 301 or 303 next to 302.
     * integratetactics is written for app rebm.
     */
    static void seed(String tactics, long firstProject) {
        Store.seed(String.format(SEED, firstProject));
        Store.seed("{\"bos_sysparam\": [{\"app\": \"rebm\", \"integratetactics\": \"" + tactics + "\"}]}");
    }

    /**
     * Reads the first section from a fresh load of decision 500, never from the open form.
     */
    private static DynamicObject section() {
        return load("npbm_decision", 500).getDynamicObjectCollection("bidsection").get(0);
    }

    @BeforeEach
    void clearJournal() {
        Journal.clear();
    }

    @Test
    void confirmedRowBecomesARealEstateContractAndSignsTheSection() {
        seed("1", 301);
        // Sign opens a page with one row per project of the section, two here. The price of 1000
        // is split between them, 500 on each row.
        Runner.exec("open npbm_decision 500", "op sign");
        List<DynamicObject> rows = form().getModel().getEntryEntity("signinfoentry");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("taxrateprice")));
        // Confirm needs exactly one selected row. Two rows mean two projects, so that is refused.
        Runner.exec("op confirm");
        assertTrue(shown("[tip] 请选择一条签约数据。"));
        Runner.exec("selectrows signinfoentry 1,2", "op confirm");
        assertTrue(shown("[tip] 一个签约单不支持多个项目、多个供应商，请重新选择。"));
        // Row order is not fixed, so p1 is the 1-based row on project 301 and 3 - p1 is the row on
        // 302.
        int p1 = rows.get(0).getDynamicObject("project").getPkValue().equals(301L) ? 1 : 2;
        // Project 302 has source ec, so no contract is made for it.
        Runner.exec("selectrows signinfoentry " + (3 - p1), "op confirm");
        assertTrue(shown("[error] 该项目不是地产项目，不允许生成合同。"));
        // Confirming the row on 301 stores a recon_contractbill with amount 500, the decision's
        // bill number D-1 and contract type 900 from the purchase type. It then marks section,
        // supplier and decision as signed.
        Runner.exec("selectrows signinfoentry " + p1, "op confirm");
        DynamicObject contract = Store.select("recon_contractbill", null, null).get(0);
        assertEquals(0, new BigDecimal("500").compareTo(contract.getBigDecimal("amount")));
        assertEquals("D-1", contract.getString("billno"));
        assertEquals(900L, contract.getDynamicObject("contracttype").getPkValue());
        assertTrue(shown("[success] 合同推送成功。"));
        assertEquals("signed", section().getString("signstatus"));
        assertTrue(section().getDynamicObjectCollection("supplierentry").get(0).getBoolean("issign"));
        assertEquals("S", load("npbm_decision", 500).getString("billstatus"));
    }

    @Test
    void ownProjectIsLinkedByHandThenTheSignedSectionsAreToldToTheSupplier() {
        // Tactics 2 with project 303, source eas, as the first project.
        seed("2", 303);
        // User 9 is a partner user who accepted the invitation for supplier 700, and becomes the
        // recipient of the sign message.
        Store.seed("{\"bos_bizpartneruser\": [{\"user\": {\"_entity\": \"bos_user\", \"id\": 9}, \"isadmin\": false,"
                + " \"bizpartner\": {\"_entity\": \"bos_bizpartner\", \"id\": 77}}],"
                + "\"bid_supplierinvitation\": [{\"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200}, \"bidsection\": [{\"supplierentry\": [{"
                + "\"supplier\": {\"_entity\": \"resm_official_supplier\", \"id\": 700}, \"invitationstatus\": \"ACCEPTED\","
                + " \"invitationuser\": {\"_entity\": \"bos_user\", \"id\": 9}}]}]}]}");
        Runner.exec("open npbm_decision 500", "op sign");
        // The owning project defaults to the section's eas project, 303.
        assertEquals(303L, ((DynamicObject) form().getModel().getValue("belongproject")).getPkValue());
        // Save stores the owning project and starts a progress bar. One tick while the section is
        // still unsigned leaves the page open.
        Runner.exec("op save", "tick progressbarap");
        assertEquals(303L, section().getDynamicObject("belongproject").getPkValue());
        assertFalse(form().isClosed());
        // Marking the section signed in the store lets the next tick finish. The tick reports
        // success, returns to the decision, and shows it signed with status S.
        DynamicObject d = load("npbm_decision", 500);
        d.getDynamicObjectCollection("bidsection").get(0).set("signstatus", "signed");
        Store.save(d);
        Runner.exec("tick progressbarap");
        assertTrue(shown("[progress 100%] 签约成功。"));
        assertEquals("npbm_decision", form().getMeta().id);
        assertTrue(shown("[success] 合同推送成功。"));
        assertEquals("signed", form().getModel().getValue("signstatus", 0));
        assertEquals("S", form().getModel().getValue("billstatus"));
        // Exactly one message is journaled, mapping supplier 700 to invitation user 9, and one
        // send record is stored.
        List<Object> messages = Journal.of("message");
        assertEquals(1, messages.size());
        assertEquals(Map.of(700L, 9L), ((Map<?, ?>) messages.get(0)).get("users"));
        assertEquals(1, Store.select("bid_invitationsendmessage", null, null).size());
    }

    @Test
    void signingNeedsAnAuditedBillAndAnOwningProjectFromTheExternalErp() {
        seed("2", 301);
        // Decision 501 is in status A, so signing it is refused with a tip.
        Store.seed("{\"npbm_decision\": [{\"id\": 501, \"billstatus\": \"A\", \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200}}]}");
        Runner.exec("open npbm_decision 501", "op sign");
        assertTrue(shown("[tip] 该单据的数据状态非审核或者部分签约状态，不允许签约。"));
        // Under tactics 2, project 301 has source REMD and is not an EAS project. Save is refused,
        // and no owning project is stored.
        Runner.exec("close", "open npbm_decision 500", "op sign", "op save");
        assertTrue(shown("[tip] 该项目不是EAS项目，不允许生成EAS合同。"));
        assertNull(section().get("belongproject"));
        // Clearing the owning project makes save ask for one, and the page stays open without
        // saving.
        Runner.exec("set belongproject null", "op save");
        assertTrue(shown("[tip] 请选择归属”工程项目“。"));
        assertFalse(shown("[save done]"));
        assertEquals("npbm_belongsingleproject", form().getMeta().id);
    }

    @Test
    void signingFromTheListChecksTheSelection() {
        seed("1", 301);
        // listsign with nothing selected gives a tip.
        Runner.exec("list npbm_decision", "op listsign");
        assertTrue(shown("[tip] 请选择一条操作数据。"));
        // Decision 502 is already in status S, which the sign tests give a fully signed decision,
        // so list signing it is refused.
        Store.seed("{\"npbm_decision\": [{\"id\": 502, \"billstatus\": \"S\", \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200}}]}");
        Runner.exec("op refresh", "select 1,2", "op listsign");
        assertTrue(shown("[tip] 仅支持选择一个定标单进行操作。"));
        Runner.exec("select 2", "op listsign");
        assertTrue(shown("[tip] 仅针对未签约或部分标段未签约的定标单进行签约操作。"));
        // Choosing decision 500 opens the sign page, and the row on 301 is picked as in the first
        // test.
        Runner.exec("select 1", "op listsign");
        Runner.exec("selectrows signinfoentry " + (form().getModel().getEntryEntity("signinfoentry")
                .get(0).getDynamicObject("project").getPkValue().equals(301L) ? 1 : 2), "op confirm");
        assertTrue(shown("[success] 合同推送成功。"));
        assertEquals("signed", section().getString("signstatus"));
        assertEquals("S", load("npbm_decision", 500).getString("billstatus"));
    }

    @Test
    void strategicSourcingSignsAtOnce() {
        // With purchase model 02 the sign operation finishes at once, with no sign page. The
        // decision becomes S, issignagreement is set, one strategic agreement is stored, and the
        // sign button is hidden.
        seed("1", 301);
        DynamicObject project = load("npbm_project", 200);
        project.set("purmodel", "02");
        Store.save(project);
        Runner.exec("open npbm_decision 500", "op sign");
        assertTrue(shown("[success] 签约成功。"));
        assertEquals("S", load("npbm_decision", 500).getString("billstatus"));
        assertTrue(load("npbm_decision", 500).getBoolean("issignagreement"));
        assertEquals(1, Store.select("ressm_strategicagreement", null, null).size());
        assertFalse(form().isVisible("sign"));
    }

    @Test
    void eachUnsignedSectionGetsItsOwnProject() {
        seed("2", 303);
        // Project 200 is reseeded with multi-section enabled. Its section 标段1 lists projects 302
        // and 303.
        Store.seed("{\"npbm_project\": [{\"id\": 200, \"enablemultisection\": true, \"bidsection\": [{\"sectionname\": \"标段0\"},"
                + " {\"sectionname\": \"标段1\", \"projectentry\": [{\"purentryproject\": {\"_entity\": \"npbm_purproject\", \"id\": 302}},"
                + " {\"purentryproject\": {\"_entity\": \"npbm_purproject\", \"id\": 303}}]}]}]}");
        // A second section is added to decision 500 already signed, so only unsigned section 510
        // gets a row on the page.
        DynamicObject d = load("npbm_decision", 500);
        d.getDynamicObjectCollection("bidsection").addNew().set("signstatus", "signed");
        Store.save(d);
        // With multiple sections enabled, sign opens npbm_belongmultiproject. Its one row defaults
        // to 302, the first project of 标段1.
        Runner.exec("open npbm_decision 500", "op sign");
        assertEquals("npbm_belongmultiproject", form().getMeta().id);
        assertEquals(1, form().getModel().getEntryEntity("sectionentity").size());
        assertEquals(302L, ((DynamicObject) form().getModel().getValue("belongproject", 0)).getPkValue());
        // Project 302 is not an EAS project, so save is refused with a tip naming P2.
        Runner.exec("op save");
        assertTrue(shown("[tip] 项目\"P2\"不是EAS项目，不允许生成EAS合同。"));
        // The owning project lookup on row 1 lists two projects.
        Runner.exec("f7 belongproject 1");
        assertEquals(2, ((kd.bos.mvc.list.ListView) form()).getPage().size());
        // Picking the second, 303, lets save store it on section 510. Only that section's id is
        // passed on as sectionids.
        Runner.exec("pick 2", "op save");
        assertEquals(303L, section().getDynamicObject("belongproject").getPkValue());
        assertEquals("[510]", String.valueOf(form().getFormShowParameter().getCustomParam("sectionids")));
    }
}
