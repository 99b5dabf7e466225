package kd.repc.npbm.opplugin.bill.clarify;

import kd.scm.bid.opplugin.bill.clarify.MultiQuestionClarifyOP;

/**
 * description: 多轮质疑类型继承
 *
 */
public class MultiQuestionClarifyNPBMOP extends MultiQuestionClarifyOP {
}
