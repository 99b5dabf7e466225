// Stand-in for the host platform's OrgUnitServiceHelper, with only the members that this project calls.
// An org view is the records of bos_org_structure (see OrgViewServiceHelper).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {

    /** Every org of the view (see OrgViewServiceHelper). */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        Store.select("bos_org_structure", new QFilter[]{new QFilter("view", "=", viewNumber)}, null)
                .forEach(s -> ids.add(s.getLong("org")));
        return ids;
    }

    /** The orgs under the given ones at any depth (see OrgViewUtils), with the given ones when asked. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return kd.scm.bid.business.util.OrgViewUtils.getSubOrgIdIncludeGrand(viewNumber, orgIds, includeSelf, null);
    }

    /** Each org's direct superior in the view; an org without one is left out. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject s : Store.select("bos_org_structure", new QFilter[]{
                new QFilter("view", "=", viewNumber), new QFilter("org", "in", orgIds)}, null)) {
            if (s.getLong("parent") != 0L) {
                parents.put(s.getLong("org"), s.getLong("parent"));
            }
        }
        return parents;
    }

    /** The org's superiors in the view, nearest first (the org itself is not among them). */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> ids = new ArrayList<>();
        Long parent = getDirectSuperiorOrg(viewNumber, List.of(orgId)).get(orgId);
        while (parent != null && !ids.contains(parent)) {
            ids.add(parent);
            parent = getDirectSuperiorOrg(viewNumber, List.of(parent)).get(parent);
        }
        return ids;
    }
}
