// Part of the host stand-in: the expressions of kd.bos.algo.DataSet, as its callers write them:
// comparisons (x = null and x <> null test for null; other comparisons with null are false), and,
// or, not, in, like, is [not] null, case when .. then .. else .. end, Cast(x as Date), and the
// functions Now(), Year(d), Month(d), Day(d) and Date(y, m, d). A name is a column of the row, or
// else a named parameter.
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

    private interface Node {
        Object eval(Map<String, Object> row, Map<String, Object> params);
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|('(?:[^']|'')*')|([A-Za-z_][A-Za-z0-9_.]*)|(<=|>=|<>|!=|=|<|>|\\(|\\)|,))");

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Node root;

    private Expr(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression at: " + text.substring(at));
        }
        root = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected " + tokens.get(pos) + " in: " + text);
        }
    }

    public static Expr parse(String text) {
        return new Expr(text);
    }

    public Object eval(Map<String, Object> row, Map<String, Object> params) {
        return root.eval(row, params);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + " but found '" + peek() + "'");
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = (row, p) -> Boolean.TRUE.equals(l.eval(row, p)) || Boolean.TRUE.equals(r.eval(row, p));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left;
            Node r = not();
            left = (row, p) -> Boolean.TRUE.equals(l.eval(row, p)) && Boolean.TRUE.equals(r.eval(row, p));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node n = not();
            return (row, p) -> !Boolean.TRUE.equals(n.eval(row, p));
        }
        return compare();
    }

    private Node compare() {
        Node left = primary();
        String op = peek().toLowerCase(Locale.ROOT);
        if (op.matches("<=|>=|<>|!=|=|<|>")) {
            pos++;
            if (accept("null")) {
                boolean eq = op.equals("=");
                return (row, p) -> (left.eval(row, p) == null) == eq;
            }
            Node right = primary();
            return (row, p) -> {
                Object a = left.eval(row, p);
                Object b = right.eval(row, p);
                return a != null && b != null && Values.test(a, op, b);
            };
        }
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return (row, p) -> (left.eval(row, p) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(primary());
            } while (accept(","));
            expect(")");
            return (row, p) -> {
                Object v = left.eval(row, p);
                boolean in = v != null && items.stream().anyMatch(i -> Values.eq(v, i.eval(row, p)));
                return in != negate;
            };
        }
        if (accept("like")) {
            Node pattern = primary();
            return (row, p) -> Values.like(left.eval(row, p), pattern.eval(row, p)) != negate;
        }
        if (negate) {
            throw new IllegalArgumentException("expected in or like after not");
        }
        return left;
    }

    private Node primary() {
        String t = peek();
        pos++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.matches("\\d.*")) {
            Object v = new java.math.BigDecimal(t);
            return (row, p) -> v;
        }
        if (t.startsWith("'")) {
            String v = t.substring(1, t.length() - 1).replace("''", "'");
            return (row, p) -> v;
        }
        if (t.equalsIgnoreCase("null")) {
            return (row, p) -> null;
        }
        if (t.equalsIgnoreCase("case")) {
            return caseWhen();
        }
        if (accept("(")) {
            return call(t.toLowerCase(Locale.ROOT));
        }
        String name = t.toLowerCase(Locale.ROOT);
        return (row, p) -> {
            if (row.containsKey(name)) {
                return row.get(name);
            }
            if (p.containsKey(t)) {
                return p.get(t);
            }
            throw new IllegalArgumentException("no column or parameter named " + t);
        };
    }

    private Node caseWhen() {
        List<Node[]> branches = new ArrayList<>();
        while (accept("when")) {
            Node cond = or();
            expect("then");
            branches.add(new Node[]{cond, or()});
        }
        Node otherwise = accept("else") ? or() : (row, p) -> null;
        expect("end");
        return (row, p) -> {
            for (Node[] b : branches) {
                if (Boolean.TRUE.equals(b[0].eval(row, p))) {
                    return b[1].eval(row, p);
                }
            }
            return otherwise.eval(row, p);
        };
    }

    private Node call(String fn) {
        List<Node> args = new ArrayList<>();
        if (fn.equals("cast")) {
            args.add(or());
            expect("as");
            pos++;
        } else if (!peek().equals(")")) {
            do {
                args.add(or());
            } while (accept(","));
        }
        expect(")");
        switch (fn) {
            case "now":
                return (row, p) -> new Date();
            case "cast":
                return args.get(0);
            case "year":
                return part(args.get(0), Calendar.YEAR, 0);
            case "month":
                return part(args.get(0), Calendar.MONTH, 1);
            case "day":
                return part(args.get(0), Calendar.DAY_OF_MONTH, 0);
            case "date":
                return (row, p) -> {
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(num(args.get(0).eval(row, p)), num(args.get(1).eval(row, p)) - 1, num(args.get(2).eval(row, p)));
                    return c.getTime();
                };
            default:
                throw new IllegalArgumentException("unknown function " + fn);
        }
    }

    private static int num(Object v) {
        return ((Number) v).intValue();
    }

    private static Node part(Node arg, int field, int offset) {
        return (row, p) -> {
            Object v = arg.eval(row, p);
            if (v == null) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            return c.get(field) + offset;
        };
    }
}
