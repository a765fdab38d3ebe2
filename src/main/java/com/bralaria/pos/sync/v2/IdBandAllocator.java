package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * ID band allocator -- a Connection wrapper that transparently rewrites
 * INSERT statements on banded tables to inject a band-aware id.
 *
 * <p>Each machine allocates ids inside its own band of 80_000_000 ids
 * (base taken from the {@code _id_band} row), so two machines do not
 * produce the same id.
 *
 * <p>{@link #wrap(Connection)} returns a proxy that watches for
 * {@code INSERT INTO <table>(...) VALUES (...)} statements. When
 * it spots one without an {@code id} column, it appends the {@code id}
 * column and a scalar subquery that allocates the next id within
 * {@code base..base+80000000-1}:
 * <code>
 *   INSERT INTO customers (name) VALUES ('A');
 *   -- becomes:
 *   INSERT INTO customers (name, id) VALUES ('A',
 *     (SELECT CASE WHEN ib.enabled = 1
 *       THEN max(
 *         COALESCE((SELECT MAX(__b.id) FROM customers __b
 *                     WHERE __b.id >= ib.base
 *                       AND __b.id < ib.base + 80000000),
 *                  max(ib.base - 1, 0)),
 *         COALESCE((SELECT __h.hwm FROM _id_band_hwm __h
 *                     WHERE __h.table_name='customers'
 *                       AND __h.hwm >= ib.base
 *                       AND __h.hwm < ib.base + 80000000),
 *                  max(ib.base - 1, 0))
 *       ) + 1
 *       ELSE NULL
 *     END
 *     FROM _id_band ib));
 * </code>
 * The subquery runs as a scalar expression inside the INSERT's VALUES clause,
 * so the id is computed within the same statement.
 *
 * <p>Tables opted out of band allocation: {@code settings} and
 * {@code schema_migrations}.
 *
 * <p>The wrapper is opt-in. Callers that want raw semantics bypass it by
 * passing the raw {@link Connection}.
 */
public final class IdBandAllocator {

    private static final Logger LOG = Logger.getLogger(IdBandAllocator.class.getName());

    /** Number of ids per band. */
    private static final long BAND_SIZE = 80_000_000L;

    /** Set of tables that participate in the band allocator. Derived from
        {@link MySqlSyncService#getSyncTables()} minus {@code settings} and
        {@code schema_migrations}. */
    private static final Set<String> BANDED_TABLES = computeBandedTables();

    private static Set<String> computeBandedTables() {
        // Computed once at class load; later changes to the sync table list are not seen.
        Set<String> s = new HashSet<>(MySqlSyncService.getSyncTables());
        s.remove("settings");
        s.remove("schema_migrations");
        return s;
    }

    private IdBandAllocator() {}

    /**
     * Wrap a Connection so all {@code PreparedStatement} /
     * {@code Statement.execute} calls against banded tables get id-injected
     * automatically. Returns a {@link java.lang.reflect.Proxy} that the caller
     * can use anywhere {@link Connection} is expected.
     *
     * <p>Pass-through for everything outside the banded table set.
     */
    public static Connection wrap(Connection real) {
        if (real == null) return null;
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(
                IdBandAllocator.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                new ConnHandler(real));
    }

    private record ConnHandler(Connection real) implements java.lang.reflect.InvocationHandler {
        @Override public Object invoke(Object proxy, java.lang.reflect.Method method,
                                       Object[] args) throws Throwable {
            String name = method.getName();
            // Rewrite SQL on prepareStatement; wrap statements returned by createStatement.
            if (name.equals("prepareStatement") && args != null && args.length >= 1
                    && args[0] instanceof String sql) {
                // Only the SQL string is rewritten; all other arguments pass through to the real
                // connection.
                args[0] = IdBandAllocator.bandify(sql);
            }
            Object result = invokeReal(method, args);
            // Plain statements are proxied too, so their execute calls can also be rewritten.
            if (name.equals("createStatement") && result instanceof java.sql.Statement st) {
                return java.lang.reflect.Proxy.newProxyInstance(
                        IdBandAllocator.class.getClassLoader(),
                        new Class<?>[]{java.sql.Statement.class},
                        new StmtHandler(st));
            }
            return result;
        }
        private Object invokeReal(java.lang.reflect.Method m, Object[] args) throws Throwable {
            try { return m.invoke(real, args); }
            catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
        }
    }

    private record StmtHandler(java.sql.Statement real) implements java.lang.reflect.InvocationHandler {
        @Override public Object invoke(Object proxy, java.lang.reflect.Method method,
                                       Object[] args) throws Throwable {
            String name = method.getName();
            if ((name.equals("execute") || name.equals("executeUpdate")
                    || name.equals("executeLargeUpdate"))
                    && args != null && args.length >= 1
                    && args[0] instanceof String sql) {
                args[0] = IdBandAllocator.bandify(sql);
            }
            try { return method.invoke(real, args); }
            catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
        }
    }

    /**
     * Rewrite a single SQL statement to inject a band-aware {@code id}
     * into an {@code INSERT INTO banded_table(cols) VALUES (vals)} where
     * {@code cols} does not yet contain {@code id}. No-op for everything
     * else.
     *
     * <p>Only the single-row form {@code INSERT INTO <tbl> (<col list>) VALUES (<val list>)}
     * is rewritten. Any other INSERT shape (e.g. INSERT...SELECT, no column
     * list, multi-row VALUES) is left untouched.
     */
    public static String bandify(String sql) {
        if (sql == null) return null;
        // Only INSERT statements are considered.
        int i = skipWs(sql, 0);
        if (!matchesKeyword(sql, i, "INSERT")) return sql;
        int into = indexOfKeyword(sql, i, "INTO");
        if (into < 0) return sql;
        int p = skipWs(sql, into + 4);
        int nameStart = p;
        while (p < sql.length() && (Character.isLetterOrDigit(sql.charAt(p)) || sql.charAt(p) == '_'
                || sql.charAt(p) == '"' || sql.charAt(p) == '`' || sql.charAt(p) == '['
                || sql.charAt(p) == ']')) p++;
        // Quote and bracket characters are stripped so quoted and bare table names match the
        // banded set alike.
        String table = sql.substring(nameStart, p).replaceAll("[\"`\\[\\]]", "");
        if (!BANDED_TABLES.contains(table)) return sql;
        p = skipWs(sql, p);
        if (p >= sql.length() || sql.charAt(p) != '(') return sql;
        int colsOpen = p;
        int colsClose = matchParen(sql, colsOpen);
        if (colsClose < 0) return sql;
        String cols = sql.substring(colsOpen + 1, colsClose);
        // An explicit id column is left untouched, so callers that supply ids bypass banding.
        if (hasIdColumn(cols)) return sql;
        int values = indexOfKeyword(sql, colsClose + 1, "VALUES");
        if (values < 0) return sql;
        int valsOpen = skipWs(sql, values + 6);
        if (valsOpen >= sql.length() || sql.charAt(valsOpen) != '(') return sql;
        int valsClose = matchParen(sql, valsOpen);
        if (valsClose < 0) return sql;
        int afterVals = skipWs(sql, valsClose + 1);
        // Multi-row VALUES -- skip.
        if (afterVals < sql.length() && sql.charAt(afterVals) == ',') return sql;

        String idExpr = bandIdSubquery(table);
        StringBuilder sb = new StringBuilder();
        // The id column is added just before the column list's closing paren and the id value just
        // before the values' closing paren, keeping both lists aligned.
        sb.append(sql, 0, colsClose);
        sb.append(", id");
        sb.append(sql, colsClose, valsClose);
        sb.append(", ").append(idExpr);
        sb.append(sql.substring(valsClose));
        return sb.toString();
    }

    private static String bandIdSubquery(String table) {
        // The next id is one above the larger of the band's current max id and the recorded
        // high-water mark, each defaulting to base-1. With base 80000000 and an empty table, the
        // first id is 80000000. When banding is disabled the id is NULL.
        return "(SELECT CASE WHEN ib.enabled = 1 "
                + "THEN max("
                + "COALESCE((SELECT MAX(__b.id) FROM " + table + " __b "
                + "WHERE __b.id >= ib.base AND __b.id < ib.base + " + BAND_SIZE + "), "
                + "max(ib.base - 1, 0)), "
                + "COALESCE((SELECT __h.hwm FROM _id_band_hwm __h "
                + "WHERE __h.table_name = '" + table + "' "
                + "AND __h.hwm >= ib.base AND __h.hwm < ib.base + " + BAND_SIZE + "), "
                + "max(ib.base - 1, 0))"
                + ") + 1 ELSE NULL END "
                + "FROM _id_band ib)";
    }

    /* ─────────────────────────── High-water trigger ──────────────────────── */

    /**
     * Install a per-table trigger that bumps {@code _id_band_hwm.hwm}
     * whenever an INSERT lands a row within the current band.
     * Safe to reapply (CREATE TRIGGER IF NOT EXISTS).
     */
    public static void installHighWaterTriggers(Connection conn) {
        for (String table : BANDED_TABLES) {
            // The band base is re-read per row, so changing _id_band takes effect without
            // reinstalling triggers.
            String band = "(SELECT base FROM _id_band WHERE id = 1)";
            String sql =
                "CREATE TRIGGER IF NOT EXISTS idband_hwm_" + table + " AFTER INSERT ON " + table + " "
                    + "FOR EACH ROW "
                    + "WHEN (SELECT enabled FROM _id_band WHERE id = 1) = 1 "
                    + "  AND NEW.id >= " + band + " AND NEW.id < " + band + " + " + BAND_SIZE + " "
                    + "BEGIN "
                    + "  UPDATE _id_band_hwm SET hwm = NEW.id WHERE table_name = '" + table + "' AND hwm < NEW.id; "
                    + "  INSERT INTO _id_band_hwm(table_name, hwm) SELECT '" + table + "', NEW.id "
                    + "    WHERE NOT EXISTS (SELECT 1 FROM _id_band_hwm WHERE table_name = '" + table + "'); "
                    + "END";
            try (java.sql.Statement st = conn.createStatement()) { st.execute(sql); }
            catch (SQLException e) {
                // A missing trigger leaves the high-water mark unmaintained for this table.
                LOG.severe("id band high-water trigger FAILED for " + table + ": " + e.getMessage());
            }
        }
    }

    /* ─────────────────────────── SQL tokenizer helpers ──────────────────────── */

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
    private static boolean matchesKeyword(String s, int i, String kw) {
        return s.regionMatches(true, i, kw, 0, kw.length());
    }
    private static int indexOfKeyword(String s, int from, String kw) {
        for (int i = from; i + kw.length() <= s.length(); i++) {
            char c = s.charAt(i);
            // Skip single-quoted strings.
            if (c == '\'') {
                // Keywords inside single-quoted literals are ignored.
                i = endOfQuote(s, i);
                continue;
            }
            if (s.regionMatches(true, i, kw, 0, kw.length())) {
                // Requiring non-identifier neighbours keeps e.g. a column named INTOTAL from
                // matching INTO.
                boolean lb = i == 0 || !isIdent(s.charAt(i - 1));
                int after = i + kw.length();
                boolean rb = after >= s.length() || !isIdent(s.charAt(after));
                if (lb && rb) return i;
            }
        }
        return -1;
    }
    private static boolean isIdent(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
    private static int matchParen(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') { i = endOfQuote(s, i); continue; }
            if (c == '(') depth++;
            else if (c == ')') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }
    private static int endOfQuote(String s, int i) {
        for (int j = i + 1; j < s.length(); j++) {
            if (s.charAt(j) == '\'') {
                // Two single quotes in a row are an escaped quote, not the literal's end.
                if (j + 1 < s.length() && s.charAt(j + 1) == '\'') { j++; continue; }
                return j;
            }
        }
        // An unterminated literal consumes the rest of the string.
        return s.length() - 1;
    }
    private static boolean hasIdColumn(String cols) {
        for (String c : cols.split(",")) {
            String t = c.trim().replaceAll("[\"`\\[\\]]", "");
            if (t.equalsIgnoreCase("id")) return true;
        }
        return false;
    }
}
