/*
 * Calls the decision and purchase project services as text commands through Runner and checks what
 * they print and what they store. Before each test the seed is rebuilt: decision 1 of bid project
 * 500, with one section recommending suppliers 7 and 8 and one unsigned section without suppliers,
 * plus a base project and an existing purchase project. The decision tests drive the sign status
 * through contract saves. The project test imports, updates and deletes a purchase project.
 */
package kd.repc.npbm.mservice.bill;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;
import standin.Runner;
import standin.Store;

/** The remote services, called as other apps call them through the host (the runner's call). */
class RemoteBillServiceTest {

    @BeforeEach
    void seed() {
        // Clears the store before seeding so that each test sees only this data.
        Store.clear();
        Store.seed("{rebm_decision: [{id: 1, bidproject: 500, billstatus: 'C', bidsection: ["
                + " {id: 11, sectionname: '标段一', supplierentry: ["
                + "  {id: 111, isrecommended: true, supplier: {_entity: 'resm_official_supplier', id: 7}},"
                + "  {id: 112, isrecommended: true, supplier: {_entity: 'resm_official_supplier', id: 8}}]},"
                + " {id: 12, sectionname: '标段二', signstatus: 'unsign', supplierentry: []}]}],"
                + " bd_project: [{id: 900, number: 'P-01', name: '一期'}],"
                + " rebm_purproject: [{id: 1001, number: 'P-00', name: '旧名称'}]}");
    }

    /** What a call of a service of this package prints. */
    private static String call(String serviceAndArgs) {
        Client.clear();
        Runner.exec("call kd.repc.npbm.mservice.bill." + serviceAndArgs);
        return Client.lines().get(0);
    }

    private DynamicObject decision() {
        return BusinessDataServiceHelper.loadSingle(1L, "rebm_decision");
    }

    @Test
    void decisionSignStatusFollowsContracts() {
        String save = "DecisionBillServiceImpl updateDecisionStatusBySaveContract ";
        // A contract with a supplier the section does not recommend signs none of its suppliers.
        call(save + "500 标段一 9 recon");
        assertEquals("C", decision().getString("billstatus"));
        assertEquals("unsign", decision().getDynamicObjectCollection("bidsection").get(0).getString("signstatus"));
        // Supplier 7 is one of the two recommended suppliers. The call returns true, the section
        // becomes partsigned and the decision becomes R. The same call again changes nothing and
        // returns false.
        assertEquals("[call done] updateDecisionStatusBySaveContract: true", call(save + "500 标段一 7 recon"));
        assertEquals("R", decision().getString("billstatus"));
        assertEquals("partsigned", decision().getDynamicObjectCollection("bidsection").get(0).getString("signstatus"));
        assertTrue(call(save + "500 标段一 7 recon").endsWith("false"));

        // updateDecisionStatus with the same arguments sets the decision back to C and the section
        // back to unsign. A project without a decision (501) returns false.
        call("DecisionBillServiceImpl updateDecisionStatus 500 标段一 7 recon");
        assertEquals("C", decision().getString("billstatus"));
        assertEquals("unsign", decision().getDynamicObjectCollection("bidsection").get(0).getString("signstatus"));
        assertTrue(call(save + "501 标段一 7 recon").endsWith("false"));
    }

    @Test
    void decisionBecomesSignedWhenEverySectionIsSigned() {
        String save = "DecisionBillServiceImpl updateDecisionStatusBySaveContract 500 标段一 ";
        DynamicObject d = decision();
        // Dropping the empty second section leaves one section. Signing 7 and then 8 then signs
        // every section and the decision becomes S; signing 8 again returns false.
        d.getDynamicObjectCollection("bidsection").remove(1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{d});
        call(save + "7 recon");
        assertTrue(call(save + "8 recon").endsWith("true"));
        assertEquals("S", decision().getString("billstatus"));
        assertTrue(call(save + "8 recon").endsWith("false"));
    }

    @Test
    void purchaseProjectsAreImportedUpdatedAndDeletedRemotely() {
        // Import copies base project 900 into a purchase project with the same name.
        assertTrue(call("PurProjectBillServiceImpl importBdProjectById 900 0 rebm ec").contains("success=true"));
        assertTrue(Store.select("rebm_purproject", null, null).stream().anyMatch(p -> "一期".equals(p.getString("name"))));

        call("PurProjectBillServiceImpl updatePurProjectById 1001 rebm ec {\"name\":\"新名称\"}");
        assertEquals("新名称", BusinessDataServiceHelper.loadSingle(1001L, "rebm_purproject").getString("name"));
        call("PurProjectBillServiceImpl updatePurProjectById 1001 rebm ec null");

        // Delete with app bid leaves the project in place; with app rebm it removes it.
        call("PurProjectBillServiceImpl deletePurProjectById 1001 bid ec");
        assertNotNull(BusinessDataServiceHelper.loadSingle(1001L, "rebm_purproject"));
        call("PurProjectBillServiceImpl deletePurProjectById 1001 rebm ec");
        assertNull(BusinessDataServiceHelper.loadSingle(1001L, "rebm_purproject"));
    }
}
