/*
 * Inherits the answer question record edit behaviour unchanged, with no overrides.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidAnswerQuestionRecoEditUI;

public class BidAnswerQuestionRecoNPBMEditUI extends BidAnswerQuestionRecoEditUI {

    public BidAnswerQuestionRecoNPBMEditUI() {
    }

}
