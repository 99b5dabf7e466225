/*
 * Supplies the bid-center values that BidCenterOP asks for: a fixed business number per form id, a
 * fixed admin role id and the runtime class.
 */
package kd.repc.npbm.opplugin.bill.bidcenter;

import kd.scm.bid.opplugin.bill.bidcenter.BidCenterOP;

public class BidCenterNPBMOP extends BidCenterOP {
    @Override
    public String getRespBusinessNo(String formId) {
        // Both answer-question forms map to "10", and any other id yields the four-letter string
        // "null", not a null reference.
        switch (formId){
            case"npbm_project":return "01";
            case"npbm_supplierinvitation":return "02";
            case"npbm_biddocument_edit":return "09";
            case"npbm_bidpublish":return "05";
            case"npbm_answerquestion":
            case"npbm_answerquestion_rec":return "10";
            case"npbm_bidopen":return "06";
            case"npbm_bidevaluation":return "07";
            case"npbm_decision":return "08";
            case"npbm_bustalk":return "15";
            default:return "null";
        }
    }

    @Override
    public String getBidAdminRoleID() {
        return "/V6OAY0JH+8R";
    }

    @Override
    public Class getClassFromApp() {
        return this.getClass();
    }
}
