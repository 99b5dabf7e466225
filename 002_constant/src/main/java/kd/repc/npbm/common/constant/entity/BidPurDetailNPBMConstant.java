package kd.repc.npbm.common.constant.entity;

import kd.scm.bid.common.constant.entity.BidPurDetailConstant;

/**
 * 采购项目明细
 *
 */
public class BidPurDetailNPBMConstant extends BidPurDetailConstant 
{
	/**
	 * 框架合同
	 */
	public final static String PURDETAIL_PROGRAM_CON = "programcontract";	
}
