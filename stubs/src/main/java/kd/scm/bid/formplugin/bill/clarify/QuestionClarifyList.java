// Stand-in for the base bidding module's QuestionClarifyList (plug-in of the clarification list), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill.clarify;

public class QuestionClarifyList extends kd.bos.list.plugin.AbstractListPlugin {
}
