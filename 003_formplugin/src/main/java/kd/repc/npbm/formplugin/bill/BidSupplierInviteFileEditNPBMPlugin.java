/*
 * Subclasses the invite-file edit plugin, adding or overriding nothing.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidSupplierInviteFileEditPlugin;

public class BidSupplierInviteFileEditNPBMPlugin extends BidSupplierInviteFileEditPlugin {

}
