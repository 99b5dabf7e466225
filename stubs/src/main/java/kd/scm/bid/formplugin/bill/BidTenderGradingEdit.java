// Stand-in for the base bidding module's BidTenderGradingEdit (plug-in of the tender grading form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidTenderGradingEdit extends kd.bos.form.plugin.AbstractFormPlugin {
}
