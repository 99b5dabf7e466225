// Stand-in for the base bidding module's BidDocumentServiceImpl, with only the members that this project calls.
package kd.scm.bid.business.bill.serviceImpl;

public class BidDocumentServiceImpl {

    /** The role of the bid administrators who may handle bid documents. */
    public String getBidAdminRoleID() {
        return "bid_admin";
    }
}
