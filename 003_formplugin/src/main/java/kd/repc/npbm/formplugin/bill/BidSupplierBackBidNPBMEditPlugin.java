/*
 * Subclasses the bid back-bid edit plugin, adding or overriding nothing.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidSupplierBackBidEditPlugin;

public class BidSupplierBackBidNPBMEditPlugin extends BidSupplierBackBidEditPlugin {

}
