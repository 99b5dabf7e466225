/*
 * Adds one role identifier constant to the inherited bid permission role constants.
 */
package kd.repc.npbm.common.constant;

import kd.scm.bid.common.constant.BidPermissionRoleConstant;

public class BidPermissionRoleNPBMConstant extends BidPermissionRoleConstant
{
	/**
	 * 招标管理员
	 */
	public static final String BID_ADMIN_ROLE_ID = "/V6OAY0JH+8R";
}
