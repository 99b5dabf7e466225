package kd.repc.npbm.opplugin.bill;

import kd.scm.bid.opplugin.bill.QuestionClarifyOP;

/**
 * 提问据清请求的操作插件
 */
public class QuestionClarifyNPBMOP extends QuestionClarifyOP {
}
