/*
 * Inherits the bid detail query edit plugin unchanged and adds no members.
 */
package kd.repc.npbm.formplugin.report;

import kd.scm.bid.formplugin.report.biddetailquery.BidDetailQueryEdit;

public class BidDetailQueryNPBMEdit extends BidDetailQueryEdit {
}
