// Stand-in for the host platform's QCP (compare operators), with only the members that this project calls.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
    public static final String large_equals = ">=";
}
