/* Stand-in for the host platform: the one embedded H2 database (in memory, or a file when the start is
 * given one), its tables made from the metadata, per-thread transactions and an id sequence. */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.LocalDataSet;
import kd.bos.algo.RowMeta;

public final class Database {
    private static String url = "jdbc:h2:mem:calx;DB_CLOSE_DELAY=-1";
    private static volatile JdbcConnectionPool pool;

    /** One transaction scope of a thread; scopes that join an outer one share its frame. */
    public static final class Frame {
        final Connection conn;
        final Frame owner;
        boolean rollback;
        final List<java.util.function.Consumer<Boolean>> onEnd = new ArrayList<>();

        Frame(Connection conn, Frame owner) {
            this.conn = conn;
            this.owner = owner;
        }
    }

    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private Database() {
    }

    /** Uses a database file instead of memory; call before the first use. */
    public static void useFile(String file) {
        url = "jdbc:h2:file:" + new java.io.File(file).getAbsolutePath() + ";LOCK_TIMEOUT=20000";
    }

    private static JdbcConnectionPool pool() {
        if (pool == null) {
            synchronized (Database.class) {
                if (pool == null) {
                    JdbcConnectionPool p = JdbcConnectionPool.create(url.contains("LOCK_TIMEOUT") ? url : url + ";LOCK_TIMEOUT=20000", "sa", "");
                    p.setMaxConnections(64);
                    try (Connection c = p.getConnection(); Statement st = c.createStatement()) {
                        st.execute("create sequence if not exists host_ids start with 100000001");
                        for (String ddl : Meta.ddl()) {
                            st.execute(ddl);
                        }
                    } catch (SQLException e) {
                        throw new IllegalStateException("cannot create the tables", e);
                    }
                    pool = p;
                    Loader.presets();
                }
            }
        }
        return pool;
    }

    // ------------------------------------------------------------------ transactions

    public static Frame begin(boolean requiresNew) {
        Deque<Frame> frames = FRAMES.get();
        Frame f;
        if (!requiresNew && !frames.isEmpty()) {
            Frame outer = frames.peek();
            f = new Frame(outer.conn, outer.owner == null ? outer : outer.owner);
        } else {
            try {
                Connection c = pool().getConnection();
                c.setAutoCommit(false);
                f = new Frame(c, null);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        frames.push(f);
        return f;
    }

    public static void markRollback(Frame f) {
        (f.owner == null ? f : f.owner).rollback = true;
    }

    public static void end(Frame f) {
        Deque<Frame> frames = FRAMES.get();
        frames.remove(f);
        if (f.owner != null) {
            return;
        }
        try {
            if (f.rollback) {
                f.conn.rollback();
            } else {
                f.conn.commit();
            }
            f.conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        f.onEnd.forEach(l -> l.accept(f.rollback));
    }

    /** Runs when the current transaction ends (told whether it rolled back), or now when there is none. */
    public static void onEnd(java.util.function.Consumer<Boolean> listener) {
        Frame f = FRAMES.get().peek();
        if (f == null) {
            listener.accept(false);
        } else {
            (f.owner == null ? f : f.owner).onEnd.add(listener);
        }
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static <T> T with(Work<T> w) {
        Frame f = FRAMES.get().peek();
        try {
            if (f != null) {
                return w.run(f.conn);
            }
            try (Connection c = pool().getConnection()) {
                return w.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ statements

    static String dialect(String sql) {
        String s = sql.replaceAll("(?i)getdate\\(\\)", "current_timestamp");
        return s.replaceAll("(?i)^\\s*delete\\s+(?!from\\b)(\\w+)\\s+where", "delete from $1 where");
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    public static int execute(String sql, Object[] params) {
        return with(c -> {
            try (PreparedStatement ps = c.prepareStatement(dialect(sql))) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(String sql, List<Object[]> rows) {
        return with(c -> {
            try (PreparedStatement ps = c.prepareStatement(dialect(sql))) {
                for (Object[] r : rows) {
                    bind(ps, r);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.temporal.TemporalAccessor) {
            return DataType.DateType.convert(v);
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v;
    }

    /** The rows of a query, values as Java objects (dates as java.util.Date). */
    public static List<Object[]> rows(String sql, Object[] params) {
        return with(c -> {
            try (PreparedStatement ps = c.prepareStatement(dialect(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    int n = rs.getMetaData().getColumnCount();
                    List<Object[]> out = new ArrayList<>();
                    while (rs.next()) {
                        Object[] r = new Object[n];
                        for (int i = 0; i < n; i++) {
                            r[i] = value(rs.getObject(i + 1));
                        }
                        out.add(r);
                    }
                    return out;
                }
            }
        });
    }

    /** A raw SQL query as a DataSet; without a meta, the columns' own names and types. */
    public static LocalDataSet query(String sql, Object[] params, RowMeta meta) {
        RowMeta m = meta != null ? meta : with(c -> {
            try (PreparedStatement ps = c.prepareStatement(dialect(sql))) {
                bind(ps, params);
                ResultSetMetaData md = ps.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), type(md.getColumnType(i + 1)));
                }
                return new RowMeta(fields);
            }
        });
        return new LocalDataSet(m, rows(sql, params));
    }

    static DataType type(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return DataType.IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DataType.BigDecimalType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return DataType.BooleanType;
            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    public static long nextId() {
        return with(c -> {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select next value for host_ids")) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }

    /** A statement on the current transaction's connection (or a connection of its own); the caller closes it. */
    public static PreparedStatement prepare(String sql) {
        Frame f = FRAMES.get().peek();
        try {
            return (f != null ? f.conn : pool().getConnection()).prepareStatement(dialect(sql));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
