/*
 * Reuses the base bid template management edit plugin without adding any behavior.
 */
package kd.repc.npbm.formplugin.basedata;

import kd.scm.bid.formplugin.basedata.BidTemplateMangeEdit;

public class BidTemplateMangeNPBMEdit extends BidTemplateMangeEdit {

}
