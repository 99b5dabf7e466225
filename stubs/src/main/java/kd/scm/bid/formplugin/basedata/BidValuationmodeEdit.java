// Stand-in for the base bidding module's BidValuationmodeEdit (plug-in of the valuation-mode edit form), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

public class BidValuationmodeEdit extends kd.bos.bill.AbstractBillPlugIn {
}
