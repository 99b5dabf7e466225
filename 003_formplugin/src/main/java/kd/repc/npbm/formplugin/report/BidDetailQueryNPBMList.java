/*
 * Inherits the bid detail query list plugin unchanged and adds no members.
 */
package kd.repc.npbm.formplugin.report;

import kd.scm.bid.formplugin.report.biddetailquery.BidDetailQueryList;

public class BidDetailQueryNPBMList extends BidDetailQueryList {
}
