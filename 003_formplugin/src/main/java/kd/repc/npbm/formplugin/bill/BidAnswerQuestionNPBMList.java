/*
 * Maps the form types opened by the inherited answer question list to npbm forms:
 * answerquestion_reco to npbm_answerquestion_rec, projectprocess to npbm_projectprocess, and
 * anything else to null.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidAnswerQuestionListUI;

public class BidAnswerQuestionNPBMList extends BidAnswerQuestionListUI {

    public BidAnswerQuestionNPBMList() {
    }

    @Override
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "answerquestion_reco":
                return "npbm_answerquestion_rec";
            case "projectprocess":
                return "npbm_projectprocess";
            default:
                return null;
        }
    }
}
