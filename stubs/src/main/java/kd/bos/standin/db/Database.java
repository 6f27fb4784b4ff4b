/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.meta.MetadataLoader;

/**
 * The one H2 in-memory database of the JVM (PostgreSQL mode), reached by every route. Each thread
 * has its own connection; a transaction runs on the connection of the TX handle that began it. A table that belongs to an entity's
 * metadata is created, with the columns of every entity that uses it, before the first SQL naming
 * it runs. Ids come from one sequence.
 */
public final class Database {

    private static final String URL = "jdbc:h2:mem:kdstandin;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;"
            + "DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final AtomicLong IDS = new AtomicLong(100_000_000_000_000L);
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static final ThreadLocal<java.util.Deque<Connection>> STACK = ThreadLocal.withInitial(java.util.ArrayDeque::new);
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();
    /** table -> column -> SQL type, from all metadata on the classpath. */
    private static volatile Map<String, Map<String, String>> tables;
    /** table -> the columns that get an index (the parent ids of entry rows). */
    private static final Map<String, java.util.Set<String>> INDEXED = new ConcurrentHashMap<>();

    private Database() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** The connection this thread's work runs on: its current transaction's, else its own. */
    public static Connection connection() {
        java.util.Deque<Connection> stack = STACK.get();
        if (!stack.isEmpty()) {
            return stack.peek();
        }
        try {
            Connection c = CONN.get();
            if (c == null || c.isClosed()) {
                c = newConnection();
                CONN.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw error(e, "cannot open the database");
        }
    }

    public static Connection newConnection() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw error(e, "cannot open the database");
        }
    }

    /** A transaction handle's connection becomes the thread's current one until popped. */
    public static void push(Connection c) {
        STACK.get().push(c);
    }

    public static void pop() {
        STACK.get().pop();
    }

    public static KDException error(Exception e, String what) {
        return new KDException(e, new ErrorCode("bos.db", what + ": " + e.getMessage()));
    }

    private static Map<String, Map<String, String>> tables() {
        if (tables == null) {
            synchronized (Database.class) {
                if (tables == null) {
                    Map<String, Map<String, String>> t = new HashMap<>();
                    for (String name : MetadataLoader.allEntityNames()) {
                        collect(MetadataLoader.get(name), t);
                    }
                    tables = t;
                }
            }
        }
        return tables;
    }

    private static void collect(EntityType type, Map<String, Map<String, String>> out) {
        if (type.getAlias() == null || type.getAlias().isEmpty() || type instanceof JsonSubEntryType) {
            return;
        }
        Map<String, String> cols = out.computeIfAbsent(type.getAlias().toLowerCase(), k -> new LinkedHashMap<>());
        boolean textKey = type.getPrimaryKey() instanceof TextProp;
        cols.putIfAbsent(type.getPrimaryKey().getAlias().toLowerCase(), textKey ? "VARCHAR NOT NULL PRIMARY KEY" : "BIGINT NOT NULL PRIMARY KEY");
        if (type instanceof EntryType) {
            EntryType et = (EntryType) type;
            boolean textParent = ((kd.bos.dataentity.metadata.IDataEntityType) et.getParent()).getPrimaryKey() instanceof TextProp;
            cols.putIfAbsent(et.getParentColumn().toLowerCase(), textParent ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0");
            INDEXED.computeIfAbsent(type.getAlias().toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(et.getParentColumn().toLowerCase());
            if (et.getSeqColumn() != null) {
                cols.putIfAbsent(et.getSeqColumn().toLowerCase(), "INT DEFAULT 0");
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collect((EntityType) ((DynamicCollectionProperty) p).getItemType(), out);
            } else if (!p.getAlias().isEmpty()) {
                cols.putIfAbsent(p.getAlias().toLowerCase(), sqlType(p));
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            return MetadataLoader.exists(ref) && MetadataLoader.get(ref).getPrimaryKey() instanceof TextProp ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
        } else if (p instanceof DynamicComplexProperty || p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        } else if (p instanceof IntegerProp || p instanceof TimeProp) {
            return "INT DEFAULT 0";
        } else if (p instanceof DecimalProp) {
            return "DECIMAL(38,10) DEFAULT 0";
        } else if (p instanceof DateProp) {
            return "TIMESTAMP";
        } else if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        return "VARCHAR DEFAULT ''";
    }

    /** Creates the tables of the entity (header, entries, multi-basedata) that do not exist yet. */
    public static void ensureTables(MainEntityType type) {
        List<String> names = new ArrayList<>();
        tableNames(type, names);
        for (String n : names) {
            ensureTable(n);
        }
    }

    private static void tableNames(EntityType type, List<String> out) {
        if (type instanceof JsonSubEntryType) {
            return;
        }
        out.add(type.getAlias().toLowerCase());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                tableNames((EntityType) ((DynamicCollectionProperty) p).getItemType(), out);
            }
        }
    }

    /** Creates the tables named in the SQL that belong to entity metadata and do not exist yet. */
    public static void ensureTablesOf(String sql) {
        Matcher m = WORD.matcher(sql);
        while (m.find()) {
            String w = m.group().toLowerCase();
            if (!CREATED.contains(w) && tables().containsKey(w)) {
                ensureTable(w);
            }
        }
    }

    private static void ensureTable(String table) {
        if (CREATED.contains(table)) {
            return;
        }
        synchronized (CREATED) {
            if (CREATED.contains(table)) {
                return;
            }
            Map<String, String> cols = tables().get(table);
            if (cols == null) {
                throw new KDException(new ErrorCode("bos.db", "no entity metadata holds table " + table));
            }
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            boolean first = true;
            for (Map.Entry<String, String> c : cols.entrySet()) {
                sb.append(first ? "" : ", ").append(c.getKey()).append(' ').append(c.getValue());
                first = false;
            }
            sb.append(')');
            try (Connection c = newConnection(); Statement st = c.createStatement()) {
                st.execute(sb.toString());
                for (String col : INDEXED.getOrDefault(table, java.util.Collections.emptySet())) {
                    st.execute("CREATE INDEX IF NOT EXISTS idx_" + table + "_" + col + " ON " + table + " (" + col + ")");
                }
            } catch (SQLException e) {
                throw error(e, "cannot create table " + table);
            }
            CREATED.add(table);
        }
    }

    /** A parameter as the database takes it: booleans as '1'/'0', dates as timestamps. */
    public static Object param(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        } else if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        } else if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        } else if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        ensureTablesOf(sql);
        // the platform's SQL dialect writes date literals as JDBC escapes: {ts'2024-01-31 23:59:59'}, {d'2024-01-31'}
        sql = sql.replaceAll("\\{ts\\s*'([^']*)'\\s*}", "TIMESTAMP '$1'").replaceAll("\\{d\\s*'([^']*)'\\s*}", "DATE '$1'");
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, param(params[i]));
        }
    }

    /** Runs an update, delete, insert or DDL statement; answers the count of rows. */
    public static int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw error(e, "SQL failed: " + sql);
        }
    }

    public static int[] batch(String sql, List<Object[]> rows) {
        if (rows == null || rows.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] r : rows) {
                bind(ps, r);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw error(e, "SQL failed: " + sql);
        }
    }

    /** The rows of a query as column label (lower case) -> value maps, in order. */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        Result r = select(sql, params);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] values : r.rows) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                row.put(r.labels[i], values[i]);
            }
            out.add(row);
        }
        return out;
    }

    /** The result of a query: column labels (lower case), their java.sql.Types, the rows. */
    public static final class Result {
        public String[] labels;
        public int[] sqlTypes;
        public final List<Object[]> rows = new ArrayList<>();
    }

    public static Result select(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); java.sql.ResultSet rs = ps.executeQuery()) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            Result r = new Result();
            int n = md.getColumnCount();
            r.labels = new String[n];
            r.sqlTypes = new int[n];
            for (int i = 0; i < n; i++) {
                r.labels[i] = md.getColumnLabel(i + 1).toLowerCase();
                r.sqlTypes[i] = md.getColumnType(i + 1);
            }
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                r.rows.add(values);
            }
            return r;
        } catch (SQLException e) {
            throw error(e, "SQL failed: " + sql);
        }
    }
}
