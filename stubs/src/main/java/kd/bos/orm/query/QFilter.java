// Stand-in for the host platform's QFilter, with only the members that this project calls.
// and/or change the filter in place and return it; they group left to right: each call gives
// (the whole condition so far) OP (the argument). The stand-in's data store evaluates it on records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import standin.Store;
import standin.Values;

public class QFilter {

    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.cp = compareOp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return nest("and", filter);
    }

    public QFilter or(QFilter filter) {
        return nest("or", filter);
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter or(String property, String compareOp, Object value) {
        return or(new QFilter(property, compareOp, value));
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null && filter != this) {
            nests.add(new Object[]{op, filter});
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Every property that the filter reads. */
    public void collectProperties(Collection<String> out) {
        out.add(property);
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectProperties(out);
        }
    }

    /** Whether a row passes, reading each property through values (a Store.Multi means any of several). */
    public boolean test(Function<String, Object> values) {
        Object v = values.apply(property);
        boolean result;
        if (v instanceof Store.Multi) {
            result = ((Store.Multi) v).stream().anyMatch(e -> Values.test(e, cp, value));
        } else {
            result = Values.test(v, cp, value);
        }
        for (Object[] n : nests) {
            boolean and = "and".equals(n[0]);
            if (and && result || !and && !result) {
                result = ((QFilter) n[1]).test(values);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String s = property + " " + cp;
        if (!cp.trim().toLowerCase().startsWith("is ")) {
            s += " " + literal(value);
        }
        for (Object[] n : nests) {
            s = "(" + s + ") " + n[0] + " (" + n[1] + ")";
        }
        return s;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (Object e : Values.elements(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(literal(e));
            }
            return sb.append(")").toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        Object n = Values.norm(v);
        if (n instanceof BigDecimal && !(v instanceof Date)) {
            return ((BigDecimal) n).toPlainString();
        }
        String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : n.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    /** A filter from its text as toString writes one condition: property, operator, value ('text' or a number). */
    public static QFilter fromSerializedString(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\S+)\\s+(not in|in|like|!=|>=|<=|=|>|<)\\s+(.*)$")
                .matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a serialized filter: " + text);
        }
        String v = m.group(3).trim();
        return new QFilter(m.group(1), m.group(2), v.startsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v);
    }
}
