// Part of the host stand-in: the one in-memory data store (entity name -> records) behind the host's
// data services. A load hands out copies (entry rows in seq order); a save writes copies back and
// gives new records and entry rows ids from one sequence. A reference to another record is kept as
// its entity and id and read from the store when it is first used. A type that reads the records of
// a table shared with another entity learns the fields written under the other name.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {

    /** A stored reference to a record of another (or the same) entity. */
    public static final class Ref {
        public final String entity;
        public final long id;

        Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }
    }

    /** The values of one path read through an entry that is not joined: a filter takes any of them. */
    public static final class Multi extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, String[]> VIEWS = new HashMap<>();
    /** The field in which a view's rows carry their bill as a reference, where the view names one. */
    private static final Map<String, String> VIEW_BILLS = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1_000_000L);
    /** Entities whose records are kept with another entity's (standin/tables.properties: entity=entity). */
    private static final java.util.Properties SHARED = props("standin/tables.properties");
    /** Base-data fields that the saving code fills with ids (standin/refs.properties: table.field=entity). */
    private static final java.util.Properties REFS = props("standin/refs.properties");

    static {
        java.util.Properties views = props("entity-views.properties");
        for (String view : views.stringPropertyNames()) {
            String[] def = views.getProperty(view).trim().toLowerCase(Locale.ROOT).split("\\s+");
            VIEWS.put(view, def[0].split("\\."));
            if (def.length > 1) {
                VIEW_BILLS.put(view, def[1]);
            }
        }
    }

    private static java.util.Properties props(String path) {
        java.util.Properties props = new java.util.Properties();
        try (java.io.InputStream in = Store.class.getClassLoader().getResourceAsStream(path)) {
            props.load(in);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return props;
    }

    private static String table(DynamicObjectType type) {
        return tableOf(type.getRootType().getName());
    }

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    private static void bump(long id) {
        SEQ.accumulateAndGet(id, Math::max);
    }

    /** The table that keeps an entity's records (its own, or another entity's: tables.properties). */
    public static String tableOf(String entity) {
        String name = entity.toLowerCase(Locale.ROOT);
        return SHARED.getProperty(name, name);
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
    }

    /** The entities that are views of entry rows: view -> {main entity, entry, sub-entry...}. */
    public static Map<String, String[]> views() {
        return VIEWS;
    }

    /**
     * Copies of the records of an entity; for a view, its entry rows with "billid" and, where the view
     * names a field, the bill itself in that field.
     */
    private static List<DynamicObject> records(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> out = new ArrayList<>();
        String[] view = VIEWS.get(entity);
        if (view == null) {
            for (DynamicObject stored : table(entity).values()) {
                out.add(toLive(stored, type));
            }
            return out;
        }
        List<String> path = Arrays.asList(view).subList(1, view.length);
        for (DynamicObject record : table(view[0]).values()) {
            List<Object[]> rows = new ArrayList<>();
            storedRows(record, path, 0, rows);
            for (Object[] r : rows) {
                DynamicObject row = toLive((DynamicObject) r[1], type);
                row.values().put("billid", record.values().get("id"));
                if (VIEW_BILLS.containsKey(entity)) {
                    row.values().put(VIEW_BILLS.get(entity), new Ref(view[0], DynamicObject.toLong(record.values().get("id"))));
                }
                out.add(row);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ copies

    private static Object storedValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                rows.add(toStored(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            long pk = DynamicObject.toLong(d.getPkValue());
            DynamicObjectType type = d.getDataEntityType();
            if (pk != 0L && type == null) {
                return pk;
            }
            if (pk != 0L && type.getParent() == null) {
                return new Ref(type.getName(), pk);
            }
            return toStored(d);
        }
        return v;
    }

    private static DynamicObject toStored(DynamicObject live) {
        DynamicObject s = new DynamicObject(live.getDataEntityType());
        for (Map.Entry<String, Object> e : live.values().entrySet()) {
            s.values().put(e.getKey(), storedValue(e.getValue(), s));
        }
        return s;
    }

    private static DynamicObject toLive(DynamicObject stored, DynamicObjectType type) {
        DynamicObject d = new DynamicObject(type);
        DynamicObjectType written = stored.getDataEntityType();
        if (type != null && written != null && written != type) {
            written.getProperties().stream().filter(p -> type.getProperty(p.getName()) == null)
                    .forEach(p -> type.addProperty(p.getName(), p.getDisplayName().toString()));
        }
        for (Map.Entry<String, Object> e : stored.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = type == null ? null : type.entryType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, d);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = toLive(row, rowType != null ? rowType : row.getDataEntityType());
                    r.setParent(d);
                    rows.add(r);
                }
                rows.sort(Comparator.comparingLong(r -> r.getLong("seq")));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toLive((DynamicObject) v, ((DynamicObject) v).getDataEntityType());
            } else if (v instanceof Number && type != null && REFS.containsKey(table(type) + "." + e.getKey())) {
                v = ((Number) v).longValue() == 0L ? null : resolve(new Ref(REFS.getProperty(table(type) + "." + e.getKey()), ((Number) v).longValue()));
            }
            d.values().put(e.getKey(), v);
        }
        d.getDataEntityState().setFromDatabase(true);
        return d;
    }

    /** The record that a reference names, or a bare object of that entity with only its id. */
    public static synchronized DynamicObject resolve(Ref ref) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(ref.entity);
        DynamicObject row = VIEWS.containsKey(ref.entity) ? find(type, ref.id) : null;
        if (row != null) {
            return row;
        }
        DynamicObject stored = table(ref.entity).get(ref.id);
        if (stored != null) {
            return toLive(stored, type);
        }
        DynamicObject bare = new DynamicObject(type);
        bare.values().put("id", ref.id);
        return bare;
    }

    // ------------------------------------------------------------------ writes

    public static synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (type == null) {
            throw new IllegalArgumentException("a record without an entity cannot be saved");
        }
        if (type.getParent() != null) {
            saveEntryRow(obj);
            return;
        }
        String[] view = VIEWS.get(type.getName());
        if (view != null) {
            DynamicObjectType rowType = EntityMetadataCache.getDataEntityType(view[0]);
            for (int i = 1; i < view.length; i++) {
                rowType = rowType.entryType(view[i]);
            }
            Object[] found = findStoredRow(rowType, DynamicObject.toLong(obj.getPkValue()));
            if (found == null) {
                throw new IllegalStateException("no row " + obj.getPkValue() + " in " + type.getName());
            }
            DynamicObject stored = toStored(obj);
            stored.values().remove("billid");
            stored.values().remove(VIEW_BILLS.get(type.getName()));
            // the view's fields are written onto the row; the row's other fields stay
            ((DynamicObject) found[1]).values().putAll(stored.values());
            return;
        }
        assignIds(obj);
        table(type.getName()).put(DynamicObject.toLong(obj.getPkValue()), toStored(obj));
    }

    private static void assignIds(DynamicObject obj) {
        long pk = DynamicObject.toLong(obj.getPkValue());
        if (pk == 0L) {
            obj.set("id", nextId());
        } else {
            bump(pk);
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    if (!rows.get(i).containsProperty("seq")) {
                        rows.get(i).set("seq", i == 0 ? 1 : rows.get(i - 1).getInt("seq") + 1);
                    }
                    assignIds(rows.get(i));
                }
            }
        }
    }

    /** The keys of the entries from the main entity down to this entry type. */
    private static List<String> entryPath(DynamicObjectType type) {
        List<String> path = new ArrayList<>();
        for (DynamicObjectType t = type; t.getParent() != null; t = t.getParent()) {
            path.add(0, t.getName().toLowerCase(Locale.ROOT));
        }
        return path;
    }

    /** Stored rows of an entry type, each with the collection that holds it. */
    private static void storedRows(DynamicObject owner, List<String> path, int depth,
                                   List<Object[]> out) {
        Object v = owner.values().get(path.get(depth));
        if (!(v instanceof DynamicObjectCollection)) {
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) v) {
            if (depth == path.size() - 1) {
                out.add(new Object[]{v, row});
            } else {
                storedRows(row, path, depth + 1, out);
            }
        }
    }

    private static Object[] findStoredRow(DynamicObjectType type, long id) {
        List<String> path = entryPath(type);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : table(type.getRootType().getName()).values()) {
            storedRows(record, path, 0, rows);
        }
        for (Object[] r : rows) {
            if (DynamicObject.toLong(((DynamicObject) r[1]).getPkValue()) == id) {
                return r;
            }
        }
        return null;
    }

    private static void saveEntryRow(DynamicObject row) {
        long id = DynamicObject.toLong(row.getPkValue());
        Object[] found = id == 0L ? null : findStoredRow(row.getDataEntityType(), id);
        assignIds(row);
        if (found != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) found[0];
            rows.set(rows.indexOf(found[1]), toStored(row));
        } else if (row.getParent() instanceof DynamicObject) {
            DynamicObject header = (DynamicObject) row.getParent();
            DynamicObject stored = table(row.getDataEntityType().getRootType().getName())
                    .get(DynamicObject.toLong(header.getPkValue()));
            if (stored == null) {
                throw new IllegalStateException("the bill of entry row " + row + " is not saved");
            }
            String key = row.getDataEntityType().getName().toLowerCase(Locale.ROOT);
            stored.getDynamicObjectCollection(key).add(toStored(row));
        } else {
            throw new IllegalStateException("entry row " + row + " has no stored bill");
        }
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        int n = 0;
        for (Object pk : pks) {
            if (table(entity).remove(DynamicObject.toLong(pk)) != null) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ reads

    /** A copy of the record (or entry row) of this type with this id, or null. */
    public static synchronized DynamicObject find(DynamicObjectType type, Object pk) {
        long id = DynamicObject.toLong(pk);
        if (VIEWS.containsKey(type.getName())) {
            for (DynamicObject row : records(type.getName())) {
                if (DynamicObject.toLong(row.getPkValue()) == id) {
                    return row;
                }
            }
            return null;
        }
        if (type.getParent() == null) {
            DynamicObject stored = table(type.getName()).get(id);
            return stored == null ? null : toLive(stored, type);
        }
        Object[] found = findStoredRow(type, id);
        return found == null ? null : toLive((DynamicObject) found[1], type);
    }

    /** Copies of the records of an entity that pass every filter, in the order given. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<QFilter> conditions = conditions(filters);
        List<String> paths = new ArrayList<>();
        conditions.forEach(f -> f.collectProperties(paths));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject live : records(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(live, paths)) {
                if (passes(live, ctx, conditions)) {
                    out.add(live);
                    break;
                }
            }
        }
        sort(out, orderBy, (row, field) -> eval(row, new HashMap<>(), field));
        return out;
    }

    /**
     * Flat rows of an entity, one for each joined entry row that passes the filters, holding the
     * selected fields under their alias ("entryentity.parent as parent") or as written.
     * References read as their id.
     */
    public static synchronized List<DynamicObject> query(String entity, String selectFields, QFilter[] filters,
                                                         String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String[]> fields = new ArrayList<>();
        for (String f : (selectFields == null ? "" : selectFields).split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<QFilter> conditions = conditions(filters);
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        conditions.forEach(f -> f.collectProperties(paths));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject live : records(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(live, paths)) {
                if (!passes(live, ctx, conditions)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    Object v = eval(live, ctx, f[0]);
                    if (v instanceof Multi) {
                        v = ((Multi) v).isEmpty() ? null : ((Multi) v).get(0);
                    }
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    if (!(v instanceof DynamicObjectCollection)) {
                        row.values().put(f[1].toLowerCase(Locale.ROOT), v);
                        rowType.addProperty(f[1], null);
                    }
                }
                out.add(row);
            }
        }
        sort(out, orderBy, DynamicObject::get);
        return out;
    }

    private static List<QFilter> conditions(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(list::add);
        }
        return list;
    }

    private static boolean passes(DynamicObject live, Map<String, DynamicObject> ctx, List<QFilter> conditions) {
        Function<String, Object> values = path -> eval(live, ctx, path);
        return conditions.stream().allMatch(f -> f.test(values));
    }

    /** The joins of the record's entry rows that the paths reach (an entry with no rows joins as null). */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject live, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String[] segs = path.toLowerCase(Locale.ROOT).split("\\.");
            DynamicObjectType t = live.getDataEntityType();
            String prefix = "";
            for (int i = 0; i < segs.length - 1 && t != null && t.hasEntry(segs[i]); i++) {
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (!entries.contains(prefix)) {
                    entries.add(prefix);
                }
                t = t.entryType(segs[i]);
            }
        }
        entries.sort(Comparator.comparingInt(String::length));
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String entry : entries) {
            int dot = entry.lastIndexOf('.');
            String parent = dot < 0 ? null : entry.substring(0, dot);
            String key = entry.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject owner = parent == null ? live : ctx.get(parent);
                List<DynamicObject> rows = owner == null ? List.of() : owner.getDynamicObjectCollection(key);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(entry, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The value of a dotted path on a record, its joined entry rows taken from ctx. */
    public static Object eval(DynamicObject live, Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        Object cur = live;
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String full = (prefix.isEmpty() ? "" : prefix + ".") + segs[i].toLowerCase(Locale.ROOT);
            if (ctx.containsKey(full)) {
                cur = ctx.get(full);
                prefix = full;
                if (cur == null) {
                    return null;
                }
                continue;
            }
            prefix = full;
            if (cur instanceof DynamicObject) {
                cur = ((DynamicObject) cur).get(segs[i]);
            } else if (cur instanceof DynamicObjectCollection) {
                Multi m = new Multi();
                String rest = String.join(".", Arrays.asList(segs).subList(i, segs.length));
                for (DynamicObject row : (DynamicObjectCollection) cur) {
                    Object v = eval(row, Map.of(), rest);
                    if (v instanceof Multi) {
                        m.addAll((Multi) v);
                    } else {
                        m.add(v);
                    }
                }
                return m;
            } else if (cur != null && "id".equalsIgnoreCase(segs[i])) {
                return cur;
            } else {
                return null;
            }
        }
        return cur;
    }

    private static void sort(List<DynamicObject> rows, String orderBy,
                             java.util.function.BiFunction<DynamicObject, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> Values.compare(value.apply(a, words[0]), value.apply(b, words[0]));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    // ------------------------------------------------------------------ seeds

    /**
     * Loads records from JSON: {"entity": [{field: value, ...}, ...], ...}. An array is an entry's
     * rows; an object with "_entity" is a reference to that entity's record with its "id"; text in
     * the form yyyy-MM-dd[ HH:mm:ss] is a date.
     */
    public static void seed(String json) {
        JSONObject all = JSON.parseObject(json);
        for (String entity : all.keySet()) {
            JSONArray records = all.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(d, records.getJSONObject(i));
                save(d);
            }
        }
    }

    private static void fill(DynamicObject d, JSONObject values) {
        for (String k : values.keySet()) {
            Object v = values.get(k);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = d.getDynamicObjectCollection(k);
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                d.set(k, seedValue(v));
            }
        }
    }

    private static Object seedValue(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            String entity = o.getString("_entity");
            DynamicObject ref = new DynamicObject(entity == null ? null : EntityMetadataCache.getDataEntityType(entity));
            o.remove("_entity");
            fill(ref, o);
            return ref;
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            DynamicObject holder = new DynamicObject(null);
            holder.set("d", v);
            Date date = holder.getDate("d");
            return date;
        }
        return v;
    }
}
