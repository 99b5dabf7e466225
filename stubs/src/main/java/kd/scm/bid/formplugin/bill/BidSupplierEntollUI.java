// Stand-in for the base bidding module's BidSupplierEntollUI (plug-in of the supplier enrolment form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidSupplierEntollUI extends kd.bos.form.plugin.AbstractFormPlugin {
}
