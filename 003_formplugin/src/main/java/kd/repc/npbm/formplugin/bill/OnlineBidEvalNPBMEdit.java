/*
 * Extends online bid evaluation editing: it sends the onlinebidevalscore form type to
 * npbm_onlinebidevalscore and returns null for every other type.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.OnlineBidEvalEdit;

/**
 * @see kd.repc.npbm.formplugin.bill
 * 无标化管理在线评标插件
 */
public class OnlineBidEvalNPBMEdit extends OnlineBidEvalEdit {
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "onlinebidevalscore": {
                return "npbm_onlinebidevalscore";
            }
        }
        return null;
    }
}
