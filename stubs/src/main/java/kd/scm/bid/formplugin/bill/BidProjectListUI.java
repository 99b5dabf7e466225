// Stand-in for the base bidding module's BidProjectListUI (plug-in of the bid-project list), with only the members
// that this project calls. An operation whose key is a form type opens the form that getOpenFormId gives; the
// holders of the role getBidAdminRoleID names see every project, anyone else the projects that list them as members.
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidProjectListUI extends AbstractListPlugin {

    public String getBidAdminRoleID() {
        return "bid_admin";
    }

    public String getOpenFormId(String formType) {
        return null;
    }

    /** The main orgs chosen in the list's org filter; the user's org until one is chosen. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgs = new ArrayList<>(super.getSelectedMainOrgIds());
        if (orgs.isEmpty()) {
            orgs.add(RequestContext.get().getOrgId());
        }
        return orgs;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String user = RequestContext.get().getUserId();
        if (!PermissionServiceHelper.getRolesByUser(Long.valueOf(user)).contains(getBidAdminRoleID())) {
            e.getQFilters().add(new QFilter("memberentity.user", "=", Long.valueOf(user)));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        OpenForms.open(getView(), getOpenFormId(OpenForms.type(args)));
    }
}
