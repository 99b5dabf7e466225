/*
 * Checks how suppliers are handled on bid projects and invitations by running list and form
 * commands and reading back what was saved. One test submits a project so that its potential
 * suppliers become official. One opens a new project under a searched org. One edits a contact on
 * a multi-section invitation. The last opens invitation letters for a project in single-section
 * and multi-section mode and then deletes an invitation. The JSON helpers build references that
 * are left open for the caller or row to close with a brace.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.FormView;
import standin.Runner;
import standin.Store;

/** Suppliers of bid projects: promoted at submit/audit, their contact kept across sections, listed in invitation letters. */
class SuppliersOfProjectsTest extends FormsTestBase {

    /**
     * These are unclosed reference prefixes: the caller appends the id and the closing brace.
     */
    private static final String REG = "{\"_entity\": \"resm_regsupplier\", \"id\": ";
    private static final String OFF = "{\"_entity\": \"resm_official_supplier\", \"id\": ";

    /**
     * Takes an unclosed reference and closes it twice, once for suppliername and once for
     * supplier, then adds the row's own closing brace.
     */
    private static String row(String source, String ref) {
        return "{\"suppliersource\": \"" + source + "\", \"suppliername\": " + ref + "}, \"supplier\": " + ref + "}}";
    }

    @Test
    void potentialSuppliersOfTheProjectsOrgBecomeOfficialOnSubmit() {
        Store.seed("{\"perm_userrole\": [{\"user\": 1, \"role\": \"/V6OAY0JH+8R\"}], \"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"2\"}],"
                + "\"resm_official_supplier\": [{\"id\": 710, \"name\": \"O\", \"regsupplier\": " + REG + "90}, \"createorg\": {\"_entity\": \"bos_org\", \"id\": 100}},"
                + " {\"id\": 711, \"regsupplier\": " + REG + "91}, \"createorg\": {\"_entity\": \"bos_org\", \"id\": 101}}],"
                + "\"npbm_project\": [{\"id\": 200, \"billno\": \"P-1\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"bidrollsection\": [{\"supplierentry\": ["
                + row("resm_regsupplier", REG + "90") + ", " + row("resm_regsupplier", REG + "91") + "]}]}, {\"id\": 201, \"billno\": \"P-2\"}]}");
        // Audit and submit both refuse a selection of two projects.
        Runner.exec("list npbm_project_list", "select 1,2", "op audit");
        assertTrue(shown("[tip] 审核不允许多选。"));
        Runner.exec("op submit");
        assertTrue(shown("[tip] 提交不允许多选。"));
        // Project 200 is submitted alone. Reg 90's official supplier 710 was created by org 100,
        // the project's org, so row 0 switches to 710, is flagged new and from-project, and is
        // linked to a new statistic row. Reg 91's official supplier 711 belongs to org 101, so row
        // 1 stays potential.
        Runner.exec("select 1", "op submit");
        assertTrue(shown("[tip] 该立项单中的潜在供应商已审查通过，成为正式供应商"));
        List<DynamicObject> rows = load("npbm_project", 200).getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry");
        assertEquals("resm_official_supplier", rows.get(0).getString("suppliersource"));
        assertEquals(710L, rows.get(0).getDynamicObject("supplier").getPkValue());
        assertTrue(rows.get(0).getBoolean("isnew") && rows.get(0).getBoolean("isfromproject"));
        DynamicObject statistic = Store.select("npbm_supplierstatistic", null, null).get(0);
        assertEquals(statistic.getPkValue(), rows.get(0).getLong("supplierstatistic"));
        assertEquals("resm_regsupplier", rows.get(1).getString("suppliersource"));
    }

    @Test
    void newProjectNeedsAPurchasingOrg() {
        // A new project cannot open until a purchasing org is picked. After org 200 is seeded in
        // view 02 and searched for, new opens a project with org 200.
        Runner.exec("list npbm_project_list", "op new");
        assertTrue(shown("[tip] 请先选择一个采购组织。"));
        Store.seed("{\"bos_org_structure\": [{\"view\": \"02\", \"org\": 200}],"
                + " \"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"1\"}]}");
        Runner.exec("search org=200", "op new");
        assertEquals("npbm_project", form().getMeta().id);
        assertEquals(200L, form().getModel().getDataEntity().getLong("org"));
    }

