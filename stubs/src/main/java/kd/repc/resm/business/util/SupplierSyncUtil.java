// Stand-in for the base module kd.repc.resm's SupplierSyncUtil, with only the members that this project calls.
package kd.repc.resm.business.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupplierSyncUtil {

    /**
     * Saves each given official supplier (null slots skipped) with a new master-data supplier
     * (bd_supplier, field "syssupplier"), links its registered supplier to it ("officesupplier")
     * and saves the registered suppliers.
     */
    public static void regSupSyncToSupplier(DynamicObject[] regSuppliers, DynamicObject[] suppliers, Set<Long> supplierIds) {
        for (DynamicObject supplier : suppliers) {
            if (supplier == null || !supplierIds.contains(supplier.getLong("id"))) {
                continue;
            }
            DynamicObject sys = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_supplier"));
            sys.set("name", supplier.getString("name"));
            sys.set("number", supplier.getString("number"));
            SaveServiceHelper.save(new DynamicObject[]{sys});
            supplier.set("syssupplier", sys);
            SaveServiceHelper.save(new DynamicObject[]{supplier});
            DynamicObject reg = supplier.getDynamicObject("regsupplier");
            if (reg != null) {
                reg.set("officesupplier", supplier);
            }
        }
        for (DynamicObject reg : regSuppliers) {
            if (reg != null) {
                SaveServiceHelper.save(new DynamicObject[]{reg});
            }
        }
    }
}
