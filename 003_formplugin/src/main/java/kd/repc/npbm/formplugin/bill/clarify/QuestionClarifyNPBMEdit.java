package kd.repc.npbm.formplugin.bill.clarify;

import kd.scm.bid.formplugin.bill.clarify.QuestionClarifyEdit;

/**
 * 答疑单表单插件
 */
public class QuestionClarifyNPBMEdit extends QuestionClarifyEdit {
}
