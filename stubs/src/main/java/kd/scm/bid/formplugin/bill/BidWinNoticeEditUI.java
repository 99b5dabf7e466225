// Stand-in for the base bidding module's BidWinNoticeEditUI (plug-in of the win-notice bill), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidWinNoticeEditUI extends kd.bos.bill.AbstractBillPlugIn {
}
