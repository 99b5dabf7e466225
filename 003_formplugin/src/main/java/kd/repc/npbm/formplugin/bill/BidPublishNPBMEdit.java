/*
 * Reuses the base bid publish edit form, returning one fixed id from getDecideWay.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidPublishEditUI;

/**
 * @Description: 招标文件发放编辑界面
 */
public class BidPublishNPBMEdit extends BidPublishEditUI {
	
	public Long getDecideWay() {
		return 500440646276878336L;
	}

}
