// Stand-in for the base bidding module's OnlineBidEvalList (plug-in of the online-evaluation list), with only the members
// that this project calls: the holders of the role getBidAdminRoleID names see every evaluation, anyone else those of the
// projects that list them as members.
package kd.scm.bid.formplugin.bill;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OnlineBidEvalList extends AbstractListPlugin {

    public String getBidAdminRoleID() {
        return "bid_admin";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String user = RequestContext.get().getUserId();
        if (!PermissionServiceHelper.getRolesByUser(Long.valueOf(user)).contains(getBidAdminRoleID())) {
            e.getQFilters().add(new QFilter("bidproject.memberentity.user", "=", Long.valueOf(user)));
        }
    }
}
