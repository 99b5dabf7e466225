// Part of the host stand-in: a form's metadata, read from the resource metadata/<form id>.properties.
// Keys: entity, type (form or report), plugins and listplugins (the form's and its list's plug-in classes),
// hidden (the controls that start hidden), parent.<entry> (the entry that holds a sub-entry's rows),
// listentry (an entry list's entry), <list control>.entity (the entity of a list control placed on a form),
// datasource (a report's data plug-in class), billform (the
// form a list opens for its rows), fields and entry.<key> (field:type, type being text, checkbox,
// combo, decimal, integer, date or basedata:<entity>), entityfield.<field> (the field of the same row that
// names the entity a base-data field looks up), plainf7 (the base-data fields whose lookup is a plain list of
// their entity, without the entity list's plug-ins and tree), controls (key:ControlType), columns (list
// columns), default.<field> (a field's value on new data or on each new row of its entry),
// tree, tree.parent and tree.filter (a tree list's node entity, the node's parent field
// and the list field that a node filters), layout.<entry> (the containers that hold an entry grid in
// the client's layout, outermost first: contentpanelflex/contentpanel/dataflex) and items.<toolbar>
// (a toolbar's items).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class FormMeta {

    public final String id;
    public final Properties props = new Properties();
    /** Field key -> type, header and entry fields alike. */
    public final Map<String, String> fields = new LinkedHashMap<>();
    /** Entry field key -> its entry key. */
    public final Map<String, String> entryOf = new LinkedHashMap<>();
    public final Map<String, String> controls = new LinkedHashMap<>();

    public FormMeta(String id) {
        this.id = id;
        String path = "metadata/" + id + ".properties";
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        pairs(get("fields", ""), fields);
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("entry.")) {
                Map<String, String> rows = new LinkedHashMap<>();
                pairs(props.getProperty(key), rows);
                fields.putAll(rows);
                rows.keySet().forEach(f -> entryOf.put(f, key.substring(6)));
            }
        }
        pairs(get("controls", ""), controls);
    }

    private static void pairs(String text, Map<String, String> out) {
        for (String part : list(text)) {
            int i = part.indexOf(':');
            out.put(i < 0 ? part : part.substring(0, i), i < 0 ? "text" : part.substring(i + 1));
        }
    }

    public static List<String> list(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    public String get(String key, String def) {
        return props.getProperty(key, def).trim();
    }

    public String entity() {
        return get("entity", id);
    }

    /** The form's layout as the client receives it: nested "items", each entry grid with its "columns". */
    public static String clientMeta(String formId) {
        FormMeta meta = new FormMeta(formId);
        com.alibaba.fastjson.JSONObject root = new com.alibaba.fastjson.JSONObject();
        root.put("id", formId);
        root.put("items", new com.alibaba.fastjson.JSONArray());
        for (String key : meta.props.stringPropertyNames()) {
            if (!key.startsWith("layout.")) {
                continue;
            }
            com.alibaba.fastjson.JSONObject holder = root;
            for (String container : meta.get(key, "").split("/")) {
                com.alibaba.fastjson.JSONArray items = holder.getJSONArray("items");
                holder = null;
                for (Object o : items) {
                    if (container.equals(((com.alibaba.fastjson.JSONObject) o).getString("id"))) {
                        holder = (com.alibaba.fastjson.JSONObject) o;
                    }
                }
                if (holder == null) {
                    holder = new com.alibaba.fastjson.JSONObject();
                    holder.put("id", container);
                    holder.put("items", new com.alibaba.fastjson.JSONArray());
                    items.add(holder);
                }
            }
            String entry = key.substring(7);
            com.alibaba.fastjson.JSONArray columns = new com.alibaba.fastjson.JSONArray();
            meta.entryOf.forEach((field, e) -> {
                if (e.equals(entry)) {
                    com.alibaba.fastjson.JSONObject column = new com.alibaba.fastjson.JSONObject();
                    column.put("id", field);
                    columns.add(column);
                }
            });
            com.alibaba.fastjson.JSONObject grid = new com.alibaba.fastjson.JSONObject();
            grid.put("id", entry);
            grid.put("columns", columns);
            holder.getJSONArray("items").add(grid);
        }
        return root.toJSONString();
    }

    /** The default values (default.<field>) of the header's fields (entry null) or of an entry's fields. */
    public Map<String, Object> defaults(String entry) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : props.stringPropertyNames()) {
            String field = key.startsWith("default.") ? key.substring(8) : null;
            if (field != null && java.util.Objects.equals(entryOf.get(field), entry)) {
                out.put(field, get(key, ""));
            }
        }
        return out;
    }

    public String type(String field) {
        return fields.getOrDefault(field, "text");
    }
}
