// Stand-in for the host platform's DBRoute (which database a statement goes to), with only the members that this project calls.
// Every route leads to the one in-memory database of the stand-in.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
