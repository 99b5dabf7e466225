// Part of the host stand-in: how the stand-in's filters compare values (numbers by value, references
// by their primary key, booleans as 1/0, dates by time, text as text).
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {

    private Values() {
    }

    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof Store.Ref) {
            v = ((Store.Ref) v).id;
        }
        if (v instanceof ILocaleString) {
            v = v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return new BigDecimal(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    public static boolean isNull(Object v) {
        Object n = norm(v);
        return n == null || "".equals(n) || (v instanceof Long && (Long) v == 0L)
                || (v instanceof DynamicObject && n instanceof BigDecimal && ((BigDecimal) n).signum() == 0);
    }

    public static boolean eq(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return bool(x) == bool(y);
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            BigDecimal dx = decimal(x);
            BigDecimal dy = decimal(y);
            if (dx != null && dy != null) {
                return dx.compareTo(dy) == 0;
            }
        }
        return x.toString().equals(y.toString());
    }

    /** Negative, zero or positive as a is less than, equal to or greater than b; nulls sort first. */
    public static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && !(b instanceof Date)) {
            y = norm(asDate(b));
        } else if (b instanceof Date && !(a instanceof Date)) {
            x = norm(asDate(a));
        }
        BigDecimal dx = decimal(x);
        BigDecimal dy = decimal(y);
        if (dx != null && dy != null) {
            return dx.compareTo(dy);
        }
        return x.toString().compareTo(y.toString());
    }

    private static Object asDate(Object v) {
        if (v instanceof String) {
            DynamicObject holder = new DynamicObject(null);
            holder.set("d", v);
            return holder.getDate("d");
        }
        return v;
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The elements of a collection or an array, or the value itself. */
    public static List<Object> elements(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    public static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(norm(v).toString()).matches();
    }

    /** Applies a comparison operator as the host's filters name it. */
    public static boolean test(Object v, String cp, Object value) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return elements(value).stream().anyMatch(e -> eq(v, e));
            case "not in":
                return elements(value).stream().noneMatch(e -> eq(v, e));
            case "like":
                return like(v, value);
            case "not like":
                return !like(v, value);
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }
}
