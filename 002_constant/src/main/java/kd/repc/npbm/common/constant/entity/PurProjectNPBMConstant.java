package kd.repc.npbm.common.constant.entity;

import kd.scm.bid.common.constant.entity.PurProjectConstant;

/**
 * @Description 采购项目常量类
 *
 */
public class PurProjectNPBMConstant extends PurProjectConstant
{
	/**
	 * 备注
	 */
	public static final String COMMENT = "comment";
	
	/**
	 * EAS项目（当前项目）
	 */
	public static final String EAS_CURPROJECT = "eascurproject";
	
	/**
	 * 所属成本中心
	 */
	public static final String BELONG_COSTCENTER = "belongcostcenter";
}
