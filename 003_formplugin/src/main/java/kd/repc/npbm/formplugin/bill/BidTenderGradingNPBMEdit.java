/*
 * Subclasses BidTenderGradingEdit, adding or overriding nothing.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidTenderGradingEdit;

public class BidTenderGradingNPBMEdit extends BidTenderGradingEdit {

}
