package kd.repc.npbm.formplugin.bill.clarify;

import kd.scm.bid.formplugin.bill.clarify.MultipleChoiceQuestionClarifyEdit;

/**
 * 答疑单表单插件
 */
public class MultipleChoiceQuestionClarifyNPBMEdit extends MultipleChoiceQuestionClarifyEdit {
}
