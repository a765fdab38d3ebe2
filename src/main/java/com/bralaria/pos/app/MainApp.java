/*
 * Starts, runs and shuts down a JavaFX point-of-sale desktop application. start() follows a fixed
 * order: file logging and a startup summary, crash handlers, the data folder, database
 * initialization with one retry, language loading, a consent gate, then one scene built from
 * either the login or the activation FXML, chosen by LicenseManager, with global key combinations,
 * window sizing and background services. Static helpers share the primaryStage field to swap the
 * scene root, regenerate colour CSS and show a license lockout alert. Four hidden key combinations
 * open support or super-admin windows behind password dialogs. stop() shuts services down one by
 * one, each in its own try block, and closes the log file handlers last.
 */
package com.bralaria.pos.app;

import com.bralaria.pos.ai.ConversationManager;
import com.bralaria.pos.ai.admin.AdminAuditService;
import com.bralaria.pos.ai.admin.AdminSession;
import com.bralaria.pos.ai.admin.SuperAdminAuth;
import com.bralaria.pos.backup.DbSyncConfigSyncService;
import com.bralaria.pos.backup.MySqlSyncService;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.consent.ConsentManager;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.email.EmailService;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.licensing.LicenseManager;
import com.bralaria.pos.theme.ThemeManager;
import com.bralaria.pos.ui.controllers.ConsentDialog;
import com.bralaria.pos.ui.controllers.MainLayoutController;
import com.bralaria.pos.util.KeyboardShortcutManager;
import com.bralaria.pos.util.PasswordToggle;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * BillKaro application entry point.
 *
 * Sets up logging, the database, i18n and EULA consent, then shows either the
 * login screen (licensed) or the license activation screen (unlicensed).
 */
public class MainApp extends Application {

    /**
     * Read only by the startup banner and the "UI ready" log line in this class.
     */
    public static final String APP_VERSION = "1.0.0";

    /**
     * Records from this logger propagate to the root logger, so they reach the log file only after
     * setupLogging has attached its FileHandler there; anything logged earlier goes only to the
     * default console handler.
     */
    private static final Logger LOG = Logger.getLogger(MainApp.class.getName());
    /**
     * Set by start() or by the testing setter and null before either runs. reloadDynamicStyles and
     * showLicenseLockoutDialog check for null, while reloadMainLayout and navigateTo dereference
     * it inside their try blocks, so a null there becomes a logged error rather than a thrown one.
     */
    private static Stage primaryStage;

    // ─────────────────────────────────────────────────────────────────────────
    //  JavaFX lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void start(Stage stage) throws Exception {
        // Stored before anything else so that static helpers reached while start() is still
        // running, such as FXML controllers loaded below, can already find the stage.
        primaryStage = stage;

        // The one configuration object that supplies the data folder, language, window title,
        // colours and feature flags for the whole startup sequence.
        AppConfig cfg = AppConfig.getInstance();

        // ── Logging ────────────────────────────────────────────────────────
        setupLogging(cfg.getAppDataPath());
        // Runs after setupLogging so the banner is the first block written to the newly attached
        // log file.
        logStartupContext(cfg);

