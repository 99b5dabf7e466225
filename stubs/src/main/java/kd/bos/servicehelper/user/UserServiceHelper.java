// Stand-in for the host platform's UserServiceHelper, with only the members that this project calls.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /** The user's main org: the org of the bos_user record. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? 0L : user.getLong("org");
    }

    /** The users' records (bos_user) as maps of the fields asked for. */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Object extra) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject u : BusinessDataServiceHelper.load(userIds.toArray(), EntityMetadataCache.getDataEntityType("bos_user"))) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : fields) {
                m.put(f, u.get(f));
            }
            out.add(m);
        }
        return out;
    }
}
