// Stand-in for the base bidding module's SystemParamHelper, with only the members that this project calls.
// An app's parameters are its record of bos_sysparam (field "app" holds the app's number).
package kd.scm.bid.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamHelper {

    public static Object getSystemParameterValue(String appNumber, Object orgId, String paramKey) {
        List<DynamicObject> found = Store.select("bos_sysparam", new QFilter[]{new QFilter("app", "=", appNumber)}, null);
        return found.isEmpty() ? null : found.get(0).get(paramKey);
    }
}
