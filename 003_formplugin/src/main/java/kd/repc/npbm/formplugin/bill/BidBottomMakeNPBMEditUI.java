/*
 * Inherits bottom make edit behaviour unchanged, adding no overrides.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidBottomMakeEditUI;

public class BidBottomMakeNPBMEditUI extends BidBottomMakeEditUI {

    public BidBottomMakeNPBMEditUI() {
    }

}
