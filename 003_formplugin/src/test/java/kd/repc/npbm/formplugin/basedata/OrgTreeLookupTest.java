/*
 * Checks lookup lists that limit their rows to an org and the orgs below it. The seeded structure
 * view "02" puts East 200 under HQ 100 and Site 300 under East. Each test then opens a list with
 * custom parameters such as orgId, clicks tree nodes and compares the primary keys on the current
 * page. The tests cover the purchase-plan entry lookup, the programming-contract lookup with its
 * project tree, and the external-contract lookup. The seed also holds permission items for user 1
 * and integration parameters for two apps.
 */
package kd.repc.npbm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

class OrgTreeLookupTest extends FormsTestBase {

    /**
     * Builds a JSON entity reference: ref("bos_org", 100) yields {"_entity": "bos_org", "id":
     * 100}.
     */
    private static String ref(String entity, long id) {
        return "{\"_entity\": \"" + entity + "\", \"id\": " + id + "}";
    }

    /**
     * Primary keys of the rows on the current list page, in display order.
     */
    private static List<Object> shownIds() {
        return ((ListView) form()).getPage().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @BeforeEach
    void seed() {
        Store.seed("{\"bos_org\": [{\"id\": 100, \"name\": \"HQ\"}, {\"id\": 200, \"name\": \"East\"}, {\"id\": 300, \"name\": \"Site\"}],"
                + "\"bos_org_structure\": [{\"view\": \"02\", \"isfreeze\": false, \"org\": " + ref("bos_org", 100) + "},"
                + " {\"view\": \"02\", \"isfreeze\": false, \"org\": " + ref("bos_org", 200) + ", \"parent\": " + ref("bos_org", 100) + "},"
                + " {\"view\": \"02\", \"isfreeze\": false, \"org\": " + ref("bos_org", 300) + ", \"parent\": " + ref("bos_org", 200) + "}],"
                + "\"perm_userpermission\": [{\"user\": 1, \"entity\": \"rebm_purplan\", \"permitem\": \"47150e89000000ac\"},"
                + " {\"user\": 1, \"entity\": \"npbm_purproject\", \"permitem\": \"47156aff000000ac\"}],"
                + "\"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"2\"}, {\"app\": \"rebm\", \"integratetactics\": \"1\"}]}");
    }

    @Test
    void planRowsOfTheOrgSubtreeUnusedAndAudited() {
        // Row 61 is the only expected hit, and each other row differs from it in one seeded
        // respect. Row 62's planstatus is project, row 63 sits on a plan with billstatus A, and
        // row 64 belongs to org 100, which is above the 200 subtree.
        Store.seed("{\"rebm_contract\": [{\"id\": 70, \"name\": \"合约A\"}],"
                + "\"npbm_purplan\": [{\"id\": 50, \"org\": " + ref("bos_org", 300) + ", \"billstatus\": \"C\", \"islatestversion\": true, \"entryentity\": ["
                + " {\"id\": 61, \"planstatus\": \"unused\", \"contract\": " + ref("rebm_contract", 70) + "}, {\"id\": 62, \"planstatus\": \"project\"}]},"
                + " {\"id\": 51, \"org\": " + ref("bos_org", 300) + ", \"billstatus\": \"A\", \"islatestversion\": true, \"entryentity\": [{\"id\": 63, \"planstatus\": \"unused\"}]},"
                + " {\"id\": 52, \"org\": " + ref("bos_org", 100) + ", \"billstatus\": \"C\", \"islatestversion\": true, \"entryentity\": [{\"id\": 64, \"planstatus\": \"unused\"}]}]}");
        Runner.exec("list npbm_purplanentry_f7 orgId=200");
        assertEquals(List.of(61L), shownIds());
        // progconname shows the name of the contract the entry references.
        assertEquals("合约A", ((ListView) form()).getPage().get(0).getString("progconname"));
        // Narrowing to node 300 keeps row 61, because its plan belongs to org 300.
        Runner.exec("node 300");
        assertEquals(List.of(61L), shownIds());
        // After the reopen with selePurPlanIdStr=61 and needShowDataPurPlanId=62, the page lists
        // 62 and no longer lists 61.
        Runner.exec("close", "list npbm_purplanentry_f7 orgId=200 selePurPlanIdStr=61 needShowDataPurPlanId=62");
        assertEquals(List.of(62L), shownIds());
    }

    @Test
    void contractPlansOfTheOrgsProjectsOrOfTheClickedProject() {
        // Seeds three projects. Project 41 has org 300 and EAS project 81, 42 has org 100 and 83,
        // and 43 has org 200 and no EAS project. Programming bills 91 to 93 are audited (C) and 94
        // is not. The lookup rows 1 to 5 vary in bill, isLeaf and iscost.
        Store.seed("{\"rebm_eascurproject\": [{\"id\": 81, \"longnumber\": \"X01\"}, {\"id\": 82, \"longnumber\": \"X01.02\"}, {\"id\": 83, \"longnumber\": \"Y\"}],"
                + "\"rebm_purproject\": [{\"id\": 41, \"name\": \"PP1\", \"org\": " + ref("bos_org", 300) + ", \"entitytypeid\": \"rebm_purproject\", \"enable\": \"1\", \"eascurproject\": " + ref("rebm_eascurproject", 81) + "},"
                + " {\"id\": 42, \"name\": \"PP2\", \"org\": " + ref("bos_org", 100) + ", \"entitytypeid\": \"rebm_purproject\", \"enable\": \"1\", \"eascurproject\": " + ref("rebm_eascurproject", 83) + "},"
                + " {\"id\": 43, \"name\": \"PP3\", \"org\": " + ref("bos_org", 200) + ", \"entitytypeid\": \"rebm_purproject\", \"enable\": \"1\"}],"
                + "\"rebm_easprogramming\": [{\"id\": 91, \"project\": " + ref("rebm_eascurproject", 81) + ", \"billstatus\": \"C\"},"
                + " {\"id\": 92, \"project\": " + ref("rebm_eascurproject", 82) + ", \"billstatus\": \"C\"},"
                + " {\"id\": 93, \"project\": " + ref("rebm_eascurproject", 83) + ", \"billstatus\": \"C\"},"
                + " {\"id\": 94, \"project\": " + ref("rebm_eascurproject", 81) + ", \"billstatus\": \"A\"}],"
                + "\"rebm_programingcontractf7\": [{\"id\": 1, \"billid\": 91, \"isLeaf\": \"1\", \"iscost\": \"0\", \"status\": \"C\"},"
                + " {\"id\": 2, \"billid\": 92, \"isLeaf\": \"1\", \"iscost\": \"1\"}, {\"id\": 3, \"billid\": 91, \"isLeaf\": \"0\", \"iscost\": \"0\"},"
                + " {\"id\": 4, \"billid\": 93, \"isLeaf\": \"1\", \"iscost\": \"0\"}, {\"id\": 5, \"billid\": 94, \"isLeaf\": \"1\", \"iscost\": \"0\"}]}");
        Runner.exec("list rebm_programingcontractf7 orgId=200");
        ListView list = (ListView) form();
        // The tree holds only the projects whose org lies in the 200 subtree, so 42 of org 100 is
        // absent.
        assertEquals(List.of("41", "43"), list.getTreeModel().getRoot().getChildren().stream().map(n -> n.getId())
                .collect(Collectors.toList()));
        // Before any node is clicked only row 1 shows. Row 2 has iscost 1, row 3 is not a leaf,
        // row 4 is on bill 93 of project 83, and row 5 is on bill 94 with billstatus A.
        assertEquals(List.of(1L), shownIds());
        assertFalse(list.isVisible("iscontainlower") || list.isVisible("iscontainnow"));
        Runner.exec("node 41");
        // Under node 41, row 2 also shows. Its bill 92 is on EAS project 82, whose longnumber
        // X01.02 extends X01 of project 81.
        assertEquals(List.of(1L, 2L), shownIds());
        Runner.exec("node 43");
        // Project 43 has no EAS project, so its page is empty.
        assertEquals(List.of(), shownIds());
        // a plan row's own lookup is a plain list under the plan's filters (the org's projects)
        Runner.exec("close", "open npbm_purplan", "set org 200", "op addplan", "f7 contract 1");
        assertEquals(List.of(1L), shownIds());
    }

    @Test
    void externalContractsOfTheProjectAndTheTypeTree() {
        Store.seed("{\"rebm_eascontractbill\": [{\"id\": 1, \"easproject\": \"81\"}, {\"id\": 2, \"easproject\": \"82\"}]}");
        // easprojectid=81 keeps only the contract whose easproject is "81". Without the parameter,
        // both contracts show.
        Runner.exec("list rebm_eascontractbill easprojectid=81");
        assertEquals(List.of(1L), shownIds());
        Runner.exec("close", "list rebm_eascontractbill");
        assertEquals(List.of(1L, 2L), shownIds());
        Runner.exec("list rebm_eascontracttype");
        // The contract-type tree list hides the iscontainnow switch.
        assertFalse(form().isVisible("iscontainnow"));
    }
}
