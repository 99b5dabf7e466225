/*
 * Overrides the inherited bid document service so that the admin role id is returned as a fixed
 * string.
 */
package kd.repc.npbm.business.bill.serviceImpl;

import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;

public class BidDocumentNPBMServiceImpl extends BidDocumentServiceImpl {
    @Override
    public String getBidAdminRoleID() {
        return "/V6OAY0JH+8R";
    }
}
