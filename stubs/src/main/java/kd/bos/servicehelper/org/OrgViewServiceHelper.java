// Stand-in for the host platform's OrgViewServiceHelper, with only the members that this project calls.
// An org view is the records of bos_org_structure with its number in "view": each holds an "org",
// its "parent" org in that view, and "isfreeze", "level", "sortcode" and "longnumber".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgViewServiceHelper {

    /** The view's records under the parent org (null: the view's root), passing the filter. */
    public static List<DynamicObject> structure(String viewNumber, Object parentOrgId, QFilter filter, String orderBy) {
        QFilter parent = parentOrgId == null ? new QFilter("parent", "is null", null)
                : new QFilter("parent", "=", parentOrgId);
        return Store.select("bos_org_structure", new QFilter[]{new QFilter("view", "=", viewNumber), parent, filter},
                orderBy);
    }

    public static List<Long> getOVSubordinateOrgs(String viewNumber, long orgId) {
        List<Long> ids = new ArrayList<>();
        structure(viewNumber, orgId, null, null).forEach(s -> ids.add(s.getLong("org")));
        return ids;
    }

    public static boolean existsSubOrg(String viewNumber, Long orgId) {
        return !structure(viewNumber, orgId, null, null).isEmpty();
    }
}
