/*
 * Subclasses BidWinNoticeEditUI, adding or overriding nothing.
 */
package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidWinNoticeEditUI;

public class BidWinNoticeNPBMEditUI extends BidWinNoticeEditUI {

}
