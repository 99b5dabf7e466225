// Stand-in for the base bidding module's BidDecisionPurDetailEdit (plug-in of the decision purchase-detail form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidDecisionPurDetailEdit extends kd.bos.form.plugin.AbstractFormPlugin {
}
