package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidInvitationPreviewUI;

/**
 * @Description: 招标邀请函预览界面
 */
public class BidInvitationPreviewNPBMUI extends BidInvitationPreviewUI {
}
