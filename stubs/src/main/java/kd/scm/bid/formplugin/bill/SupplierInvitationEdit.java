// Stand-in for the base bidding module's SupplierInvitationEdit (plug-in of the supplier-invitation bill), with
// only the members that this project calls: carryInfosBySupplier fills a supplier row from the supplier's default
// linkman, as the project's bid-project form does.
package kd.scm.bid.formplugin.bill;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SupplierInvitationEdit extends AbstractBillPlugIn {

    public void carryInfosBySupplier(IDataModel model, Long supplierId, int rowIndex, DynamicObject supplierEntry) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "resm_official_supplier");
        if (supplier == null) {
            return;
        }
        for (DynamicObject link : supplier.getDynamicObjectCollection("entry_linkman")) {
            if (link.getBoolean("isdefault_linkman")) {
                supplierEntry.set("suppliercontact", link.get("contactperson"));
                supplierEntry.set("contactphone", link.get("contactphone"));
                supplierEntry.set("email", link.get("contactemail"));
            }
        }
    }
}
