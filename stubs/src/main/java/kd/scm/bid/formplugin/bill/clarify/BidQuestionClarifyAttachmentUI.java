// Stand-in for the base bidding module's BidQuestionClarifyAttachmentUI (plug-in of the clarification attachment page), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill.clarify;

public class BidQuestionClarifyAttachmentUI extends kd.bos.form.plugin.AbstractFormPlugin {
}
