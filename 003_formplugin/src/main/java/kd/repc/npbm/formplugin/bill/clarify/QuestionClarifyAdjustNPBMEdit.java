package kd.repc.npbm.formplugin.bill.clarify;

import kd.scm.bid.formplugin.bill.clarify.QuestionClarifyAdjustEdit;

/**
 * 答疑调整单编辑页面
 */
public class QuestionClarifyAdjustNPBMEdit extends QuestionClarifyAdjustEdit {
}
