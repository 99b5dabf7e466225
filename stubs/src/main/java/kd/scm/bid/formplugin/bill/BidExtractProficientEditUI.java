// Stand-in for the base bidding module's BidExtractProficientEditUI (plug-in of the expert extraction form), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidExtractProficientEditUI extends kd.bos.form.plugin.AbstractFormPlugin {
}