    @Test
    void purchasingContactIsKeptTheSameInEverySection() {
        String s = "{\"supplier\": " + OFF + "701}}";
        Store.seed("{\"resm_official_supplier\": [{\"id\": 701}, {\"id\": 702}],"
                + "\"bos_bizpartneruser\": [{\"id\": 95, \"username\": \"王五\", \"phone\": \"139\", \"email\": \"w@x\"}],"
                + "\"npbm_supplierinvitation\": [{\"id\": 800, \"enablemultisection\": true, \"bidsection\": ["
                + "{\"supplierentry\": [" + s + "]}, {\"supplierentry\": [{\"supplier\": " + OFF + "702}}, " + s + "]}]}]}");
        // Row numbers in commands count from 1, so this sets partner 95 on 701's row in the first
        // section.
        Runner.exec("open npbm_supplierinvitation 800", "selectrows bidsection 1", "selectrows supplierentry 1",
                "setrow supplierentry 1 projectpartner 95");
        // In the second section 701 is at index 1. It receives the same partner, name and phone,
        // while 702's row keeps no partner.
        List<DynamicObject> other = form().getModel().getDataEntity().getDynamicObjectCollection("bidsection").get(1)
                .getDynamicObjectCollection("supplierentry");
        assertEquals(95L, other.get(1).getDynamicObject("projectpartner").getPkValue());
        assertEquals("王五", other.get(1).get("suppliercontact").toString());
        assertEquals("139", other.get(1).getString("contactphone"));
        assertNull(other.get(0).get("projectpartner"));
    }

    @Test
    void invitationLettersListTheOfficialSuppliersAndDeletedInvitationsLeaveTheList() {
        Store.seed("{\"resm_official_supplier\": [{\"id\": 701, \"name\": \"S1\"}, {\"id\": 702, \"name\": \"S2\"}],"
                + "\"resm_regsupplier\": [{\"id\": 90, \"officesupplier\": " + OFF + "702}}, {\"id\": 91}],"
                + "\"npbm_project\": [{\"id\": 200, \"enablemultisection\": false, \"bidrollsection\": [{\"rollsectionname\": \"A\", \"supplierentry\": ["
                + row("resm_official_supplier", OFF + "701") + ", " + row("resm_regsupplier", REG + "90") + ", "
                + row("resm_regsupplier", REG + "91") + "]}, {\"rollsectionname\": \"B\", \"supplierentry\": [" + row("resm_official_supplier", OFF + "701") + "]}]}],"
                + "\"npbm_supplierinvitation\": [{\"id\": 800, \"billno\": \"I-1\"}]}");
        // In single-section mode the rows carry no section name. 701 gives S1 and reg 90 gives S2,
        // since its official supplier is 702. Reg 91 has no official supplier and gives nothing,
        // and section B's repeat of 701 adds nothing. The list is sorted because this check does
        // not depend on row order.
        List<String> single = letter();
        assertEquals(List.of("|S1", "|S2"), single.stream().sorted().collect(Collectors.toList()));
        DynamicObject project = load("npbm_project", 200);
        project.set("enablemultisection", true);
        Store.save(project);
        // With multi-section on, each row names its section prefixed by the section's index, so
        // 701 appears once per section.
        assertEquals(List.of("0A|S1", "0A|S2", "1B|S1"), letter());

        // Deleting the only invitation empties both the list page and the store.
        Runner.exec("list npbm_supplierinvitation", "select 1", "op newdelete");
        assertEquals(0, ((ListView) form()).getPage().size());
        assertEquals(0, Store.select("npbm_supplierinvitation", null, null).size());
    }

    /**
     * Opens the invitation letter for project 200 and renders each supplier row as the section
     * name, a bar and the supplier name, using an empty string where either value is null.
     */
    private static List<String> letter() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("npbm_invitation");
        p.setCustomParam("bidProjectId", 200L);
        FormView.open(p, null);
        return form().getModel().getEntryEntity("supplierentry").stream().map(r -> (r.getString("sectionname") == null
                ? "" : r.getString("sectionname")) + "|" + (r.getDynamicObject("supplier") == null ? ""
                : r.getDynamicObject("supplier").getString("name"))).collect(Collectors.toList());
    }
}
