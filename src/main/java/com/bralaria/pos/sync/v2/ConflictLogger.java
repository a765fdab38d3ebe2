package com.bralaria.pos.sync.v2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Conflict audit log writer.
 *
 * <p>Each resolved conflict is appended to the {@code _conflict_log} table,
 * preserving the local and cloud values together with the chosen
 * {@link Resolution}.
 */
public final class ConflictLogger {

    private static final Logger LOG = Logger.getLogger(ConflictLogger.class.getName());

    public enum Resolution {
        /** The cloud's version won. */
        CLOUD_WINS,
        /** The local copy was preserved. */
        LOCAL_WINS,
        /** Deletion won. */
        DELETE_WINS,
        /** Owner override — privileged but logged. */
        OWNER_OVERRIDE
    }

    private ConflictLogger() {}

    /**
     * Append a single conflict row to {@code _conflict_log}. Caller owns the
     * transaction; this helper does not commit. SQL failures are logged, not thrown.
     *
     * @param sqlite        open local SQLite w/ {@code _conflict_log} table
     * @param tableName     table of the row in conflict
     * @param rowPk         stringified primary key value of the row in conflict
     * @param fieldName     specific field (NULL for row-level conflicts)
     * @param localValue    local copy before resolution (truncated to 2048 chars)
     * @param cloudValue    cloud copy at the time of resolution (truncated)
     * @param localMachine  local machine code, when known
     * @param cloudMachine  cloud machine code, when known
     * @param resolution    final winner
     */
    public static void log(Connection sqlite, String tableName, String rowPk,
                           String fieldName, String localValue, String cloudValue,
                           String localMachine, String cloudMachine,
                           Resolution resolution) {
        // Runs inside the caller's transaction; no commit or rollback is issued here.
        try (PreparedStatement ps = sqlite.prepareStatement(
                "INSERT INTO _conflict_log(table_name, row_pk, field_name, local_value, cloud_value, "
                        + " local_machine, cloud_machine, resolution) VALUES(?,?,?,?,?,?,?,?)")) {
            ps.setString(1, tableName);
            ps.setString(2, rowPk);
            ps.setString(3, fieldName);
            ps.setString(4, truncate(localValue));
            ps.setString(5, truncate(cloudValue));
            ps.setString(6, localMachine);
            ps.setString(7, cloudMachine);
            // Stored as the enum name, so renaming a constant changes what new rows hold.
            ps.setString(8, resolution.name());
            ps.executeUpdate();
        } catch (SQLException e) {
            // Swallowed so a logging failure never aborts conflict resolution; the conflict row is
            // then simply lost.
            LOG.warning("ConflictLogger.log failed for " + tableName + "." + rowPk + ": " + e.getMessage());
        }
    }

    private static String truncate(String s) {
        if (s == null) return null;
        // Values over 2048 characters keep their first 2048 and gain a marker suffix, so stored
        // text can be slightly longer than 2048.
        return s.length() > 2048 ? s.substring(0, 2048) + "…(truncated)" : s;
    }
}
