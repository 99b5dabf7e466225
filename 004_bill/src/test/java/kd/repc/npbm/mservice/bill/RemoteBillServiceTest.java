package kd.repc.npbm.mservice.bill;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

class RemoteBillServiceTest {

    @BeforeEach
    void seed() {
        Store.clear();
        Store.seed("{rebm_decision: [{id: 1, bidproject: 500, billstatus: 'C', bidsection: ["
                + " {id: 11, sectionname: '标段一', supplierentry: ["
                + "  {id: 111, isrecommended: true, supplier: {_entity: 'resm_official_supplier', id: 7}},"
                + "  {id: 112, isrecommended: true, supplier: {_entity: 'resm_official_supplier', id: 8}}]},"
                + " {id: 12, sectionname: '标段二', signstatus: 'unsign', supplierentry: []}]}],"
                + " bd_project: [{id: 900, number: 'P-01', name: '一期'}],"
                + " rebm_purproject: [{id: 1001, number: 'P-00', name: '旧名称'}]}");
    }

    private DynamicObject decision() {
        return BusinessDataServiceHelper.loadSingle(1L, "rebm_decision");
    }

    @Test
    void decisionSignStatusFollowsContracts() {
        DecisionBillServiceImpl service = new DecisionBillServiceImpl();
        assertTrue(service.updateDecisionStatusBySaveContract(500L, "标段一", 7L, "recon"));
        assertEquals("R", decision().getString("billstatus"));
        assertEquals("partsigned", decision().getDynamicObjectCollection("bidsection").get(0).getString("signstatus"));
        assertFalse(service.updateDecisionStatusBySaveContract(500L, "标段一", 7L, "recon"));

        service.updateDecisionStatus(500L, "标段一", 7L, "recon");
        assertEquals("C", decision().getString("billstatus"));
        assertEquals("unsign", decision().getDynamicObjectCollection("bidsection").get(0).getString("signstatus"));
        assertFalse(service.updateDecisionStatusBySaveContract(501L, "标段一", 7L, "recon"));
    }

    @Test
    void decisionBecomesSignedWhenEverySectionIsSigned() {
        DecisionBillServiceImpl service = new DecisionBillServiceImpl();
        DynamicObject d = decision();
        d.getDynamicObjectCollection("bidsection").remove(1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{d});
        service.updateDecisionStatusBySaveContract(500L, "标段一", 7L, "recon");
        assertTrue(service.updateDecisionStatusBySaveContract(500L, "标段一", 8L, "recon"));
        assertEquals("S", decision().getString("billstatus"));
        assertFalse(service.updateDecisionStatusBySaveContract(500L, "标段一", 8L, "recon"));
    }

    @Test
    void purchaseProjectsAreImportedUpdatedAndDeletedRemotely() {
        PurProjectBillServiceImpl service = new PurProjectBillServiceImpl();
        Map<String, Object> imported = service.importBdProjectById(900L, 0L, "rebm", "ec");
        assertEquals(true, imported.get("success"));
        assertEquals("一期", BusinessDataServiceHelper.loadSingle(imported.get("id"), "rebm_purproject").getString("name"));

        service.updatePurProjectById(1001L, "rebm", "ec", Map.of("name", "新名称"));
        assertEquals("新名称", BusinessDataServiceHelper.loadSingle(1001L, "rebm_purproject").getString("name"));
        service.updatePurProjectById(1001L, "rebm", "ec", null);

        service.deletePurProjectById(1001L, "bid", "ec");
        assertNotNull(BusinessDataServiceHelper.loadSingle(1001L, "rebm_purproject"));
        service.deletePurProjectById(1001L, "rebm", "ec");
        assertNull(BusinessDataServiceHelper.loadSingle(1001L, "rebm_purproject"));
    }
}
