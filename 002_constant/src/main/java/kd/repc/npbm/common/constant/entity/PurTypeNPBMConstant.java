package kd.repc.npbm.common.constant.entity;

import kd.scm.bid.common.constant.entity.PurTypeConstant;

/**
 * @Description 采购类型常量类
 *
 */
public class PurTypeNPBMConstant extends PurTypeConstant
{
	/**
	 * 物资采购类型
	 */
	public static final String CONTRACT_TYPE = "contracttype";
}
