// Stand-in for the host platform's BusinessDataServiceHelper, with only the members that this project calls.
// It reads and writes the stand-in's one data store; a load gives whole copies of the records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    /**
     * The selectProperties argument is ignored here, and the whole record comes back. The platform
     * loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Store.select(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.find(type, pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int start, int limit) {
        List<DynamicObject> found = Store.select(entityName, filters, orderBy);
        int from = Math.min(Math.max(start, 0), found.size());
        int to = limit < 0 ? found.size() : Math.min(found.size(), from + limit);
        return found.subList(from, to).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Store.find(type, pk);
            if (d != null) {
                found.add(d);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object d : dataEntities) {
            Store.save((DynamicObject) d);
        }
        return dataEntities;
    }
}
