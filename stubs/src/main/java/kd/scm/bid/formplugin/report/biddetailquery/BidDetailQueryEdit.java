// Stand-in for the base bidding module's BidDetailQueryEdit (plug-in of the bid-detail query report form), with only the members that this project calls.
package kd.scm.bid.formplugin.report.biddetailquery;

public class BidDetailQueryEdit extends kd.bos.form.plugin.AbstractFormPlugin {
}
