// Stand-in for the host platform's DynamicObjectType, with only the members that this project calls.
// Schema-less: a type learns its properties as they are set and its entries as they are used.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DynamicObjectType parent;
    protected final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    protected final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        result.addAll(properties.values());
        return result;
    }

    public synchronized IDataEntityProperty getProperty(String propertyName) {
        return propertyName == null ? null : properties.get(propertyName.toLowerCase(Locale.ROOT));
    }

    public Object getJsonSerializerProperties() {
        return getProperties();
    }

    /** Registers a property (the first name given wins); a caption may be given later. */
    public synchronized void addProperty(String propertyName, String caption) {
        String key = propertyName.toLowerCase(Locale.ROOT);
        IDataEntityProperty old = properties.get(key);
        if (old == null || caption != null) {
            properties.put(key, new DynamicProperty(old == null ? propertyName : old.getName(),
                    caption != null ? caption : null));
        }
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && entries.containsKey(key.toLowerCase(Locale.ROOT));
    }

    /** The row type of the entry (or sub-entry) with this key, made on first use. */
    public synchronized DynamicObjectType entryType(String key) {
        return entries.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> newEntryType(key));
    }

    /** The entry (or sub-entry at any depth) with this key, or null. */
    public synchronized DynamicObjectType findEntry(String key) {
        DynamicObjectType found = entries.get(key.toLowerCase(Locale.ROOT));
        for (DynamicObjectType e : entries.values()) {
            if (found == null) {
                found = e.findEntry(key);
            }
        }
        return found;
    }

    protected DynamicObjectType newEntryType(String key) {
        return new DynamicObjectType(key, this);
    }

    /** The main type that this type belongs to: itself for a main type. */
    public DynamicObjectType getRootType() {
        return parent == null ? this : parent.getRootType();
    }

    @Override
    public String toString() {
        return name;
    }

    /** A property of a dynamic object: its name and caption. */
    public static class DynamicProperty implements IDataEntityProperty {
        private final String name;
        private final String caption;

        public DynamicProperty(String name, String caption) {
            this.name = name;
            this.caption = caption;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public LocaleString getDisplayName() {
            return new LocaleString(caption == null ? name : caption);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
