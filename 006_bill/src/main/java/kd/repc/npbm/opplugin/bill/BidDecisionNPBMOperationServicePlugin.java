/*
 * Adds nothing to the inherited decision operation plugin, so all of its behaviour comes from the
 * superclass.
 */
package kd.repc.npbm.opplugin.bill;

import kd.scm.bid.opplugin.bill.BidDecisionOperationServicePlugin;

public class BidDecisionNPBMOperationServicePlugin extends BidDecisionOperationServicePlugin {

}
