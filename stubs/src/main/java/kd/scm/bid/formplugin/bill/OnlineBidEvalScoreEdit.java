// Stand-in for the base bidding module's OnlineBidEvalScoreEdit (plug-in of the online evaluation score form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class OnlineBidEvalScoreEdit extends kd.bos.form.plugin.AbstractFormPlugin {
}
