// Stand-in for the base bidding module's BidAnswerQuestionRecoEditUI (plug-in of the answer-question record edit form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidAnswerQuestionRecoEditUI extends kd.bos.bill.AbstractBillPlugIn {
}
