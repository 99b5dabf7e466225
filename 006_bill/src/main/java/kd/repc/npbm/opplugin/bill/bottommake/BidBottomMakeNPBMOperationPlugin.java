/*
 * Reuses the inherited bid bottom-make operation plugin as is, adding no members.
 */
package kd.repc.npbm.opplugin.bill.bottommake;

import kd.scm.bid.opplugin.bill.BidBottomMakeOperationPlugin;

public class BidBottomMakeNPBMOperationPlugin extends BidBottomMakeOperationPlugin {
}
