/*
 * Subclasses BidThanksLetterEditUI, adding or overriding nothing.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidThanksLetterEditUI;

public class BidThanksLetterNPBMEditUI extends BidThanksLetterEditUI {

}
