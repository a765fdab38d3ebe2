package com.bralaria.pos.sync.v2;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background sync-cycle orchestrator. Owns a single
 * {@link ScheduledExecutorService} that fires the cycle adaptively — fast when
 * recent or dirty, slower during idle, back off on repeated failure.
 */
public final class SyncCoordinatorV2 {

    private static final Logger LOG = Logger.getLogger(SyncCoordinatorV2.class.getName());

    /** Initial delay before the first pull on startup (seconds). */
    private static final long INITIAL_DELAY_SEC = 2;

    /** Scheduler wake-ups; actual pull only when shouldRunCycleNow(). */
    private static final long TICK_SEC = 2;

    /** Minimum idle pull interval. */
    private static final long IDLE_PULL_SEC = 8;

    /** Backoff schedule after consecutive failures (caps at BACKOFF_LONG_SEC). */
    private static final long BACKOFF_SHORT_SEC = 30;
    private static final long BACKOFF_MEDIUM_SEC = 120;
    private static final long BACKOFF_LONG_SEC = 600;

    /** Wall-clock (epoch millis) of the last cycle start — used to enforce IDLE_PULL_SEC. */
    private volatile long lastCycleAtMs = 0L;

    private static volatile SyncCoordinatorV2 instance;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicReference<SyncStatus> status =
            new AtomicReference<>(SyncStatus.initial());
    /**
     * This field is written in start() and read on the scheduler thread; the single-thread
     * executor's happens-before ordering is what makes the new value visible there.
     */
    private ScheduledExecutorService scheduler;
    private final ReentrantLock cycleLock = new ReentrantLock();

    private SyncCoordinatorV2() {}

    public static synchronized SyncCoordinatorV2 getInstance() {
        if (instance == null) instance = new SyncCoordinatorV2();
        return instance;
    }

