/*
 * Customizes the duty filter list with a fixed bid admin role id and fixed business codes for npbm
 * forms. Both are supplied through overrides of DutyFilterList methods.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.DutyFilterList;

public class DutyFilterListNPBM extends DutyFilterList {

    /**
     * Returns a constant role id rather than looking one up.
     */
    @Override
    public String getBidAdminRoleID() {
        return "/V6OAY0JH+8R";
    }

    /**
     *@description： 根据单据标识返回业务编码
     */
    @Override
    public String getRespBusinessNo(String formId) {
        // Each listed npbm form id maps to its own fixed two-digit code, not in list order. For
        // example, "npbm_biddocument_edit" gives "09" and "npbm_bidpublish" gives "05". Unlisted
        // ids fall to the default branch.
        switch (formId){
            case "npbm_project":
                return "01";
            case "npbm_supplierinvitation":
                return "02";
            case "npbm_biddocument_edit":
                return "09";
            case "npbm_bidpublish":
                return "05";
            case "npbm_answerquestion":
                return "10";
            case "npbm_bidopen":
                return "06";
            case "npbm_bidevaluation":
                return "07";
            case "npbm_decision":
                return "08";
            case "npbm_bustalk":
                return "15";
            case "npbm_clarificaiton":
                return "18";
            case "npbm_bottom_make":
                return "19";
            default:
                return "null";
        }
    }


}
