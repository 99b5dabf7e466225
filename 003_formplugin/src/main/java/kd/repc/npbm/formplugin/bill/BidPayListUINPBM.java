package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.BidPayListUI;

/**
 * @Description: 招标文件费列表插件
 */
public class BidPayListUINPBM extends BidPayListUI {
}
