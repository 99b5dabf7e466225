// Stand-in for the host platform's ORM, with only the members that this project calls.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return Store.nextId();
    }

    public long genLongId(String entityNumber) {
        return Store.nextId();
    }

    /** Whole records (null filters: all of them), which can be saved back. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        rows.addAll(Store.select(entityName, filters, null));
        return rows;
    }

    public DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }
}
