// Stand-in for the base bidding module's BidTemplateMangeEdit (plug-in of the bid template edit form), with only the members that this project calls.
package kd.scm.bid.formplugin.basedata;

public class BidTemplateMangeEdit extends kd.bos.bill.AbstractBillPlugIn {
}
