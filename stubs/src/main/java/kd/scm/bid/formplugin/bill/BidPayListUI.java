// Stand-in for the base bidding module's BidPayListUI (plug-in of the bid-document fee list), with only the members that this project calls:
// the npbm plug-in reuses it unchanged.
package kd.scm.bid.formplugin.bill;

public class BidPayListUI extends kd.bos.list.plugin.AbstractListPlugin {
}
