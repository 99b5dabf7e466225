/*
 * Maps the price clarification and project process form types to NPBM form ids for the bid
 * evaluation list, returning null for any other type.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidEvaluationList;

public class BidEvaluationNPBMList extends BidEvaluationList {

    public String getOpenFormId(String formType) {
        switch (formType) {
        case "priceclarify":
            return "npbm_priceclarify";
        case "projectprocess":
            return "npbm_projectprocess";
        }
        return null;
    }

}
