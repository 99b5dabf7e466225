// Stand-in for the base bidding module's BidInvitationEdit (plug-in of the invitation-letter bill), with only the
// members that this project calls. A new letter lists the suppliers of its bid project (custom param
// bidProjectId) in entry "supplierentry": per section (getSupplierMapByBidProject) for a multi-section project,
// else all of them (getSupplierByBidProject).
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BidInvitationEdit extends AbstractBillPlugIn {

    protected List<DynamicObject> getSupplierByBidProject(Object bidProjectId) {
        return null;
    }

    protected TreeMap<String, List<DynamicObject>> getSupplierMapByBidProject(Object bidProjectId) {
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object projectId = getView().getFormShowParameter().getCustomParam("bidProjectId");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,
                getView().getFormShowParameter().getAppId() + "_project");
        if (project == null) {
            return;
        }
        getModel().setValue("bidproject", project);
        if (project.getBoolean("enablemultisection")) {
            for (Map.Entry<String, List<DynamicObject>> section : getSupplierMapByBidProject(projectId).entrySet()) {
                section.getValue().forEach(s -> addRow(section.getKey(), s));
            }
        } else {
            List<DynamicObject> suppliers = getSupplierByBidProject(projectId);
            if (suppliers != null) {
                suppliers.forEach(s -> addRow(null, s));
            }
        }
    }

    private void addRow(String section, DynamicObject supplier) {
        int row = getModel().createNewEntryRow("supplierentry");
        getModel().setValue("sectionname", section, row);
        getModel().setValue("supplier", supplier, row);
    }
}
