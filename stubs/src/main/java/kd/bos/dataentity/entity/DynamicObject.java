// Stand-in for the host platform's DynamicObject, with only the members that this project calls.
// It needs no schema: any property can be set; a property never set reads as null (the id of a
// record or entry row not yet saved reads as 0), and
// getDynamicObjectCollection gives an empty collection kept on the object. Keys ignore case and
// may be dotted paths through references ("org.id").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The property names that hold a value on this object, as first set. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            if (v instanceof Store.Ref) {
                v = Store.resolve((Store.Ref) v);
                values.put(k, v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && !(head instanceof DynamicObjectCollection) && "id".equalsIgnoreCase(rest)) {
                return head;
            }
        }
        return "id".equals(k) && type != null ? (Object) 0L : null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(k)) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(rest, value);
                return;
            }
            if ("id".equalsIgnoreCase(rest)) {
                set(name.substring(0, dot), value);
                return;
            }
        }
        if ("id".equals(k) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).adopt(type == null ? null : type.entryType(name), this);
        }
        values.put(k, value);
        if (type != null && !(value instanceof DynamicObjectCollection)) {
            type.addProperty(name, null);
        }
    }

    /** A record's or entry row's id reads as 0 until it is given one, as the host's long primary key does. */
    @Override
    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (toLong(v) == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", toLong(v));
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type == null ? null : type.entryType(name), this);
        values.put(key(name), rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "" : type.getName()).append('{');
        String sep = "";
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            sb.append(sep).append(e.getKey()).append('=');
            if (v instanceof DynamicObject) {
                sb.append('#').append(((DynamicObject) v).getPkValue());
            } else if (v instanceof Store.Ref) {
                sb.append('#').append(((Store.Ref) v).id);
            } else {
                sb.append(v);
            }
            sep = ", ";
        }
        return sb.append('}').toString();
    }
}
