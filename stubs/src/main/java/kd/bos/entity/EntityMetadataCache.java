// Stand-in for the host platform's EntityMetadataCache, with only the members that this project calls.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        // Unlike the platform's designed metadata, this stub builds types only from the store's
        // views.
        return TYPES.computeIfAbsent(entityNumber, name -> {
            MainEntityType type = new MainEntityType(name);
            for (String[] view : Store.views().values()) {
                if (view[0].equals(name)) {
                    DynamicObjectType t = type;
                    for (int i = 1; i < view.length; i++) {
                        t = t.entryType(view[i]);
                    }
                }
            }
            return type;
        });
    }
}
