// Stand-in for the host platform's DB: one in-memory H2 database built from print-schema.sql.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.algo.DataSet;

public class DB {
    private static Connection conn;
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

    /** The one connection; opened and filled with the schema on first use. */
    public static synchronized Connection getConnection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:print;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                try (InputStream in = DB.class.getResourceAsStream("/print-schema.sql"); Statement st = conn.createStatement()) {
                    if (in != null) {
                        String all = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
                        for (String s : all.split(";")) {
                            if (!s.isBlank()) st.execute(s);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot open the in-memory database", e);
            }
        }
        return conn;
    }

    /** Only the platform-dialect bits H2 lacks: "insert t (...)" without INTO. */
    static String translate(String sql) {
        return sql.replaceFirst("(?is)^\\s*insert\\s+(?!into\\b)", "insert into ");
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws Exception {
        PreparedStatement ps = getConnection().prepareStatement(translate(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object v = params[i] instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) params[i]).getValue() : params[i];
                if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) v = new java.sql.Timestamp(((java.util.Date) v).getTime());
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }

    private static RuntimeException wrap(Exception e, String sql) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e.getMessage() + " [" + sql + "]", e);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw wrap(e, sql);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSql(), sb.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return queryDataSet(algoKey, route, sb.getSql(), sb.getParams());
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (Exception e) {
            throw wrap(e, sql);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, SqlBuilder sb) {
        return update(route, sb.getSql(), sb.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSql(), sb.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] r = new int[paramsList.size()];
        for (int i = 0; i < r.length; i++) r[i] = update(route, sql, paramsList.get(i));
        return r;
    }

    public static long genLongId(String tableName) {
        return SEQ.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = genLongId(tableName);
        return ids;
    }

    public static String genStringId(String tableName) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }
}