    /** Starts the background cycle loop. Idempotent. */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            LOG.fine("SyncCoordinatorV2.start() — already running, ignoring.");
            return;
        }
        // A daemon thread, so a running scheduler never keeps the JVM alive at exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sync-v2-coordinator");
            t.setDaemon(true);
            return t;
        });
        publishStatus(s -> new SyncStatus(true, s.lastPullStartedAt(),
                s.lastSuccessfulPullAt(), s.lastErrorAt(), s.lastErrorMessage(),
                s.lastBatchApplied(), s.lastBatchTombstones(), s.consecutiveFailures()));
        scheduleNext(INITIAL_DELAY_SEC);
        LOG.info("SyncCoordinatorV2 started — first pull in " + INITIAL_DELAY_SEC + "s.");
    }

    /** Stops the loop. Safe to call multiple times. */
    public void shutdown() {
        // The started flag is cleared first, so a cycle that is in flight finishes but
        // cycleAndReschedule does not queue another one.
        if (!started.compareAndSet(true, false)) return;
        if (scheduler == null) return;
        scheduler.shutdown();
        try {
            // A cycle still running after 5 seconds is interrupted.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
        }
        publishStatus(s -> new SyncStatus(false, s.lastPullStartedAt(),
                s.lastSuccessfulPullAt(), s.lastErrorAt(), s.lastErrorMessage(),
                s.lastBatchApplied(), s.lastBatchTombstones(), s.consecutiveFailures()));
        LOG.info("SyncCoordinatorV2 shutdown complete.");
    }

    public boolean isRunning() { return started.get(); }

    /** Test-only: resets the status back to {@link SyncStatus#initial()}
     *  without touching the singleton's scheduler/instance. */
    void resetStatusForTesting() {
        status.set(SyncStatus.initial());
    }

    public SyncStatus getStatus() { return status.get(); }

    /**
     * Runs pull then push immediately. Returns the pull result, or a failure
     * result if any step failed; failures are also reflected in {@link #getStatus()}.
     */
    public CloudPullService.PullResult syncOnce() {
        return runCycle();
    }

    /* ───────────────────── Background loop internals ───────────────────── */

    private void cycleAndReschedule() {
        // The cycle reschedules itself instead of using a fixed rate, so each delay can depend on
        // the latest failure streak.
        if (!started.get()) return;
        try {
            if (shouldRunCycleNow()) runCycle();
        } finally {
            // Rescheduling sits in finally, so an exception from runCycle cannot stop the loop.
            if (started.get()) scheduleNext(nextDelaySeconds());
        }
    }

    private boolean shouldRunCycleNow() {
        // While failing, every wake-up runs a cycle; nextDelaySeconds has already spaced those
        // wake-ups out with backoff.
        if (status.get().consecutiveFailures() > 0) return true;
        // With lastCycleAtMs at 0 the first check is always true. After that, with a 2 s tick and
        // 8 s idle interval, a clean idle machine syncs about every 8 s.
        if ((System.currentTimeMillis() - lastCycleAtMs) >= IDLE_PULL_SEC * 1000L) return true;
        return localDirty();
    }

    /**
     * Executes one full cycle (pull + push). Returns the pull half of the result.
     * Pull failure skips push.
     */
    private CloudPullService.PullResult runCycle() {
        // syncOnce and the scheduler can call this concurrently; the lock keeps one cycle at a
        // time.
        cycleLock.lock();
        try {
            return runCycleLocked();
        } finally {
            cycleLock.unlock();
        }
    }

    private CloudPullService.PullResult runCycleLocked() {
        LocalDateTime startedAt = LocalDateTime.now();
        publishStatus(s -> new SyncStatus(s.running(), startedAt,
                s.lastSuccessfulPullAt(), s.lastErrorAt(), s.lastErrorMessage(),
                s.lastBatchApplied(), s.lastBatchTombstones(), s.consecutiveFailures()));

        AppConfig cfg = AppConfig.getInstance();
        // Returns a failure result without going through recordFailure, so a disabled flag does
        // not raise consecutiveFailures or trigger backoff.
        if (!cfg.isCloudSyncV2Enabled()) {
            // Two cases land here:
            //   1) started == true, but the flag was turned off mid-cycle.
            //   2) started == false — someone manually invoked runCycle() while disabled.
            String msg = started.get()
                    ? "v2 flag turned off mid-cycle"
                    : "Cloud Sync v2 is disabled. Click \"Enable v2\" on the Sync Activity screen first.";
            return CloudPullService.PullResult.failure(msg);
        }
        // Refuse to sync if the application connection lacks any of the change-capture triggers.
        Connection app = DatabaseManager.getInstance().getConnection();
        int triggers = app == null ? 0 : SyncTriggersV2.captureTriggerCount(app);
        if (triggers < SyncTriggersV2.expectedCaptureTriggerCount()) {
            return recordFailure("Change capture incomplete (" + triggers + "/"
                    + SyncTriggersV2.expectedCaptureTriggerCount()
                    + " triggers). Restart DTijarat; if this persists, check the log for 'v2 trigger install FAILED'.");
        }

        Connection sqlite;
        try {
            sqlite = DatabaseManager.getInstance().getSyncConnection();
        } catch (SQLException e) {
            return recordFailure("Sync connection unavailable: " + e.getMessage());
        }

        // These run before pull, so an edit made during this cycle sets dirty again and gets
        // picked up next tick instead of being lost.
        lastCycleAtMs = System.currentTimeMillis();
        clearDirty(sqlite);

        String machineCode = SyncStateRepository.resolveLocalMachineCode(sqlite);
        // Fail closed: the change-capture triggers stamp rows with the machine code they were
        // installed under. If it has since changed without a restart, pushed rows would carry
        // the wrong machine code. Refuse to sync until the app is restarted.
        String stamped = SyncTriggersV2.installedCode(app);
        // A null stamped code, with no installed code recorded, skips this check.
        if (stamped != null && !stamped.equals(machineCode)) {
            return recordFailure("This machine's sync code is now " + machineCode
                    + " but this session still records changes as " + stamped
                    + ". Restart DTijarat to continue syncing.");
        }

        CloudPullService pull = new CloudPullService(sqlite, machineCode);
        CloudPullService.PullResult pullResult;
        try {
            pullResult = pull.pullAll();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Pull threw: " + e.getMessage(), e);
            return recordFailure(e.getMessage());
        }
        // The cloud registry gave this machine another code: local changes are stamped and new
        // ids banded under it from now on.
        if (!pull.machineCode().equals(machineCode)) {
            machineCode = pull.machineCode();
            V2SyncBootstrap.ensure(app, machineCode);
        }

        // A failed pull returns here, so push is skipped and the reconciliation steps never run.
        if (!pullResult.success()) {
            return recordFailure(pullResult.errorMessage());
        }

        // Stock reconciliation after a successful pull. Non-fatal: a failure
        // is logged and the cycle continues to push.
        StockReconciliationService stockReconciler = new StockReconciliationService(sqlite);
        StockReconciliationService.ReconcileResult stockResult = stockReconciler.reconcileAll();
        if (!stockResult.success()) {
            LOG.warning("Stock reconcile failed (non-fatal): " + stockResult.errorMessage());
        }

        // Khata reconciliation — also non-fatal; failures are only logged.
        KhataReconciliationService khataReconciler = new KhataReconciliationService(sqlite);
        KhataReconciliationService.ReconcileResult khataResult = khataReconciler.reconcileAll();
        if (!khataResult.success()) {
            LOG.warning("Khata reconcile failed (non-fatal): " + khataResult.errorMessage());
        }

        CloudPushService push = new CloudPushService(sqlite, machineCode);
        CloudPushService.PushResult pushResult;
        try {
            pushResult = push.pushAll();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Push threw: " + e.getMessage(), e);
            return recordFailure(e.getMessage());
        }

        if (!pushResult.success()) {
            return recordFailure(pushResult.errorMessage());
        }

        // Reconcile results are logged only after push succeeds; if push fails they are not logged
        // at all.
        recordSuccess(pullResult, pushResult);
        // Only log reconcile results when something was actually corrected or queued,
        // otherwise this would fire every cycle.
        if (stockResult.productsAdjusted() > 0
                || stockResult.overdraftsDetected() > 0) {
            LOG.info("Stock reconcile: " + stockResult.productsAdjusted()
                    + " corrected, " + stockResult.overdraftsDetected()
                    + " overdraft(s) queued.");
        }
        if (khataResult.totalRowsFixed() > 0
                || khataResult.totalBalancesUpdated() > 0) {
            LOG.info("Khata reconcile: " + khataResult.totalRowsFixed()
                    + " ledger row(s), "
                    + khataResult.totalBalancesUpdated() + " parent balance(s) updated.");
        }

        return pullResult;
    }

    private void recordSuccess(CloudPullService.PullResult pull, CloudPushService.PushResult push) {
        LocalDateTime now = LocalDateTime.now();
        publishStatus(s -> new SyncStatus(s.running(),
                s.lastPullStartedAt(), now,
                s.lastErrorAt(), s.lastErrorMessage(),
                pull.rowsApplied() + push.rowsPushed(),
                pull.tombstonesApplied() + push.tombstonesPushed(),
                0));
        if (push.conflicts() > 0) {
            LOG.info("Push cycle resolved " + push.conflicts()
                    + " LWW conflict(s) — see _conflict_log for review.");
        }
    }

    private CloudPullService.PullResult recordFailure(String msg) {
        LocalDateTime now = LocalDateTime.now();
        publishStatus(s -> new SyncStatus(s.running(),
                s.lastPullStartedAt(), s.lastSuccessfulPullAt(),
                now, msg == null ? "(unspecified error)" : msg,
                s.lastBatchApplied(), s.lastBatchTombstones(),
                s.consecutiveFailures() + 1));
        // A null message is stored in the status as "(unspecified error)", but the returned result
        // still carries null.
        return CloudPullService.PullResult.failure(msg);
    }

    /**
     * Atomically publishes a new {@link SyncStatus} derived from the current
     * one. Re-applies the mutator on the fresh value if the CAS loses, so
     * racing updates can't tear the status.
     */
    private void publishStatus(UnaryOperator<SyncStatus> mutator) {
        // The mutator may run more than once, so it must not have side effects.
        SyncStatus prev, next;
        do {
            prev = status.get();
            next = mutator.apply(prev);
        } while (!status.compareAndSet(prev, next));
    }

    /* ───────────────────── Scheduler wiring ───────────────────── */

    private long nextDelaySeconds() {
        // The delay rises with the failure streak: 0 gives 2 s, 1-2 give 30 s, 3-5 give 120 s, and
        // 6 or more give 600 s.
        int streak = status.get().consecutiveFailures();
        if (streak == 0) return TICK_SEC;
        if (streak <= 2) return BACKOFF_SHORT_SEC;
        if (streak <= 5) return BACKOFF_MEDIUM_SEC;
        return BACKOFF_LONG_SEC;
    }

    private void scheduleNext(long delaySeconds) {
        // A cycle finishing after shutdown would otherwise get RejectedExecutionException from
        // schedule.
        if (scheduler == null || scheduler.isShutdown()) return;
        scheduler.schedule(this::cycleAndReschedule, delaySeconds, TimeUnit.SECONDS);
    }

    private boolean localDirty() {
        try {
            try (Statement st = DatabaseManager.getInstance().getSyncConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT dirty FROM _sync_dirty WHERE id = 1")) {
                // A missing row, missing table or unavailable connection all count as not dirty.
                return rs.next() && rs.getInt(1) == 1;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void clearDirty(Connection sqlite) {
        try (Statement st = sqlite.createStatement()) {
            st.executeUpdate("UPDATE _sync_dirty SET dirty = 0 WHERE id = 1");
        } catch (Exception ignored) {}
    }
}
