/*
 * Reuses the inherited bid clarification operation plugin as is, adding no members.
 */
package kd.repc.npbm.opplugin.bill.clarification;

import kd.scm.bid.opplugin.bill.BidClarificaitonOperationPlugin;

public class BidClarificaitonNPBMOperationPlugin extends BidClarificaitonOperationPlugin {
}
