/*
 * Checks how month and season plans take over unused rows of a higher plan, and how the rows'
 * planstatus follows. Each test starts from year plan 11 of org 100, whose rows 111 and 112 are
 * both unused. monthPlanFrom turns offered rows into a saved month plan. The service's add,
 * delete, addEntry and deleteEntry then move the statuses, which status() reads back row by row.
 */
package kd.repc.npbm.business;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.npbm.business.bill.serviceImpl.PurPlanServiceImpl;
import standin.Store;

class PurPlanServiceTest {

    private final PurPlanServiceImpl service = new PurPlanServiceImpl();

    @BeforeEach
    void seed() {
        Store.clear();
        Store.seed("{npbm_purplan: [{id: 11, org: {_entity: 'bos_org', id: 100}, enumpurtype: 'year', year: '2024',"
                + " billstatus: 'C', entryentity: [{id: 111, planname: '土建总包', planstatus: 'unused',"
                + " planprojectdate: '2024-05-10'}, {id: 112, planname: '景观', planstatus: 'unused',"
                + " planprojectdate: '2024-09-01'}]}]}");
    }

    private String status(long rowId) {
        return BusinessDataServiceHelper.loadSingle(rowId, "npbm_purplan_plandetail").getString("planstatus");
    }

    /**
     * Builds a month-5 plan with plan 11's org and year, fills it with rows that the service
     * creates from the offered rows, and saves it.
     */
    private DynamicObject monthPlanFrom(DynamicObjectCollection rows) {
        DynamicObject plan = new DynamicObject(EntityMetadataCache.getDataEntityType("npbm_purplan"));
        plan.set("org", BusinessDataServiceHelper.loadSingle(11L, "npbm_purplan").get("org"));
        plan.set("enumpurtype", "month");
        plan.set("year", "2024");
        plan.set("month", "5");
        plan.getDynamicObjectCollection("entryentity").addAll(service.createRowsByDynamicObjects(rows));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    @Test
    void monthPlanTakesUnusedYearRowsAndMarksThemUntilItsRowIsRemoved() {
        // Only row 111 is offered, because row 112's planned project date lies outside month 5.
        DynamicObjectCollection rows = service.getSuperUnusedPlan(100L, "month", "2024", "5");
        assertEquals(1, rows.size());
        assertEquals(111L, rows.get(0).getLong("id"));

        DynamicObject plan = monthPlanFrom(rows);
        // A created row keeps the row it came from as parent.
        assertEquals(111L, plan.getDynamicObjectCollection("entryentity").get(0).getLong("parent"));
        // Adding the plan marks row 111 "month", so it is no longer offered, and the month plan is
        // then found by org and period.
        service.add(new DynamicObject[]{plan});
        assertEquals("month", status(111L));
        assertTrue(service.getSuperUnusedPlan(100L, "month", "2024", "5").isEmpty());
        assertEquals(1, service.queryPurPlanByOrgAndDate(100L, "month", "2024", "5").size());

        // Deleting a copy whose rows were cleared still frees row 111.
        DynamicObject edited = service.loadPurPlanById((Long) plan.getPkValue());
        edited.getDynamicObjectCollection("entryentity").clear();
        service.delete(new DynamicObject[]{edited});
        assertEquals("unused", status(111L));
    }

    @Test
    void projectEntryMarksTheWholeChainAndItsRemovalStepsBackOneLevel() {
        DynamicObject plan = monthPlanFrom(service.getSuperUnusedPlan(100L, "month", "2024", "5"));
        service.add(new DynamicObject[]{plan});
        long monthRow = plan.getDynamicObjectCollection("entryentity").get(0).getLong("id");

        // A project entry on the month row marks both it and its parent, row 111, as "project".
        // Deleting the entry moves each back one level: the month row to "unused" and row 111 to
        // "month". Row 112 stays unused.
        service.addEntry(9001L, "project", monthRow);
        assertEquals("project", status(monthRow));
        assertEquals("project", status(111L));

        service.deleteEntry(9001L, "project", monthRow);
        assertEquals("unused", status(monthRow));
        assertEquals("month", status(111L));
        assertEquals("unused", status(112L));
    }

    @Test
    void onlySeasonAndMonthPlansDrawFromHigherPlans() {
        // A year plan has no higher plan. Season "third" gets one row, month 5 maps to season
        // "second", and an org with no plans gets an empty result.
        assertTrue(service.getSuperUnusedPlan(100L, "year", "2024").isEmpty());
        assertEquals(1, service.getSuperUnusedPlan(100L, "season", "2024", "third").size());
        assertEquals("second", service.getSeasonByMonth("5"));
        assertTrue(service.getSuperUnusedPlan(200L, "season", "2024", "third").isEmpty());
    }
}
