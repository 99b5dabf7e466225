/*
 * Drives the purchase plan edit form (npbm_purplan) with scripted commands and checks the form
 * model, which fields are visible and the tips shown. Each test sends command strings to
 * Runner.exec in order. It then reads the form now on screen through form() and the client output
 * through shown(), so each assertion holds only right after the commands that lead to that state.
 * The shared seed gives org 100, a permission item, the npbm integration parameter and a project
 * tree in which 12 sits under 11. Some tests add plans or user permissions on top of it.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

class PurPlanEditTest extends FormsTestBase {

    /**
     * Reference to org 100 in the seed JSON format, so that seeded plans belong to the org created
     * in seed().
     */
    static final String ORG = "{\"_entity\": \"bos_org\", \"id\": 100}";

    @BeforeEach
    void seed() {
        // Runs before every test. Org 100 is named "Org", and every generated plan name asserted
        // below starts with that name; project 12 "Lot1" hangs under project 11 "Tower".
        Store.seed("{\"bos_org\": [{\"id\": 100, \"name\": \"Org\"}], \"bos_org_structure\": [{\"view\": \"02\", \"org\": 100}],"
                + "\"perm_permitem\": [{\"id\": 7002, \"number\": \"QXX0002\"}],"
                + "\"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"1\"}],"
                + "\"npbm_purproject\": [{\"id\": 11, \"name\": \"Tower\"}, {\"id\": 12, \"name\": \"Lot1\", \"parent\": {\"_entity\": \"npbm_purproject\", \"id\": 11}}]}");
    }

    @Test
    void guideOpensANewPlanForTheOrgAndPeriod() {
        // Grants user 1 permission item 7002 (number QXX0002) on npbm_purplan in org 100 before
        // the list is opened.
        Store.seed("{\"perm_userpermission\": [{\"user\": 1, \"entity\": \"npbm_purplan\", \"permitem\": \"7002\", \"org\": 100}]}");
        // Before any org is chosen in the list filter, the guide operation only shows a tip asking
        // for a purchasing org.
        Runner.exec("list npbm_purplan", "op toguide");
        assertTrue(shown("[tip] 请先选择一个采购组织。"));
        // Once the list is filtered to org 100, a plain new plan takes that org.
        Runner.exec("search org=100", "op new");
        assertEquals(100L, form().getModel().getDataEntity().getLong("org"));
        // Closing the new bill returns to the filtered list, where the guide now opens
        // npbm_purplan_guide instead of the tip.
        Runner.exec("close", "op toguide");
        assertEquals("npbm_purplan_guide", form().getMeta().id);
        // Confirming the guide opens a plan that carries the org, type and period. The name joins
        // org name, year, quarter and plan kind: Org + 2024年 + 第二季度 + 采购计划. For a seasonal plan,
        // month is hidden.
        Runner.exec("set enumpurtype season", "set year 2024", "set season second", "op confirm");
        assertEquals("npbm_purplan", form().getMeta().id);
        assertEquals(100L, form().getModel().getDataEntity().getLong("org"));
        assertEquals("season", form().getModel().getValue("enumpurtype"));
        assertEquals("2024", form().getModel().getValue("year"));
        assertEquals("second", form().getModel().getValue("season"));
        assertEquals("Org2024年第二季度采购计划", form().getModel().getValue("name"));
        assertTrue(form().isVisible("year") && form().isVisible("season") && !form().isVisible("month"));
    }

    @Test
    void periodFieldsNameAndDateOrder() {
        // For a monthly plan the name becomes Org2024年5月月度采购计划, and month replaces season on
        // screen.
        Runner.exec("open npbm_purplan", "set org 100", "set enumpurtype month", "set year 2024", "set month 5");
        assertEquals("Org2024年5月月度采购计划", form().getModel().getValue("name"));
        assertTrue(!form().isVisible("season") && form().isVisible("month"));
        Runner.exec("op save", "set enumpurtype null", "set enumpurtype month");
        assertTrue(shown("[save done]"));
        // setrow numbers rows from 1 while getValue indexes from 0. A planned approval date of
        // 06-10, later than drawing date 06-01, is refused with a tip, and the cell is cleared
        // back to null.
        Runner.exec("op addplan", "setrow entryentity 1 drawingdate 2024-06-01", "setrow entryentity 1 planprojectdate 2024-06-10");
        assertTrue(shown("[tip] 计划立项日期需早于图纸完成日期。"));
        assertNull(form().getModel().getValue("planprojectdate", 0));
        // A publish date of 05-20, earlier than drawing date 06-01, is refused because it must
        // come after the drawing date.
        Runner.exec("setrow entryentity 1 publishdate 2024-05-20");
        assertTrue(shown("[tip] 发标日期需晚于图纸完成日期。"));
    }

    @Test
    void fullCycleTakesTheProjectUnlessItHasAPlan() {
        // Plan 40 is already a full-cycle plan on project 11, so project 11 cannot be used for a
        // second one.
        Store.seed("{\"npbm_purplan\": [{\"id\": 40, \"enumpurtype\": \"fullcycle\", \"purproject\": {\"_entity\": \"npbm_purproject\", \"id\": 11}}]}");
        // Adding a row to a full-cycle plan before a purchase project is chosen gives only a tip.
        Runner.exec("open npbm_purplan", "set org 100", "set enumpurtype fullcycle", "op addplan");
        assertTrue(shown("[tip] 项目全周期时，请先选择采购项目"));
        // Choosing project 11 is refused with a tip, and the purproject field is cleared again.
        Runner.exec("set purproject 11");
        assertTrue(shown("[tip] 当前项目已经存在项目全周期采购计划，不允许新增"));
        assertNull(form().getModel().getValue("purproject"));
        // Child project 12 is accepted. Its shown name joins parent and child as Tower.Lot1, the
        // new row takes 12 as purentryproject, and the plan name becomes Org + Tower.Lot1 +
        // 项目全周期采购计划.
        Runner.exec("set purproject 12", "op addplan");
        assertEquals("Tower.Lot1", form().getModel().getDataEntity().getDynamicObject("purproject").getString("name"));
        assertEquals(12L, form().getModel().getEntryEntity("entryentity").get(0).getLong("purentryproject"));
        assertEquals("OrgTower.Lot1项目全周期采购计划", form().getModel().getValue("name"));
        Runner.exec("op save");
        assertTrue(shown("[save done]"));
        // A row saved for the first time is stored with plan status unused. load reads the saved
        // bill back by its id.
        assertEquals("unused", load("npbm_purplan", form().getModel().getDataEntity().getLong("id"))
                .getDynamicObjectCollection("entryentity").get(0).getString("planstatus"));
    }

    @Test
    void rowsInUseAreNotDeleted() {
        // Plan 50 is saved in status A, and its row 51 has status month, which the form treats as
        // referenced by a month plan.
        Store.seed("{\"npbm_purplan\": [{\"id\": 50, \"org\": " + ORG + ", \"enumpurtype\": \"year\", \"year\": \"2024\", \"billstatus\": \"A\","
                + " \"entryentity\": [{\"id\": 51, \"planname\": \"A\", \"planstatus\": \"month\"}]}]}");
        // deleteplan with no row selected gives a tip asking for a selection.
        Runner.exec("open npbm_purplan 50", "op deleteplan");
        assertTrue(shown("[tip] 请选中一行再进行操作。"));
        // Row 1 is the referenced row, so its deletion is refused with a tip.
        Runner.exec("selectrows entryentity 1", "op deleteplan");
        assertTrue(shown("[tip] 该分录已被引用，不允许删除。"));
        // A newly added row can be deleted: after addplan and deleteplan the count is back to 1,
        // so the new row is the one removed.
        Runner.exec("op addplan", "op deleteplan");
        assertEquals(1, form().getModel().getEntryEntity("entryentity").size());
        // With new row 2 and referenced row 1 both selected, no row is removed and the count stays
        // 2.
        Runner.exec("op addplan", "selectrows entryentity 2,1", "op deleteplan");
        assertEquals(2, form().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void monthPlanTakesTheUnusedRowsOfItsMonth() {
        // Plan 60 is the latest version of the 2024 yearly plan for org 100. Its rows are an
        // unused May row, a May row already used by a month plan, and an unused July row.
        Store.seed("{\"npbm_purplan\": [{\"id\": 60, \"org\": " + ORG + ", \"enumpurtype\": \"year\", \"year\": \"2024\", \"islatestversion\": true,"
                + " \"entryentity\": [{\"id\": 61, \"planname\": \"May\", \"planstatus\": \"unused\", \"planprojectdate\": \"2024-05-10\"},"
                + " {\"id\": 62, \"planname\": \"Used\", \"planstatus\": \"month\", \"planprojectdate\": \"2024-05-11\"},"
                + " {\"id\": 63, \"planname\": \"July\", \"planstatus\": \"unused\", \"planprojectdate\": \"2024-07-01\"}]}]}");
        // Setting a month plan to May 2024 fills its rows from that yearly plan. Only row 61 is
        // both unused and dated in May, and its copy stores 61 in parent.
        Runner.exec("open npbm_purplan", "set org 100", "set enumpurtype month", "set year 2024", "set month 5");
        var rows = form().getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("May", rows.get(0).getString("planname"));
        assertEquals(61L, rows.get(0).getLong("parent"));
        // Switching to the third quarter, July to September, picks July's row 63 instead.
        Runner.exec("set enumpurtype season", "set season third");
        assertEquals("July", form().getModel().getEntryEntity("entryentity").get(0).getString("planname"));
    }
}
