// Stand-in for the base bidding module's SystemParamHelper, with only the members that this project calls.
// App parameters are records of entity "bos_sysparam" in the data store: app, key, value and
// optionally org (a record without org holds for every org).
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamHelper {

    public static Object getSystemParameterValue(String appNumber, Object orgId, String paramKey) {
        DynamicObject found = null;
        for (DynamicObject p : BusinessDataServiceHelper.load("bos_sysparam", "app,key,value,org", new QFilter[]{
                new QFilter("app", "=", appNumber), new QFilter("key", "=", paramKey)})) {
            if (p.get("org") == null ? found == null : orgId != null && p.getLong("org") == DynamicObject.toLong(orgId)) {
                found = p;
            }
        }
        return found == null ? null : found.get("value");
    }

    public static boolean getSystemParameter(String appNumber, long orgId, String paramKey) {
        Object value = getSystemParameterValue(appNumber, orgId, paramKey);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
