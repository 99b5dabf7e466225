/*
 * Checks two conversions on bidding bills. Pushing decisions to contract bills gives a contract a
 * master-data project only when its decision's section names a purchase project that a
 * repmd_project_f7 record maps. Tender prices on the bid opening and decision forms are split into
 * tax and the amount without tax whenever the rate or price changes. decision() builds the JSON of
 * a decision bill under bid project 200, and assertAmount() reads the first row's value of a
 * field.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

/** A pushed contract linked to its master-data project, and tax split out of tender prices. */
class ContractAndTaxTest extends FormsTestBase {

    /**
     * The sections argument is pasted raw into the section array, so "" yields a decision with no
     * sections.
     */
    private static String decision(long id, String sections) {
        return "{\"id\": " + id + ", \"bidproject\": {\"_entity\": \"npbm_project\", \"id\": 200}, \"bidsection\": [" + sections + "]}";
    }

    @Test
    void pushedContractsTakeTheProjectOfTheirDecisionsSection() {
        Store.seed("{\"npbm_project\": [{\"id\": 200, \"name\": \"项目A\"}], \"repmd_project_f7\": [{\"id\": 880, \"purprojectid\": 301}],"
                + "\"npbm_decision\": [" + decision(500, "") + ", " + decision(501, "{\"decisionid\": 501, \"belongproject\":"
                + " {\"_entity\": \"npbm_purproject\", \"id\": 301}}") + ", " + decision(502, "{\"decisionid\": 502}") + "]}");
        // Decision 500 has no section and 502 has a section without a project. Decision 501's
        // section belongs to purchase project 301, which record 880 maps through purprojectid, so
        // only its contract gets project 880.
        Runner.exec("push npbm_decision recon_contractbill 500,501,502");
        // Contracts are ordered by orginbillid, so the indexes follow decisions 500, 501 and 502.
        List<DynamicObject> contracts = Store.select("recon_contractbill", null, "orginbillid");
        assertEquals(3, contracts.size());
        assertNull(contracts.get(0).get("project"));
        assertEquals(880L, contracts.get(1).getDynamicObject("project").getPkValue());
        assertEquals(501L, contracts.get(1).getLong("orginbillid"));
        assertNull(contracts.get(2).get("project"));
    }

    private static void assertAmount(String expected, String field) {
        // Reads row 0 of the field's entry and compares ignoring scale. A value that is not a
        // BigDecimal fails on the cast.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) form().getModel().getValue(field, 0)), field);
    }

    @Test
    void taxIsSplitOutOfTheFocusedTenderPrice() {
        Store.seed("{\"npbm_bidopen\": [{\"id\": 600, \"bidsection\": [{\"sectionname\": \"A\", \"supplierentry\": [{}]}]}],"
                + "\"npbm_decision\": [" + decision(610, "{\"sectionname\": \"A\", \"supplierentry\": [{}]}") + "]}");
        // A tax-inclusive price of 113 at a rate of 13 gives 113 / 1.13 = 100.00 without tax and
        // 13.00 tax.
        Runner.exec("open npbm_bidopen 600", "setrow supplierentry 1 supplier_tenderprice 113", "selectrows bidsection 1",
                "selectrows supplierentry 1", "setrow supplierentry 1 supplier_taxrate 13");
        assertAmount("13.00", "supplier_pricevat");
        assertAmount("100.00", "supplier_exceptvat");
        // A zero rate leaves no tax, so the amount without tax equals the full 113.
        Runner.exec("setrow supplierentry 1 supplier_taxrate 0");
        assertAmount("0", "supplier_pricevat");
        assertAmount("113", "supplier_exceptvat");
        // On the decision form the rate is entered before the price. The split still comes out as
        // 13.00 and 100.00.
        Runner.exec("open npbm_decision 610", "selectrows bidsection 1", "selectrows supplierentry 1",
                "setrow supplierentry 1 tendertaxrate 13", "setrow supplierentry 1 tenderprice 113");
        assertAmount("13.00", "tendervat");
        assertAmount("100.00", "tenderexceptvat");
        Runner.exec("setrow supplierentry 1 tendertaxrate 0");
        assertAmount("0", "tendervat");
        assertAmount("113", "tenderexceptvat");
    }
}
