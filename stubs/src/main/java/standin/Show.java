// Part of the host stand-in: how the client shows values (a record's reference by its name or
// number, dates by day, entries as their rows).
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Show {

    private Show() {
    }

    /** A value as one line: a record with all its values, entries with their rows. */
    public static String value(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Object> e : d.values().entrySet()) {
                parts.add(e.getKey() + "=" + (e.getValue() instanceof DynamicObjectCollection
                        ? value(e.getValue()) : ref(d.get(e.getKey()))));
            }
            return "{" + String.join(", ", parts) + "}";
        }
        if (v instanceof Collection) {
            List<String> rows = new ArrayList<>();
            ((Collection<?>) v).forEach(r -> rows.add(value(r)));
            return "[" + String.join(", ", rows) + "]";
        }
        return ref(v);
    }

    /** A value in a cell: a referenced record by its name, number or id. */
    public static String ref(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            for (String k : new String[]{"name", "number"}) {
                if (d.containsProperty(k) && d.get(k) != null) {
                    return d.get(k) + "#" + d.getPkValue();
                }
            }
            return "#" + d.getPkValue();
        }
        if (v instanceof Date) {
            Date date = (Date) v;
            boolean day = new SimpleDateFormat("HH:mm:ss").format(date).equals("00:00:00");
            return new SimpleDateFormat(day ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObjectCollection) {
            return value(v);
        }
        return v.toString();
    }
}
