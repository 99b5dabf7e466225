/*
 * Extends the supplier file edit UI with a form-id lookup.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidSupplierFileEditUI;

public class BidSupplierFileNPBMEditUI extends BidSupplierFileEditUI {

    /**
     * "bidding" and "mytender" map to "resp_" form ids; other values give null.
     */
    public String getOpenFormId(String formType) {
        switch (formType){
            case "bidding":
                return "resp_bidding";
            case "mytender":
                return "resp_mytender";
            default:
                return null;
        }
    }


}
