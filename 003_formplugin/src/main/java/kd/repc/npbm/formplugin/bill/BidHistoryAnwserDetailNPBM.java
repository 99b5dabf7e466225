/*
 * Adds nothing, so the form runs the inherited BidHistoryAnwserDetail behaviour unchanged.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidHistoryAnwserDetail;

public class BidHistoryAnwserDetailNPBM  extends BidHistoryAnwserDetail {
}
