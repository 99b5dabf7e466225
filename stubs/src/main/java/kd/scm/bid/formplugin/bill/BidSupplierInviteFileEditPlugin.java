// Stand-in for the base bidding module's BidSupplierInviteFileEditPlugin (plug-in of the supplier invitation file form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidSupplierInviteFileEditPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
