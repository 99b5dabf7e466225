/*
 * Runs save, submit, delete, audit and unaudit on npbm_purplan bills, often several in one batch.
 * It checks both the error messages and which bills changed in the store. Plan rows link to rows
 * of other plans through parent, and a row's planstatus records where it is used, such as
 * 'project' or 'month'. The tests show delete and save reading and resetting these links. The
 * version tests combine sourcebillid, baseversionid, verstatus and islatestversion with
 * rebm_purplanrevise records.
 */
package kd.repc.npbm.opplugin.bill;

import static kd.repc.npbm.opplugin.bill.Ops.errors;
import static kd.repc.npbm.opplugin.bill.Ops.load;
import static kd.repc.npbm.opplugin.bill.Ops.run;
import static kd.repc.npbm.opplugin.bill.Ops.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Purchase plans: save/submit/delete checks (BidPurPlanOperationServicePlugin), audit and unaudit of versions. */
class PurPlanOperationTest {

    /**
     * The org reference that every seeded plan shares.
     */
    private static final String ORG = "'org':{'_entity':'bos_org','id':1}";

    @Test
    void saveRefusesDuplicateNamesAndKeepsOtherBillsOfTheBatch() {
        // Plan 10 has two rows both named A, plan 20 has no rows, and plan 30 has one row named B.
        seed("{'npbm_purplan':[{'id':10," + ORG + ",'enumpurtype':'year','year':'2024','entryentity':[{'id':11,'planname':'A'},{'id':12,'planname':'A'}]},"
                + "{'id':20," + ORG + ",'enumpurtype':'year','year':'2024','entryentity':[]},"
                + "{'id':30," + ORG + ",'enumpurtype':'year','year':'2024','entryentity':[{'id':31,'planname':'B'}]}]}");
        DynamicObject dup = load("npbm_purplan", 10);
        DynamicObject ok = load("npbm_purplan", 30);
        ok.getDynamicObjectCollection("entryentity").get(0).set("planname", "C");
        dup.set("name", "changed");
        // The batch order is 20, 10, 30. Only 10 fails, on its second row. Plan 30's rename to C
        // is stored, while plan 10's header change is not.
        OperationResult r = run("save", "npbm_purplan", load("npbm_purplan", 20), dup, ok);
        assertEquals(List.of("采购计划分录中第2行采购名称重复。"), errors(r));
        assertNull(load("npbm_purplan", 10).getString("name"));
        assertEquals("C", load("npbm_purplan", 30).getDynamicObjectCollection("entryentity").get(0).getString("planname"));
    }

    @Test
    void rowsReferencedByOtherPlansAreNamedByTheirPlan() {
        // Plan 50 is a March monthly plan whose row has parent 40. Plan 60 is a first-quarter
        // seasonal plan whose row has parent 41.
        seed("{'npbm_purplan':[{'id':50," + ORG + ",'enumpurtype':'month','month':'3','entryentity':[{'id':51,'planname':'X','parent':40}]},"
                + "{'id':60," + ORG + ",'enumpurtype':'season','season':'first','entryentity':[{'id':61,'planname':'Y','parent':41}]}],"
                + "'bos_org':[{'id':1}]}");
        // A new April monthly plan that reuses parents 40 and 41; its first row has no name.
        DynamicObject plan = new DynamicObject(load("npbm_purplan", 50).getDataEntityType());
        plan.set("org", load("bos_org", 1));
        plan.set("enumpurtype", "month");
        plan.set("month", "4");
        plan.getDynamicObjectCollection("entryentity").addNew().set("parent", 40L);
        DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
        row.set("parent", 41L);
        row.set("planname", "Z");
        // For the same two rows, save names the referencing plan with its period, while submit
        // gives only the kind of plan.
        assertEquals(List.of("采购计划分录中第1行已被3月月度采购计划引用。", "采购计划分录中第2行已被第一季度采购计划引用。"),
                errors(run("save", "npbm_purplan", plan)));
        assertEquals(List.of("采购计划分录中第1行已被月度采购计划引用。", "采购计划分录中第2行已被季度采购计划引用。"),
                errors(run("submit", "npbm_purplan", plan)));
    }

