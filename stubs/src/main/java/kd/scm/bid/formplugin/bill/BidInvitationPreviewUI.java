// Stand-in for the base bidding module's BidInvitationPreviewUI (plug-in of the invitation-letter preview), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidInvitationPreviewUI extends kd.bos.form.plugin.AbstractFormPlugin {
}
