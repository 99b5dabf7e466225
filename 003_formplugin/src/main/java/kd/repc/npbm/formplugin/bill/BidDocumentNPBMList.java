/*
 * Maps two form types to their NPBM form ids for the bid document list. Any other type yields
 * null.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidDocumentListUI;

public class BidDocumentNPBMList extends BidDocumentListUI {

	public String getOpenFormId(String formType) {
		switch (formType) {
		case "biddocument_edit":
			return "npbm_biddocument_edit";
		case "projectprocess":
		    return "npbm_projectprocess";
		}
		return null;
	}
	
}
