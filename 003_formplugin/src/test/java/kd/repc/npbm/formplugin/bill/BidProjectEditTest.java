/*
 * Drives the bid project edit form (npbm_project) with scripted user commands against seeded
 * records, and checks what the form shows, hides, offers and writes. The @BeforeEach seed gives
 * every test org 100, an integration tactic of "1", and purchase plan 60. That plan has one unused
 * entry 61 on purchase project 12 and contract plan 801. It also gives bid project 500, with one
 * empty bid section and a roll section holding two supplier rows. Some tests add records with
 * further Store.seed calls before opening the form. They then read the open form through form(),
 * shown() and the offered() and rows() helpers.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Journal;
import standin.Runner;
import standin.Store;

class BidProjectEditTest extends FormsTestBase {

    /**
     * Builds the JSON object the seeds use to point one record at another. For example,
     * ref("bos_org", 100) gives {"_entity": "bos_org", "id": 100}.
     */
    static String ref(String entity, long id) {
        return "{\"_entity\": \"" + entity + "\", \"id\": " + id + "}";
    }

    @BeforeEach
    void seed() {
        // Key links in this seed: supplier row 521 names registered supplier 601, which official
        // supplier 701 links back to through regsupplier, while row 522 is empty. Contract plan
        // 801 has a control amount of 1130000 against 1000000 without tax, so its tax is 130000.
        Store.seed("{\"bos_org\": [{\"id\": 100, \"name\": \"Org\"}],"
                + "\"bos_org_structure\": [{\"view\": \"02\", \"isfreeze\": false, \"org\": " + ref("bos_org", 100) + "}],"
                + "\"perm_userpermission\": [{\"user\": 1, \"entity\": \"rebm_purplan\", \"permitem\": \"47150e89000000ac\"}],"
                + "\"bos_sysparam\": [{\"id\": 9, \"app\": \"npbm\", \"integratetactics\": \"1\"}, {\"app\": \"rebm\", \"integratetactics\": \"1\"}],"
                + "\"npbm_purproject\": [{\"id\": 12, \"name\": \"Lot1\", \"number\": \"L1\", \"longnumber\": \"L1\"}],"
                + "\"repmd_project_f7\": [{\"id\": 901, \"purprojectid\": 12, \"mainprojectid\": 900, \"isleaf\": true}],"
                + "\"recos_conplan_tree_f7\": [{\"id\": 801, \"name\": \"C\", \"ctrlamt\": 1130000, \"ctrnotaxamt\": 1000000, \"group\": " + ref("repmd_project_f7", 901) + "}],"
                + "\"npbm_purplan\": [{\"id\": 60, \"org\": " + ref("bos_org", 100) + ", \"billstatus\": \"C\", \"islatestversion\": true,"
                + " \"entryentity\": [{\"id\": 61, \"planname\": \"土建\", \"planstatus\": \"unused\", \"prucontrolamount\": 1200000,"
                + " \"drawingdate\": \"2024-05-01\", \"opendate\": \"2024-08-01\", \"purentryproject\": " + ref("npbm_purproject", 12) + ", \"cqprogcon\": " + ref("recos_conplan_tree_f7", 801) + "}]}],"
                + "\"resm_official_supplier\": [{\"id\": 701, \"name\": \"Off\", \"regsupplier\": " + ref("resm_regsupplier", 601) + ", \"createorg\": " + ref("bos_org", 100) + ","
                + " \"entry_linkman\": [{\"isdefault_linkman\": true, \"contactperson\": \"Li\"}]}],"
                + "\"resm_regsupplier\": [{\"id\": 601, \"name\": \"Reg\"}],"
                + "\"npbm_project\": [{\"id\": 500, \"org\": " + ref("bos_org", 100) + ", \"purmodel\": \"01\", \"billstatus\": \"A\","
                + " \"bidsection\": [{\"id\": 510, \"projectentry\": []}],"
                + " \"bidrollsection\": [{\"id\": 520, \"supplierentry\": [{\"id\": 521, \"suppliersource\": \"resm_regsupplier\", \"suppliername\": " + ref("resm_regsupplier", 601) + "},"
                + " {\"id\": 522}]}]}]}");
    }

    @Test
    void milestoneDatesKeepTheirOrder() {
        // The design drawing end date is set after the technical document end date, so the form
        // rejects it with a tip and leaves the field empty.
        Runner.exec("open npbm_project 500", "set biddocument true", "set technicaldocenddate 2024-05-01", "set designdrawingenddate 2024-05-10");
        assertTrue(shown("[tip] 设计图纸完成日期须早于技术标编制完成日期。"));
        assertNull(form().getModel().getValue("designdrawingenddate"));
        // An earlier design drawing date is accepted and kept.
        Runner.exec("set designdrawingenddate 2024-04-10");
        assertTrue(form().getModel().getValue("designdrawingenddate") != null);
    }

    @Test
    void potentialSuppliersBecomeOfficialOnSave() {
        // With no supplier rows selected, the compare operation stops at the "select a supplier
        // first" tip.
        Runner.exec("open npbm_project 500", "op comparesupplier");
        assertTrue(shown("[tip] 请先选择供应商"));
        // Saving replaces the registered-supplier row with official supplier 701 and copies its
        // default linkman "Li". The empty row 522 does not survive, so one row remains.
        Runner.exec("op save");
        assertTrue(shown("[tip] 该立项单中的潜在供应商已审查通过，成为正式供应商"));
        DynamicObject row = form().getModel().getDataEntity().getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("resm_official_supplier", row.getString("suppliersource"));
        assertEquals(701L, row.getLong("supplier"));
        assertEquals("Li", row.getString("suppliercontact"));
        assertEquals(1, form().getModel().getDataEntity().getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").size());
    }

    @Test
    void layoutFollowsTheTacticAndThePurchaseModel() {
        // Under the seeded tactic "1" and purchase model "01", the contract plan field cqprogcon
        // is shown and programcontract is hidden.
        Runner.exec("open npbm_project 500");
        assertTrue(form().isVisible("cqprogcon") && !form().isVisible("programcontract"));
        // Changing the purchase model asks for confirmation. After "yes", manual row adding
        // appears, and both the contract plan column and plan import disappear.
        Runner.exec("set purmodel 02", "answer yes");
        assertTrue(form().isVisible("addprojectentry"));
        assertTrue(!form().isVisible("cqprogcon") && !form().isVisible("importpurplan"));
    }

    /**
     * Entries of the first bid section. This fails with an index error if the project has no
     * section.
     */
    private static DynamicObjectCollection rows() {
        return form().getModel().getDataEntity().getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("projectentry");
    }

    /**
     * Compares by BigDecimal.compareTo so scale is ignored: "1200000.00" matches "1200000". A null
     * actual becomes "null" and throws NumberFormatException rather than passing.
     */
    private static void amount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
    }

    /**
     * Primary keys of the open list's current page, in page order. Throws ClassCastException if
     * the open form is not a list.
     */
    private static List<Object> offered() {
        return ((ListView) form()).getPage().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void planEntriesFillTheSectionWithAmountsAndDates() {
        // Imports the first offered plan entry, 61, after setting the bid opening deadline by
        // hand.
        Runner.exec("open npbm_project 500", "set bidopendeadline 2024-09-01", "op importpurplan", "pick 1");
        DynamicObject row = rows().get(0);
        assertEquals(List.of(12L, 61L, 801L), List.of(row.getLong("purentryproject"), row.getLong("purplanentry"), row.getLong("cqprogcon")));
        // The control amount comes from the plan entry's 1200000. The tax is contract plan 801's
        // 1130000 minus 1000000, which is 130000.
        amount("1200000", row.get("controlamount"));
        amount("130000", row.get("controlvat"));
        assertEquals("土建", row.getString("purentrycontent"));
        // The drawing date is taken from the plan entry. The bid opening deadline keeps the value
        // set by hand rather than the plan's opening date.
        assertEquals("2024-05-01", String.format("%tF", form().getModel().getValue("designdrawingenddate")));
        assertEquals("2024-09-01", String.format("%tF", form().getModel().getValue("bidopendeadline")));
        // With one row, the total control amount equals that row's 1200000.
        amount("1200000", form().getModel().getValue("totalcontrol"));
    }

    @Test
    void importsKeepOneProjectAndOneRowPerContract() {
        // Adds plan 70 with entry 71 on another purchase project (13) and entry 72 on project 12,
        // which reuses contract plan 801 already imported through entry 61.
        Store.seed("{\"npbm_purproject\": [{\"id\": 13, \"name\": \"Lot2\"}],"
                + "\"repmd_project_f7\": [{\"id\": 902, \"purprojectid\": 13, \"mainprojectid\": 990, \"isleaf\": true}],"
                + "\"npbm_purplan\": [{\"id\": 70, \"org\": " + ref("bos_org", 100) + ", \"billstatus\": \"C\", \"islatestversion\": true, \"entryentity\": ["
                + " {\"id\": 71, \"planstatus\": \"unused\", \"purentryproject\": " + ref("npbm_purproject", 13) + "},"
                + " {\"id\": 72, \"planstatus\": \"unused\", \"purentryproject\": " + ref("npbm_purproject", 12) + ", \"cqprogcon\": " + ref("recos_conplan_tree_f7", 801) + "}]}]}");
        Runner.exec("open npbm_project 500", "op importpurplan", "pick 1", "op importpurplan");
        // After entry 61 is imported, only the new entries 71 and 72 are offered.
        assertEquals(List.of(71L, 72L), offered());
        // Entry 71 belongs to project 13, but the section already holds project 12, so the form
        // shows the "no cross-project purchase in one section" tip.
        Runner.exec("pick 1");
        assertTrue(shown("[tip] 同一标段内不允许跨项目采购。"));
        // Entry 72 is on the right project, but contract "C" (801) is already listed, so it is
        // refused and the section keeps its one row.
        Runner.exec("op importpurplan", "pick 2");
        assertTrue(shown("[tip] C已在采购列表中。"));
        assertEquals(1, rows().size());
    }

    @Test
    void contractPlansOfTheOrgsProjectsFillTheSection() {
        // Main projects 900 and 990 belong to org 100. Contract plans 802 and 804 hang under 901
        // (project 12), and 803 hangs under 902 (project 13). Plan 804 has status "A" while the
        // others have "C".
        Store.seed("{\"repmd_project_f7\": [{\"id\": 900, \"purchaseorg\": " + ref("bos_org", 100) + ", \"parent\": 0},"
                + " {\"id\": 990, \"purchaseorg\": " + ref("bos_org", 100) + ", \"parent\": 0}, {\"id\": 902, \"mainprojectid\": 990, \"isleaf\": true}],"
                + "\"recos_conplan_tree_f7\": [{\"id\": 802, \"name\": \"D\", \"ctrlamt\": 10, \"ctrnotaxamt\": 9, \"status\": \"C\", \"refflag\": false, \"notextflag\": false, \"isleaf\": true, \"group\": " + ref("repmd_project_f7", 901) + "},"
                + " {\"id\": 803, \"name\": \"E\", \"status\": \"C\", \"refflag\": false, \"notextflag\": false, \"isleaf\": true, \"group\": " + ref("repmd_project_f7", 902) + "},"
                + " {\"id\": 804, \"name\": \"F\", \"status\": \"A\", \"refflag\": false, \"notextflag\": false, \"isleaf\": true, \"group\": " + ref("repmd_project_f7", 901) + "}]}");
        Runner.exec("open npbm_project 500", "op importprogramcontract");
        // Only the status "C" leaf plans 802 and 803 are offered. Plan 804 and the seed's 801,
        // which lacks these flags, are left out.
        assertEquals(List.of(802L, 803L), offered());
        Runner.exec("pick 1");
        DynamicObject row = rows().get(0);
        assertEquals(List.of(12L, 802L), List.of(row.getLong("purentryproject"), row.getLong("cqprogcon")));
        // The tax is 10 minus 9, which is 1, and the total follows the single row's 10.
        amount("1", row.get("controlvat"));
        amount("10", form().getModel().getValue("totalcontrol"));
        // Plan 802 is now in use, so only 803 is offered. It lies under project 13 and is refused
        // as cross-project, keeping one row.
        Runner.exec("op importprogramcontract");
        assertEquals(List.of(803L), offered());
        Runner.exec("pick 1");
        assertTrue(shown("[tip] 您选择的是跨项目采购，请在不同标段中维护！"));
        assertEquals(1, rows().size());
        // A new project has no bid section, so the import stops at the "add a bid section first"
        // tip.
        Runner.exec("open npbm_project", "op importprogramcontract");
        assertTrue(shown("[tip] 请先新增标段。"));
    }

    @Test
    void supplierLookupOffersPassedSuppliersOfTheOrgAndCarriesTheContact() {
        // Registered suppliers: 602 passed review in org 100, 603 belongs to org 200, and 604 is
        // still "NEW". Supplier 601 passed review in org 100 but is already on row 521.
        Store.seed("{\"resm_regsupplier\": [{\"id\": 602, \"name\": \"Good\", \"serviceorg\": " + ref("bos_org", 100) + ", \"group_entry\": [{\"groupstatus\": \"PASS_EXAM\"}],"
                + " \"company_address\": \"Addr\", \"entry_linkman\": [{\"contactperson\": \"Zhao\"}, {\"isdefault_linkman\": true, \"contactperson\": \"Wang\", \"contactphone\": \"123\"}]},"
                + " {\"id\": 603, \"serviceorg\": " + ref("bos_org", 200) + ", \"group_entry\": [{\"groupstatus\": \"PASS_EXAM\"}]},"
                + " {\"id\": 604, \"serviceorg\": " + ref("bos_org", 100) + ", \"group_entry\": [{\"groupstatus\": \"NEW\"}]},"
                + " {\"id\": 601, \"serviceorg\": " + ref("bos_org", 100) + ", \"group_entry\": [{\"groupstatus\": \"PASS_EXAM\"}]}]}");
        // Selects the empty second row and switches it to registered suppliers before opening its
        // lookup, so only 602 qualifies.
        Runner.exec("open npbm_project 500", "selectrows supplierentry 2", "setrow supplierentry 2 suppliersource resm_regsupplier", "f7 suppliername 2");
        assertEquals(List.of(602L), offered());
        Runner.exec("pick 1");
        DynamicObject row = form().getModel().getEntryRowEntity("supplierentry", 1);
        // The contact is the default linkman "Wang", not the first one listed. The phone and
        // company address come along with it.
        assertEquals(List.of("Wang", "123", "Addr"), List.of(row.getString("suppliercontact"), row.getString("contactphone"), row.getString("address")));
        // Picking a registered supplier also flags the row, and the head fields isnew and
        // isfromproject.
        assertTrue(row.getBoolean("isfromregsupplier") && (Boolean) form().getModel().getValue("isnew") && (Boolean) form().getModel().getValue("isfromproject"));
        assertEquals(602L, row.getLong("supplier"));
        // Clearing the supplier clears the copied contact as well.
        Runner.exec("setrow supplierentry 2 suppliername null");
        assertNull(row.get("suppliercontact"));
        // A row added by this operation defaults to official suppliers, and its lookup offers 701.
        Runner.exec("op newrebmsupplierentry");
        row = form().getModel().getEntryRowEntity("supplierentry", 2);
        assertEquals("resm_official_supplier", row.getString("suppliersource"));
        assertTrue(!row.getBoolean("isfromregsupplier"));
        Runner.exec("f7 suppliername 3");
        assertEquals(List.of(701L), offered());
    }

    @Test
    void auditGoesToTheExternalSystemUnlessTheTacticIsOne() {
        // The journal is cleared so only this test's operations are counted.
        Journal.clear();
        Runner.exec("open npbm_project 500", "op save", "op audit");
        // While the npbm tactic is "1", auditing sends no easaudit operation.
        assertTrue(Journal.of("operation").stream().noneMatch(o -> o.toString().startsWith("easaudit")));
        // Re-seeding sysparam 9 with tactic "2" makes the next unaudit and audit each emit their
        // eas operation, in that order, for bill 500.
        Store.seed("{\"bos_sysparam\": [{\"id\": 9, \"app\": \"npbm\", \"integratetactics\": \"2\"}]}");
        Runner.exec("op unaudit", "op audit");
        assertEquals(List.of("easunaudit npbm_project [500]", "easaudit npbm_project [500]"), Journal.of("operation").stream()
                .map(Object::toString).filter(o -> o.startsWith("eas")).toList());
    }
}
