package kd.repc.npbm.formplugin.bill;

import kd.scm.bid.formplugin.bill.ListPriceComparison;

/**
 * @see kd.repc.npbm.formplugin.bill
 * 供应商报价单比较表（无标化管理）
 */
public class ListPriceComparisonNPBM extends ListPriceComparison {
}
