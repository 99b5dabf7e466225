// Stand-in for the host platform's OrgUnitServiceHelper, with only the members that this project calls.
// Organisations are the data store's "bos_org" records; an org's superior is its "parent".
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** Each org's direct superior in the view; an org without one is left out. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            if (org != null && org.getLong("parent") != 0L) {
                parents.put(orgId, org.getLong("parent"));
            }
        }
        return parents;
    }
}
