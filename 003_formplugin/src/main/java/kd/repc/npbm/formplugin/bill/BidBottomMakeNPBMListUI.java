/*
 * Inherits bottom make list behaviour unchanged, adding no overrides.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidBottomMakeListUI;

public class BidBottomMakeNPBMListUI extends BidBottomMakeListUI {

    public BidBottomMakeNPBMListUI() {
    }

}
