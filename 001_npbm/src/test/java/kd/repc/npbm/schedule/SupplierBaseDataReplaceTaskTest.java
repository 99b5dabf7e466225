/*
 * Runs the supplier replacement task once and checks which seeded references it moves to official
 * supplier 5001, whose syssupplier is 901. The task gets the current RequestContext and an empty
 * parameter map.
 */
package kd.repc.npbm.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

class SupplierBaseDataReplaceTaskTest {

    /**
     * Returns a supplier row, by position, from the first bidrollsection of the given project.
     */
    private DynamicObject supplierRow(long projectId, int row) {
        return BusinessDataServiceHelper.loadSingle(projectId, "rebm_project").getDynamicObjectCollection("bidrollsection")
                .get(0).getDynamicObjectCollection("supplierentry").get(row);
    }

    @Test
    void supplierReferencesMoveToOfficialSuppliersOfThisAppOnly() {
        Store.clear();
        Store.seed("{resm_official_supplier: [{id: 5001, name: '官方甲', syssupplier: {_entity: 'bd_supplier', id: 901}}],"
                + " rebm_project: ["
                + "  {id: 1, entitytypeid: 'rebm_project', bidrollsection: [{id: 11, supplierentry: ["
                + "    {id: 111, supplier: {_entity: 'bd_supplier', id: 901}},"
                + "    {id: 112, supplier: {_entity: 'bd_supplier', id: 902}},"
                + "    {id: 113, supplier: {_entity: 'bd_supplier', id: 901}, suppliersource: 'bd_supplier'}]}]},"
                + "  {id: 2, entitytypeid: 'bid_project', bidrollsection: [{id: 21, supplierentry: ["
                + "    {id: 211, supplier: {_entity: 'bd_supplier', id: 901}}]}]}],"
                + " rebm_supplierstatistic: [{id: 3, entitytypeid: 'resp_supplierstatistic', supplier: {_entity: 'bd_supplier', id: 901}}]}");

        new SupplierBaseDataReplaceTask().execute(RequestContext.get(), new HashMap<>());

        // Row 111 named supplier 901 with no source. It now names 5001, has source
        // resm_official_supplier, and its suppliername holds the official supplier's name.
        DynamicObject replaced = supplierRow(1L, 0);
        assertEquals(5001L, replaced.getDynamicObject("supplier").getPkValue());
        assertEquals("resm_official_supplier", replaced.getString("suppliersource"));
        assertEquals("官方甲", replaced.getDynamicObject("suppliername").getString("name"));
        // Row 112 keeps 902, which has no official supplier. Row 113 keeps its stated source, and
        // project 2, of entitytypeid bid_project, is untouched. The statistic record moves to 5001
        // despite its resp_supplierstatistic type id.
        assertEquals(902L, supplierRow(1L, 1).getDynamicObject("supplier").getPkValue());
        assertNull(supplierRow(1L, 1).getString("suppliersource"));
        assertEquals("bd_supplier", supplierRow(1L, 2).getString("suppliersource"));
        assertEquals(901L, supplierRow(2L, 0).getDynamicObject("supplier").getPkValue());
        assertEquals(5001L, BusinessDataServiceHelper.loadSingle(3L, "rebm_supplierstatistic")
                .getDynamicObject("supplier").getPkValue());
    }
}
