/*
 * Tests the purchase plan report over one valid plan whose parent row has three child rows, two of
 * them linked to bid projects with decisions. Opened by command without the licence, the report is
 * refused. Built directly, its search returns the leaf plan rows with a status and day counts, and
 * filters on status and planned project date narrow that result. A row from a plan marked invalid
 * does not appear even when it matches the filters.
 */
package kd.repc.npbm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.report.ReportView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Client;
import standin.FormView;
import standin.Runner;
import standin.Store;

class PurPlanReportTest extends FormsTestBase {

    @BeforeEach
    void seed() {
        // Row 10 is the parent of 11, 12 and 13. Row 11 links to Bid1, whose decision is audited
        // (C). Row 13 links to Bid2, whose decision is still A. Row 12 has no project.
        Store.seed("{\"rebm_purplan\": [{\"id\": 1, \"org\": 300, \"billstatus\": \"C\", \"verstatus\": \"validing\", \"entryentity\": ["
                + "{\"id\": 10, \"planname\": \"parent\", \"planprojectdate\": \"2024-01-02\"},"
                + "{\"id\": 11, \"planname\": \"done\", \"parent\": 10, \"planprojectdate\": \"2024-01-10\", \"decisiondate\": \"2024-02-10\"},"
                + "{\"id\": 12, \"planname\": \"idle\", \"parent\": 10, \"planprojectdate\": \"2024-01-01\", \"decisiondate\": \"2024-01-31\"},"
                + "{\"id\": 13, \"planname\": \"open\", \"parent\": 10, \"planprojectdate\": \"2024-01-05\", \"decisiondate\": \"2024-03-01\"}]}],"
                + "\"rebm_project\": [{\"id\": 21, \"name\": \"Bid1\", \"entitytypeid\": \"rebm_project\", \"billstatus\": \"C\", \"setupdate\": \"2024-01-12\","
                + " \"bidsection\": [{\"projectentry\": [{\"purplanentry\": 11}]}]},"
                + " {\"id\": 22, \"name\": \"Bid2\", \"entitytypeid\": \"rebm_project\", \"billstatus\": \"C\", \"setupdate\": \"2024-01-06\","
                + " \"bidsection\": [{\"projectentry\": [{\"purplanentry\": 13}]}]}],"
                + "\"rebm_decision\": [{\"bidproject\": 21, \"billstatus\": \"C\", \"auditdate\": \"2024-02-05 10:00:00\"},"
                + " {\"bidproject\": 22, \"billstatus\": \"A\", \"auditdate\": \"2024-02-01 10:00:00\"}]}");
    }

    @Test
    void reportIsRefusedWithoutTheLicence() {
        // Opening the report by command without the licence shows the licence tip, records a note
        // that ends in refused, and leaves no form open.
        Runner.exec("report rebm_purplanrpt");
        assertTrue(shown("[cannot open rebm_purplanrpt] 没有地产项目云专业分组许可，请联系管理员"));
        assertTrue(Client.notes().stream().anyMatch(n -> n.contains("rebm_purplanrpt") && n.endsWith("refused")));
        assertNull(form());
    }

    @Test
    void rowsOfLeafPlanRowsWithStatusAndDays() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("rebm_purplanrpt");
        // The report is built with FormView.create rather than with the report command used above.
        ReportView report = (ReportView) FormView.create(p, null);
        DynamicObjectCollection rows = report.search();
        // Parent row 10 is left out because it has child rows. Only the three leaf rows come back,
        // in the order done, open, idle.
        assertEquals(List.of("done", "open", "idle"), rows.stream().map(r -> r.getString("planname")).collect(Collectors.toList()));
        DynamicObject done = rows.get(0);
        assertEquals("onTimeCompletion", done.getString("status"));
        // plantime 32 is the inclusive day count from done's planned project date to its decision
        // date: 31 days apart, plus one. completiontime 25 matches the same inclusive count from
        // Bid1's setup date to its decision's audit date: 24 days apart, plus one.
        assertEquals(32, done.getInt("plantime"));
        assertEquals(25, done.getInt("completiontime"));
        // open's project has no audited decision, so the row has no completion time.
        assertEquals("delayInProgress", rows.get(1).getString("status"));
        assertNull(rows.get(1).get("completiontime"));
        assertEquals("delayNotStart", rows.get(2).getString("status"));
        report.getModel().setValue("statusfilter", "delayNotStart");
        assertEquals(List.of("idle"), report.search().stream().map(r -> r.getString("planname")).collect(Collectors.toList()));
        report.getModel().setValue("statusfilter", null);
        // The date window holds only open's planned project date; done and idle fall outside it.
        report.getModel().setValue("planprojectdatefilter_start", "2024-01-05");
        report.getModel().setValue("planprojectdatefilter_end", "2024-01-09");
        assertEquals(List.of("open"), report.search().stream().map(r -> r.getString("planname")).collect(Collectors.toList()));
        // old open falls inside the same window, but its plan is marked invalid, so the result is
        // unchanged.
        Store.seed("{\"rebm_purplan\": [{\"id\": 2, \"org\": 300, \"billstatus\": \"C\", \"verstatus\": \"invalid\", \"entryentity\": ["
                + "{\"id\": 20, \"planname\": \"old open\", \"planprojectdate\": \"2024-01-06\"}]}]}");
        assertEquals(List.of("open"), report.search().stream().map(r -> r.getString("planname")).collect(Collectors.toList()));
    }
}
