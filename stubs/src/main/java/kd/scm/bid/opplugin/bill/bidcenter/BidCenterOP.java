// Stand-in for the base bidding module's BidCenterOP (the bid-centre operation plug-in), with only the members that this project calls.
// Subclasses name the business number of each form, the bid admin role and their own class.
package kd.scm.bid.opplugin.bill.bidcenter;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class BidCenterOP extends AbstractOperationServicePlugIn {

    public String getRespBusinessNo(String formId) {
        return null;
    }

    public String getBidAdminRoleID() {
        return null;
    }

    public Class getClassFromApp() {
        return BidCenterOP.class;
    }
}
