// Stand-in for the base bidding module's ListPriceComparison (plug-in of the supplier quotation comparison), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class ListPriceComparison extends kd.bos.form.plugin.AbstractFormPlugin {
}
