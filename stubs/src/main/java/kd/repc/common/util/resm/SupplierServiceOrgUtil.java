// Stand-in for the base module kd.repc.common's SupplierServiceOrgUtil, with only the members that this project calls.
package kd.repc.common.util.resm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupplierServiceOrgUtil {

    /** Makes the org the service org ("serviceorg") of the supplier record of the given entity. */
    public static void updateServiceOrg(Object orgId, Object supplierId, Object extra, String supplierEntityNumber) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supplierEntityNumber);
        if (supplier != null) {
            supplier.set("serviceorg", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
            SaveServiceHelper.update(supplier);
        }
    }
}
