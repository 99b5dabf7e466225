// Stand-in for the host platform's PermissionServiceHelper, with only the members that this project calls.
// The permission service cannot be rebuilt here: the grants are records of perm_userpermission
// (user, entity, permitem, and org; a grant without org holds on every org), the roles are records of
// perm_userrole (user, role), and each question is noted for the client (standin.Client.notes).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Client;
import standin.Store;

public class PermissionServiceHelper {

    private static HasPermOrgResult grants(long userId, String entityNumber, String permItemId) {
        List<DynamicObject> found = Store.select("perm_userpermission", new QFilter[]{
            new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber),
            new QFilter("permitem", "=", permItemId)}, null);
        Set<Long> orgs = new LinkedHashSet<>();
        boolean all = false;
        for (DynamicObject g : found) {
            all |= g.getLong("org") == 0L;
            orgs.add(g.getLong("org"));
        }
        if (all) {
            orgs.clear();
            Store.select("bos_org", null, null).forEach(o -> orgs.add(o.getLong("id")));
        }
        Client.note("permission " + permItemId + " on " + entityNumber + " for user " + userId + ": "
                + (all ? "all orgs" : "orgs " + orgs));
        return new HasPermOrgResult(all, new ArrayList<>(orgs));
    }

    public static List<Long> getAllPermissionOrgs(long userId, String entityNumber, String permItemId) {
        return grants(userId, entityNumber, permItemId).getHasPermOrgs();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewNumber, String appId,
                                                  String entityNumber, String permItemId) {
        return grants(userId, entityNumber, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return grants(userId, entityNumber, permItemId);
    }

    /** 1 when the user holds the permission item on the org, else 0. */
    public static int checkPermission(Long userId, String dimType, Long orgId, String appId, String entityNumber,
                                      String permItemId) {
        HasPermOrgResult r = grants(userId, entityNumber, permItemId);
        return r.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /** The user's roles: the "role" of the user's perm_userrole records. */
    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new LinkedHashSet<>();
        Store.select("perm_userrole", new QFilter[]{new QFilter("user", "=", userId)}, null)
                .forEach(r -> roles.add(r.getString("role")));
        Client.note("roles of user " + userId + ": " + roles);
        return roles;
    }
}
