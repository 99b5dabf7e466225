/*
 * Adds three operation key strings, two imports and one sync, to the inherited operation keys.
 */
package kd.repc.npbm.common.constant;

import kd.scm.bid.common.constant.OperationConstant;

public class OperationNPBMConstant extends OperationConstant
{
	/**
	 * 导入EAS项目
	 */
	public static final String IMPEASPROJ = "importeasproject";
	
	/**
	 * 导入框架协议
	 */
	public static final String IMPPROGCON = "importprogramcontract";
	
	/**
	 * 同步至EAS
	 */
	public static final String SYNCTOEAS = "synctoeas";
}
