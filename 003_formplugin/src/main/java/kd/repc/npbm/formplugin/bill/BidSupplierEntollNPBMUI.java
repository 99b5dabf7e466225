/*
 * Subclasses BidSupplierEntollUI, adding or overriding nothing.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidSupplierEntollUI;

public class BidSupplierEntollNPBMUI extends BidSupplierEntollUI {
}
