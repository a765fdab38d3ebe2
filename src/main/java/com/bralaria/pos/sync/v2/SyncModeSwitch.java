package com.bralaria.pos.sync.v2;

import com.bralaria.pos.backup.MySqlSyncService;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * The one-click OFF/ON mode switch for multi-machine cloud sync.
 *
 * <ul>
 *   <li><b>OFF (leave multi-machine)</b> — snapshot the DB, drain this
 *       machine's own queued changes up to MySQL, then RETIRE every other
 *       active machine. A retired machine refuses to sync if started.</li>
 *   <li><b>ON</b> — snapshot the DB and flip the flag.</li>
 * </ul>
 *
 * Both directions take an automatic database snapshot FIRST and abandon the
 * switch if the snapshot fails ("nothing was changed"). The enable flag is
 * persisted and the coordinator started or shut down immediately — the app
 * still asks for a restart to finish.
 */
public final class SyncModeSwitch {

    private static final Logger LOG = Logger.getLogger(SyncModeSwitch.class.getName());

    /** Drain passes while switching OFF — bounded so a stuck batch cannot
     *  hang the caller forever. */
    private static final int MAX_DRAIN_CYCLES = 30;

    /**
     * backup is null when the snapshot itself failed; otherwise it points at the snapshot taken
     * before any change, so a failed switch still reports where the restore point is.
     */
    public record Outcome(boolean ok, String message, Path backup) {
        static Outcome fail(String message, Path backup) {
            return new Outcome(false, message, backup);
        }
    }

    private SyncModeSwitch() { }

    /**
     * Every snapshot taken by a mode switch lands under the app data path's backups folder.
     */
    static Path backupDir() {
        return com.bralaria.pos.config.AppConfig
                .getInstance().getAppDataPath().resolve("backups");
    }

    // ---------------------------------------------------------------- ON

    /**
     * Flip the flag ON/OFF after a database snapshot, without any migration
     * work.
     */
    public static Outcome setEnabled(boolean enable) {
        Path backup;
        try {
            backup = DatabaseManager.getInstance().snapshotTo(
                    backupDir(), enable ? "pre_multi_machine_on" : "pre_multi_machine_off");
        } catch (Exception e) {
            LOG.severe("Mode switch abandoned — snapshot failed: " + e.getMessage());
            return Outcome.fail("Could not back up the database first (" + e.getMessage()
                    + "). Nothing was changed.", null);
        }
        // Reached only after a successful snapshot, so the flag never changes without a backup on
        // disk.
        applyFlag(enable);
        return new Outcome(true,
                "Multi-machine sync is now " + (enable ? "ON" : "OFF")
                        + ". Restart DTijarat to finish.\nBackup: " + backup, backup);
    }

    /** Persist the flag and start or shut down the live coordinator. */
    private static void applyFlag(boolean enable) {
        // The flag is persisted before the coordinator is touched, so a crash between the two
        // leaves the stored setting matching the intended mode.
        AppConfig.getInstance().setCloudSyncV2Enabled(enable);
        SyncCoordinatorV2 coord = SyncCoordinatorV2.getInstance();
        if (enable) {
            coord.start();
        } else {
            coord.shutdown();
        }
        LOG.info("Cloud Sync v2 switched " + (enable ? "ON" : "OFF") + ".");
    }

    // --------------------------------------------------------------- OFF

