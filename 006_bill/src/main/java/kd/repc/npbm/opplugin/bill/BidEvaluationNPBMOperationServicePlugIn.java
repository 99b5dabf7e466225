package kd.repc.npbm.opplugin.bill;

import kd.scm.bid.opplugin.bill.BidEvaluationOperationServicePlugIn;

/**
 * description: 评审报告保存接口
 */
public class BidEvaluationNPBMOperationServicePlugIn extends BidEvaluationOperationServicePlugIn {

}
