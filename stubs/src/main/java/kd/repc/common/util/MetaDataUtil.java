// Stand-in for the base module kd.repc.common's MetaDataUtil, with only the members that this project calls.
package kd.repc.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MetaDataUtil {

    /** The entity number of an app's entity: "npbm" and "bidclearsetting" give "npbm_bidclearsetting". */
    public static String getEntityId(String appId, String key) {
        return appId + "_" + key;
    }

    public static DynamicObjectType getDT(String appId, String key) {
        return EntityMetadataCache.getDataEntityType(getEntityId(appId, key));
    }
}
