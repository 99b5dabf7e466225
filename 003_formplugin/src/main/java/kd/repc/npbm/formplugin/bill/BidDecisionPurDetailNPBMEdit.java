/*
 * Reuses the inherited purchase detail edit behaviour unchanged, declaring no members of its own.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidDecisionPurDetailEdit;

public class BidDecisionPurDetailNPBMEdit extends BidDecisionPurDetailEdit {
}
