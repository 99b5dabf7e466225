// Stand-in for the base bidding module's OrgViewUtils, with only the members that this project calls.
package kd.scm.bid.business.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import standin.Store;

public class OrgViewUtils {

    /** The orgs below the given ones at every depth (and the given ones), those that pass the filter. */
    public static List<Long> getSubOrgIdIncludeGrand(String orgViewType, List<Long> orgIds, boolean includeSelf,
                                                     QFilter filter) {
        Set<Long> found = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long id : level) {
                for (Long child : OrgViewServiceHelper.getOVSubordinateOrgs(orgViewType, id)) {
                    if (found.add(child)) {
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<Long> kept = new ArrayList<>();
        Store.select("bos_org_structure", new QFilter[]{new QFilter("view", "=", orgViewType),
            new QFilter("org", "in", found), filter}, null).forEach(s -> kept.add(s.getLong("org")));
        return kept;
    }
}
