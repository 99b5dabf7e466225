package kd.repc.npbm.formplugin.bill.clarify;

import kd.scm.bid.formplugin.bill.clarify.BidQuestionClarifyAttachmentUI;

/**
 * 投标答疑附件页面
 */
public class BidQuestionClarifyAttachmentNPBMUI extends BidQuestionClarifyAttachmentUI {
}
