// Stand-in for the host platform's OrgUnitServiceHelper, with only the members that this project calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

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
}
