// Stand-in for the base bidding module's BidSupplierBackBidEditPlugin (plug-in of the supplier back-bid form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidSupplierBackBidEditPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
