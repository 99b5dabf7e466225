// Stand-in for the base module kd.repc.common's PermissionUtil, with only the members that this project calls:
// it asks the permission service stand-in (kd.bos.servicehelper.permission.PermissionServiceHelper).
package kd.repc.common.util.resm;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtil {

    public static boolean checkPermissionNumber(String permNumber, Long orgId, String appId, String entityNumber) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNumber, permNumber) == 1;
    }

    public static boolean checkPermission(String permItemNumber, long userId, long orgId, String appId,
                                          String entityNumber) {
        return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNumber,
                permItemNumber) == 1;
    }
}
