package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.OnlineBidEvalScoreEdit;

/**
 * @see kd.repc.npbm.formplugin.bill
 * 无标化管理：
 * 在线评标评审类型
 */
public class OnlineBidEvalScoreEditNPBM extends OnlineBidEvalScoreEdit {
}
