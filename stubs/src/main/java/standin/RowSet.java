// Part of the host stand-in: the in-memory rows behind kd.bos.algo.DataSet. Each operation gives a
// new row set; a left join keeps every left row (with nulls when nothing matches on the right).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class RowSet implements DataSet {

    private final List<Map<String, Object>> rows;
    private int cursor;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** Rows of a query: each row's values under their (lower-case) names. */
    public static RowSet of(List<DynamicObject> objects) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject d : objects) {
            rows.add(new LinkedHashMap<>(d.values()));
        }
        return new RowSet(rows);
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, Map.of());
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        Expr e = Expr.parse(expr);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (Boolean.TRUE.equals(e.eval(r, params))) {
                out.add(r);
            }
        }
        return new RowSet(out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> copy = new LinkedHashMap<>(r);
            copy.put(key(alias), e.eval(r, Map.of()));
            out.add(copy);
        }
        return new RowSet(out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        Comparator<Map<String, Object>> order = null;
        for (String f : fields) {
            String[] words = f.trim().split("\\s+");
            Comparator<Map<String, Object>> c = (a, b) -> Values.compare(a.get(key(words[0])), b.get(key(words[0])));
            c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            out.sort(order);
        }
        return new RowSet(out);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        RowSet right = (RowSet) other;
        List<String[]> on = new ArrayList<>();
        List<String> select = new ArrayList<>();
        return new JoinDataSet() {
            private String[] rightFields = new String[0];

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                on.add(new String[]{key(leftField), key(rightField)});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                Arrays.stream(leftFields).map(RowSet::key).forEach(select::add);
                this.rightFields = rightFields;
                return this;
            }

            @Override
            public DataSet finish() {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> l : rows) {
                    List<Map<String, Object>> matches = new ArrayList<>();
                    for (Map<String, Object> r : right.rows) {
                        if (on.stream().allMatch(p -> l.get(p[0]) != null && Values.eq(l.get(p[0]), r.get(p[1])))) {
                            matches.add(r);
                        }
                    }
                    if (matches.isEmpty()) {
                        matches.add(Map.of());
                    }
                    for (Map<String, Object> r : matches) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        select.forEach(f -> row.put(f, l.get(f)));
                        Arrays.stream(rightFields).map(RowSet::key).forEach(f -> row.put(f, r.get(f)));
                        out.add(row);
                    }
                }
                return new RowSet(out);
            }
        };
    }

    /** The rows as records that a report shows. */
    public DynamicObjectCollection toCollection() {
        DynamicObjectType type = new DynamicObjectType("row");
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject d = new DynamicObject(type);
            r.forEach(d::set);
            out.add(d);
        }
        return out;
    }
}
