// Stand-in for the base bidding module's SystemParamHelper, with only the members that this project calls.
// An app's parameters are its record of bos_sysparam (field "app" holds the app's number, the other
// fields are the parameters); a record with an "org" holds for that org only, one without for every org.
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamHelper {

    public static Object getSystemParameterValue(String appNumber, Object orgId, String paramKey) {
        DynamicObject found = null;
        for (DynamicObject p : Store.select("bos_sysparam", new QFilter[]{new QFilter("app", "=", appNumber)}, null)) {
            if (p.get("org") == null ? found == null : orgId != null && p.getLong("org") == DynamicObject.toLong(orgId)) {
                found = p;
            }
        }
        return found == null ? null : found.get(paramKey);
    }

    public static boolean getSystemParameter(String appNumber, long orgId, String paramKey) {
        Object value = getSystemParameterValue(appNumber, orgId, paramKey);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
