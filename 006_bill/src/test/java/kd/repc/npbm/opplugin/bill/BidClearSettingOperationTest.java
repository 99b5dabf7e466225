/*
 * Runs save, delete and saveandquery operations on bid clear settings through Ops and checks the
 * errors and stored rows that result. SETTING is the shared project and section reference
 * fragment. The tests cover three things: the base-column checks; how analysis records are rebuilt
 * on save and dropped on delete; and how changed bounds on a unit price comparison page are
 * written back to the matching setting row with a log entry.
 */
package kd.repc.npbm.opplugin.bill;

import static kd.repc.npbm.opplugin.bill.Ops.errors;
import static kd.repc.npbm.opplugin.bill.Ops.load;
import static kd.repc.npbm.opplugin.bill.Ops.run;
import static kd.repc.npbm.opplugin.bill.Ops.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Bid-clear settings: the base-column checks, the analysis rebuilt on save, bounds written back from a comparison page. */
class BidClearSettingOperationTest {

    private static final String SETTING = "'bidproject':{'_entity':'npbm_project','id':5},'bidsection':{'_entity':'npbm_bidsection','id':6}";

    /**
     * Counts the rows of an entity whose bidclearsettingid equals the setting, querying only ids.
     */
    private static long count(String entity, long setting) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("bidclearsettingid", "=", setting)}).size();
    }

    @Test
    void baseColumnMustLeaveTenderFilesToCompare() {
        // Setting 10 drops the 2 highest and 2 lowest of 4 files; 4 is at least 4, so it is
        // refused. Setting 11 picks the second lowest with only 1 file, which is also refused.
        // Setting 12 drops 1 plus 2, and 3 is below 4, so it passes. The errors come in the order
        // of the settings.
        seed("{'npbm_bidclearsetting':[{'id':10," + SETTING + ",'basecolumn':'average','canclehighestnum':2,'canclelowestnum':2,"
                + "'tenlistbill':[{'fbasedataid':1},{'fbasedataid':2},{'fbasedataid':3},{'fbasedataid':4}]},"
                + "{'id':11," + SETTING + ",'basecolumn':'lower','tenlistbill':[{'fbasedataid':1}]},"
                + "{'id':12," + SETTING + ",'basecolumn':'average','canclehighestnum':1,'canclelowestnum':2,"
                + "'tenlistbill':[{'fbasedataid':1},{'fbasedataid':2},{'fbasedataid':3},{'fbasedataid':4}]}]}");
        assertEquals(List.of("基准列去掉个数大于或等于已选投标文件数，请修改。", "已选投标文件数为1时，基准列不可选择次低价，请修改。"),
                errors(run("save", "npbm_bidclearsetting", load("npbm_bidclearsetting", 10), load("npbm_bidclearsetting", 11),
                        load("npbm_bidclearsetting", 12))));
    }

    @Test
    void saveRefreshesTheReviewAndDropsAnalysisOfRemovedRowsAndDeleteRemovesAll() {
        seed("{'npbm_project':[{'id':5,'name':'项目A'}],'npbm_bidclearsetting':[{'id':10," + SETTING + ",'basecolumn':'lowest',"
                + "'updateflag':true,'setentryrowids':'98','setentry':[{'id':99,'setentry_analysisdime':'sporadicunitprice'}]}],"
                + "'npbm_totalcostcom':[{'bidclearsettingid':10},{'bidclearsettingid':11}],'npbm_indirectratecom':[{'bidclearsettingid':10}]}");
        // Saving setting 10 leaves one review view for it and removes its total cost and indirect
        // rate comparisons. Setting 11's comparison is left untouched.
        kd.bos.entity.operate.result.OperationResult r0 = run("save", "npbm_bidclearsetting", load("npbm_bidclearsetting", 10));
        assertTrue(r0.isSuccess(), r0.toString());
        assertEquals(1, count("npbm_tenbackview", 10));
        assertEquals(0, count("npbm_totalcostcom", 10) + count("npbm_indirectratecom", 10));
        assertEquals(1, count("npbm_totalcostcom", 11));

        // Deleting setting 10 removes its review view and again leaves setting 11's row in place.
        assertTrue(run("delete", "npbm_bidclearsetting", load("npbm_bidclearsetting", 10)).isSuccess());
        assertEquals(0, count("npbm_tenbackview", 10));
        assertEquals(1, count("npbm_totalcostcom", 11));
    }

    @Test
    void changedBoundsOfAComparisonPageAreWrittenToItsSettingRow() {
        seed("{'npbm_bidclearsetting':[{'id':10,'setentry':[{'id':99,'setentry_analysisdime':'listunitprice','setentry_reabiaslowlow':-10,"
                + "'setentry_reasonablelow':-5,'setentry_reasonablehigh':5,'setentry_reabiashighhigh':10}]}]}");
        // The page is tied to setting 10 through bidclearsettingid and to its row 99 through
        // tabentrykey.
        DynamicObject page = new DynamicObject(EntityMetadataCache.getDataEntityType("npbm_unitpricecompare"));
        page.set("tabentrykey", "99");
        page.set("bidclearsettingid", 10L);
        page.set("analysisdime", "listunitprice");
        page.set("reabiaslowlow", new BigDecimal("-10.00"));
        page.set("reasonablelow", new BigDecimal("-5"));
        page.set("reasonablehigh", new BigDecimal("5"));
        page.set("reabiashighhigh", new BigDecimal("10"));
        // These bounds equal the stored ones by value (-10.00 against -10), so they count as
        // unchanged and no log entry is added.
        assertTrue(run("saveandquery", "npbm_unitpricecompare", page).isSuccess());
        assertEquals(0, load("npbm_bidclearsetting", 10).getDynamicObjectCollection("logentry").size());

        // Raising reasonablehigh to 6 writes 6 to setentry_reabiashighlow and keeps -10 in
        // setentry_biaslowhigh. It also adds a log entry for user 1 and stamps bidcleardate.
        page.set("reasonablehigh", new BigDecimal("6"));
        assertTrue(run("saveandquery", "npbm_unitpricecompare", page).isSuccess());
        DynamicObject setting = load("npbm_bidclearsetting", 10);
        DynamicObject row = setting.getDynamicObjectCollection("setentry").get(0);
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("setentry_reabiashighlow")));
        assertEquals(0, new BigDecimal("-10").compareTo(row.getBigDecimal("setentry_biaslowhigh")));
        assertEquals(1L, setting.getDynamicObjectCollection("logentry").get(0).getLong("logentry_bizuser"));
        assertNotNull(setting.getDate("bidcleardate"));
    }
}
