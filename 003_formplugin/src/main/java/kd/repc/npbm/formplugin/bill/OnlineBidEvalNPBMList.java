/*
 * Reuses the online bid evaluation list and overrides only the bid administrator role ID it
 * returns.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.OnlineBidEvalList;

/**
 * @see kd.repc.npbm.formplugin.bill
 * 在线评标（无标化管理）
 */
public class OnlineBidEvalNPBMList extends OnlineBidEvalList {
    public String getBidAdminRoleID(){
        return "/V6OAY0JH+8R";
    }
}
