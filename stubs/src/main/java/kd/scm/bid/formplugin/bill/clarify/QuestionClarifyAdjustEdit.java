// Stand-in for the base bidding module's QuestionClarifyAdjustEdit (plug-in of the clarification adjustment bill), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill.clarify;

public class QuestionClarifyAdjustEdit extends kd.bos.bill.AbstractBillPlugIn {
}
