/*
 * Checks how program contracts are marked used and freed, how a bid decision's status moves as
 * contracts are signed, and how contract bills are found by strategic agreement. seed clears the
 * store and then seeds the same records before each test, so writes in one test do not reach the
 * next. Assertions read results back through BusinessDataServiceHelper, so they see what the
 * service methods saved.
 */
package kd.repc.npbm.business;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.npbm.business.basedata.serviceImpl.EasContractServiceImpl;
import kd.repc.npbm.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.repc.npbm.business.utils.ProgramContractUtils;
import standin.Store;

class ContractUsageTest {

    @BeforeEach
    void seed() {
        Store.clear();
        // Contract 2 is seeded already used and contract 3 is referenced by rebm_eascontractentry
        // 30, which leaves contract 1 as the only one the common filter is expected to return.
        Store.seed("{rebm_programingcontractf7: [{id: 1, isused: '0'}, {id: 2, isused: '1'}, {id: 3, isused: '0'}],"
                + " rebm_eascontractentry: [{id: 30, programcontract: {_entity: 'rebm_programingcontractf7', id: 3}}],"
                + " npbm_purplan: [{id: 40, entryentity: [{id: 41, planstatus: 'unused',"
                + "   contract: {_entity: 'rebm_programingcontractf7', id: 1}}, {id: 42, planstatus: 'unused'}]}],"
                + " npbm_project: [{id: 50, bidsection: [{id: 51, projectentry: [{id: 52,"
                + "   programcontract: {_entity: 'rebm_programingcontractf7', id: 1}}]}]}],"
                + " rebm_eascontractbill: [{id: 60, strategypact: 101}, {id: 61, strategypact: 101}, {id: 62, strategypact: 102}],"
                + " rebm_decision: [{id: 70, billstatus: 'C', bidsection: ["
                + "   {id: 71, supplierentry: [{id: 711, isrecommended: true, supplier: {_entity: 'bd_supplier', id: 8}},"
                + "     {id: 712, isrecommended: false, supplier: {_entity: 'bd_supplier', id: 9}}]},"
                + "   {id: 72, supplierentry: [{id: 721, isrecommended: true, supplier: {_entity: 'bd_supplier', id: 9}}]}]}]}");
    }

    /**
     * Plan rows are loaded by row id as their own entity, npbm_purplan_plandetail, so a status can
     * be read without loading the whole plan.
     */
    private String planStatus(long rowId) {
        return BusinessDataServiceHelper.loadSingle(rowId, "npbm_purplan_plandetail").getString("planstatus");
    }

    @Test
    void projectUsesFrameworkContractsAndFreesThem() {
        assertEquals(1, BusinessDataServiceHelper.load("rebm_programingcontractf7", "id",
                new QFilter[]{ProgramContractUtils.getCommonProgramContractFilter()}).length);

        // Project 50 reaches contract 1 through section 51 and entry 52, so the id array is {1}.
        // Marking it used must also stamp plan row 41 with "project", because that row holds
        // contract 1. Row 42 holds no contract and stays "unused".
        ProgramContractUtils.updateProgramContractStatus(
                ProgramContractUtils.getProgramIdByProjectId(50L).toArray(), "1", "project");
        assertTrue(ProgramContractUtils.checkProgramContractIsUsedById(1L));
        assertEquals("project", planStatus(41L));
        assertEquals("unused", planStatus(42L));
        assertEquals(0, BusinessDataServiceHelper.load("rebm_programingcontractf7", "id",
                new QFilter[]{ProgramContractUtils.getCommonProgramContractFilter()}).length);

        // Freeing by project undoes both effects. Unknown ids give an empty list and false rather
        // than an error.
        ProgramContractUtils.deleteOldUsedByProjectId(50L);
        assertFalse(ProgramContractUtils.checkProgramContractIsUsedById(1L));
        assertEquals("unused", planStatus(41L));
        assertTrue(ProgramContractUtils.getProgramIdByProjectId(999L).isEmpty());
        assertFalse(ProgramContractUtils.checkProgramContractIsUsedById(999L));

        // One plan whose two rows hold two of the contracts passed together: both rows change.
        Store.seed("{npbm_purplan: [{id: 45, entryentity: ["
                + " {id: 46, planstatus: 'unused', contract: {_entity: 'rebm_programingcontractf7', id: 1}},"
                + " {id: 47, planstatus: 'unused', contract: {_entity: 'rebm_programingcontractf7', id: 3}}]}]}");
        ProgramContractUtils.updateProgramContractStatus(new Object[]{1L, 3L}, "1", "project");
        assertEquals("project", planStatus(46L));
        assertEquals("project", planStatus(47L));
    }

    @Test
    void decisionIsSignedContractByContract() {
        // Section 71's recommended supplier 8 is now covered by contract 80, but section 72's
        // recommended supplier 9 is not, so the decision moves from "C" to "R" and not yet to "S".
        BidDecisionServiceImpl.changeStatusByContract(70L, 71L, 8L, 80L);
        assertEquals("R", BusinessDataServiceHelper.loadSingle(70L, "rebm_decision").getString("billstatus"));

        Store.seed("{recon_contractbill: [{id: 80, decisionbillid: 70, decisionsectionid: 71,"
                + " partyb: {_entity: 'bd_supplier', id: 8}}]}");
        // A second contract for the same section and supplier does not stand for supplier 9's.
        Store.seed("{recon_contractbill: [{id: 81, decisionbillid: 70, decisionsectionid: 71,"
                + " partyb: {_entity: 'bd_supplier', id: 8}}]}");
        BidDecisionServiceImpl.changeStatusByContract(70L, 71L, 8L, 81L);
        assertEquals("R", BusinessDataServiceHelper.loadSingle(70L, "rebm_decision").getString("billstatus"));
        // This call covers section 72's recommended supplier 9, with a null contract id, and
        // brings the decision to "S". No contract bill covers supplier 9's non-recommended entry
        // 712, and it is not needed.
        BidDecisionServiceImpl.changeStatusByContract(70L, 72L, 9L, null);
        assertEquals("S", BusinessDataServiceHelper.loadSingle(70L, "rebm_decision").getString("billstatus"));
    }

    @Test
    void contractBillsOfAStrategicAgreement() {
        // Bills 60 and 61 carry agreement 101 and bill 62 carries 102. An agreement with no bills
        // gives an empty result, not null.
        assertEquals(2, new EasContractServiceImpl().getByStrategic(101L).size());
        assertEquals(0, new EasContractServiceImpl().getByStrategic(103L).size());
    }
}
