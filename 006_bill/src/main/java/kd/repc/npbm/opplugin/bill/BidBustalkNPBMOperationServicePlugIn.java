/*
 * Reuses the inherited bid operation plugin unchanged, except that getAppId reports "npbm" as the
 * application id.
 */
package kd.repc.npbm.opplugin.bill;

import kd.scm.bid.opplugin.bill.BidBustalkOperationServicePlugIn;

public class BidBustalkNPBMOperationServicePlugIn extends BidBustalkOperationServicePlugIn {
	@Override
	public String getAppId() {
		return "npbm";
	}
}
