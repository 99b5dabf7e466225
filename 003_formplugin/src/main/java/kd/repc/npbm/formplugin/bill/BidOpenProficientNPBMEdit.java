/*
 * Routes the proficient_f7 and extract_proficient form keys of the base opening form to their npbm
 * form ids; any other key gives null.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidOpenProficientEditUI;

public class BidOpenProficientNPBMEdit extends BidOpenProficientEditUI {
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "proficient_f7":
                return "npbm_proficient_f7";
            case "extract_proficient":
                return "npbm_extract_proficient";
            default:
                return null;
        }
    }
}