    @Test
    void deleteAndUnauditRefuseRowsInUseForEveryBillOfTheBatch() {
        // Plan 70 has no rows. Plan 80 is the latest version, with one row used by a project and
        // one row used by a monthly plan.
        seed("{'npbm_purplan':[{'id':70," + ORG + ",'enumpurtype':'year'},"
                + "{'id':80," + ORG + ",'enumpurtype':'year','islatestversion':true,'entryentity':[{'id':81,'planname':'A','planstatus':'project'},{'id':82,'planname':'B','planstatus':'month'}]}]}");
        // The batch deletes 70 but keeps 80, and each used row of 80 gets its own message. Unaudit
        // of 80 is refused row by row in the same way.
        OperationResult r = run("delete", "npbm_purplan", load("npbm_purplan", 70), load("npbm_purplan", 80));
        assertEquals(List.of("采购计划分录中第1行被立项引用，不允许删除。", "采购计划分录中第2行被月度引用，不允许删除。"), errors(r));
        assertNull(load("npbm_purplan", 70));
        assertNotNull(load("npbm_purplan", 80));
        assertEquals(List.of("采购计划分录中第1行被立项引用，不允许反审核。", "采购计划分录中第2行被月度引用，不允许反审核。"),
                errors(run("unaudit", "npbm_purplan", load("npbm_purplan", 80))));
    }

    @Test
    void deleteFreesTheParentRowsOfEveryBillFoundAndFullCycleSaveNeedsTheHeaderProject() {
        seed("{'npbm_purplan':[{'id':40," + ORG + ",'enumpurtype':'year','entryentity':[{'id':41,'planname':'Y','planstatus':'month'}]},"
                + "{'id':50," + ORG + ",'enumpurtype':'month','month':'5','entryentity':[{'id':51,'planname':'M','parent':41}]}],"
                + "'npbm_purproject':[{'id':11}]}");
        // gone has id 99, which is not in the store, yet the batch with plan 50 still succeeds.
        // Row 41 of plan 40, the parent of 50's row, goes from 'month' back to 'unused'.
        DynamicObject gone = new DynamicObject(load("npbm_purplan", 50).getDataEntityType());
        gone.set("id", 99L);
        assertTrue(run("delete", "npbm_purplan", gone, load("npbm_purplan", 50)).isSuccess());
        assertEquals("unused", load("npbm_purplan", 40).getDynamicObjectCollection("entryentity").get(0).getString("planstatus"));

        // A full-cycle plan whose row names purchase project 11 while the header names none.
        DynamicObject plan = new DynamicObject(gone.getDataEntityType());
        plan.set("org", load("npbm_purplan", 40).get("org"));
        plan.set("enumpurtype", "fullcycle");
        plan.getDynamicObjectCollection("entryentity").addNew().set("purentryproject", load("npbm_purproject", 11));
        assertEquals(List.of("采购计划分录中第1行采购项目与基本信息的采购项目不一致。"), errors(run("save", "npbm_purplan", plan)));
    }

    @Test
    void auditMakesTheRevisionCurrentAndUnauditOnlyTheLatest() {
        // Plan 100 is the current audited version, and 101 is its version 2 revision in status B.
        // Revise record 200 for 100 is audited.
        seed("{'npbm_purplan':[{'id':100," + ORG + ",'enumpurtype':'year','billstatus':'C','verstatus':'validing','islatestversion':true},"
                + "{'id':101," + ORG + ",'enumpurtype':'year','billstatus':'B','sourcebillid':100,'baseversionid':100,'versionnum':'2'}],"
                + "'rebm_purplanrevise':[{'id':200,'baseversionid':100,'billstatus':'C'}]}");
        // Auditing 101 makes it valid and latest, and turns 100 invalid and not latest.
        assertTrue(run("audit", "npbm_purplan", load("npbm_purplan", 101)).isSuccess());
        DynamicObject current = load("npbm_purplan", 101);
        DynamicObject old = load("npbm_purplan", 100);
        assertEquals("validing", current.getString("verstatus"));
        assertTrue(current.getBoolean("islatestversion"));
        assertEquals("invalid", old.getString("verstatus"));
        assertFalse(old.getBoolean("islatestversion"));

        // old was reloaded after the audit, so it is no longer the latest version and its unaudit
        // is refused.
        assertEquals(List.of("当前不是最新版本，不允许反审批！"), errors(run("unaudit", "npbm_purplan", old)));
        // Reseeding resets the store, so 100 is the latest version again. Revise record 200 is now
        // in status A and blocks the unaudit.
        seed("{'npbm_purplan':[{'id':100,'billstatus':'C','islatestversion':true}],'rebm_purplanrevise':[{'id':200,'baseversionid':100,'billstatus':'A'}]}");
        assertEquals(List.of("存在修订中的采购计划单，不允许反审批。"), errors(run("unaudit", "npbm_purplan", load("npbm_purplan", 100))));
    }
}
