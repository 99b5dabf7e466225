/*
 * Reuses the inherited edit form behaviour unchanged, declaring no members of its own.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidExtractProficientEditUI;

public class BidExtractProficientNPBMEditUI extends BidExtractProficientEditUI {
}
