/*
 * Reuses the base bid evaluation template list plugin without adding any members.
 */
package kd.repc.npbm.formplugin.basedata;

import kd.scm.bid.formplugin.basedata.BidEvalTemplateListPlugin;

public class BidTemplateMangeNPBMList extends BidEvalTemplateListPlugin {

}
