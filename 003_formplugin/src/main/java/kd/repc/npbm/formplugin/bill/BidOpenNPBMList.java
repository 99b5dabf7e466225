/*
 * Routes the bid opening list's bidopen_proadjust and projectprocess keys to npbm form ids; other
 * keys give null.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidOpenListUI;

public class BidOpenNPBMList  extends BidOpenListUI{

	public String getOpenFormId(String formType) {
		switch (formType) {
		case "bidopen_proadjust":
			return "npbm_bidopen_proadjust";
		case "projectprocess":
			return "npbm_projectprocess";
		}
		return null;
	}
}
