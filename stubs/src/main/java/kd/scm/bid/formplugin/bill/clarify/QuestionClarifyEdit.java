// Stand-in for the base bidding module's QuestionClarifyEdit (plug-in of the clarification bill), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill.clarify;

public class QuestionClarifyEdit extends kd.bos.bill.AbstractBillPlugIn {
}
