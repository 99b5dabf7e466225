// Stand-in for the base module's ReDynamicObjectUtil, with only the members that this project calls.
package kd.repc.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ReDynamicObjectUtil {

    /** Copies the field values of one row onto another, all but the primary key. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if (!"id".equals(e.getKey())) {
                target.set(e.getKey(), source.get(e.getKey()));
            }
        }
    }
}
