/*
 * Maps the expert grading form type to its NPBM form id. Every other type yields null.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidEvaluationEdit;

public class BidEvaluationNPBMEdit extends BidEvaluationEdit {

	public String getOpenFormId(String formType) {
		switch (formType) {
		case "expertgrading":
			return "npbm_expertgrading";
		default:
			return null;
		}
	}

}
