// Stand-in for the base bidding module's SupplierInvitationList (plug-in of the supplier-invitation list), with
// only the members that this project calls. An operation whose key is a form type opens the form that
// getOpenFormId gives; "newdelete" deletes the selected invitations.
package kd.scm.bid.formplugin.bill;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class SupplierInvitationList extends AbstractListPlugin {

    public String getOpenFormId(String formType) {
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String type = OpenForms.type(args);
        OpenForms.open(getView(), getOpenFormId(type));
        if ("newdelete".equals(type)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getView().getEntityId()),
                    ((IListView) getView()).getSelectedRows().getPrimaryKeyValues());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}
