/*
 * Adds nothing to the inherited invitation operation plugin, so all of its behaviour comes from
 * the superclass.
 */
package kd.repc.npbm.opplugin.bill;

import kd.scm.bid.opplugin.bill.BidInvitationOperateServicePlugIn;

public class BidInvitationNPBMOperateServicePlugIn extends BidInvitationOperateServicePlugIn {

}
