// Stand-in for the host platform's DB, with only the members that this project calls.
// The given SQL runs unchanged on an in-memory H2 database whose tables are made by the schema file
// standin/schema.sql. A "-- rows:" line above a table names the store query that fills it; the
// table is refilled from the data store before each statement, so the SQL sees what was saved.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class DB {

    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static final Pattern TABLE = Pattern.compile(
            "--\\s*rows:\\s*(\\w+):\\s*(.+?)\\s*\\R\\s*CREATE TABLE (\\w+)", Pattern.CASE_INSENSITIVE);
    /** table -> {entity, select fields} */
    private static Map<String, String[]> sources;

    public static long genLongId(String sequenceName) {
        return Store.nextId();
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connection()) {
            refill(c);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed on route " + route + ": " + sql, e);
        }
    }

    private static synchronized Connection connection() throws SQLException {
        Connection c = DriverManager.getConnection(URL);
        if (sources == null) {
            String schema;
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("standin/schema.sql")) {
                schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read standin/schema.sql", e);
            }
            try (Statement st = c.createStatement()) {
                st.execute(schema);
            }
            sources = new LinkedHashMap<>();
            Matcher m = TABLE.matcher(schema);
            while (m.find()) {
                sources.put(m.group(3), new String[]{m.group(1), m.group(2)});
            }
        }
        return c;
    }

    /** Replaces each mapped table's rows by the store's current rows (rows holding a null are left out). */
    private static void refill(Connection c) throws SQLException {
        for (Map.Entry<String, String[]> t : sources.entrySet()) {
            List<String> columns = new ArrayList<>();
            for (String f : t.getValue()[1].split(",")) {
                String[] parts = f.trim().split("(?i)\\s+as\\s+");
                columns.add(parts[parts.length - 1].trim());
            }
            try (Statement st = c.createStatement()) {
                st.execute("DELETE FROM " + t.getKey());
            }
            String insert = "INSERT INTO " + t.getKey() + " (" + String.join(",", columns) + ") VALUES ("
                    + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
            try (PreparedStatement ps = c.prepareStatement(insert)) {
                for (DynamicObject row : Store.query(t.getValue()[0], t.getValue()[1], null, null)) {
                    boolean complete = true;
                    for (int i = 0; i < columns.size(); i++) {
                        Object v = row.get(columns.get(i));
                        complete &= v != null;
                        ps.setObject(i + 1, v);
                    }
                    if (complete) {
                        ps.executeUpdate();
                    }
                }
            }
        }
    }
}
