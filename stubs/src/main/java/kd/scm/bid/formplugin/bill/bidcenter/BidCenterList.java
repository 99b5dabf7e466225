// Stand-in for the base bidding module's BidCenterList (plug-in of the bid-center list), with only the members
// that this project calls: the holders of the role getBidAdminRoleID names see every project, anyone else the
// projects that list them as members.
package kd.scm.bid.formplugin.bill.bidcenter;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidCenterList extends AbstractListPlugin {

    public String getBidAdminRoleID() {
        return "bid_admin";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String user = RequestContext.get().getUserId();
        if (!PermissionServiceHelper.getRolesByUser(Long.valueOf(user)).contains(getBidAdminRoleID())) {
            e.getQFilters().add(new QFilter("memberentity.user", "=", Long.valueOf(user)));
        }
    }
}
