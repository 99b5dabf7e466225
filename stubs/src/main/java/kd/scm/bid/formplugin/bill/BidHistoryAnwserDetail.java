// Stand-in for the base bidding module's BidHistoryAnwserDetail (plug-in of the history answer detail form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidHistoryAnwserDetail extends kd.bos.form.plugin.AbstractFormPlugin {
}
