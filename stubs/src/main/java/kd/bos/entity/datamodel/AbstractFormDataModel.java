// Stand-in for the host platform's AbstractFormDataModel, with only the members that this project calls.
// The model of an open form over one DynamicObject. setValue converts the value as the form's
// metadata types the field (a base-data id becomes its record, a combo value text) and, when the
// value changes, tells the listeners synchronously. Check boxes read as false until set.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.FormMeta;
import standin.Values;

public class AbstractFormDataModel implements IDataModel {

    private final FormMeta meta;
    private final MainEntityType type;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> focusRows = new HashMap<>();
    private DynamicObject data;
    private boolean dataChanged;
    private boolean initializing;

    public AbstractFormDataModel(FormMeta meta) {
        this.meta = meta;
        this.type = EntityMetadataCache.getDataEntityType(meta.entity());
        this.data = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Starts a new record with the metadata's defaults and the given values (set without events). */
    public void createNewData(Map<String, Object> defaults) {
        data = new DynamicObject(type);
        meta.defaults(null).forEach((k, v) -> data.set(k, convert(k, v, -1)));
        defaults.forEach((k, v) -> data.set(k, convert(k, v, -1)));
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The includeEntries flag is ignored: this stub keeps the whole record in memory, while on
        // the platform passing true is what makes the returned record carry all its entry rows.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The object that holds the field in this row: the header, or the entry row. */
    private DynamicObject holder(String key, int row) {
        String entry = meta.entryOf.get(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        Object v = h == null ? null : h.get(key);
        return v == null && "checkbox".equals(meta.type(key)) ? Boolean.FALSE : v;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject h = holder(key, row);
        if (h == null) {
            throw new IllegalArgumentException("no row " + row + " for field " + key);
        }
        Object old = h.get(key);
        Object v = convert(key, value, row);
        if (meta.props.containsKey("entry." + key)) {
            v = copyRows(h, key, (DynamicObjectCollection) v);
        }
        h.set(key, v);
        if (initializing
                || !(v instanceof DynamicObjectCollection) && (old == v || old != null && v != null && Values.eq(old, v))) {
            return;
        }
        dataChanged = true;
        int index = meta.entryOf.containsKey(key) ? getEntryEntity(meta.entryOf.get(key)).indexOf(h) : -1;
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicObjectType.DynamicProperty(key,
                meta.props.getProperty("caption." + key)),
                new ChangeData[]{new ChangeData(index, h, old, v)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    /** A multi-value field (its rows an entry of the metadata) takes copies of the rows given; null clears it. */
    private static DynamicObjectCollection copyRows(DynamicObject holder, String key, DynamicObjectCollection given) {
        DynamicObjectCollection rows = new DynamicObjectCollection(holder.getDataEntityType() == null ? null
                : holder.getDataEntityType().entryType(key), holder);
        for (DynamicObject row : given == null ? new DynamicObjectCollection() : given) {
            DynamicObject copy = rows.addNew();
            row.values().forEach(copy::set);
        }
        return rows;
    }

    /** The entity that a base-data field looks up: the one its type names, the one that another field of its row
     *  names (entityfield.<key> of the metadata), or for a multi-value field that of its rows' fbasedataid. */
    public String lookupEntity(String key, int row) {
        String multi = meta.get("entry." + key, "");
        String t = multi.contains("fbasedataid:") ? multi.replaceAll(".*fbasedataid:([^,]*).*", "$1") : meta.type(key);
        String named = meta.get("entityfield." + key, "");
        Object v = named.isEmpty() ? null : getValue(named, row);
        return v != null && !v.toString().isEmpty() ? v.toString() : t.substring(t.indexOf(':') + 1);
    }

    /** A value as the field's type holds it (row: the entry row it goes to, -1 the current one). */
    public Object convert(String key, Object value, int row) {
        String t = meta.type(key);
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (t.startsWith("basedata:")) {
            String entity = lookupEntity(key, row);
            DynamicObject found = BusinessDataServiceHelper.loadSingle(value, entity);
            if (found == null) {
                found = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                found.set("id", DynamicObject.toLong(value));
            }
            return found;
        }
        String text = value.toString().trim();
        switch (t) {
            case "combo":
                return text;
            case "checkbox":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "decimal":
                return text.isEmpty() ? null : new BigDecimal(text);
            case "integer":
                return text.isEmpty() ? null : Integer.valueOf(text);
            case "date":
                DynamicObject holder = new DynamicObject(null);
                holder.set("d", value);
                return holder.getDate("d");
            default:
                return value;
        }
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, meta.entryOf.containsKey(key) ? row : -1);
    }

    /** An entry's rows; a sub-entry (metadata parent.<entry>) gives those of its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = meta.get("parent." + entryKey, "");
        if (!parent.isEmpty()) {
            DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return row == null ? new DynamicObjectCollection() : row.getDynamicObjectCollection(entryKey);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int focus = focusRows.getOrDefault(entryKey, 0);
        return focus < size ? focus : size - 1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = rows.addNew();
        meta.defaults(entryKey).forEach((k, v) -> added.set(k, convert(k, v, rows.size() - 1)));
        focusRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs e = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                new RowDataEntity[]{new RowDataEntity(rows.size() - 1, added)});
        new ArrayList<>(listeners).forEach(l -> l.afterAddRow(e));
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e =
                new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(rows);
        new ArrayList<>(listeners).forEach(l -> l.beforeDeleteRow(e));
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        dataChanged = true;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entryKey);
        }
    }

    /** Values set between beginInit and endInit tell no listener. */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
