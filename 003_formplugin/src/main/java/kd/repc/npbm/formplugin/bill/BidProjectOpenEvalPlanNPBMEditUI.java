/*
 * Uses the base open and evaluation plan edit form unchanged.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidProjectOpenEvalPlanEditUI;

public class BidProjectOpenEvalPlanNPBMEditUI extends BidProjectOpenEvalPlanEditUI {
}