    /**
     * Leave multi-machine, synchronously:
     * snapshot → drain this machine's own changes → retire the others → flip
     * the flag. Every retired machine is named in the result (and in the
     * log) so the admin knows which machines just got switched off.
     */
    public static Outcome leaveMultiMachine(Consumer<String> progress) {
        // Leaving only makes sense from ON; refusing here also avoids a pointless snapshot and
        // drain.
        if (!AppConfig.getInstance().isCloudSyncV2Enabled()) {
            return Outcome.fail("Multi-machine sync is not on for this machine.", null);
        }
        Path backup;
        try {
            progress.accept("Backing up this machine's database…");
            backup = DatabaseManager.getInstance().snapshotTo(backupDir(), "pre_leave_multi_machine");
        } catch (Exception e) {
            return Outcome.fail("Could not back up the database first ("
                    + e.getMessage() + "). Nothing was changed.", null);
        }

        SyncCoordinatorV2 coord = SyncCoordinatorV2.getInstance();

        // Drain our own changes: sync until no rows or deletes are waiting.
        SyncActivityDao.Pending pending = SyncActivityDao.pending();
        // At most MAX_DRAIN_CYCLES syncs; each pass re-reads the pending counts, so changes queued
        // during a pass are picked up by the next.
        for (int i = 0; i < MAX_DRAIN_CYCLES; i++) {
            progress.accept("Syncing (" + pending.total() + " change(s) waiting)…");
            CloudPullService.PullResult r = coord.syncOnce();
            // Any failed pass aborts before retiring anyone; the snapshot stays as the reported
            // backup.
            if (!r.success()) {
                return Outcome.fail("Sync failed, nothing was switched: "
                        + r.errorMessage(), backup);
            }
            pending = SyncActivityDao.pending();
            if (pending.rows() == 0 && pending.deletes() == 0) break;
        }
        // Still pending after 30 passes means the loop ran out rather than drained, so the switch
        // is refused.
        if (pending.rows() > 0 || pending.deletes() > 0) {
            return Outcome.fail("Could not send every change (" + pending.rows()
                    + " row(s), " + pending.deletes() + " delete(s) still waiting). "
                    + "Nothing was switched — check the connection and try again.", backup);
        }
        // Parked = some pulled rows could not be applied — resolve those first
        // rather than leave with data unmerged.
        if (pending.parked() > 0) {
            return Outcome.fail(pending.parked() + " pulled change(s) could not be applied "
                    + "(see the retry queue). Nothing was switched — resolve them first.", backup);
        }

        // Other machines may still be pushing; give their queued changes a
        // window to land, then sync once more before retiring them.
        progress.accept("Collecting the other machines' last changes…");
        try {
            // Fixed 6 second wait; an interrupt restores the interrupt flag and abandons the
            // switch before anything is retired.
            Thread.sleep(6_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Outcome.fail("Interrupted. Nothing was switched.", backup);
        }
        // One more pull to bring in what the other machines pushed during the wait, before they
        // are cut off.
        CloudPullService.PullResult last = coord.syncOnce();
        if (!last.success()) {
            return Outcome.fail("Final sync failed, nothing was switched: "
                    + last.errorMessage(), backup);
        }

        // Retire every other active machine, each by name, before the flag
        // is flipped.
        List<String> retired;
        try (Connection mysql = MySqlSyncService.getInstance().openMysql(AppConfig.getInstance());
             Statement st = mysql.createStatement()) {
            // The schema name is spliced into the statement, so it must not contain a backtick.
            st.execute("USE `" + AppConfig.getInstance().getMysqlSchemaName() + "`");
            // Resolved from the local SQLite registry; on failure this falls back to 'A', which
            // then decides which machine is spared.
            String self = SyncStateRepository.resolveLocalMachineCode(
                    DatabaseManager.getInstance().getSyncConnection());
            progress.accept("Retiring the other machines…");
            retired = MachineCodeService.retireOthers(mysql, self);
        } catch (Exception e) {
            return Outcome.fail("Could not retire the other machines ("
                    + e.getMessage() + "). Nothing was switched.", backup);
        }

        // The flag flips only after retiring succeeded; every earlier failure returns with the
        // mode unchanged.
        applyFlag(false);
        LOG.info("Left multi-machine sync; retired machines " + retired + ".");
        return new Outcome(true,
                "This shop is back to a single machine."
                + (retired.isEmpty() ? "" : "\nRetired machine(s): "
                        + String.join(", ", retired)
                        + " — they will refuse to sync if started.")
                + "\nRestart DTijarat to finish.\nBackup: " + backup, backup);
    }
}
