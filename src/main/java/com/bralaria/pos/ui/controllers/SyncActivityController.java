/*
 * Drives the admin screen for v2 cloud sync: refresh() reads the config flag, the coordinator's
 * status and several SyncActivityDao queries, then repaints every label and table. Each action
 * handler (toggle, leave multi-machine, sync now, machine code, resolve overdraft or conflict)
 * ends by calling refresh() so the screen matches the new state. The two slow operations, leaving
 * multi-machine and manual sync, run on daemon threads and post their results back with
 * Platform.runLater. The leaveInProgress and syncInProgress flags keep the matching buttons
 * disabled while that work runs. initialize() must bind the three observable lists to their tables
 * before the first refresh fills them.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.User;
import com.bralaria.pos.sync.v2.CloudPullService;
import com.bralaria.pos.sync.v2.MachineCodeService;
import com.bralaria.pos.sync.v2.SequenceAllocator;
import com.bralaria.pos.sync.v2.SyncActivityDao;
import com.bralaria.pos.sync.v2.SyncCoordinatorV2;
import com.bralaria.pos.sync.v2.SyncModeSwitch;
import com.bralaria.pos.sync.v2.SyncStatus;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;

/**
 * v2 sync activity admin screen — shows:
 *   - Current {@link SyncStatus} snapshot (running/stopped, last pull, last error)
 *   - Changes still waiting to be sent to the cloud
 *   - Unresolved overdrafts (negative-stock flags)
 *   - Recent conflicts — capped list
 *   - Machine registry
 *
 * and offers the v2 toggle, manual sync, machine code change, leaving
 * multi-machine mode and resolving overdrafts / conflicts.
 */
public final class SyncActivityController {

    /**
     * Records each admin action taken here (toggle, leave, machine code change, resolutions) with
     * its outcome.
     */
    private static final Logger LOG = Logger.getLogger(SyncActivityController.class.getName());

    /**
     * Status labels injected from FXML by field name; refresh() rewrites every one of them on each
     * call.
     */
    @FXML private Label lblFlag;
    @FXML private Label lblCoord;
    @FXML private Label lblMachine;
    @FXML private Label lblLastPull;
    @FXML private Label lblConflictCount;
    @FXML private Label lblOverdraftCount;
    @FXML private Label lblLastError;
    @FXML private Label lblPending;

    /**
     * refresh() recomputes the disabled state of btnSyncNow and btnLeaveMulti only; btnToggleV2 is
     * disabled and re-enabled solely by onLeaveMultiMachine.
     */
    @FXML private Button btnToggleV2;
    @FXML private Button btnSyncNow;
    @FXML private Button btnRefresh;
    @FXML private Button btnSetMachine;
    @FXML private Button btnLeaveMulti;
    @FXML private Button  btnResolveOverdraft;
    @FXML private Button  btnResolveConflict;
    @FXML private TableView<SyncActivityDao.OverdraftEntry> tblOverdrafts;
    @FXML private TableView<SyncActivityDao.ConflictEntry>  tblConflicts;
    @FXML private TableView<SyncActivityDao.MachineEntry>   tblMachines;

    /**
     * The tables watch these lists, so setAll in refresh() replaces their rows in place without
     * rebinding.
     */
    private final ObservableList<SyncActivityDao.OverdraftEntry> overdrafts =
            FXCollections.observableArrayList();
    private final ObservableList<SyncActivityDao.ConflictEntry>  conflicts  =
            FXCollections.observableArrayList();
    private final ObservableList<SyncActivityDao.MachineEntry>   machines   =
            FXCollections.observableArrayList();

    // Read and written on the FX thread only.
    private boolean leaveInProgress;
    private boolean syncInProgress;

    @FXML
    public void initialize() {
        // Binding happens before refresh() so the first fill is already visible in the tables.
        tblOverdrafts.setItems(overdrafts);
        tblConflicts.setItems(conflicts);
        tblMachines.setItems(machines);
        refresh();
    }

    @FXML
    public void onRefresh() {
        refresh();
    }

