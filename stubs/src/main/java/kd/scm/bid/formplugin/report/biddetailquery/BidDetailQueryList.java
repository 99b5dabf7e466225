// Stand-in for the base bidding module's BidDetailQueryList (plug-in of the bid-detail query report's list), with only the members that this project calls.
package kd.scm.bid.formplugin.report.biddetailquery;

public class BidDetailQueryList extends kd.bos.form.plugin.AbstractFormPlugin {
}
