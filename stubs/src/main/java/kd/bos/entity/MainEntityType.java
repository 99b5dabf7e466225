// Stand-in for the host platform's MainEntityType, with only the members that this project calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType implements Cloneable {

    public MainEntityType(String name) {
        super(name, null);
    }

    /** The entries and sub-entries by key; asking for an entry that was never used makes its type. */
    public Map<String, EntityType> getAllEntities() {
        MainEntityType self = this;
        Map<String, EntityType> all = new LinkedHashMap<String, EntityType>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EntityType get(Object key) {
                if (key == null) {
                    return null;
                }
                DynamicObjectType found = self.findEntry(key.toString());
                return (EntityType) (found != null ? found : self.entryType(key.toString()));
            }
        };
        synchronized (this) {
            for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
                all.put(e.getKey(), (EntityType) e.getValue());
            }
        }
        return all;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        synchronized (this) {
            copy.properties.putAll(properties);
            for (Map.Entry<String, DynamicObjectType> e : entries.entrySet()) {
                EntityType entry = (EntityType) copy.entryType(e.getKey());
                for (var p : e.getValue().getProperties()) {
                    entry.addProperty(p.getName(), p.getDisplayName().toString());
                }
            }
        }
        return copy;
    }

    public void createPropIndexsNoCache() {
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The app is the entity number's prefix: "npbm" for "npbm_purplan". */
    public String getAppId() {
        String name = getName();
        int i = name.indexOf('_');
        return i < 0 ? name : name.substring(0, i).toLowerCase(Locale.ROOT);
    }

    /** The entity number (a conversion plug-in finds its target bills by it). */
    @Override
    public String toString() {
        return getName();
    }
}
