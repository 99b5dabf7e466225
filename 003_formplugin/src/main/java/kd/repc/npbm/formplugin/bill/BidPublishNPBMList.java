/*
 * Reuses the base bid publish list, routing only projectprocess to npbm_projectprocess; other keys
 * give null.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidPublishListUI;

/**
 * @Description: 招标文件发放列表插件
 */
public class BidPublishNPBMList extends BidPublishListUI {
	
	public String getOpenFormId(String formType) {
		switch (formType) {
		case "projectprocess":
			return "npbm_projectprocess";
		default:
			return null;
		}
	}
}
