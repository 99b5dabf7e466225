package kd.repc.npbm.common.constant.entity;

import kd.scm.bid.common.constant.entity.BidProjectConstant;

/**
 * 采购项目
 *
 */
public class BidProjectNPBMConstant extends BidProjectConstant {
	/**
	 * 设计图纸完成时间
	 */
	public final static String NPBM_DESIGNDRAWINGENDDATE = "designdrawingenddate";	
}
