// Stand-in for the host platform's EntityType (a bill's or an entry's type), with only the members that this project calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    public void registerSimpleProperty(kd.bos.entity.property.DecimalProp prop) {
        addProperty(prop.getName(), prop.getDisplayName() == null ? null : prop.getDisplayName().toString());
    }

    @Override
    protected DynamicObjectType newEntryType(String key) {
        return new EntityType(key, this);
    }
}
