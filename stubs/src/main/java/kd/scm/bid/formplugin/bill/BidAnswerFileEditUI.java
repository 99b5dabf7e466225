// Stand-in for the base bidding module's BidAnswerFileEditUI (plug-in of the answer-file form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidAnswerFileEditUI extends kd.bos.form.plugin.AbstractFormPlugin {
}
