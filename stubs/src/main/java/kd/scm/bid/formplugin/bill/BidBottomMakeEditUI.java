// Stand-in for the base bidding module's BidBottomMakeEditUI (plug-in of the bottom-price bill), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidBottomMakeEditUI extends kd.bos.bill.AbstractBillPlugIn {
}
