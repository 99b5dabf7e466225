/*
 * Covers the purchase-project bill and list. The seeded org chain is 100 > 200 > 300 in structure
 * view "15". Only 100 is a control unit, and orgs 100 and 200 are marked for purchasing. Projects
 * 11 (no org, number P00) and 12 (org 100, number P02) are both disabled. EAS projects P01 (cost
 * centre 200) and P02 (cost centre 300) are available for import, and permission item 7001 is
 * seeded. The tests cover deriving the managing org, importing EAS projects with its permission
 * and duplicate-number checks, and setting an org on several projects at once.
 */
package kd.repc.npbm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

class PurProjectTest extends FormsTestBase {

    @BeforeEach
    void seed() {
        Store.seed("{\"bos_org\": [{\"id\": 100, \"name\": \"HQ\", \"iscu\": true, \"fispurchase\": true},"
                + " {\"id\": 200, \"name\": \"East\", \"fispurchase\": true, \"parent\": {\"_entity\": \"bos_org\", \"id\": 100}},"
                + " {\"id\": 300, \"name\": \"Site\", \"parent\": {\"_entity\": \"bos_org\", \"id\": 200}}],"
                + "\"bos_org_structure\": [{\"view\": \"15\", \"isfreeze\": false, \"org\": {\"_entity\": \"bos_org\", \"id\": 100}},"
                + " {\"view\": \"15\", \"isfreeze\": false, \"org\": {\"_entity\": \"bos_org\", \"id\": 200}, \"parent\": {\"_entity\": \"bos_org\", \"id\": 100}},"
                + " {\"view\": \"15\", \"isfreeze\": false, \"org\": {\"_entity\": \"bos_org\", \"id\": 300}, \"parent\": {\"_entity\": \"bos_org\", \"id\": 200}}],"
                + "\"npbm_purproject\": [{\"id\": 11, \"number\": \"P00\", \"enable\": \"0\"},"
                + " {\"id\": 12, \"number\": \"P02\", \"enable\": \"0\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100}}],"
                + "\"npbm_eascurproject\": [{\"id\": 31, \"longnumber\": \"P01\", \"fullname\": \"Tower A\", \"isLeaf\": \"1\", \"status\": \"C\", \"costcenter\": {\"_entity\": \"bos_org\", \"id\": 200}},"
                + " {\"id\": 32, \"longnumber\": \"P02\", \"fullname\": \"Tower B\", \"isLeaf\": \"1\", \"status\": \"C\", \"costcenter\": {\"_entity\": \"bos_org\", \"id\": 300}}],"
                + "\"perm_permitem\": [{\"id\": 7001, \"number\": \"BID10009\"}]}");
    }

    @Test
    void orgSetsTheManagingOrgOfItsControlUnit() {
        // Org 300 is not a control unit, and the first one up its parent chain is 100, which
        // becomes belongmanageorg. The field stays editable.
        Runner.exec("open npbm_purproject", "set org 300");
        assertEquals(100L, ((DynamicObject) form().getModel().getValue("belongmanageorg")).getPkValue());
        assertTrue(form().isEnabled("belongmanageorg", -1));
        // Clearing org leaves belongmanageorg at 100 rather than emptying it.
        Runner.exec("set org null");
        assertEquals(100L, ((DynamicObject) form().getModel().getValue("belongmanageorg")).getPkValue());
    }

    @Test
    void importCreatesProjectsOfNewNumbersOnly() {
        // Grants user 1 item 7001. Without it the import stops, as importNeedsThePermission shows.
        Store.seed("{\"perm_userpermission\": [{\"user\": 1, \"org\": 1, \"entity\": \"npbm_purproject\", \"permitem\": \"7001\"}]}");
        // Node 200 lists only EAS project 31. Project 32, costed on 300, needs chkincludechild to
        // appear.
        Runner.exec("list npbm_purproject", "op importeasproject", "node 200");
        assertEquals(1, ((ListView) form()).getPage().size());
        // Both EAS projects are picked, but P02 already exists as project 12. So only P01 is
        // created, and a message names the duplicate number.
        Runner.exec("set chkincludechild true", "pick 1,2");
        assertTrue(shown("编码:\"P02\",该工程项目编码已经存在，无法重复引入。"));
        List<DynamicObject> made = Store.select("npbm_purproject", new QFilter[]{new QFilter("number", "=", "P01")}, null);
        assertEquals(1, made.size());
        assertEquals("Tower A", made.get(0).getString("name"));
        // The new project takes its name from fullname and its org from the cost centre 200.
        assertEquals(200L, made.get(0).getLong("org"));
        assertEquals("npbm_purproject", made.get(0).getString("entitytypeid"));
    }

    @Test
    void importNeedsThePermission() {
        Runner.exec("list npbm_purproject", "op importeasproject");
        assertTrue(shown("[importeasproject failed] 无\"EAS工程项目\"引入权限，请联系管理员"));
        // After the refusal the purchase-project list is still the current form.
        assertTrue(form() instanceof ListView && "npbm_purproject".equals(form().getMeta().id));
    }

    @Test
    void bulkOrgGoesOnlyToDisabledProjectsWithoutOrg() {
        // List row 2 alone gives the error. With rows 1 and 2 a confirmation page with the tip
        // asks whether to continue.
        Runner.exec("list npbm_purproject", "select 2", "op mulsetpurorg");
        assertTrue(shown("[error] 仅支持设置禁用状态且采购组织为空的项目"));
        Runner.exec("select 1,2", "op mulsetpurorg");
        assertEquals("仅支持设置禁用状态且采购组织为空的项目，是否继续", form().getModel().getValue("tip"));
        Runner.exec("op continue");
        assertEquals("bos_org", form().getMeta().id);
        // The org picked for the selection is given only to project 11. Project 12 keeps org 100,
        // and the picker and confirmation pages close, so the current form has no parent view.
        Runner.exec("pick 2");
        assertEquals(200L, load("npbm_purproject", 11).getLong("org"));
        assertEquals(100L, load("npbm_purproject", 12).getLong("org"));
        assertNull(form().getParentView());
    }
}
