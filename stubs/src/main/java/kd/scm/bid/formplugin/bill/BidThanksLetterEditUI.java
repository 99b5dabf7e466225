// Stand-in for the base bidding module's BidThanksLetterEditUI (plug-in of the thanks-letter bill), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidThanksLetterEditUI extends kd.bos.bill.AbstractBillPlugIn {
}
