/*
 * Inherits the answer question record list behaviour unchanged, with no overrides.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidAnswerQuestionRecoListUI;

public class BidAnswerQuestionRecoNPBMListUI extends BidAnswerQuestionRecoListUI {

    public BidAnswerQuestionRecoNPBMListUI() {
    }

}
