/*
 * Inherits all answer file edit behaviour unchanged, adding no overrides.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidAnswerFileEditUI;

public class BidAnswerFileNPBMEditUI extends BidAnswerFileEditUI {

    public BidAnswerFileNPBMEditUI() {
    }

}
