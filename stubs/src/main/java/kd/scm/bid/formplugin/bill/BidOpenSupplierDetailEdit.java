// Stand-in for the base bidding module's BidOpenSupplierDetailEdit (plug-in of the bid-open supplier detail form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidOpenSupplierDetailEdit extends kd.bos.form.plugin.AbstractFormPlugin {
}
