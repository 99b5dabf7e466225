/*
 * Drives the supplier-invitation form through text commands to Runner and checks the tips, form
 * parameters and entry rows that result. Each test starts from the seeded data: four suppliers of
 * group 50 and one of group 51 in org 100, with 704 blacklisted in group 50, and invitation 800,
 * whose single section already holds 701. The draw test runs three rounds against that data,
 * returns the drawn suppliers to the section and then opens the round history. The compare test
 * opens the supplier comparison for one chosen row.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Client;
import standin.FormView;
import standin.Runner;
import standin.Store;

/** The random draw of shortlisted suppliers for an invitation's section, its history, and supplier comparison. */
class SupplierDrawTest extends FormsTestBase {

    /**
     * Builds an audited official supplier serving org 100 under the given group. Its default
     * contact is L plus the id and its phone is 1 plus the id, which lets the test check that a
     * returned row takes this person.
     */
    private static String supplier(long id, String group) {
        return "{\"id\": " + id + ", \"name\": \"S" + id + "\", \"status\": \"C\", \"entry_linkman\": [{\"isdefault_linkman\": true,"
                + " \"contactperson\": \"L" + id + "\", \"contactphone\": \"1" + id + "\"}], \"entry_org\": [{\"belongorg\":"
                + " {\"_entity\": \"bos_org\", \"id\": 100}, \"entry_org_group\": [{\"suppliergroup\": {\"_entity\": \"resm_supplier_group\", \"id\": "
                + group + "}}]}]}";
    }

    @BeforeEach
    void seed() {
        Store.seed("{\"resm_supplier_group\": [{\"id\": 50, \"name\": \"土建\"}, {\"id\": 51, \"name\": \"安装\"}],"
                + "\"resm_official_supplier\": [" + supplier(701, "50") + ", " + supplier(702, "50") + ", " + supplier(703, "50") + ", "
                + supplier(704, "50") + ", " + supplier(705, "51") + "],"
                + "\"resm_blacklist\": [{\"group\": 50, \"officialsupplier\": 704, \"billstatus\": \"C\", \"enable\": \"1\", \"belongorg\": {\"_entity\": \"bos_org\", \"id\": 100}}],"
                + "\"bid_mode\": [{\"id\": 60, \"name\": \"邀请招标\"}],"
                + "\"npbm_project\": [{\"id\": 200, \"entrustmentway\": \"01\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"bidmode\": {\"_entity\": \"bid_mode\", \"id\": 60}}],"
                + "\"npbm_supplierinvitation\": [{\"id\": 800, \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200}, \"bidsection\": [{\"id\": 810,"
                + " \"sectionname\": \"A\", \"supplierentry\": [{\"supplier\": {\"_entity\": \"resm_official_supplier\", \"id\": 701}}]}]}]}");
    }

    /**
     * Sleeps a few milliseconds before running the commands, so the round they save gets a later
     * time than the one before. An interrupt is rethrown unchecked so that the test fails instead
     * of going on.
     */
    private static void nextRound(String... actions) {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Runner.exec(actions);
    }

    @Test
    void drawnSuppliersJoinTheSectionAndEachRoundStaysInTheHistory() {
        Runner.exec("open npbm_supplierinvitation 800");
        assertTrue(form().isVisible("won_compare") && !form().isVisible("sign_compare"));
        Runner.exec("op extracthistory");
        assertTrue(shown("[tip] 请选中一行标段再操作。"));
        Runner.exec("selectrows bidsection 1", "op extracthistory");
        assertTrue(shown("[tip] 无抽取历史记录。"));
        // With a section selected, opening the draw form passes the project's org (100) as orgId.
        Runner.exec("op extractsupplier");
        FormShowParameter p = form().getFormShowParameter();
        assertEquals(100L, p.getCustomParam("orgId"));
        Runner.exec("op extractsupplier");
        assertTrue(shown("[tip] 请先抽取供应商。"));
        Runner.exec("op save");
        assertTrue(shown("[tip] 请设置”供应商分类“。"));
        // A negative count is stored as 0, so the next save still asks for a number.
        Runner.exec("set suppliertype 51", "set extractnum -2");
        assertEquals(0, form().getModel().getValue("extractnum"));
        Runner.exec("op save");
        assertTrue(shown("[tip] 请设置”抽取数量“。"));
        Runner.exec("set extractnum 5", "op save");
        // Round one: group 51 holds only 705, so asking for 5 draws just that one supplier.
        assertTrue(shown("[save done] 当前条件下只有1家供应商满足抽取条件，已成功抽取。"));
        // each round is told apart by its time
        nextRound("set suppliertype 50", "set extractnum 1", "op save");
        // Round two asked for 1 of the 2 candidates and got the plain success tip. Round three
        // asks for 3, but only the one left after round two qualifies.
        nextRound("set extractnum 3", "op save");
        assertTrue(shown("[save done] 已成功抽取1家供应商。"));
        // 701 is already in the section, 704 is blacklisted: one of 702 and 703 is left after the first round
        assertEquals(2, Client.lines().stream().filter(l -> l.contains("当前条件下只有1家供应商满足抽取条件")).count());
        // The draw entry holds all three drawn suppliers: 705, then both 702 and 703, because a
        // supplier drawn in an earlier round is not drawn again.
        DynamicObjectCollection drawn = form().getModel().getEntryEntity("extractsupplierentry");
        assertEquals(3, drawn.size());
        // Returning the draw appends the three suppliers after 701. Each new row starts UNSEND and
        // takes its supplier's default contact.
        Runner.exec("op extractsupplier");
        DynamicObjectCollection rows = form().getModel().getEntryEntity("supplierentry");
        assertEquals(4, rows.size());
        assertEquals("UNSEND", rows.get(3).getString("invitationstatus"));
        DynamicObject added = rows.get(1);
        assertEquals("L" + added.getDynamicObject("supplier").getPkValue(), added.getString("suppliercontact"));

        // The history lists three rounds. Commands count rows from 1, and row 3 is the round that
        // drew only 705, which was the first round.
        Runner.exec("op extracthistory");
        ListView history = (ListView) form();
        assertEquals(3, history.getPage().size());
        Runner.exec("expandrow 3");
        // The round form is the last opened form that is not a list.
        FormView round = Client.forms().stream().filter(f -> !(f instanceof ListView)).reduce((a, b) -> b).get();
        assertEquals(1, round.getModel().getEntryEntity("extractsupplierentry").size());
        assertEquals(705L, round.getModel().getEntryEntity("extractsupplierentry").get(0).getDynamicObject("supplier").getPkValue());
    }

    @Test
    void chosenSuppliersAreComparedWithTheWholeSection() {
        // Comparing with no supplier row chosen shows a tip. After row 1 is chosen, the comparison
        // form gets that supplier's id-to-name map and id list.
        Runner.exec("open npbm_supplierinvitation 800", "op wonspcompare");
        assertTrue(shown("[tip] 请先选择供应商"));
        Runner.exec("selectrows bidsection 1", "selectrows supplierentry 1", "op wonspcompare");
        FormShowParameter p = form().getFormShowParameter();
        assertEquals("resm_suppliercompare", p.getFormId());
        assertEquals(Map.of("701", "S701"), p.getCustomParam("supplierMap"));
        assertEquals(List.of(701L), p.getCustomParam("offiSupplierIdList"));
    }
}
