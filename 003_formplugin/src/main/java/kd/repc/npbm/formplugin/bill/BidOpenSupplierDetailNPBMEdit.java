/*
 * Uses the base supplier detail edit form's behaviour unchanged.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidOpenSupplierDetailEdit;

public class BidOpenSupplierDetailNPBMEdit extends BidOpenSupplierDetailEdit {
}
