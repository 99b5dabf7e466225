/*
 * Reuses the bid center edit plugin, changing only the bid admin role ID to a fixed string.
 */
package kd.repc.npbm.formplugin.bill.bidcenter;

import kd.scm.bid.formplugin.bill.bidcenter.BidCenterEdit;

public class BidCenterNPBMEdit extends BidCenterEdit {

    @Override
    public String getBidAdminRoleID() {
        return "/V6OAY0JH+8R";
    }
}
