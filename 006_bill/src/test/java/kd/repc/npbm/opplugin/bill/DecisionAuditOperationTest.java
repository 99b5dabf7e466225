/*
 * Seeds two official suppliers and three award decisions, each of which recommends supplier 900
 * and not 901. The test then audits and unaudits the decisions one at a time and reads the
 * cooperation status through status(). The sequence shows the status turning '1' on audit. It
 * returns to '0' only once no audited decision still lists the supplier.
 */
package kd.repc.npbm.opplugin.bill;

import static kd.repc.npbm.opplugin.bill.Ops.load;
import static kd.repc.npbm.opplugin.bill.Ops.run;
import static kd.repc.npbm.opplugin.bill.Ops.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Award decisions: audit and unaudit set the cooperation status of the recommended suppliers (DecisionAuditOP). */
class DecisionAuditOperationTest {

    /**
     * Reads teamworkstatus from the second group row of the first org entry. The seed gives each
     * supplier exactly this shape, so get(1) exists.
     */
    private static String status(long supplier) {
        DynamicObject s = load("resm_official_supplier", supplier);
        return s.getDynamicObjectCollection("entry_org").get(0).getDynamicObjectCollection("entry_org_group").get(1)
                .getString("teamworkstatus");
    }

    @Test
    void recommendedSuppliersCooperateOnAuditAndStopWhenNoAuditedDecisionListsThem() {
        String supplier = "'entry_org':[{'entry_org_group':[{'teamworkstatus':'0'},{'teamworkstatus':'0'}]}]";
        String section = "'bidsection':[{'supplierentry':[{'isrecommended':true,'supplier':{'_entity':'resm_official_supplier','id':900}},"
                + "{'isrecommended':false,'supplier':{'_entity':'resm_official_supplier','id':901}}]}]";
        // Decision 10 is unaudited (B) under org 2. Decisions 20 and 30 are already audited (C)
        // under org 1.
        seed("{'bos_org':[{'id':1},{'id':2}],'resm_official_supplier':[{'id':900,'name':'甲'," + supplier + "},{'id':901,'name':'乙'," + supplier + "}],"
                + "'npbm_decision':[{'id':10,'billstatus':'B','entitytypeid':'npbm_decision','org':{'_entity':'bos_org','id':2}," + section + "},"
                + "{'id':20,'billstatus':'C','entitytypeid':'npbm_decision','org':{'_entity':'bos_org','id':1}," + section + "},"
                + "{'id':30,'billstatus':'C','entitytypeid':'npbm_decision','org':{'_entity':'bos_org','id':1}," + section + "}]}");
        assertTrue(run("audit", "npbm_decision", load("npbm_decision", 10)).isSuccess());
        assertEquals("1", status(900));
        assertEquals("0", status(901));
        // The non-recommended supplier 901 gets serviceorg 2, the org of decision 10.
        assertEquals(2L, load("resm_official_supplier", 901).getLong("serviceorg"));

        // Unauditing 20 and then 30 (which goes back to status A) leaves 900 cooperating, because
        // decision 10 still lists it. Only unauditing 10 last returns it to '0'.
        assertTrue(run("unaudit", "npbm_decision", load("npbm_decision", 20)).isSuccess());
        assertEquals("1", status(900));
        assertTrue(run("unaudit", "npbm_decision", load("npbm_decision", 30)).isSuccess());
        assertEquals("A", load("npbm_decision", 30).getString("billstatus"));
        assertEquals("1", status(900));
        assertTrue(run("unaudit", "npbm_decision", load("npbm_decision", 10)).isSuccess());
        assertEquals("0", status(900));
    }
}
