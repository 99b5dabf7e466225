// Stand-in for the base bidding module's BidAnswerQuestionRecoListUI (plug-in of the answer-question record list), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidAnswerQuestionRecoListUI extends kd.bos.list.plugin.AbstractListPlugin {
}