        // ── Crash handler — other threads ───────────────────────────────────
        // Logs uncaught exceptions on background threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // The default handler covers every thread that has no handler of its own. It only
            // logs, so the failing background thread still ends.
            LOG.log(Level.SEVERE, "CRASH — uncaught exception on thread ["
                + thread.getName() + "]", ex);
        });

        // ── Crash handler — JavaFX Application Thread ─────────────────────
        // Logs unhandled exceptions on the FX thread and shows a friendly
        // warning instead of crashing the window.
        Thread.currentThread().setUncaughtExceptionHandler((thread, ex) -> {
            // Set on the current thread, which is the JavaFX Application Thread because JavaFX
            // calls start() there. A per-thread handler is consulted before the default one, so
            // FX-thread failures get this logging-plus-alert path instead of the log-only handler
            // above.
            LOG.log(Level.SEVERE, "Uncaught exception on JavaFX Application Thread", ex);
            try {
                // The alert is deferred with runLater so it opens after the failing event has
                // unwound. Both catch blocks swallow errors, so a failure while reporting cannot
                // raise a second uncaught exception in a loop.
                Platform.runLater(() -> {
                    try {
                        // An AppException carries its own text, read from getUserMessage; every
                        // other throwable shows the fixed two-line message instead.
                        String msg = (ex instanceof com.bralaria.pos.exception.AppException ae)
                                ? ae.getUserMessage()
                                : "Something went wrong. You can continue using the app.\n"
                                + "If the problem persists, please restart.";
                        Alert alert = new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK);
                        alert.setTitle("Oops");
                        alert.setHeaderText("An error occurred");
                        alert.showAndWait();
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        });

        // ── Shutdown hook — logs process exit ───────────────────────────────
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs on its own named thread when the JVM exits. It only writes one log line; all
            // real cleanup is done in stop().
            LOG.info("BillKaro shutdown complete.");
        }, "shutdown-hook"));

        // ── Ensure assets folder ───────────────────────────────────────────
        ensureAssetsFolder(cfg);

        // ── Database ───────────────────────────────────────────────────────
        try {
            // Any failure here, of any exception type, leads to the cleanup-and-retry path below
            // rather than ending startup at once.
            DatabaseManager.getInstance().initialize();
        } catch (Exception dbEx) {
            // Retry once after removing leftover WAL/SHM files.
            LOG.warning("DB init failed, attempting WAL cleanup: " + dbEx.getMessage());
            // Before the retry, the SQLite write-ahead-log and shared-memory side files next to
            // billkaro.db in the data folder are deleted. deleteIfExists does nothing when a file
            // is absent, so the retry runs even when neither file was present.
            Path dbDir = cfg.getAppDataPath();
            Files.deleteIfExists(dbDir.resolve("billkaro.db-wal"));
            Files.deleteIfExists(dbDir.resolve("billkaro.db-shm"));
            // The second attempt is not guarded. If it also fails, the exception leaves start(),
            // which JavaFX treats as a failed launch, so no window is shown.
            DatabaseManager.getInstance().initialize();
        }

        // ── I18n ───────────────────────────────────────────────────────────
        I18n.getInstance().load(cfg.getLanguage());

        // ── EULA check — must accept before app starts ──────────────────
        if (!ConsentManager.getInstance().isAccepted()) {
            // Shown only while consent has not been recorded. The dialog blocks until answered and
            // returns false when the user declines.
            boolean userAccepted = new ConsentDialog().showAndWait();
            if (!userAccepted) {
                LOG.info("User declined EULA — exiting.");
                // Exits before any scene exists. JavaFX still calls stop() afterwards, and stop()
                // then runs shutdown calls for services that never started, which is why each of
                // those calls sits in its own try block.
                Platform.exit();
                return;
            }
        }

        // ── License routing ──────────────────────────────────────────────
        // Licensed users go straight to Login; unlicensed users see the
        // license activation screen first.
        LicenseManager lm = LicenseManager.getInstance();
        // Read once. The same value picks the first screen here and appears in the "UI ready" log
        // line.
        boolean licensed = lm.isLicensed();

        // For example, licensed = true loads Login.fxml and licensed = false loads
        // LicenseScreen.fxml. Both are looked up in the same ui/fxml resource folder.
        String fxml = licensed
                ? "/com/bralaria/pos/ui/fxml/Login.fxml"
                : "/com/bralaria/pos/ui/fxml/LicenseScreen.fxml";

        // If the resource is missing, getResource returns null and FXMLLoader.load throws, which
        // aborts start() before the window exists.
        Parent root = FXMLLoader.load(getClass().getResource(fxml));
        // The stylesheet order matters: main.css is added first and the generated dynamic.css is
        // appended after it, so colour rules in dynamic.css win over main.css rules of equal
        // specificity. The theme is applied last.
        Scene scene = new Scene(root);

        // Apply stylesheet
        scene.getStylesheets().add(
                getClass().getResource("/css/main.css").toExternalForm());

        // Apply dynamic CSS overrides for customizable colors
        applyDynamicStyles(scene);

        // Apply theme
        ThemeManager.getInstance().applyTo(scene);

        // Window properties
        stage.setTitle(cfg.getAppName());
        // These minimums still hold when the user un-maximizes or resizes the window.
        stage.setMinWidth(1024);
        stage.setMinHeight(680);
        // Fill the primary screen's visual bounds and maximize
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // Position and size are copied from the visual bounds, which leave out areas such as a
        // taskbar, before the window is maximized. Un-maximizing later still leaves it covering
        // the usable screen. For example, a 1920×1080 display with a 40-pixel taskbar gives
        // 1920×1040.
        stage.setX(screenBounds.getMinX());
        stage.setY(screenBounds.getMinY());
        stage.setWidth(screenBounds.getWidth());
        stage.setHeight(screenBounds.getHeight());
        stage.setMaximized(true);
        // Runs after sizing. Icon failures are swallowed inside the method, so a missing image
        // never stops startup.
        loadAppIcon(stage, cfg);

        // ── Secret keyboard shortcuts ──────────────────────────────────────
        // Ctrl+Shift+Alt+A → License Debug
        // Ctrl+Shift+Alt+B → MySQL Remote Backup  (admin + password)
        // Ctrl+Shift+Alt+E → Email SMTP Configuration  (admin + password)
        // Ctrl+Shift+Alt+P → AI Portal Configuration  (admin + password)
        // Ctrl+Shift+Alt+S → Super Admin  (authentication required)
        KeyboardShortcutManager ksm = KeyboardShortcutManager.getInstance();
        // SHORTCUT means Ctrl on Windows and Linux and Cmd on macOS, so every combination needs
        // that key plus Shift and Alt. This first one opens the license debug dialog with no admin
        // or password check in this class.
        ksm.registerGlobal(
                new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.A,
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN,
                        javafx.scene.input.KeyCombination.SHIFT_DOWN,
                        javafx.scene.input.KeyCombination.ALT_DOWN),
                null,
                () -> lm.showDebugDialog(stage));
        // This action and the next two start with a SessionManager admin check and then a
        // support-password dialog before any window opens.
        ksm.registerGlobal(
                new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.B,
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN,
                        javafx.scene.input.KeyCombination.SHIFT_DOWN,
                        javafx.scene.input.KeyCombination.ALT_DOWN),
                null,
                () -> openSecretBackupScreen(stage));
        ksm.registerGlobal(
                new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.E,
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN,
                        javafx.scene.input.KeyCombination.SHIFT_DOWN,
                        javafx.scene.input.KeyCombination.ALT_DOWN),
                null,
                () -> openSecretEmailScreen(stage));
        // Uses the same support password check as the backup and email screens.
        ksm.registerGlobal(
                new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.P,
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN,
                        javafx.scene.input.KeyCombination.SHIFT_DOWN,
                        javafx.scene.input.KeyCombination.ALT_DOWN),
                null,
                () -> openSecretAiPortalScreen(stage));
        // Does not depend on the logged-in cashier's role. It clears any existing admin session
        // and always asks for its own credentials.
        ksm.registerGlobal(
                new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.S,
                        javafx.scene.input.KeyCombination.SHORTCUT_DOWN,
                        javafx.scene.input.KeyCombination.SHIFT_DOWN,
                        javafx.scene.input.KeyCombination.ALT_DOWN),
                null,
                () -> openSuperAdminScreen(stage));
        // An event filter runs in the capture phase, so the manager sees key presses before the
        // focused control can consume them. Because later navigation swaps only the root, this
        // scene-level filter stays in effect on every screen.
        scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, ksm.createEventFilter());
        // The manager is also handed the primary stage. How it extends the combinations to other
        // stages is defined inside KeyboardShortcutManager.
        ksm.installOnAllStages(stage);
        // Installed on the scene, not on the root, so it survives reloadMainLayout and navigateTo,
        // which both replace only the root.
        com.bralaria.pos.util.CopySupport.install(scene);

        // This is the only setScene call on the primary stage. Every later screen change reuses
        // this scene with a new root.
        stage.setScene(scene);
        // Consuming the close event cancels the close. Any response other than OK keeps the window
        // open. If the alert returns no result at all, ifPresent does nothing and the close goes
        // ahead.
        stage.setOnCloseRequest(event -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Exit " + cfg.getAppName());
            confirm.setHeaderText("Are you sure you want to exit?");
            confirm.initOwner(stage);
            confirm.showAndWait().ifPresent(response -> {
                if (response != ButtonType.OK) {
                    event.consume();
                }
            });
        });
        // Shown only after scene, size and handlers are in place, so the first frame already has
        // the final styles.
        stage.show();

        // The services started below run only on this path, after the window is visible. Leaving
        // at the consent step never reaches them. Cloud sync v2 is started only when its flag is
        // on at this moment.
        LOG.info("BillKaro v" + APP_VERSION + " UI ready. Licensed=" + licensed);

        // ── Email scheduler ─────────────────────────────────────────────
        EmailService.getInstance().startScheduler();

        // ── Installment overdue scheduler ───────────────────────────────
        com.bralaria.pos.service.InstallmentService.startOverdueScheduler();

        // ── Phone link (link.enabled and link.auto_start) ───────────────
        com.bralaria.pos.link.LinkService.getInstance().startIfEnabled();

        // ── Cloud sync v2 (when switched on; SyncModeSwitch asks for a restart) ──
        if (cfg.isCloudSyncV2Enabled()) com.bralaria.pos.sync.v2.SyncCoordinatorV2.getInstance().start();

        // ── Warm-up: pre-load PDF fonts ─────────────────────────────────
        com.bralaria.pos.util.PdfTableExporter.warmUpFonts();
    }

    /**
     * JavaFX calls this after Platform.exit or when the last window closes. The database closes
     * after every service has been stopped, and the file handlers close after that, so messages
     * logged during shutdown can still reach the file. With the root level at INFO, the LOG.fine
     * lines here are dropped unless a logger level is lowered.
     */
    @Override
    public void stop() {
        LOG.info("Application stop() called — shutting down services.");

        // ── Connectivity checker ──────────────────────────────────────────
        try {
            // The session returns an Object. The pattern match skips the call when no
            // MainLayoutController has been stored, for example when the main layout was never
            // loaded, and also when the value is null.
            Object mlc = SessionManager.getInstance().getMainLayoutController();
            if (mlc instanceof MainLayoutController ctrl) ctrl.shutdownConnectivityChecker();
        } catch (Exception e) { LOG.fine("Connectivity checker stop: " + e.getMessage()); }

        // ── Email scheduler ──────────────────────────────────────────────
        try { EmailService.getInstance().stopScheduler(); }
        catch (Exception e) { LOG.fine("Email stop: " + e.getMessage()); }

        // ── MySQL sync service ───────────────────────────────────────────
        try { MySqlSyncService.getInstance().shutdown(); }
        catch (Exception e) { LOG.fine("MySQL sync stop: " + e.getMessage()); }

        // ── DbSyncConfig sync service ────────────────────────────────────
        try { DbSyncConfigSyncService.getInstance().shutdown(); }
        catch (Exception e) { LOG.fine("DB sync config stop: " + e.getMessage()); }

        // ── AI conversation flush ────────────────────────────────────────
        try { ConversationManager.getInstance().flush(); } catch (Exception ignored) {}

        // ── I18n listener cleanup ────────────────────────────────────────
        try { I18n.getInstance().clearListeners(); } catch (Exception ignored) {}

        // ── Cloud sync v2 ────────────────────────────────────────────────
        try { com.bralaria.pos.sync.v2.SyncCoordinatorV2.getInstance().shutdown(); }
        catch (Exception e) { LOG.fine("Sync v2 stop: " + e.getMessage()); }

        // ── Phone link ───────────────────────────────────────────────────
        try { com.bralaria.pos.link.LinkService.getInstance().shutdown(); }
        catch (Exception e) { LOG.fine("Link stop: " + e.getMessage()); }

        // ── Close DB ─────────────────────────────────────────────────────
        try { DatabaseManager.getInstance().close(); }
        catch (Exception e) { LOG.fine("DB close: " + e.getMessage()); }

        // ── Close log FileHandlers (flushes to disk) ─────────────────────
        for (java.util.logging.Handler h : java.util.logging.Logger.getLogger("").getHandlers()) {
            // Only FileHandlers are closed. Closing one flushes pending records and releases its
            // lock file, while console handlers are left alone.
            if (h instanceof java.util.logging.FileHandler) {
                try { h.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  App icon
    // ─────────────────────────────────────────────────────────────────────────

    /** Creates the assets/ folder so users can place their logo.png. */
    private void ensureAssetsFolder(AppConfig cfg) {
        // Creation errors are ignored. loadAppIcon checks for the logo file itself, so a missing
        // folder only means no user logo is added.
        Path assets = cfg.getAppDataPath().resolve("assets");
        if (!java.nio.file.Files.exists(assets)) {
            try { java.nio.file.Files.createDirectories(assets); } catch (Exception ignored) {}
        }
    }

    /**
     * Bundled icons are added in ascending size and the user logo last. Because one try block
     * wraps everything, an exception at any step ends the method with whatever icons were added so
     * far.
     */
    private void loadAppIcon(Stage stage, AppConfig cfg) {
        try {
            // Load bundled multi-resolution icons
            for (String res : new String[]{
                    "/images/billkaro_icon_32.png",
                    "/images/billkaro_icon_64.png",
                    "/images/billkaro_icon.png",
                    "/images/billkaro_icon_256.png",
                    "/images/billkaro_icon_512.png"}) {
                // A missing resource gives a null stream and is skipped. try-with-resources closes
                // each stream after the Image constructor has read it.
                try (java.io.InputStream is = getClass().getResourceAsStream(res)) {
                    if (is != null) stage.getIcons().add(new Image(is));
                }
            }
            // If user has placed their own logo in assets/logo.png, add it too
            Path userLogo = cfg.getAppDataPath().resolve("assets").resolve("logo.png");
            if (java.nio.file.Files.exists(userLogo)) {
                // The Path is turned into a file URI string because this Image constructor takes a
                // URL, not a file path.
                stage.getIcons().add(new Image(userLogo.toUri().toString()));
            }
        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Navigation helpers
    // ─────────────────────────────────────────────────────────────────────────

    /** Returns the primary application stage. */
    public static Stage getPrimaryStage() {
        // Returns null before start() or the testing setter has run.
        return primaryStage;
    }

    /** Test-only: inject a mock Stage for unit tests. */
    public static void setPrimaryStageForTesting(Stage stage) {
        // Overwrites the same field that start() sets, so callers of getPrimaryStage see the
        // injected stage.
        primaryStage = stage;
    }

    /** Loads the main POS layout into the primary scene. */
    public static void reloadMainLayout() {
        // Listeners are cleared first so that controllers of the outgoing layout stop receiving
        // language changes before the new controllers register. If the FXML fails to load, setRoot
        // is never reached and the old root stays. Errors are logged, never thrown.
        try {
            // Full refresh: clear i18n listeners, reload FXML, re-apply styles.
            I18n.getInstance().clearListeners();
            Parent root = FXMLLoader.load(
                    MainApp.class.getResource(
                            "/com/bralaria/pos/ui/fxml/MainLayout.fxml"));
            // The scene is reused, not recreated, so main.css, the key filter and copy support
            // carry over to the new root.
            Scene scene = primaryStage.getScene();
            scene.setRoot(root);
            // dynamic.css is rewritten from the current configuration, so colour changes saved
            // since the last load show up with the new root.
            applyDynamicStyles(scene);
        } catch (Exception e) {
            LOG.severe("Main layout reload error: " + e.getMessage());
        }
    }

    /**
     * Re-applies the dynamic CSS overrides (colours only) to the primary scene
     * without touching the FXML scene-graph.
     */
    public static void reloadDynamicStyles() {
        if (primaryStage == null) return; // not yet started — nothing to refresh
        Scene scene = primaryStage.getScene();
        if (scene == null) return;
        // Writes the file again and re-adds its URI, so colour changes apply to the current root
        // without reloading any FXML.
        applyDynamicStyles(scene);
    }

    // ── Dynamic CSS ────────────────────────────────────────────────────────────

    /**
     * Generates a small CSS override file at runtime using the color values from
     * AppConfig.  This allows the user to customize primary, accent, and
     * table-selection colors from Settings without recompiling the stylesheet.
     *
     * The generated file dynamic.css in the app data folder is (re-)added at the
     * end of the scene's stylesheet list so it takes precedence.
     */
    private static void applyDynamicStyles(Scene scene) {
        // Reads the three colours fresh on every call, so the latest saved values are always used.
        // Any failure is logged and leaves the scene's stylesheet list as it was.
        try {
            AppConfig cfg = AppConfig.getInstance();
            String primary  = cfg.getPrimaryColor();
            String accent   = cfg.getAccentColor();
            String sel      = cfg.getTableSelectionColor();

            // Positional specifiers reuse each value: %1$s is the primary colour, %2$s the accent
            // and %3$s the selection colour. The doubled percent sign yields a literal one, so an
            // accent of #2E86DE gives derive(#2E86DE, -10%) for the hover rule. Values are
            // inserted as they are, without checking.
            String css = String.format("""
                /* ── Primary color overrides (sidebar driven by CSS theme) ── */
                .login-app-name { -fx-text-fill: %1$s; }
                .login-card { -fx-border-color: %1$s; }
                .login-root { -fx-border-color: %1$s; }
                .page-header { -fx-text-fill: %1$s; }
                .section-header { -fx-text-fill: %1$s; }
                .dialog-pane .header-panel { -fx-background-color: %1$s; }
                .receipt-header { -fx-background-color: %1$s; }
                .ai-header { -fx-background-color: %1$s; }
                .card-header { -fx-text-fill: %1$s; }

                /* ── Accent color overrides ── */
                .btn-primary { -fx-background-color: %2$s; }
                .btn-primary:hover { -fx-background-color: derive(%2$s, -10%%); }
                .form-field:focused { -fx-border-color: %2$s; }
                .combo-box:focused { -fx-border-color: %2$s; }
                .multiplier-combo:focused { -fx-border-color: %2$s; }
                .stat-green { -fx-text-fill: %2$s; }
                .stat-card-profit { -fx-border-color: %2$s; }
                .tab-pane .tab:selected .tab-label { -fx-text-fill: %2$s; }
                .tab-pane .tab:selected { -fx-border-color: transparent transparent %2$s transparent; }
                .ai-quota-green { -fx-text-fill: %2$s; }

                /* ── Table selection color overrides ── */
                .table-row-cell:filled:selected,
                .table-row-cell:filled:selected:focused,
                .table-row-cell:filled:selected:hover {
                    -fx-background-color: %3$s;
                }
                .table-row-cell:filled:selected .table-cell,
                .table-row-cell:filled:selected:focused .table-cell,
                .table-row-cell:filled:selected:hover .table-cell {
                    -fx-text-fill: white;
                }
                """, primary, accent, sel);

            // The same file and path are used on every call, so the URI string is identical each
            // time, and each call overwrites the previous contents.
            Path cssPath = cfg.getAppDataPath().resolve("dynamic.css");
            Files.writeString(cssPath, css);
            String uri = cssPath.toUri().toString();

            // Remove and re-add to force refresh
            scene.getStylesheets().remove(uri);
            // Removing first keeps repeated calls from stacking duplicate entries. Adding back at
            // the end keeps dynamic.css after main.css. If the file write fails earlier, neither
            // step runs and the old entry stays.
            scene.getStylesheets().add(uri);

        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            LOG.warning("Dynamic CSS error: " + e.getMessage());
        }
    }

    // ── Generic navigation ────────────────────────────────────────────────────

    /** Navigates to any FXML file within the same scene root. */
    public static void navigateTo(String fxml) {
        // The argument is a file name relative to the ui/fxml resource folder, for example
        // "LicenseScreen.fxml". Unlike reloadMainLayout, it neither clears language listeners nor
        // rewrites dynamic.css, but the existing dynamic.css entry on the reused scene still
        // applies.
        try {
            Parent root = FXMLLoader.load(
                    MainApp.class.getResource(
                            "/com/bralaria/pos/ui/fxml/" + fxml));
            Scene scene = primaryStage.getScene();
            scene.setRoot(root);
        } catch (Exception e) {
            LOG.severe("Navigation error: " + e.getMessage());
        }
    }

    /**
     * Shows a blocking dialog informing the cashier that the shop's license has
     * been revoked, then forces navigation to the license-activation screen.
     *
     * @param reason Optional revocation reason — shown only if non-blank.
     */
    public static void showLicenseLockoutDialog(String reason) {
        // Does nothing before the primary stage exists.
        if (primaryStage == null) return;
        // Prevent stacking multiple lockout dialogs
        if (licenseLockoutShown) return;
        // The flag is set before the blocking dialog opens. A second call that arrives while the
        // dialog's nested event loop is running returns early, and the finally block clears the
        // flag only after the dialog and navigation are done.
        licenseLockoutShown = true;
        try {
            I18n i18n = I18n.getInstance();
            String title = i18n.get("license.revoked.title", "License Revoked");
            String body  = i18n.get("license.revoked.body",
                    "Your shop's license has been revoked. Please contact support and "
                  + "enter a new license key to continue.");

            Alert a = new Alert(Alert.AlertType.ERROR);
            a.initOwner(primaryStage);
            a.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            a.setTitle(title);
            a.setHeaderText(title);
            // A null or blank reason shows only the body. For example, the reason "payment
            // overdue" with the default prefix appends a blank line and then "Reason: payment
            // overdue".
            String full = reason != null && !reason.isBlank()
                    ? body + "\n\n" + i18n.get("license.revoked.reasonPrefix", "Reason") + ": " + reason
                    : body;
            a.setContentText(full);
            // showAndWait blocks this call until the alert is dismissed, so navigation happens
            // only after the user has acknowledged it.
            a.showAndWait();

            // navigateTo catches and logs its own errors, so a failed navigation does not reach
            // the catch block below.
            navigateTo("LicenseScreen.fxml");
        } catch (Exception e) {
            LOG.severe("Lockout dialog error: " + e.getMessage());
        } finally {
            // Re-arm the guard once the dialog has been dismissed
            licenseLockoutShown = false;
        }
    }

    /** Guard against stacking duplicate lockout dialogs. */
    private static volatile boolean licenseLockoutShown = false;

    // ─────────────────────────────────────────────────────────────────────────
    //  Secret Backup Screen  (Ctrl+Shift+Alt+B)
    // ─────────────────────────────────────────────────────────────────────────

    private static void openSecretBackupScreen(Stage owner) {
        // A non-admin session gets no feedback at all; the key combination simply does nothing.
        if (!SessionManager.getInstance().isAdmin()) return;

        // Step 1: password gate
        Dialog<String> pwDialog = new Dialog<>();
        pwDialog.initOwner(owner);
        pwDialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        pwDialog.setTitle("Secure Access");
        pwDialog.setHeaderText(null);

        // OK_DONE gives the button the default-button role. The standard Cancel button also lets
        // the dialog be closed from its window controls.
        ButtonType verifyBtn = new ButtonType("Verify", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        pwDialog.getDialogPane().getButtonTypes().addAll(verifyBtn, ButtonType.CANCEL);

        PasswordToggle pwToggle = new PasswordToggle("Support password");
        pwToggle.setPrefWidth(280);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        javafx.scene.control.Label pwLbl = new javafx.scene.control.Label("Password:");
        pwLbl.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");
        grid.add(pwLbl, 0, 0); grid.add(pwToggle.getContainer(), 1, 0);

        javafx.scene.control.Label pwHeader = new javafx.scene.control.Label("Enter Support Password");
        pwHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        pwHeader.setMaxWidth(Double.MAX_VALUE);
        VBox pwSection = new VBox(8, pwHeader, grid);
        pwSection.setStyle("-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        VBox pwContent = new VBox(12, pwSection);
        pwContent.setPadding(new Insets(12));
        pwContent.setStyle("-fx-background-color:#F0F4F8;");
        pwDialog.getDialogPane().setContent(pwContent);
        pwDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        ((Button) pwDialog.getDialogPane().lookupButton(verifyBtn)).setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Focus is requested through runLater so it runs once the dialog is on screen; showAndWait
        // below blocks until then.
        Platform.runLater(pwToggle::requestFocus);

        // Verify maps to the typed text, which may be an empty string, and Cancel maps to null. A
        // null result makes showAndWait return an empty Optional, so ifPresent skips the rest.
        pwDialog.setResultConverter(bt -> bt == verifyBtn ? pwToggle.getText() : null);
        pwDialog.showAndWait().ifPresent(pw -> {
            // All three support screens check their password with this same call. A wrong password
            // shows an owned error alert and opens no window.
            if (!AppConfig.getInstance().verifyBackupPassword(pw)) {
                Alert denied = new Alert(Alert.AlertType.ERROR, "Incorrect password.", ButtonType.OK);
                denied.setTitle("Access Denied");
                denied.initOwner(owner);
                denied.showAndWait();
                return;
            }

            // Step 2: open SecretBackup window
            try {
                FXMLLoader loader = new FXMLLoader(
                        MainApp.class.getResource(
                                "/com/bralaria/pos/ui/fxml/SecretBackup.fxml"));
                // Loaded before any Stage is created, so an FXML error opens no window; it is only
                // logged by the catch block below.
                Parent root = loader.load();
                Stage backupStage = new Stage();
                backupStage.initOwner(owner);
                // Window-modal to the main stage, which blocks input to the main window while this
                // one is open. show() still returns at once.
                backupStage.initModality(javafx.stage.Modality.WINDOW_MODAL);
                backupStage.setTitle("Remote MySQL Backup — Acme Softworks Support");
                Scene backupScene = new Scene(root);
                backupScene.getStylesheets().add(
                        MainApp.class.getResource("/css/main.css").toExternalForm());
                // The window gets main.css and the theme but not dynamic.css, so custom colours
                // from Settings do not apply here.
                ThemeManager.getInstance().applyTo(backupScene);
                backupStage.setScene(backupScene);
                backupStage.setMinWidth(560);
                backupStage.setMinHeight(520);
                backupStage.show();
                LOG.info("SecretBackup screen opened by admin.");
            } catch (Exception ex) {
                LOG.severe("Cannot open backup screen: " + ex.getMessage());
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Secret Email SMTP Config Screen  (Ctrl+Shift+Alt+E)
    // ─────────────────────────────────────────────────────────────────────────

    private static void openSecretEmailScreen(Stage owner) {
        // Same flow as the backup screen, but with its own Unlock and Cancel buttons and a
        // different FXML.
        if (!SessionManager.getInstance().isAdmin()) return;

        Dialog<String> pwDialog = new Dialog<>();
        pwDialog.initOwner(owner);
        pwDialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        pwDialog.setTitle("Email Config — Support Access");
        pwDialog.setHeaderText(null);

        PasswordToggle pwToggle = new PasswordToggle("Support password");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        javafx.scene.control.Label emPwLbl = new javafx.scene.control.Label("Password:");
        emPwLbl.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");
        grid.add(emPwLbl, 0, 0); grid.add(pwToggle.getContainer(), 1, 0);

        javafx.scene.control.Label emPwHeader = new javafx.scene.control.Label("Enter support password to access Email SMTP configuration");
        emPwHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        emPwHeader.setMaxWidth(Double.MAX_VALUE);
        emPwHeader.setWrapText(true);
        VBox emPwSection = new VBox(8, emPwHeader, grid);
        emPwSection.setStyle("-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        VBox emPwContent = new VBox(12, emPwSection);
        emPwContent.setPadding(new Insets(12));
        emPwContent.setStyle("-fx-background-color:#F0F4F8;");
        pwDialog.getDialogPane().setContent(emPwContent);
        pwDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        javafx.scene.control.ButtonType okBtn = new javafx.scene.control.ButtonType(
                "Unlock", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType cancelBtn = new javafx.scene.control.ButtonType(
                "Cancel", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        pwDialog.getDialogPane().getButtonTypes().addAll(okBtn, cancelBtn);
        ((Button) pwDialog.getDialogPane().lookupButton(okBtn)).setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // The result converter runs only after the button types are set. Because the Cancel button
        // has the CANCEL_CLOSE role, closing the dialog from its window controls maps to null, as
        // clicking Cancel does.
        pwDialog.setResultConverter(bt -> bt == okBtn ? pwToggle.getText() : null);

        Platform.runLater(pwToggle::requestFocus);

        pwDialog.showAndWait().ifPresent(enteredPw -> {
            if (!AppConfig.getInstance().verifyBackupPassword(enteredPw)) {
                // This error alert gets no initOwner call, unlike the denial alert on the backup
                // screen.
                new Alert(Alert.AlertType.ERROR, "Incorrect support password.").showAndWait();
                return;
            }
            try {
                FXMLLoader loader = new FXMLLoader(
                        MainApp.class.getResource("/com/bralaria/pos/ui/fxml/SecretEmail.fxml"));
                Parent root = loader.load();
                // Like the backup window: window-modal to the main stage, styled with main.css and
                // the theme, without dynamic.css.
                Stage emailStage = new Stage();
                emailStage.initOwner(owner);
                emailStage.initModality(javafx.stage.Modality.WINDOW_MODAL);
                emailStage.setTitle("Email SMTP Configuration — Acme Softworks Support");
                Scene emailScene = new Scene(root);
                emailScene.getStylesheets().add(
                        MainApp.class.getResource("/css/main.css").toExternalForm());
                ThemeManager.getInstance().applyTo(emailScene);
                emailStage.setScene(emailScene);
                emailStage.setMinWidth(520);
                emailStage.setMinHeight(460);
                emailStage.show();
                LOG.info("SecretEmail screen opened by admin.");
            } catch (Exception ex) {
                LOG.severe("Cannot open email config screen: " + ex.getMessage());
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Secret AI Portal Config Screen  (Ctrl+Shift+Alt+P)
    // ─────────────────────────────────────────────────────────────────────────

    private static void openSecretAiPortalScreen(Stage owner) {
        // Follows the email screen's pattern exactly: admin check, the same support password
        // check, then an FXML-built window-modal stage.
        if (!SessionManager.getInstance().isAdmin()) return;
        Dialog<String> pwDialog = new Dialog<>();
        pwDialog.initOwner(owner);
        pwDialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        pwDialog.setTitle("AI Portal Config — Support Access");
        pwDialog.setHeaderText(null);

        PasswordToggle pwToggle = new PasswordToggle("Support password");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        javafx.scene.control.Label pwLbl = new javafx.scene.control.Label("Password:");
        pwLbl.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");
        grid.add(pwLbl, 0, 0); grid.add(pwToggle.getContainer(), 1, 0);

        javafx.scene.control.Label header = new javafx.scene.control.Label(
                "Enter support password to access AI Portal configuration");
        header.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        header.setMaxWidth(Double.MAX_VALUE);
        header.setWrapText(true);
        VBox section = new VBox(8, header, grid);
        section.setStyle("-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        VBox content = new VBox(12, section);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");
        pwDialog.getDialogPane().setContent(content);
        pwDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        javafx.scene.control.ButtonType okBtn = new javafx.scene.control.ButtonType(
                "Unlock", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        javafx.scene.control.ButtonType cancelBtn = new javafx.scene.control.ButtonType(
                "Cancel", javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        pwDialog.getDialogPane().getButtonTypes().addAll(okBtn, cancelBtn);
        ((Button) pwDialog.getDialogPane().lookupButton(okBtn)).setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Unlock gives the typed text. Cancel, or closing the dialog, gives null and skips the
        // password check.
        pwDialog.setResultConverter(bt -> bt == okBtn ? pwToggle.getText() : null);
        Platform.runLater(pwToggle::requestFocus);

        pwDialog.showAndWait().ifPresent(enteredPw -> {
            // The error alert has no owner here either.
            if (!AppConfig.getInstance().verifyBackupPassword(enteredPw)) {
                new Alert(Alert.AlertType.ERROR, "Incorrect support password.").showAndWait();
                return;
            }
            try {
                FXMLLoader loader = new FXMLLoader(
                        MainApp.class.getResource("/com/bralaria/pos/ui/fxml/SecretAiPortal.fxml"));
                Parent root = loader.load();
                Stage portalStage = new Stage();
                portalStage.initOwner(owner);
                portalStage.initModality(javafx.stage.Modality.WINDOW_MODAL);
                portalStage.setTitle("AI Portal Configuration — Acme Softworks Support");
                Scene portalScene = new Scene(root);
                portalScene.getStylesheets().add(
                        MainApp.class.getResource("/css/main.css").toExternalForm());
                ThemeManager.getInstance().applyTo(portalScene);
                portalStage.setScene(portalScene);
                portalStage.setMinWidth(520);
                portalStage.setMinHeight(420);
                portalStage.show();
                LOG.info("SecretAiPortal screen opened by admin.");
            } catch (Exception ex) {
                LOG.severe("Cannot open AI portal config screen: " + ex.getMessage());
            }
        });
    }

    /**
     * Clearing the admin session first means an earlier successful login never carries over; every
     * use of the key combination has to authenticate again.
     */
    private static void openSuperAdminScreen(Stage owner) {
        // Always require authentication: drop any existing admin session first
        AdminSession.getInstance().logout();

        // Check lockout
        if (SuperAdminAuth.isLockedOut()) {
            // The wait stated in this message is fixed text. Whether a lockout is in effect is
            // decided only by SuperAdminAuth.isLockedOut.
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    "Account locked due to too many failed attempts.\n"
                    + "Please wait 30 minutes.", ButtonType.OK);
            alert.setTitle("Locked Out");
            alert.initOwner(owner);
            alert.showAndWait();
            return;
        }

        // Always show authentication dialog
        Dialog<String[]> authDialog = new Dialog<>();
        authDialog.initOwner(owner);
        authDialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        authDialog.setTitle("Acme Softworks Super Admin");
        authDialog.setHeaderText(null);

        TextField userField = new TextField();
        userField.setPromptText("Username");
        PasswordToggle passToggle = new PasswordToggle("Password");
        TextField totpField = new TextField();
        totpField.setPromptText("TOTP Code (optional)");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(10);
        javafx.scene.control.Label saLbl1 = new javafx.scene.control.Label("Username:");
        saLbl1.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");
        grid.add(saLbl1, 0, 0); grid.add(userField, 1, 0);
        javafx.scene.control.Label saLbl2 = new javafx.scene.control.Label("Password:");
        saLbl2.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");
        grid.add(saLbl2, 0, 1);
        grid.add(passToggle.getContainer(), 1, 1);
        javafx.scene.control.Label saLbl3 = new javafx.scene.control.Label("TOTP Code:");
        saLbl3.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:#4A5568;");
        grid.add(saLbl3, 0, 2); grid.add(totpField, 1, 2);

        // The remaining-attempts count is read once, when the dialog is built, and is not
        // refreshed while the dialog stays open.
        javafx.scene.control.Label attemptsLabel = new javafx.scene.control.Label(
                "Attempts remaining: " + SuperAdminAuth.getRemainingAttempts());
        attemptsLabel.setStyle("-fx-font-size:10px;-fx-text-fill:#999;");
        grid.add(attemptsLabel, 1, 3);

        javafx.scene.control.Label saHeader = new javafx.scene.control.Label("Super Admin Credentials");
        saHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        saHeader.setMaxWidth(Double.MAX_VALUE);
        VBox saSection = new VBox(8, saHeader, grid);
        saSection.setStyle("-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        VBox saContent = new VBox(12, saSection);
        saContent.setPadding(new Insets(12));
        saContent.setStyle("-fx-background-color:#F0F4F8;");
        authDialog.getDialogPane().setContent(saContent);
        authDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        ButtonType loginBtn = new ButtonType("Authenticate", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        authDialog.getDialogPane().getButtonTypes().addAll(loginBtn, ButtonType.CANCEL);
        ((Button) authDialog.getDialogPane().lookupButton(loginBtn)).setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        Platform.runLater(userField::requestFocus);

        // The array order is fixed: index 0 username, 1 password, 2 TOTP. An untouched TextField
        // gives an empty string, not null, so a blank TOTP is passed on as "".
        authDialog.setResultConverter(bt -> bt == loginBtn
                ? new String[]{userField.getText(), passToggle.getText(), totpField.getText()}
                : null);

        authDialog.showAndWait().ifPresent(creds -> {
            // Every attempt is audited under the entered username, whether it succeeds or fails,
            // before any session change.
            boolean success = SuperAdminAuth.authenticate(creds[0], creds[1], creds[2]);
            AdminAuditService.logAccessAttempt(creds[0], success);
            if (success) {
                // The session is opened before the panel loads. If the panel FXML then fails, the
                // error is only logged and the session stays logged in.
                AdminSession.getInstance().login(creds[0]);
                showSuperAdminPanel(owner);
            } else {
                // Re-read after the failed attempt, so the attempt that triggers the lockout shows
                // the locked message. If two attempts remain, for example, the text reads
                // "Authentication failed. 2 attempts remaining."
                String msg = SuperAdminAuth.isLockedOut()
                        ? "Too many failed attempts. Locked for 30 minutes."
                        : "Authentication failed. " + SuperAdminAuth.getRemainingAttempts() + " attempts remaining.";
                Alert denied = new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK);
                denied.setTitle("Access Denied");
                denied.initOwner(owner);
                denied.showAndWait();
            }
        });
    }

    /**
     * Unlike the support windows, no theme is applied here. The scene starts at 900×650 and cannot
     * shrink below 800×550.
     */
    private static void showSuperAdminPanel(Stage owner) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    MainApp.class.getResource(
                            "/com/bralaria/pos/ui/fxml/SuperAdminPanel.fxml"));
            Parent root = loader.load();
            Stage adminStage = new Stage();
            adminStage.initOwner(owner);
            adminStage.initModality(javafx.stage.Modality.WINDOW_MODAL);
            adminStage.setTitle("Acme Softworks Super Admin — AI Management");
            Scene adminScene = new Scene(root, 900, 650);
            adminScene.getStylesheets().add(
                    MainApp.class.getResource("/css/main.css").toExternalForm());
            adminStage.setScene(adminScene);
            adminStage.setMinWidth(800);
            adminStage.setMinHeight(550);
            adminStage.show();
            LOG.info("Super Admin panel opened.");
        } catch (Exception ex) {
            LOG.severe("Cannot open Super Admin panel: " + ex.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Logging
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Wires a rolling {@link FileHandler} to the root {@link Logger}.
     *
     * Log path:  <app data>/logs/billkaro_%g.log
     * Rotation:  max 2 MB per file, 5 files kept (billkaro_0.log … billkaro_4.log)
     * Append:    true (logs survive restarts)
     *
     * Noisy third-party loggers (MySQL, SQLite, JavaFX) are raised to WARNING
     * so they don't flood the file.
     */
    private static void setupLogging(Path appDataPath) {
        // Only an IOException is caught. In that case the app keeps running with the default
        // console handler only.
        try {
            Path logDir = appDataPath.resolve("logs");
            Files.createDirectories(logDir);

            // %g is replaced by the generation number. With a limit of 2 × 1024 × 1024 = 2,097,152
            // bytes and a count of 5, billkaro_0.log is the current file and the logs stay under
            // about 10 MB in total.
            String pattern = logDir.resolve("billkaro_%g.log").toString();
            FileHandler fh = new FileHandler(pattern,
                    2 * 1024 * 1024, // 2 MB per file
                    5,               // keep 5 generations
                    true);           // append on restart
            fh.setFormatter(new SupportLogFormatter());
            // The handler accepts every level, so the effective filter is the logger level: INFO
            // from the root, unless a logger has its own level.
            fh.setLevel(Level.ALL);

            Logger root = Logger.getLogger("");
            root.addHandler(fh);
            // This root level is also why LOG.fine calls, such as those in stop(), do not reach
            // the file.
            root.setLevel(Level.INFO);   // root threshold: INFO and above

            // Suppress noisy third-party internals
            Logger.getLogger("com.mysql").setLevel(Level.WARNING);
            // Setting these package loggers to WARNING drops their INFO and lower records before
            // they reach the root handlers.
            Logger.getLogger("org.sqlite").setLevel(Level.WARNING);
            Logger.getLogger("javafx").setLevel(Level.WARNING);

            // The first record that goes through the newly attached handler, which confirms where
            // the log directory ended up.
            LOG.info("File logging initialised → " + logDir);

        } catch (IOException e) {
            // File logging is not critical for app operation
            System.err.println("[BillKaro] WARN: Could not set up file logging: " + e.getMessage());
        }
    }

    /**
     * Logs a startup context block at INFO level so support engineers
     * have hardware, OS, JVM, and path details at the top of every log file.
     */
    private static void logStartupContext(AppConfig cfg) {
        // Startup context only; the method changes no state.
        Runtime rt = Runtime.getRuntime();

        GraphicsDevice gd = null;
        try {
            // The AWT lookup can throw, for example in a headless environment. The error is
            // swallowed and the screen is reported as "unknown".
            gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice();
        } catch (Exception ignored) {}

        // Built from the default display mode, for example "1920×1080".
        String screen = gd != null
                ? gd.getDisplayMode().getWidth() + "×" + gd.getDisplayMode().getHeight()
                : "unknown";

        LOG.info("╔══════════════════════════════════════════════════════════╗");
        LOG.info("║  BillKaro v" + APP_VERSION + " — STARTUP");
        LOG.info("╠══════════════════════════════════════════════════════════╣");
        LOG.info("║  OS          : " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")");
        LOG.info("║  Java        : " + System.getProperty("java.version")
                + " — " + System.getProperty("java.vendor"));
        LOG.info("║  JVM         : " + System.getProperty("java.vm.name")
                + " " + System.getProperty("java.vm.version"));
        // Bytes are converted to megabytes by integer division, so 4,294,967,296 bytes prints as
        // 4096 MB.
        LOG.info("║  Memory Max  : " + (rt.maxMemory() / 1024 / 1024) + " MB");
        LOG.info("║  CPU Cores   : " + rt.availableProcessors());
        LOG.info("║  Screen      : " + screen);
        LOG.info("║  User        : " + System.getProperty("user.name"));
        LOG.info("║  Locale      : " + java.util.Locale.getDefault());
        LOG.info("╠══════════════════════════════════════════════════════════╣");
        LOG.info("║  App Data    : " + cfg.getAppDataPath());
        LOG.info("║  Log Dir     : " + cfg.getAppDataPath().resolve("logs"));
        LOG.info("║  DB File     : " + cfg.getAppDataPath().resolve("billkaro.db"));
        LOG.info("║  Config File : " + cfg.getAppDataPath().resolve("config.properties"));
        // On systems without this environment variable the line prints "null".
        LOG.info("║  APPDATA env : " + System.getenv("APPDATA"));
        LOG.info("║  user.home   : " + System.getProperty("user.home"));
        LOG.info("╠══════════════════════════════════════════════════════════╣");
        LOG.info("║  Shop Name   : " + cfg.getShopName());
        LOG.info("║  Shop Code   : " + cfg.getMysqlShopCode());
        LOG.info("║  Language    : " + cfg.getLanguage());
        // Host and port are printed only when backup is enabled; otherwise the line just says
        // DISABLED.
        LOG.info("║  MySQL Sync  : " + (cfg.isMysqlBackupEnabled()
                ? "ENABLED → " + cfg.getMysqlHost() + ":" + cfg.getMysqlPort()
                : "DISABLED"));
        LOG.info("╚══════════════════════════════════════════════════════════╝");
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Custom log formatter — compact, support-friendly
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Produces log lines of the form:
     *
     * <pre>
     * timestamp  LEVEL     [thread (22 chars)]  SimpleClass.method  —  message
     * </pre>
     *
     * Fixed-width log-level column makes lines easy to scan.
     * Any attached exception is appended with its full stack trace below the line.
     */
    private static class SupportLogFormatter extends java.util.logging.Formatter {

        /**
         * Shared by every format call. DateTimeFormatter is immutable, so one instance serves all
         * logging threads.
         */
        private static final DateTimeFormatter DT =
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

        /**
         * The timestamp comes from LocalDateTime.now() at formatting time in the default time
         * zone, not from the record's own instant.
         */
        @Override
        public String format(LogRecord r) {
            // Padding makes the columns line up. For example, INFO becomes "INFO" followed by four
            // spaces, and the thread name fills exactly 22 characters.
            StringBuilder sb = new StringBuilder(256);

            // timestamp
            sb.append(LocalDateTime.now().format(DT));

            // level (padded to 8 chars = "WARNING " / "INFO    " / "SEVERE  ")
            sb.append("  ").append(String.format("%-8s", r.getLevel().getName()));

            // thread
            sb.append("  [").append(threadName()).append("]");

            // class.method — show only last FQCN segment + method
            sb.append("  ").append(shortClass(r.getSourceClassName()));
            // The method name can be null when the logger could not infer the caller. In that case
            // only the short class name is shown.
            if (r.getSourceMethodName() != null) {
                sb.append(".").append(r.getSourceMethodName());
            }

            // message
            sb.append("  —  ").append(formatMessage(r));
            // The newline ends the message line, so any stack trace starts on a line of its own.
            sb.append("\n");

            // exception (if any)
            if (r.getThrown() != null) {
                StringWriter sw = new StringWriter();
                r.getThrown().printStackTrace(new PrintWriter(sw));
                // StringWriter.toString gives the full printed trace, including causes, which is
                // appended below the message line.
                sb.append(sw);
            }

            return sb.toString();
        }

        private String threadName() {
            // Uses the thread that is formatting, which for a FileHandler is the thread that
            // logged. "JavaFX Application Thread" (25 characters) is cut to "JavaFX Application
            // Thr", and "main" is padded with spaces to 22.
            String n = Thread.currentThread().getName();
            return n.length() > 22 ? n.substring(0, 22) : String.format("%-22s", n);
        }

        private String shortClass(String fqn) {
            // Null becomes "Unknown", a name with no dot is kept whole, and
            // "com.bralaria.pos.app.MainApp" becomes "MainApp".
            if (fqn == null) return "Unknown";
            int dot = fqn.lastIndexOf('.');
            return dot >= 0 ? fqn.substring(dot + 1) : fqn;
        }
    }

    /**
     * launch creates a MainApp instance and calls start() on the JavaFX Application Thread, then
     * blocks until the platform exits.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
