// Stand-in for the supplier module's PermissionUtil, with only the members that this project calls.
// It asks the permission service stand-in for the current user.
package kd.repc.common.util.resm;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtil {

    public static boolean checkPermissionNumber(String permNumber, Long orgId, String appId, String entityNumber) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityNumber, permNumber) == 1;
    }
}
