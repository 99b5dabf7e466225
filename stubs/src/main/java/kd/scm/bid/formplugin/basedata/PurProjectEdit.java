// Stand-in for the base bidding module's PurProjectEdit (plug-in of the purchase-project edit form), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurProjectEdit extends AbstractBillPlugIn {

    /** The org that holds the control unit of the org: the org itself or the nearest parent marked iscu. */
    public Object getOrgHasCuByOrgId(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null && !org.getBoolean("iscu")) {
            DynamicObject parent = org.getDynamicObject("parent");
            org = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bos_org");
        }
        return org;
    }
}
