// Stand-in for the base bidding module's BidBottomMakeListUI (plug-in of the bottom-price list), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidBottomMakeListUI extends kd.bos.list.plugin.AbstractListPlugin {
}
