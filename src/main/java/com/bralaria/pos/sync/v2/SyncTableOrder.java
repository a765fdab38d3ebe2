package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Parents-first ordering of the synced tables, derived from real SQLite
 * foreign keys.
 *
 * <p>Within one pull cycle every table's local parents are pulled in earlier
 * passes, so a child row's parent is already present. Ordering stays
 * DB-derived and per-connection, so any FK added to the schema is picked up
 * automatically.</p>
 *
 * <p>Only FKs whose parent is itself a synced table count — a dependency on
 * something outside the synced tables is ignored here.</p>
 */
public final class SyncTableOrder {

    private static final Logger LOG = Logger.getLogger(SyncTableOrder.class.getName());

    /** Synced tables, parents before children. */
    public final List<String> parentsFirst;

    /** Synced tables that some OTHER synced table references. */
    public final Set<String> referenced;

    private SyncTableOrder(List<String> parentsFirst, Set<String> referenced) {
        this.parentsFirst = Collections.unmodifiableList(parentsFirst);
        this.referenced = Collections.unmodifiableSet(referenced);
    }

    /**
     * Compute the order for the given SQLite connection (one
     * {@code PRAGMA foreign_key_list} per synced table).
     */
    public static SyncTableOrder forConnection(Connection sqlite) {
        // Order comes from getSyncTables; it is the tie-break for independent tables and the order
        // used for any cycle.
        List<String> tables = MySqlSyncService.getSyncTables();
        Set<String> synced = new HashSet<>(tables);

        // parents[t] = synced tables this table's FKs point at.
        Map<String, Set<String>> parentsOf = new LinkedHashMap<>();
        Set<String> referenced = new HashSet<>();
        // Refresh the connection's schema view so the FK lists below are
        // read from current metadata.
        SyncConnections.refreshSchema(sqlite);
        for (String t : tables) {
            Set<String> parents = new LinkedHashSet<>();
            try (Statement st = sqlite.createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA foreign_key_list(\"" + t + "\")")) {
                while (rs.next()) {
                    String parent = rs.getString("table");
                    // Self-references are skipped, otherwise a table pointing at itself would
                    // never be placed and would look like a cycle.
                    if (parent != null && synced.contains(parent) && !parent.equals(t)) {
                        parents.add(parent);
                        referenced.add(parent);
                    }
                }
            } catch (SQLException e) {
                // Unreadable FK list — the table is treated as having no parents.
                LOG.warning("foreign_key_list failed for " + t + ": " + e.getMessage());
            }
            // Every synced table gets an entry, even an empty one, so parentsOf.get never returns
            // null in the sort.
            parentsOf.put(t, parents);
        }

        // Topological sort (Kahn). Iterate in sync-table order so the result
        // is deterministic and stable.
        List<String> ordered = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        boolean progress = true;
        // Stops when all tables are placed or a full pass placed nothing; for example tables X→Y→X
        // never become placeable and end the loop.
        while (ordered.size() < tables.size() && progress) {
            progress = false;
            for (String t : tables) {
                if (placed.contains(t)) continue;
                // A table is placed once all its parents are; placing within the same pass lets a
                // chain like A, then B needing A, finish in one sweep.
                if (placed.containsAll(parentsOf.get(t))) {
                    ordered.add(t);
                    placed.add(t);
                    progress = true;
                }
            }
        }
        if (ordered.size() < tables.size()) {
            // A foreign-key cycle among synced tables: append the rest in
            // sync-table order.
            List<String> cyclic = new ArrayList<>();
            for (String t : tables) if (!placed.contains(t)) cyclic.add(t);
            LOG.warning("Foreign-key cycle among synced tables " + cyclic
                    + " — pulling them in SYNC_TABLES order; rows that fail are settled by the retry queue.");
            // Cyclic tables go last in sync-table order, so parentsFirst always holds every synced
            // table exactly once.
            ordered.addAll(cyclic);
        }
        return new SyncTableOrder(ordered, referenced);
    }
}
