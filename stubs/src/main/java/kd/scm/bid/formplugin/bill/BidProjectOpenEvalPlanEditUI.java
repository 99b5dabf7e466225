// Stand-in for the base bidding module's BidProjectOpenEvalPlanEditUI (plug-in of the open/evaluation plan form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidProjectOpenEvalPlanEditUI extends kd.bos.form.plugin.AbstractFormPlugin {
}
