package kd.repc.npbm.formplugin.bill.clarify;

import kd.scm.bid.formplugin.bill.clarify.QuestionClarifyList;

/**
 * 答疑单列表插件
 */
public class QuestionClarifyNPBMList extends QuestionClarifyList {
}
