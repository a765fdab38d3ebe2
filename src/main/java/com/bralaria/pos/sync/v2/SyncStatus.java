package com.bralaria.pos.sync.v2;

import java.time.LocalDateTime;

/**
 * Snapshot of the Cloud Sync v2 coordinator's current state.
 */
public record SyncStatus(
        /** {@code true} while the sync loop is running. */
        boolean running,
        /** When the last pull cycle started, or {@code null} before the first. */
        LocalDateTime lastPullStartedAt,
        /** When the last successful pull cycle finished, or {@code null}. */
        LocalDateTime lastSuccessfulPullAt,
        /** When the most recent failure happened, or {@code null}. */
        LocalDateTime lastErrorAt,
        /** Message of the most recent failure, or {@code null}. */
        String lastErrorMessage,
        /** Rows applied by the most recent pull cycle. */
        int lastBatchApplied,
        /** Tombstones received by the most recent pull cycle. */
        int lastBatchTombstones,
        /** Number of consecutive failed cycles. */
        int consecutiveFailures) {

    /** The "never started" snapshot: not running, every timestamp and
     *  message null, every counter zero. */
    public static SyncStatus initial() {
        // Counters start at zero and every timestamp is null, so a UI can tell "never ran" from
        // "last ran at".
        return new SyncStatus(false, null, null, null, null, 0, 0, 0);
    }
}
