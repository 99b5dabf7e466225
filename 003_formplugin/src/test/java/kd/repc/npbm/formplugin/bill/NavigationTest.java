/*
 * Opens the bidding process of a project from a decision list and checks that each step image
 * gates access in turn. The step must have a record, the user must hold the step's duty on the
 * project, and the user needs view permission on the step's bill and then on the bid center. The
 * seed gives permission item 9001, project 200 with user 1 as member holding duties "01,08",
 * decision D-1 under it, and two talk bills split across projects 200 and 201. Further seeds grant
 * permissions or a role between clicks to move past each gate. A list test checks that bills are
 * filtered to projects where the user has a duty, and that the seeded role lifts that filter.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

/** The bidding process of a project, opened from a list: each step checks its record, the user's duty and permissions. */
class NavigationTest extends FormsTestBase {

    /**
     * Permission row for user 1 on the given entity with item 9001, scoped to org 100.
     */
    private static String grant(String entity) {
        return "{\"user\": 1, \"entity\": \"" + entity + "\", \"permitem\": \"9001\", \"org\": 100}";
    }

    @BeforeEach
    void seed() {
        Store.seed("{\"perm_permitem\": [{\"id\": 9001, \"number\": \"QXX0001\"}],"
                + "\"npbm_project\": [{\"id\": 200, \"name\": \"项目A\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"memberentity\": ["
                + "{\"user\": {\"_entity\": \"bos_user\", \"id\": 1}, \"respbusiness\": \"01,08\"}]}, {\"id\": 201, \"name\": \"项目B\"}],"
                + "\"npbm_decision\": [{\"id\": 500, \"billno\": \"D-1\", \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200}}],"
                + "\"npbm_bustalk\": [{\"billno\": \"T-1\", \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200}},"
                + " {\"billno\": \"T-2\", \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 201}}]}");
    }

    @Test
    void aStepOpensTheBidCenterOnlyForItsResponsibleMembersWithPermission() {
        // The process form opens for the selected decision's project and carries its id 200.
        Runner.exec("list npbm_decision", "select 1", "op projectprocess");
        assertEquals("npbm_projectprocess", form().getMeta().id);
        assertEquals(200L, form().getFormShowParameter().getCustomParam("bidProjectId"));
        // No supplier-shortlisting bill exists for the project, so that step refuses to open.
        Runner.exec("click image4gfrw");
        assertTrue(shown("[tip] 当前环节尚未发生供方入围业务，不允许查看。"));
        // The decision step passes the duty check but lacks decision view permission.
        Runner.exec("click image4db");
        assertTrue(shown("[tip] 当前用户没有定标的查看权限，不允许查看。"));
        Store.seed("{\"perm_userpermission\": [" + grant("npbm_decision") + "]}");
        // With decision permission granted, the next missing gate is bid center view permission.
        Runner.exec("click image4db");
        assertTrue(shown("[tip] 当前用户没有招标中心的查看权限，不允许查看。"));
        Store.seed("{\"perm_userpermission\": [" + grant("npbm_bidcenter") + "]}");
        // With both permissions, the bid center opens on project 200 with opKeyFromList
        // "biddecision", and the process form is closed.
        Runner.exec("click image4db");
        assertEquals("npbm_bidcenter", form().getMeta().id);
        assertEquals("biddecision", form().getFormShowParameter().getCustomParam("opKeyFromList"));
        assertEquals("项目A", form().getModel().getValue("name"));
        assertTrue(shown("[closed npbm_projectprocess]"));
    }

    @Test
    void aMemberWithoutTheStepsDutyMayNotLook() {
        // Duties "01,081" hold no whole "08" entry, so the decision step fails on the duty check.
        Store.seed("{\"npbm_project\": [{\"id\": 200, \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"memberentity\": ["
                + "{\"user\": {\"_entity\": \"bos_user\", \"id\": 1}, \"respbusiness\": \"01,081\"}]}]}");
        Runner.exec("list npbm_decision", "select 1", "op projectprocess", "click image4db");
        assertTrue(shown("[tip] 当前用户没有定标的业务经办权，不允许查看。"));
        // With this role the duty check no longer blocks, and the bid center permission gate is
        // reached instead.
        Store.seed("{\"perm_userrole\": [{\"user\": 1, \"role\": \"/V6OAY0JH+8R\"}]}");
        Runner.exec("click image4db");
        assertTrue(shown("[tip] 当前用户没有招标中心的查看权限，不允许查看。"));
    }

    @Test
    void listsShowTheBillsOfTheProjectsWhereTheUserHasTheDuty() {
        // User 1 holds no duty "15" on either project, so the talk list is empty.
        Runner.exec("list npbm_bustalk");
        assertEquals(0, ((ListView) form()).getPage().size());
        // Duty "15" on project 200 brings in only its bill T-1.
        Store.seed("{\"npbm_project\": [{\"id\": 200, \"memberentity\": [{\"user\": {\"_entity\": \"bos_user\", \"id\": 1}, \"respbusiness\": \"15\"}]}]}");
        Runner.exec("op refresh");
        assertEquals("T-1", ((ListView) form()).getPage().get(0).getString("billno"));
        assertEquals(1, ((ListView) form()).getPage().size());
        // With the role, the list shows the bills of both projects.
        Store.seed("{\"perm_userrole\": [{\"user\": 1, \"role\": \"/V6OAY0JH+8R\"}]}");
        Runner.exec("op refresh");
        assertEquals(2, ((ListView) form()).getPage().size());
    }
}