    /**
     * Runs on the calling thread, normally the FX thread, and makes six SyncActivityDao calls plus
     * the config and coordinator reads on each call.
     */
    private void refresh() {
        AppConfig cfg = AppConfig.getInstance();
        SyncCoordinatorV2 coord = SyncCoordinatorV2.getInstance();
        SyncStatus st = coord.getStatus();

        boolean enabled = cfg.isCloudSyncV2Enabled();
        lblFlag.setText(enabled ? "ENABLED" : "DISABLED");
        lblFlag.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:"
                + (enabled ? "-bk-success" : "-bk-text-secondary") + ";");

        // The coordinator's running state is shown separately from the flag, so "ENABLED" with
        // "STOPPED" can appear together.
        lblCoord.setText(st.running() ? "RUNNING" : "STOPPED");
        lblCoord.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:"
                + (st.running() ? "-bk-success" : "-bk-text-secondary") + ";");

        // Update the toggle button so its label reflects the CURRENT state.
        btnToggleV2.setText(enabled ? "Disable v2" : "Enable v2");
        btnToggleV2.setStyle(
                "-fx-background-color:linear-gradient(to bottom,"
                + (enabled ? "#E74C3C,#C0392B" : "#2ECC71,#27AE60")
                + ");-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;"
                + "-fx-font-size:12px;-fx-padding:6 16;-fx-background-radius:8;"
                + "-fx-cursor:hand;");
        // Manual sync and leaving multi-machine are only offered while v2 is enabled. Every action
        // calls refresh() afterwards to reapply this rule. Both stay disabled while a leave or
        // manual sync started here is still running.
        btnSyncNow.setDisable(!enabled || leaveInProgress || syncInProgress);
        btnLeaveMulti.setDisable(!enabled || leaveInProgress);

        lblMachine.setText(SequenceAllocator.resolveMachineCodeOrA());
        // The timestamp's ISO text has its 'T' separator swapped for a space, so "<date>T<time>"
        // shows as "<date> <time>"; a null value shows "never".
        lblLastPull.setText(st.lastSuccessfulPullAt() == null ? "never" :
                st.lastSuccessfulPullAt().toString().replace('T', ' '));
        lblLastError.setText(st.lastErrorMessage() == null ? "(none)" : st.lastErrorMessage());

        // What this machine still has waiting for the cloud: green = nothing.
        SyncActivityDao.Pending pending = SyncActivityDao.pending();
        // With 3 rows, 1 delete and 0 parked this reads "3 change(s), 1 delete(s), 0 parked pulled
        // row(s)"; the label turns warning-coloured whenever pending.none() is false.
        lblPending.setText(pending.none() ? "nothing — all changes sent"
                : pending.rows() + " change(s), " + pending.deletes() + " delete(s), "
                        + pending.parked() + " parked pulled row(s)");
        lblPending.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:"
                + (pending.none() ? "-bk-success" : "-bk-warning") + ";");

        // Counts come from their own queries rather than the table lists, so a count can differ
        // from the rows shown; the conflict table lists recent conflicts, resolved ones included.
        int conflictCount = SyncActivityDao.countUnresolvedConflicts();
        int overdraftCount = SyncActivityDao.countUnresolvedOverdrafts();
        lblConflictCount.setText(String.valueOf(conflictCount));
        lblConflictCount.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:"
                + (conflictCount > 0 ? "-bk-danger" : "-bk-success") + ";");
        lblOverdraftCount.setText(String.valueOf(overdraftCount));
        lblOverdraftCount.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:"
                + (overdraftCount > 0 ? "-bk-danger" : "-bk-success") + ";");

        overdrafts.setAll(SyncActivityDao.listUnresolvedOverdrafts());
        // At most 100 recent conflicts are loaded into the table.
        conflicts.setAll(SyncActivityDao.listRecentConflicts(100));
        machines.setAll(SyncActivityDao.listMachineRegistry());
    }

    /**
     * Toggle handler — asks {@link SyncModeSwitch} to flip the v2 flag and
     * reports the outcome.
     */
    @FXML
    public void onToggleV2() {
        // The target is always the opposite of the flag as read at click time.
        boolean target = !AppConfig.getInstance().isCloudSyncV2Enabled();

        // Heads-up for the risky direction: once this machine is OUT, changes
        // made now stay here.
        if (!target && !SyncActivityDao.pending().none()) {
            Alert warn = new Alert(Alert.AlertType.CONFIRMATION,
                    "This machine still has changes that have not reached the cloud. "
                    + "Switching off now keeps them on this computer only.\n\n"
                    + "To return the whole shop to one machine safely, use "
                    + "\"Leave multi-machine\" instead.\n\n"
                    + "Switch off anyway?",
                    ButtonType.YES, ButtonType.NO);
            warn.setTitle("Cloud Sync v2");
            if (warn.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
                return;
            }
        }

        // SyncModeSwitch decides whether the switch happens; its message is shown either way, as
        // information on success and as an error otherwise.
        SyncModeSwitch.Outcome out =
                SyncModeSwitch.setEnabled(target);
        LOG.info("Cloud Sync v2 switch → " + (target ? "ENABLED" : "DISABLED")
                + " from Sync Activity screen: "
                + (out.ok() ? "done" : out.message()));

        Alert a = new Alert(out.ok() ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                out.message(), ButtonType.OK);
        a.setTitle("Cloud Sync v2");
        a.showAndWait();
        // Reapplies the toggle label and the sync and leave button rules for the new flag value.
        refresh();
    }

    /**
     * Returns the shop to single-machine mode with this machine as the one
     * left, after the admin confirms the other machines are synced and off.
     */
    @FXML
    public void onLeaveMultiMachine() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "This returns the shop to a single machine — THIS one.\n\n"
                + "Before continuing, on every OTHER machine: press Sync Now, "
                + "check \"Waiting to sync\" says nothing, then switch "
                + "multi-machine off and close DTijarat.\n\n"
                + "This machine will then back up, send and collect every "
                + "change, and retire the other machines so they cannot sync "
                + "again by mistake.\n\n"
                + "Have the other machines been synced and switched off?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Leave multi-machine");
        confirm.setHeaderText("Return to a single machine");
        // Closing the dialog without answering is treated as No.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }

        // The sequence runs off the UI thread; progress messages go to the
        // last-error label.
        leaveInProgress = true;
        btnLeaveMulti.setDisable(true);
        btnToggleV2.setDisable(true);
        btnSyncNow.setDisable(true);
        Thread t = new Thread(() -> {
            SyncModeSwitch.Outcome out =
                    SyncModeSwitch.leaveMultiMachine(msg ->
                            Platform.runLater(() -> lblLastError.setText(msg)));
            LOG.info("Leave multi-machine: " + (out.ok() ? "done" : "refused — " + out.message()));
            Platform.runLater(() -> {
                // Cleared on the FX thread; sync and leave are re-enabled only by the refresh()
                // below, which applies the flag as the leave left it.
                leaveInProgress = false;
                btnToggleV2.setDisable(false);
                Alert a = new Alert(out.ok() ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR,
                        out.message(), ButtonType.OK);
                a.setTitle("Leave multi-machine");
                a.showAndWait();
                refresh();
            });
        }, "sync-v2-leave");
        // Daemon, so a running leave does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    @FXML
    public void onSyncNow() {
        // Set before the worker starts so a refresh() during the pull keeps Sync Now disabled.
        syncInProgress = true;
        btnSyncNow.setDisable(true);
        Thread t = new Thread(() -> {
            CloudPullService.PullResult r =
                    SyncCoordinatorV2.getInstance().syncOnce();
            Platform.runLater(() -> {
                syncInProgress = false;
                // If a leave started while this pull ran, Sync Now stays disabled; the refresh()
                // after the alert then applies the full rule.
                btnSyncNow.setDisable(leaveInProgress);
                Alert a = new Alert(r.success() ? Alert.AlertType.INFORMATION
                                                : Alert.AlertType.ERROR);
                a.setTitle("Sync Now");
                a.setHeaderText(r.success() ? "Pull complete" : "Pull failed");
                // Success shows the applied row and tombstone counts; failure shows only the error
                // message.
                a.setContentText(r.success()
                        ? "Rows applied: " + r.rowsApplied() + "\n"
                          + "Tombstones applied: " + r.tombstonesApplied()
                        : "Error: " + r.errorMessage());
                a.showAndWait();
                refresh();
            });
        }, "sync-v2-manual-from-activity");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    public void onSetMachineCode() {
        // Read before the dialog so the restart notice can name the code that writes still carry.
        String current = SequenceAllocator.resolveMachineCodeOrA();
        TextInputDialog d = new TextInputDialog(current);
        d.setTitle("Machine Code");
        d.setHeaderText("Set this machine's code (A-Z)");
        d.setContentText("Code:");
        // Cancelling the dialog skips everything, including the refresh.
        d.showAndWait().ifPresent(input -> {
            // Input is normalised before validation, so " b " becomes "B"; the single-letter and
            // uniqueness rule is enforced by MachineCodeService and restated in the rejection
            // text.
            String trimmed = input == null ? "" : input.trim().toUpperCase();
            boolean ok = MachineCodeService.trySetLocalCode(trimmed);
            Alert a = new Alert(ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
            a.setTitle("Machine Code");
            if (ok) {
                a.setHeaderText("Machine code set to " + trimmed);
                a.setContentText(
                    "Restart DTijarat now so the v2 CDC triggers pick up the new code. "
                    + "Until restart, writes will still be tagged with the previous code ("
                    + current + ").");
                LOG.info("Machine code changed to " + trimmed + " from Sync Activity screen.");
            } else {
                a.setHeaderText("Rejected");
                a.setContentText(
                    "Code must be a single letter A-Z and must not already belong to "
                    + "another machine in this shop's registry.");
            }
            a.showAndWait();
            refresh();
        });
    }

    @FXML
    public void onResolveOverdraft() {
        SyncActivityDao.OverdraftEntry selected =
                tblOverdrafts.getSelectionModel().getSelectedItem();
        // Without a selected row nothing is resolved and the screen is not refreshed.
        if (selected == null) { warn("Select an overdraft row first."); return; }
        TextInputDialog d = new TextInputDialog();
        d.setTitle("Resolve overdraft");
        d.setHeaderText("Resolution notes for: " + selected.productName());
        d.setContentText("Notes (e.g. \"voided sale S-A-00043\"):");
        // Cancel records nothing; OK with blank text records an empty note. The stored notes are
        // trimmed, while the log line prints the raw input.
        d.showAndWait().ifPresent(notes -> {
            SyncActivityDao.markOverdraftResolved(
                    selected.id(), currentUserName(), notes == null ? "" : notes.trim());
            LOG.info("Overdraft " + selected.id() + " (product " + selected.productId()
                    + ") resolved by " + currentUserName() + ": " + notes);
            refresh();
        });
    }

    @FXML
    public void onMarkConflictResolved() {
        SyncActivityDao.ConflictEntry selected =
                tblConflicts.getSelectionModel().getSelectedItem();
        if (selected == null) { warn("Select a conflict row first."); return; }
        // Needed because the conflict table also lists already-resolved conflicts.
        if (selected.isResolved()) {
            warn("Conflict already resolved on " + selected.resolvedAt());
            return;
        }
        SyncActivityDao.markConflictResolved(selected.id(), currentUserName());
        LOG.info("Conflict " + selected.id() + " on " + selected.tableName()
                + "[" + selected.rowPk() + "] marked resolved by " + currentUserName());
        refresh();
    }

    private void warn(String msg) {
        Alert a = new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK);
        a.setTitle("Sync Activity");
        a.showAndWait();
    }

    /**
     * Falls back to "admin" when there is no current user, when the username is null, or when the
     * session lookup throws.
     */
    private String currentUserName() {
        try {
            User u = SessionManager.getInstance().getCurrentUser();
            return u == null ? "admin" : u.getUsername() == null ? "admin" : u.getUsername();
        } catch (Exception e) {
            return "admin";
        }
    }
}
