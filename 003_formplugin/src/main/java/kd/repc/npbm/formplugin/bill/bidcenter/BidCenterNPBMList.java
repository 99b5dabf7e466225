/*
 * Reuses the bid center list plugin, changing only the bid admin role ID to a fixed string.
 */
package kd.repc.npbm.formplugin.bill.bidcenter;

import kd.scm.bid.formplugin.bill.bidcenter.BidCenterList;

public class BidCenterNPBMList extends BidCenterList {

    @Override
    public String getBidAdminRoleID() {
        return "/V6OAY0JH+8R";
    }
}
