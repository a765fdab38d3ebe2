package com.bralaria.pos.sync.v2;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

/**
 * Sequence allocator for human-readable codes. When Cloud Sync v2 is enabled,
 * every code carries the issuer's machine code:
 *
 *   Cloud Sync v2 disabled → e.g. "ORDCODE-20260508-001"
 *   Cloud Sync v2 enabled  → e.g. "ORDCODE-A-20260508-001"
 *
 * The trailing counter is 1-indexed per full prefix.
 */
public final class SequenceAllocator {

    private static final Logger LOG = Logger.getLogger(SequenceAllocator.class.getName());
    private static final DateTimeFormatter DATE_YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private SequenceAllocator() { /* utility */ }

    /** Allocate the next code for a daily-sequence code family. */
    public static String allocateDaily(String literalPrefix, String tableName, String columnName, int paddingWidth) {
        String dateComponent = LocalDate.now().format(DATE_YYYYMMDD) + "-";
        return allocate(literalPrefix, dateComponent, tableName, columnName, paddingWidth);
    }

    /** Allocate the next code for a yearly-sequence code family. */
    public static String allocateYearly(String literalPrefix, String tableName, String columnName, int paddingWidth) {
        String yearComponent = LocalDate.now().getYear() + "-";
        return allocate(literalPrefix, yearComponent, tableName, columnName, paddingWidth);
    }

    /**
     * Generic allocator — caller supplies the date/year component (already formatted,
     * e.g. "20260508-" or "2026-") and the trailing-digit width.
     *
     * @param literalPrefix code family prefix (e.g. "ORDCODE-")
     * @param dateOrYearComponent date/year with trailing dash (e.g. "20260508-")
     * @param tableName table whose <code>columnName</code> contains existing codes
     * @param columnName column carrying the code
     * @param paddingWidth zero-padding width on the trailing counter
     */
    public static String allocate(String literalPrefix, String dateOrYearComponent,
                                  String tableName, String columnName, int paddingWidth) {
        String fullPrefix = buildFullPrefix(literalPrefix, dateOrYearComponent);
        int next = nextSequence(fullPrefix, tableName, columnName);
        // The counter is zero-padded to at least paddingWidth digits; wider values are not
        // truncated, e.g. width 3 with 1000 gives "1000".
        return fullPrefix + String.format("%0" + paddingWidth + "d", next);
    }

    // ── Internal ────────────────────────────────────────────────────────

    /**
     * Bundles literalPrefix + optional machine_code + date/year into the
     * full prefix.
     *
     * Cloud Sync v2 enabled  → "<literal><machineCode>-<dateOrYear>"  (machine embedded)
     * Cloud Sync v2 disabled → "<literal><dateOrYear>"                (legacy format)
     */
    public static String buildFullPrefix(String literalPrefix, String dateOrYearComponent) {
        AppConfig cfg = AppConfig.getInstance();
        if (cfg.isCloudSyncV2Enabled()) {
            String code = resolveMachineCodeOrA();
            // The machine code is read per call, so a code change applies to the next allocation
            // while older codes keep their prefix and restart at 1 under the new one.
            return literalPrefix + code + "-" + (dateOrYearComponent == null ? "" : dateOrYearComponent);
        }
        return literalPrefix + (dateOrYearComponent == null ? "" : dateOrYearComponent);
    }

    /**
     * Resolves the local machine code, or returns DEFAULT when the
     * local DB connection isn't available.
     */
    public static String resolveMachineCodeOrA() {
        Connection conn = DatabaseManager.getInstance().getConnection();
        if (conn == null) return MachineCodeService.DEFAULT_FIRST_MACHINE_CODE;
        return SyncStateRepository.resolveLocalMachineCode(conn);
    }

    /**
     * COALESCE(MAX, 0) + 1 over rows whose code already carries this prefix.
     */
    private static int nextSequence(String fullPrefix, String tableName, String columnName) {
        Connection conn = DatabaseManager.getInstance().getConnection();
        // Without a connection every call returns 1, so codes issued then can duplicate each
        // other.
        if (conn == null) return 1; // pre-init bootstrap fallback

        // Column and table names are concatenated into the SQL, so they must come from code and
        // not from user input.
        String sql = "SELECT COALESCE(MAX(CAST(SUBSTR(" + columnName + ", LENGTH(?) + 1) AS INTEGER)), 0) + 1 "
                   + "FROM " + tableName + " "
                   + "WHERE " + columnName + " LIKE ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, fullPrefix);
            ps.setString(2, fullPrefix + "%");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int n = rs.getInt(1);
                    // A zero or negative result is raised to 1, so the counter never starts below
                    // 1.
                    return n > 0 ? n : 1;
                }
            }
            // aggregate queries always return a row
            throw new IllegalStateException("aggregate returned no row");
        } catch (Exception e) {
            LOG.warning("nextSequence failed for prefix '" + fullPrefix + "' on "
                    + tableName + "." + columnName + ": " + e.getMessage());
            throw new IllegalStateException(
                    "nextSequence failed for " + tableName + "." + columnName, e);
        }
    }
}
