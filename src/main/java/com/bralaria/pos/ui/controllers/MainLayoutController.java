/*
 * Builds the main window's sidebar and swaps each screen into the centre pane. initialize fills
 * the shop and user labels, hides nav buttons the session lacks permission for, and loads the
 * logo, translated texts, right-to-left orientation and icons. It then registers the controller
 * with the session and the global keyboard shortcuts, loads the dashboard, queues the first-run
 * category seeding and starts a 30-second connectivity poll. Nav handlers, shortcuts and
 * navigateTo check a permission key and call navigate, which loads an FXML view into contentPane
 * and passes its controller to the shortcut manager. Background threads hand UI work back through
 * Platform.runLater, and logout stops the poll before it ends the session.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.ai.AiConfigSyncService;
import com.bralaria.pos.app.MainApp;
import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.backup.DbSyncConfigSyncService;
import com.bralaria.pos.backup.MySqlSyncService;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.email.EmailConfigSyncService;
import com.bralaria.pos.email.EmailService;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.BusinessTypeSyncService;
import com.bralaria.pos.service.CategorySeederService;
import com.bralaria.pos.util.BuildInfo;
import com.bralaria.pos.util.CalculatorDialog;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.KeyboardShortcutManager;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.ShortcutAware;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Main layout controller — navbar only, dynamic content loading in center.
 * Session-dependent.
 */
public class MainLayoutController {
    private static final Logger LOG = Logger.getLogger(MainLayoutController.class.getName());

    // Sidebar layout constants
    private static final double SIDEBAR_EXPANDED_WIDTH = 200;
    /**
     * Each width is applied as preferred, minimum and maximum together, so the parent layout
     * cannot stretch or squeeze the sidebar away from 50 when collapsed or 200 when expanded.
     */
    private static final double SIDEBAR_COLLAPSED_WIDTH = 50;

    /**
     * The sidebar's parent is treated as the layout root in applyRtl, and its scene's window is
     * the owner of the calculator dialog.
     */
    @FXML
    private VBox sidebar;
    @FXML
    private VBox logoBox;
    /**
     * Its children are walked on collapse and expand: Buttons lose or regain their text and
     * alignment, and Labels with the nav-section-label style class are hidden or shown.
     */
    @FXML
    private VBox navBox;
    @FXML
    private VBox userInfoBox;
    @FXML
    private ImageView logoImage;
    @FXML
    private Label shopNameLabel;
    @FXML
    private Label userLabel;
    @FXML
    private Label roleLabel;
    /**
     * Written only inside Platform.runLater from the connectivity poll, because the poll itself
     * runs on the checker thread.
     */
    @FXML
    private Label connectionStatus;
    /**
     * Null-checked before use in applyI18n.
     */
    @FXML
    private Label versionLabel;
    @FXML
    private Label footerLabel;
    /**
     * Holds the current screen; navigate replaces its children with setAll, so the new view or the
     * error label is its only child.
     */
    @FXML
    private StackPane contentPane;

    @FXML
    private Button btnDashboard;
    @FXML
    private Button btnInventory;
    @FXML
    private Button btnSales;
    @FXML
    private Button btnSaleHistory;
    @FXML
    private Button btnSaleOrders;
    @FXML
    private Button btnKhata;
    @FXML
    private Button btnCustomers;
    @FXML
    private Button btnSuppliers;
    @FXML
    private Button btnPurchase;
    @FXML
    private Button btnReports;
    @FXML
    private Button btnExpenses;
    @FXML
    private Button btnAiChat;
    @FXML
    private Button btnAdmin;
    @FXML
    private Button btnLicense;
    @FXML
    private Button btnLogout;
    /**
     * applyI18n, setupNavIcons and setActiveButton null-check this button before touching it.
     */
    @FXML
    private Button btnInstallments;
    @FXML
    private Button btnShortcuts;
    /**
     * Its text flips between » when collapsed and « when expanded.
     */
    @FXML
    private Button btnToggleSidebar;

    /**
     * Starts false because the sidebar opens expanded; toggleSidebar flips it and picks
     * collapseSidebar or expandSidebar from the new value.
     */
    private boolean sidebarCollapsed = false;

    /**
     * A language change rebuilds the whole main layout instead of relabelling in place. runLater
     * defers the reload until the notifying code has returned. Keeping one field instance lets
     * navigate re-add the same listener after it clears the listener list.
     */
    private final Runnable i18nListener = () -> Platform.runLater(MainApp::reloadMainLayout);
    /**
     * One daemon thread, so checks never overlap: a slow check delays the next run instead of
     * running beside it. Daemon status keeps the thread from holding the JVM open at exit.
     */
    private final ScheduledExecutorService connectivityChecker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "connectivity-checker");
        t.setDaemon(true);
        return t;
    });

    /**
     * FXMLLoader calls this after injecting the fields. Permissions are applied before any
     * navigation, the shortcuts are registered before the dashboard loads, and seeding waits until
     * a later pulse of the FX thread.
     */
    @FXML
    public void initialize() {
        AppConfig cfg = AppConfig.getInstance();
        shopNameLabel.setText(cfg.getShopName());

        // With no session user the labels keep their FXML text. When the full name is null the
        // username is shown instead.
        User user = SessionManager.getInstance().getCurrentUser();
        if (user != null) {
            userLabel.setText(user.getFullName() != null ? user.getFullName() : user.getUsername());
            roleLabel.setText(user.getRole());
        }

        // Apply role-based nav visibility
        SessionManager sm = SessionManager.getInstance();
        // Each button is hidden and unmanaged when its permission is missing. Dashboard, Sales,
        // Sale History and the utility buttons are not gated here and stay visible.
        setNavVisible(btnInventory, sm.hasPermission("screen.inventory"));
        setNavVisible(btnKhata, sm.hasPermission("screen.khata"));
        // Installments only visible when the feature is enabled in settings
        setNavVisible(btnInstallments,
                AppConfig.getInstance().isInstallmentsEnabled() && sm.hasPermission("screen.installments"));
        // Installments (above) needs both the settings flag and the permission. Every other gated
        // button depends only on its permission.
        setNavVisible(btnCustomers, sm.hasPermission("screen.customers"));
        setNavVisible(btnSuppliers, sm.hasPermission("screen.suppliers"));
        setNavVisible(btnSaleOrders, sm.hasPermission("screen.sale_orders"));
        setNavVisible(btnPurchase, sm.hasPermission("screen.purchase_orders"));
        setNavVisible(btnReports, sm.hasPermission("screen.reports"));
        setNavVisible(btnExpenses, sm.hasPermission("screen.expenses"));
        setNavVisible(btnAiChat, sm.hasPermission("screen.ai"));
        setNavVisible(btnAdmin, sm.hasPermission("screen.admin"));
        setNavVisible(btnLicense, sm.hasPermission("screen.license"));

        // Logo and texts are set before the first screen loads, so the sidebar is complete when
        // the dashboard appears.
        loadLogo(cfg);
        applyI18n();
        // navigate clears the I18n listener list and then re-adds this same listener, so only one
        // copy stays registered.
        I18n.getInstance().addChangeListener(i18nListener);
        applyRtl();
        setupNavIcons();

        // Register controller with the session so the sidebar can be refreshed
        SessionManager.getInstance().setMainLayoutController(this);

        // Register page navigation shortcuts (Ctrl+1..0 for sidebar, F1 shortcuts guide)
        registerNavigationShortcuts();

        // Load Dashboard by default
        navigate("Dashboard.fxml");

        // First-run category seeding. If the user has never picked a business
        // type AND has no categories, show the picker so their DB is populated
        // with categories by default. Existing installs that already have
        // categories are marked as "seeded" to skip the picker.
        Platform.runLater(this::maybeShowBusinessTypePicker);

        // Start background connectivity checker (updates every 30 seconds)
        connectivityChecker.scheduleAtFixedRate(() -> {
            // The catch is inside the task because an exception escaping a scheduleAtFixedRate
            // task would cancel every later run.
            try {
                // An initial delay of 0 runs the first check right away, then one every 30 seconds
                // until shutdownConnectivityChecker.
                updateConnectivityStatus();
            } catch (Exception e) {
                LOG.warning("Connectivity check failed: " + e.getMessage());
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Show the business type picker on first run (no prior markers
     * + empty categories table). Silently opts existing populated installs
     * out via markSeededWithoutSeeding() so they never see it.
     *
     * Before showing the picker, attempts a one-shot silent pull of the
     * business type from the portal. Only if that yields nothing does the
     * manual picker open.
     */
    private void maybeShowBusinessTypePicker() {
        // The steps run in order: an existing seeded marker ends the flow; existing categories are
        // marked seeded without seeding; a cached business-type key with a matching template is
        // seeded silently; non-admins are skipped; otherwise a background portal pull decides
        // between silent seeding and the picker dialog.
        CategorySeederService seeder = new CategorySeederService();
        if (seeder.isSeeded()) {
            return;
        }
        // Covers installs that already have categories, so they are marked once and the check
        // stops at isSeeded next time.
        if (seeder.hasExistingCategories()) {
            seeder.markSeededWithoutSeeding();
            return;
        }
        // The key is used only if it is non-null, non-blank and a key of availableTemplates().
        // Otherwise control falls through to the admin check.
        String portalKey = seeder.getBusinessTypeKey();
        if (portalKey != null && !portalKey.isBlank()
                && seeder.availableTemplates().containsKey(portalKey)) {
            // The shop's business type is already known — seed categories
            // silently (no dialog).
            try {
                // Whether seeding succeeds or throws, the method returns after this block, so the
                // picker is not opened in this call.
                seeder.seedFromTemplate(portalKey);
                LOG.info("Categories silently seeded from cached business type: " + portalKey);
            } catch (Exception e) {
                LOG.warning("Cached-key category seed failed; will prompt user. " + e.getMessage());
            }
            return;
        }
        User user = SessionManager.getInstance().getCurrentUser();
        // A null user counts as non-admin. Otherwise a role of ADMIN or SUPER_ADMIN in any letter
        // case, or the screen.admin permission, qualifies.
        boolean isAdmin = user != null && ("ADMIN".equalsIgnoreCase(user.getRole())
                || "SUPER_ADMIN".equalsIgnoreCase(user.getRole())
                || SessionManager.getInstance().hasPermission("screen.admin"));
        if (!isAdmin) {
            // Non-admin with no prior business type — do NOT seed, do NOT prompt.
            // Leave categories empty until an admin logs in and completes setup.
            LOG.info("Skipping business-type picker for non-admin user; will prompt next admin login.");
            return;
        }
        // Kick off a silent portal pull in the background so the UI thread
        // isn't blocked. Run the picker only if the portal gives no type.
        Thread t = new Thread(() -> {
            // Starts false, so a thrown exception from the portal pull leads to the picker, just
            // as a pull that fills nothing does.
            boolean filled = false;
            try {
                filled = new BusinessTypeSyncService().syncOnce();
            } catch (Exception ex) {
                LOG.fine("Portal pull threw (offline-safe): " + ex.getMessage());
            }
            // Copied into an effectively final local because the runLater lambda below cannot
            // capture the reassigned filled variable.
            final boolean portalAssigned = filled;
            // The dialog and the follow-up seeding must run on the FX thread, so the result is
            // handed back there.
            Platform.runLater(() -> finishBusinessTypeFlow(seeder, portalAssigned));
        }, "business-type-sync");
        // Daemon status keeps a slow or hanging portal pull from blocking application exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * If the portal pull populated business_type, silently seed categories
     * and skip the picker. Otherwise fall back to the manual picker dialog.
     */
    private void finishBusinessTypeFlow(CategorySeederService seeder, boolean portalAssigned) {
        // The key is re-read from the seeder after the pull reports success. If that key is blank,
        // has no template or seeding throws, control falls through to the manual picker.
        if (portalAssigned) {
            String key = seeder.getBusinessTypeKey();
            if (key != null && !key.isBlank() && seeder.availableTemplates().containsKey(key)) {
                try {
                    seeder.seedFromTemplate(key);
                    LOG.info("Categories silently seeded from portal-assigned business type: " + key);
                    return;
                } catch (Exception e) {
                    LOG.warning("Portal-driven category seed failed; falling back to picker. " + e.getMessage());
                }
            }
        }
        try {
            // An empty Optional from the picker seeds nothing. A chosen key is seeded, and the
            // inserted row count is logged.
            BusinessTypePicker.show().ifPresent(key -> {
                try {
                    int inserted = seeder.seedFromTemplate(key);
                    LOG.info("Seeded " + inserted + " categories from picker selection: " + key);
                } catch (Exception ex) {
                    LOG.warning("Seeding failed after picker: " + ex.getMessage());
                }
            });
        } catch (Exception e) {
            // Fail soft — picker is a convenience, not required for POS work
            LOG.warning("Business-type picker failed to open: " + e.getMessage());
        }
    }

    /**
     * Check internet connectivity; when online, pull portal config and
     * trigger MySQL sync if it is enabled in settings.
     */
    private void updateConnectivityStatus() {
        // Runs on the checker thread, so the network probe never blocks the UI. Only the label and
        // the sync decisions run inside runLater.
        boolean onlineCheck;
        try {
            // Any exception from the probe is treated as offline.
            onlineCheck = EmailService.isOnline();
        } catch (Exception e) {
            onlineCheck = false;
        }
        // Final copy so the runLater lambda can capture it.
        final boolean online = onlineCheck;
        Platform.runLater(() -> {
            if (online) {
                connectionStatus.setText("● Online");
                connectionStatus.setStyle("-fx-font-size:11px;-fx-text-fill:#2ecc71;-fx-padding:2 0 0 0;");
                AppConfig cfg = AppConfig.getInstance();
                int syncMinutesRaw;
                try {
                    // The interval comes from the backup.sync.interval setting, in minutes. A
                    // non-numeric value or a value below 1 becomes 60: "abc" gives 60, "0" gives
                    // 60, "15" stays 15.
                    syncMinutesRaw = Integer.parseInt(cfg.get("backup.sync.interval", "60"));
                } catch (Exception ignored) {
                    syncMinutesRaw = 60;
                }
                final int syncMinutes = syncMinutesRaw < 1 ? 60 : syncMinutesRaw;
                // Settings are read when the runnable runs, not when it is built. A sync starts
                // only if backup is enabled, the host is non-empty, no sync is running or paused,
                // and none finished within syncMinutes. The callback only logs the result.
                Runnable triggerMysqlSync = () -> {
                    AppConfig c = AppConfig.getInstance();
                    if (c.isMysqlBackupEnabled() && !c.getMysqlHost().isEmpty()
                            && !MySqlSyncService.getInstance().isSyncing()
                            && !MySqlSyncService.getInstance().isSyncPaused()
                            && !MySqlSyncService.getInstance().isRecentlySynced(syncMinutes)) {
                        LOG.info("Online — triggering background MySQL sync.");
                        MySqlSyncService.getInstance().triggerBackgroundSync(result -> {
                            if (result.success()) {
                                LOG.info("Auto-sync complete: " + result.recordsSynced() + " rows.");
                            } else {
                                LOG.warning("Auto-sync failed: " + result.errorMessage());
                            }
                        });
                    }
                };
                // Pull AI + email config from portal when online.
                if (!cfg.getAiPortalUrl().isEmpty()) {
                    AiConfigSyncService.getInstance().syncAsync();
                    EmailConfigSyncService.getInstance().syncAsync();
                    // Chain MySQL sync after the DB-sync config refresh so it runs with fresh creds/interval.
                    DbSyncConfigSyncService.getInstance()
                            .refreshThenRun(triggerMysqlSync);
                    // refreshThenRun is handed the sync runnable first, and syncAsync is then
                    // called separately on the same service.
                    DbSyncConfigSyncService.getInstance().syncAsync();
                } else {
                    // Without a portal URL no config is pulled, and the sync check runs directly
                    // on the FX thread.
                    triggerMysqlSync.run();
                }
            } else {
                // When offline, only the label changes; no config pull or sync is attempted.
                connectionStatus.setText("● Offline");
                connectionStatus.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;-fx-padding:2 0 0 0;");
            }
        });
    }

    /**
     * Every nav text and tooltip comes from I18n with an English fallback. Besides initialize,
     * expandSidebar calls this to put back the button texts that collapseSidebar blanked.
     */
    private void applyI18n() {
        I18n i18n = I18n.getInstance();
        btnDashboard.setText(i18n.get("nav.dashboard", "Dashboard"));
        btnInventory.setText(i18n.get("nav.inventory", "Inventory"));
        btnSales.setText(i18n.get("nav.sales", "Point of Sale"));
        btnSaleHistory.setText(i18n.get("nav.saleHistory", "Sale History"));
        btnSaleOrders.setText(i18n.get("nav.saleOrders", "Sale Orders"));
        btnKhata.setText(i18n.get("nav.khata", "Khata"));
        if (btnInstallments != null) {
            btnInstallments.setText(i18n.get("installments.nav", "Installments"));
        }
        btnCustomers.setText(i18n.get("nav.customers", "Customers"));
        btnSuppliers.setText(i18n.get("nav.suppliers", "Suppliers"));
        btnPurchase.setText(i18n.get("nav.purchase", "Purchase Orders"));
        btnReports.setText(i18n.get("nav.reports", "Reports"));
        btnExpenses.setText(i18n.get("nav.expenses", "Expenses"));
        btnAiChat.setText(i18n.get("nav.ai", "AI Assistant"));
        btnAdmin.setText(i18n.get("nav.admin", "Admin Panel"));
        btnLicense.setText(i18n.get("nav.license", "License"));
        btnLogout.setText(i18n.get("nav.logout", "Logout"));

        // Shortcut guide button — show shortcut hint
        String mod = KeyboardShortcutManager.getModifierLabel();
        // The numbers in the tooltips below match registerNavigationShortcuts: Dashboard 1 through
        // Reports 9, with Expenses on 0. Sale Orders, AI, Admin, License and Logout have no number
        // key.
        btnShortcuts.setText(i18n.get("nav.shortcuts", "Shortcuts") + " (F1)");
        btnDashboard.setTooltip(new Tooltip(i18n.get("tip.nav.dashboard", "View dashboard and overview") + "  (" + mod + "+1)"));
        btnInventory.setTooltip(new Tooltip(i18n.get("tip.nav.inventory", "Manage products and stock") + "  (" + mod + "+2)"));
        btnSales.setTooltip(new Tooltip(i18n.get("tip.nav.sales", "Point of sale — create sales") + "  (" + mod + "+3)"));
        btnSaleHistory.setTooltip(new Tooltip(i18n.get("tip.nav.saleHistory", "View sale history and reports") + "  (" + mod + "+4)"));
        btnSaleOrders.setTooltip(new Tooltip(i18n.get("tip.nav.saleOrders", "Manage advance sale orders")));
        btnKhata.setTooltip(new Tooltip(i18n.get("tip.nav.khata", "Customer & Supplier Khata") + "  (" + mod + "+5)"));
        if (btnInstallments != null) {
            btnInstallments.setTooltip(new Tooltip(i18n.get("installments.nav", "Installments")));
        }
        btnCustomers.setTooltip(new Tooltip(i18n.get("tip.nav.customers", "Customer accounts and ledger") + "  (" + mod + "+6)"));
        btnSuppliers.setTooltip(new Tooltip(i18n.get("tip.nav.suppliers", "Supplier accounts and ledger") + "  (" + mod + "+7)"));
        btnPurchase.setTooltip(new Tooltip(i18n.get("tip.nav.purchase", "Purchase orders") + "  (" + mod + "+8)"));
        btnReports.setTooltip(new Tooltip(i18n.get("tip.nav.reports", "Reports and analytics") + "  (" + mod + "+9)"));
        btnExpenses.setTooltip(new Tooltip(i18n.get("tip.nav.expenses", "Track shop expenses") + "  (" + mod + "+0)"));
        btnAiChat.setTooltip(new Tooltip(i18n.get("tip.nav.ai", "Ask AI about your shop data")));
        btnAdmin.setTooltip(LedgerHelper.tip("tip.nav.admin", "Settings, users, backup"));
        btnLicense.setTooltip(LedgerHelper.tip("tip.nav.license", "License information"));
        btnLogout.setTooltip(LedgerHelper.tip("tip.nav.logout", "Sign out from current account"));
        btnShortcuts.setTooltip(new Tooltip(i18n.get("shortcut.guide.open", "Open Shortcuts Guide") + "  (F1)"));
        connectionStatus.setTooltip(LedgerHelper.tip("tip.nav.connection", "Internet connectivity status"));

        // Show app version + build info
        if (versionLabel != null) {
            // Short build text on the label, with the full build text in its tooltip.
            versionLabel.setText(BuildInfo.shortLabel());
            versionLabel.setTooltip(new Tooltip(BuildInfo.fullLabel()));
        }

        // Re-applies orientation after the text changes, so a call from expandSidebar also keeps
        // the RTL state current.
        applyRtl();
    }

    // Material Design icon SVG paths per button
    private void setupNavIcons() {
        // Dashboard — grid icon
        setNavIcon(btnDashboard, "M3 3h8v8H3zM13 3h8v8h-8zM3 13h8v8H3zM13 13h8v8h-8z");
        // Inventory — box icon
        setNavIcon(btnInventory, "M20 2H4c-1 0-2 1-2 2v3h20V4c0-1-1-2-2-2zM2 19c0 1 1 2 2 2h16c1 0 2-1 2-2V9H2v10zm7-7h6v2H9v-2z");
        // Sales / POS — cart icon
        setNavIcon(btnSales, "M7 18c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm10 0c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zM7.2 14.8L5.5 4H2V2h4.8l1.4 3H21l-3.6 7.6H8.5l-.3.6-.1.2L7.2 14.8z");
        // Sale History — clock icon
        setNavIcon(btnSaleHistory, "M13 3c-5 0-9 4-9 9H1l4 4 4-4H6c0-3.9 3.1-7 7-7s7 3.1 7 7-3.1 7-7 7c-1.9 0-3.6-.8-4.9-2l-1.4 1.4C8.5 20.4 10.6 21 13 21c5 0 9-4 9-9s-4-9-9-9zm-1 5v5l4.3 2.5.7-1.2-3.5-2.1V8H12z");
        // Sale Orders — list icon
        setNavIcon(btnSaleOrders, "M19 3h-4.2C14.4 1.8 13.3 1 12 1s-2.4.8-2.8 2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-7 0c.6 0 1 .4 1 1s-.4 1-1 1-1-.4-1-1 .4-1 1-1zm-4 14v-2h8v2H8zm8-4H8v-2h8v2zm0-4H8V7h8v2z");
        // Khata — book icon
        setNavIcon(btnKhata, "M18 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM6 4h5v8l-2.5-1.5L6 12V4z");
        // Installments — calendar icon
        if (btnInstallments != null) {
            // Kept inside the null check because several methods treat this button as possibly
            // absent.
            setNavIcon(btnInstallments,
                "M19 3h-1V1h-2v2H8V1H6v2H5c-1.11 0-1.99.9-1.99 2L3 19c0 1.1.89 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm0 16H5V8h14v11zM7 10h5v5H7z");
        }
        // Customers — people icon
        setNavIcon(btnCustomers, "M16 11c1.7 0 3-1.3 3-3s-1.3-3-3-3-3 1.3-3 3 1.3 3 3 3zm-8 0c1.7 0 3-1.3 3-3S9.7 5 8 5 5 6.3 5 8s1.3 3 3 3zm0 2c-2.3 0-7 1.2-7 3.5V19h14v-2.5c0-2.3-4.7-3.5-7-3.5zm8 0c-.3 0-.6 0-1 .1 1.2.8 2 2 2 3.4V19h6v-2.5c0-2.3-4.7-3.5-7-3.5z");
        // Suppliers — truck icon
        setNavIcon(btnSuppliers, "M20 8h-3V4H3c-1.1 0-2 .9-2 2v11h2c0 1.7 1.3 3 3 3s3-1.3 3-3h6c0 1.7 1.3 3 3 3s3-1.3 3-3h2v-5l-3-4zM6 18.5c-.8 0-1.5-.7-1.5-1.5s.7-1.5 1.5-1.5 1.5.7 1.5 1.5-.7 1.5-1.5 1.5zm13.5-9l2 2.5H17V9.5h2.5zM18 18.5c-.8 0-1.5-.7-1.5-1.5s.7-1.5 1.5-1.5 1.5.7 1.5 1.5-.7 1.5-1.5 1.5z");
        // Purchase Orders — clipboard check icon
        setNavIcon(btnPurchase, "M19 3h-4.2C14.4 1.8 13.3 1 12 1s-2.4.8-2.8 2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-7 0c.6 0 1 .4 1 1s-.4 1-1 1-1-.4-1-1 .4-1 1-1zm-2 14l-4-4 1.4-1.4L10 14.2l6.6-6.6L18 9l-8 8z");
        // Reports — bar chart icon
        setNavIcon(btnReports, "M5 9.2h3V19H5zM10.6 5h2.8v14h-2.8zM16.2 13H19v6h-2.8z");
        // Expenses — wallet icon
        setNavIcon(btnExpenses, "M21 18v1c0 1.1-.9 2-2 2H5c-1.1 0-2-.9-2-2V5c0-1.1.9-2 2-2h14c1.1 0 2 .9 2 2v1h-9c-1.1 0-2 .9-2 2v8c0 1.1.9 2 2 2h9zm-9-2h10V8H12v8zm4-2.5c-.8 0-1.5-.7-1.5-1.5s.7-1.5 1.5-1.5 1.5.7 1.5 1.5-.7 1.5-1.5 1.5z");
        // AI Assistant — chat bubble icon
        setNavIcon(btnAiChat, "M21 11.5a8.4 8.4 0 0 1-.9 3.8 8.5 8.5 0 0 1-7.6 4.7 8.4 8.4 0 0 1-3.8-.9L3 21l1.9-5.7a8.4 8.4 0 0 1-.9-3.8 8.5 8.5 0 0 1 4.7-7.6 8.4 8.4 0 0 1 3.8-.9h.5a8.5 8.5 0 0 1 8 8v.5z");
        // Admin Panel — gear icon
        setNavIcon(btnAdmin, "M19.1 12.9c0-.3.1-.6.1-.9s0-.6-.1-.9l2-1.6c.2-.1.2-.4.1-.6l-1.9-3.3c-.1-.2-.4-.3-.6-.2l-2.4 1c-.5-.4-1-.7-1.6-.9l-.4-2.5c0-.3-.2-.4-.5-.4h-3.8c-.3 0-.4.2-.5.4l-.4 2.5c-.6.2-1.1.6-1.6.9l-2.4-1c-.2-.1-.5 0-.6.2L2.7 9.4c-.1.2-.1.5.1.6l2 1.6c0 .3-.1.6-.1.9s0 .6.1.9l-2 1.6c-.2.1-.2.4-.1.6l1.9 3.3c.1.2.4.3.6.2l2.4-1c.5.4 1 .7 1.6.9l.4 2.5c0 .3.2.4.5.4h3.8c.3 0 .4-.2.5-.4l.4-2.5c.6-.2 1.1-.6 1.6-.9l2.4 1c.2.1.5 0 .6-.2l1.9-3.3c.1-.2.1-.5-.1-.6l-2-1.6zM12 15.6c-2 0-3.6-1.6-3.6-3.6s1.6-3.6 3.6-3.6 3.6 1.6 3.6 3.6-1.6 3.6-3.6 3.6z");
        // License — key icon
        setNavIcon(btnLicense, "M12.6 10c-.8-2.3-3-4-5.6-4-3.3 0-6 2.7-6 6s2.7 6 6 6c2.6 0 4.8-1.7 5.6-4H17v4h4v-4h2v-4H12.6zM7 14c-1.1 0-2-.9-2-2s.9-2 2-2 2 .9 2 2-.9 2-2 2z");
        // Logout — exit icon
        setNavIcon(btnLogout, "M10.1 15.6l1.4 1.4 5-5-5-5-1.4 1.4 2.6 2.6H3v2h9.7l-2.6 2.6zM19 3H5c-1.1 0-2 .9-2 2v4h2V5h14v14H5v-4H3v4c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2z");
        // Shortcuts guide — keyboard icon
        setNavIcon(btnShortcuts, "M20 5H4c-1.1 0-2 .9-2 2v10c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V7c0-1.1-.9-2-2-2zm-9 3h2v2h-2V8zm0 3h2v2h-2v-2zM8 8h2v2H8V8zm0 3h2v2H8v-2zM7 13H5v-2h2v2zm0-3H5V8h2v2zm9 7H8v-2h8v2zm0-4h-2v-2h2v2zm0-3h-2V8h2v2zm3 3h-2v-2h2v2zm0-3h-2V8h2v2z");
    }

    /** Show or hide a nav button based on permission check. */
    private void setNavVisible(Button btn, boolean visible) {
        // Unmanaged as well as invisible, so a hidden button leaves no empty slot in the VBox.
        btn.setVisible(visible);
        btn.setManaged(visible);
    }

    /**
     * The icon is 16 px, and its colour is chosen by IconHelper.colorFor from the same path string
     * passed in.
     */
    private void setNavIcon(Button btn, String svgPath) {
        btn.setGraphic(IconHelper.icon(
              svgPath, 16, IconHelper.colorFor(svgPath)));
        // Eight pixels between icon and text. In collapsed mode the text is empty, so only the
        // icon shows.
        btn.setGraphicTextGap(8);
    }

    /**
     * Apply RTL (right-to-left) layout when the active language is RTL.
     * Flips node orientation of the sidebar and content area.
     */
    private void applyRtl() {
        // Recomputed on every call from the current language, so the same method switches in both
        // directions.
        boolean rtl = I18n.getInstance().isRTL();
        NodeOrientation orientation = rtl
                ? NodeOrientation.RIGHT_TO_LEFT
                : NodeOrientation.LEFT_TO_RIGHT;

        // Apply to root — sidebar and contentPane inherit
        Parent root = sidebar.getParent();
        // The root is set as well so other children of the root pick up the orientation. The null
        // check covers a sidebar without a parent.
        if (root != null) {
            root.setNodeOrientation(orientation);
        }
        // Also explicitly set on key containers
        sidebar.setNodeOrientation(orientation);
        // Set directly as well, so these two containers get the orientation even when the root
        // check is skipped.
        contentPane.setNodeOrientation(orientation);

        // Add/remove RTL class for CSS-level adjustments
        if (rtl) {
            // The rtl-layout style class lets stylesheet rules that target it apply only while the
            // language is right-to-left.
            sidebar.getStyleClass().add("rtl-layout");
            contentPane.getStyleClass().add("rtl-layout");
        } else {
            sidebar.getStyleClass().remove("rtl-layout");
            contentPane.getStyleClass().remove("rtl-layout");
        }
    }

    /**
     * Removes nav-btn-active from the listed buttons, skipping null entries, then marks the given
     * one. A null argument leaves no button highlighted. Logout and Shortcuts are not in the list.
     */
    private void setActiveButton(Button active) {
        for (Button b : new Button[]{btnDashboard, btnInventory, btnSales, btnSaleHistory, btnSaleOrders, btnKhata,
                btnInstallments, btnCustomers, btnSuppliers, btnPurchase, btnReports, btnExpenses, btnAiChat, btnAdmin, btnLicense}) {
            if (b != null) b.getStyleClass().remove("nav-btn-active");
        }
        if (active != null) active.getStyleClass().add("nav-btn-active");
    }

    /**
     * Guard a navbar click: if the user lacks {@code permission}, bail out
     * (no navigation, no active-button toggle, no error dialog — the nav
     * button is already hidden for those users via setNavVisible).
     */
    private boolean navigateIfAllowed(String permissionKey, String fxml, Button btn) {
        // The boolean result is ignored by every handler below. A failed check simply does
        // nothing.
        if (!SessionManager.getInstance().hasPermission(permissionKey)) return false;
        navigate(fxml);
        setActiveButton(btn);
        return true;
    }

    /**
     * Each handler passes its permission key, FXML file and button. These keys must match
     * resolvePermission so that clicks, shortcuts and navigateTo apply the same rules.
     */
    @FXML private void showDashboard() { navigateIfAllowed("screen.dashboard", "Dashboard.fxml", btnDashboard); }
    @FXML private void showInventory() { navigateIfAllowed("screen.inventory", "Inventory.fxml", btnInventory); }
    @FXML public void showSales() { navigateIfAllowed("screen.sales", "Sales.fxml", btnSales); }
    /**
     * Sale History has no FXML of its own. It reuses Sales.fxml under the screen.sales permission.
     */
    @FXML private void showSaleHistory() {
        // Navigate to Sales.fxml; the controller will open the Sale History tab
        if (!SessionManager.getInstance().hasPermission("screen.sales")) return;
        // The flag is set before the load, so it is already in place when the Sales controller is
        // created during navigate.
        SessionManager.getInstance().setPendingSaleHistoryTab(true);
        navigate("Sales.fxml");
        setActiveButton(btnSaleHistory);
    }
    @FXML private void showSaleOrders() { navigateIfAllowed("screen.sale_orders", "SaleOrders.fxml", btnSaleOrders); }
    @FXML private void showKhata() { navigateIfAllowed("screen.khata", "Khata.fxml", btnKhata); }
    /**
     * Installments is gated twice: the settings flag is checked here, and the permission is
     * checked in navigateIfAllowed.
     */
    @FXML private void showInstallments() {
        if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
        navigateIfAllowed("screen.installments", "Installments.fxml", btnInstallments);
    }
    @FXML public void showCustomers() { navigateIfAllowed("screen.customers", "Customers.fxml", btnCustomers); }
    @FXML private void showSuppliers() { navigateIfAllowed("screen.suppliers", "Suppliers.fxml", btnSuppliers); }
    @FXML public void showPurchaseOrders() { navigateIfAllowed("screen.purchase_orders", "PurchaseOrders.fxml", btnPurchase); }
    @FXML private void showReports() { navigateIfAllowed("screen.reports", "Reports.fxml", btnReports); }
    @FXML private void showExpenses() { navigateIfAllowed("screen.expenses", "Expenses.fxml", btnExpenses); }
    @FXML private void showAiChat() { navigateIfAllowed("screen.ai", "AiChat.fxml", btnAiChat); }
    @FXML private void showAdmin() { navigateIfAllowed("screen.admin", "AdminPanel.fxml", btnAdmin); }
    @FXML private void showLicense() { navigateIfAllowed("screen.license", "LicenseInfo.fxml", btnLicense); }

    /** Highlight the nav button for a given screen without loading FXML. */
    public void highlightNav(String fxmlName) {
        // Only changes the highlight. An unknown name resolves to null and leaves the current
        // highlight as it is.
        Button target = resolveNavButton(fxmlName);
        if (target != null) setActiveButton(target);
    }

    /** Navigate and update the sidebar active state. */
    public void navigateTo(String fxmlName) {
        // Names missing from resolvePermission give null and load without a permission check. For
        // example, Dashboard.fxml gives screen.dashboard and is checked.
        String permKey = resolvePermission(fxmlName);
        if (permKey != null && !SessionManager.getInstance().hasPermission(permKey)) return;
        navigate(fxmlName);
        Button target = resolveNavButton(fxmlName);
        if (target != null) setActiveButton(target);
    }

    /** Map fxml name → permission key for the navigation guard. */
    private String resolvePermission(String fxmlName) {
        // This table should stay in step with resolveNavButton and with the keys the click
        // handlers use.
        return switch (fxmlName) {
            case "Dashboard.fxml"        -> "screen.dashboard";
            case "Inventory.fxml"        -> "screen.inventory";
            case "Sales.fxml"            -> "screen.sales";
            case "SaleOrders.fxml"       -> "screen.sale_orders";
            case "Khata.fxml"            -> "screen.khata";
            case "Installments.fxml"     -> "screen.installments";
            case "Customers.fxml"        -> "screen.customers";
            case "Suppliers.fxml"        -> "screen.suppliers";
            case "PurchaseOrders.fxml"   -> "screen.purchase_orders";
            case "Reports.fxml"          -> "screen.reports";
            case "Expenses.fxml"         -> "screen.expenses";
            case "AiChat.fxml"           -> "screen.ai";
            case "AdminPanel.fxml"       -> "screen.admin";
            case "LicenseInfo.fxml"      -> "screen.license";
            default                      -> null;
        };
    }

    private Button resolveNavButton(String fxmlName) {
        // Sales.fxml maps to btnSales, so a navigateTo of that file never highlights Sale History.
        return switch (fxmlName) {
            case "Dashboard.fxml" -> btnDashboard;
            case "Inventory.fxml" -> btnInventory;
            case "Sales.fxml" -> btnSales;
            case "SaleOrders.fxml" -> btnSaleOrders;
            case "Khata.fxml" -> btnKhata;
            case "Installments.fxml" -> btnInstallments;
            case "Customers.fxml" -> btnCustomers;
            case "Suppliers.fxml" -> btnSuppliers;
            case "PurchaseOrders.fxml" -> btnPurchase;
            case "Reports.fxml" -> btnReports;
            case "Expenses.fxml" -> btnExpenses;
            case "AiChat.fxml" -> btnAiChat;
            case "AdminPanel.fxml" -> btnAdmin;
            case "LicenseInfo.fxml" -> btnLicense;
            default -> null;
        };
    }

    /** Shutdown the connectivity checker executor to stop background threads. */
    public void shutdownConnectivityChecker() {
        // shutdownNow interrupts a check that is running and drops later runs. The wait is capped
        // at 3 seconds.
        connectivityChecker.shutdownNow();
        try {
            connectivityChecker.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @FXML
    private void logout() {
        // The poll is stopped first so no status update reaches this controller after the session
        // ends. The session is cleared before the login screen is shown.
        shutdownConnectivityChecker();
        SessionManager.getInstance().logout();
        MainApp.navigateTo("Login.fxml");
    }

    @FXML
    private void toggleSidebar() {
        // The new value selects the branch, so repeated calls alternate between collapsing and
        // expanding.
        sidebarCollapsed = !sidebarCollapsed;
        if (sidebarCollapsed) {
            collapseSidebar();
        } else {
            expandSidebar();
        }
    }

    private void collapseSidebar() {
        // All three width properties are pinned so the 50 px width holds whatever the content
        // wants.
        sidebar.setPrefWidth(SIDEBAR_COLLAPSED_WIDTH);
        sidebar.setMinWidth(SIDEBAR_COLLAPSED_WIDTH);
        sidebar.setMaxWidth(SIDEBAR_COLLAPSED_WIDTH);

        // Hide logo
        logoBox.setVisible(false);
        logoBox.setManaged(false);

        // Hide text, keep icons only
        for (Node node : navBox.getChildren()) {
            if (node instanceof Button btn) {
                // The old text is not kept. expandSidebar rebuilds it through applyI18n.
                btn.setText("");
                btn.setAlignment(Pos.CENTER);
            } else if (node instanceof Label lbl && lbl.getStyleClass().contains("nav-section-label")) {
                // Section headings are unmanaged as well as hidden, so they do not leave gaps in
                // the narrow column.
                lbl.setVisible(false);
                lbl.setManaged(false);
            }
        }

        // Hide user info, logout text, footer
        userLabel.setVisible(false);
        userLabel.setManaged(false);
        roleLabel.setVisible(false);
        roleLabel.setManaged(false);
        // Logout and Shortcuts are blanked here directly, and applyI18n refills them on expand.
        btnLogout.setText("");
        btnShortcuts.setText("");
        footerLabel.setVisible(false);
        footerLabel.setManaged(false);

        // Reduce padding
        navBox.setStyle("-fx-padding: 0 4 6 4;");

        // Flip toggle arrow
        btnToggleSidebar.setText("»");
    }

    private void expandSidebar() {
        // Restores all three widths to 200, the reverse of collapseSidebar.
        sidebar.setPrefWidth(SIDEBAR_EXPANDED_WIDTH);
        sidebar.setMinWidth(SIDEBAR_EXPANDED_WIDTH);
        sidebar.setMaxWidth(SIDEBAR_EXPANDED_WIDTH);

        // Show logo
        logoBox.setVisible(true);
        logoBox.setManaged(true);

        // Restore nav text via i18n
        applyI18n();

        // Show user info, label, footer
        userLabel.setVisible(true);
        userLabel.setManaged(true);
        roleLabel.setVisible(true);
        roleLabel.setManaged(true);
        footerLabel.setVisible(true);
        footerLabel.setManaged(true);

        // Restore alignment and section labels
        for (Node node : navBox.getChildren()) {
            if (node instanceof Button btn) {
                // Buttons were centred while collapsed; left alignment puts the icon and text back
                // at the leading edge.
                btn.setAlignment(Pos.CENTER_LEFT);
            } else if (node instanceof Label lbl && lbl.getStyleClass().contains("nav-section-label")) {
                lbl.setVisible(true);
                lbl.setManaged(true);
            }
        }

        // Restore padding
        navBox.setStyle("-fx-padding: 0 8 8 8;");

        // Flip toggle arrow
        btnToggleSidebar.setText("«");
    }

    // Re-entrancy guard: only one screen transition happens at a time.
    private volatile boolean isNavigating = false;

    /**
     * The volatile flag drops any call made while a load is in progress, such as a call from a
     * controller being created inside loader.load. The finally block clears it even when loading
     * fails.
     */
    public void navigate(String fxmlName) {
        // Calls made while a navigation is in progress are ignored.
        if (isNavigating) return;
        isNavigating = true;
        try {
            // Clear previous listeners to prevent duplicates on navigation
            I18n.getInstance().clearListeners();
            I18n.getInstance().addChangeListener(i18nListener);
            // Names are resolved under the fxml resource folder. A missing file fails in load and
            // ends in the catch below.
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/bralaria/pos/ui/fxml/" + fxmlName));
            Node view = loader.load();
            // Set grow-to-fill so GridPane/HBox in ScrollPane content can expand
            if (view instanceof Region r) {
                // Unbounded maximum size lets the StackPane stretch the view to fill the centre
                // area.
                r.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }
            // setAll replaces the previous screen in one step, so only one view is ever shown.
            contentPane.getChildren().setAll(view);

            // Any controller that is not ShortcutAware sets the current controller to null, so the
            // previous screen's shortcuts stop applying.
            Object ctrl = loader.getController();

            // Set current ShortcutAware controller for per-screen keyboard shortcuts
            if (ctrl instanceof ShortcutAware sa) {
                KeyboardShortcutManager.getInstance().setCurrentController(sa);
            } else {
                KeyboardShortcutManager.getInstance().setCurrentController(null);
            }
        } catch (Exception e) {
            // The failure is logged with its stack trace, and the screen area shows a message plus
            // the exception text in place of the old view.
            LOG.log(Level.SEVERE, "Navigation error to " + fxmlName, e);
            try {
                // Show user-friendly error in the content area
                Label errLabel = new Label("Failed to load screen. Please try again.\n" + e.getMessage());
                errLabel.setStyle("-fx-text-fill:#e74c3c;-fx-font-size:14px;-fx-padding:40;");
                errLabel.setWrapText(true);
                contentPane.getChildren().setAll(errLabel);
            } catch (Exception ignored) {}
        } finally {
            // Always reset, so a failed load does not block later navigation.
            isNavigating = false;
        }
    }

    /**
     * Register page navigation shortcuts with the KeyboardShortcutManager.
     * Called once from initialize(). Uses Ctrl/⌘ + number keys for pages.
     */
    private void registerNavigationShortcuts() {
        // SHORTCUT_DOWN means Ctrl on most platforms and Command on macOS. Each number key calls
        // the matching click handler, so the permission checks still apply. Labels are translated
        // once, at registration.
        KeyboardShortcutManager ksm = KeyboardShortcutManager.getInstance();
        I18n i18n = I18n.getInstance();

        // Page navigation: shortcut + 1..0
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.dashboard", "Dashboard"), this::showDashboard);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.inventory", "Inventory"), this::showInventory);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.sales", "Point of Sale"), this::showSales);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT4, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.saleHistory", "Sale History"), this::showSaleHistory);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT5, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.khata", "Khata"), this::showKhata);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT6, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.customers", "Customers"), this::showCustomers);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT7, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.suppliers", "Suppliers"), this::showSuppliers);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT8, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.purchase", "Purchase Orders"), this::showPurchaseOrders);
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT9, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.reports", "Reports"), this::showReports);
        // Zero is used as the tenth slot after 1 through 9.
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.DIGIT0, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.expenses", "Expenses"), this::showExpenses);

        // F1 — Shortcuts guide
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.F1),
            i18n.get("shortcut.guide.open", "Open Shortcuts Guide"),
            this::showShortcutsGuide);

        // Ctrl/⌘+\ — Toggle sidebar
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.BACK_SLASH, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.toggleSidebar", "Toggle Sidebar"),
            this::toggleSidebar);

        // Ctrl/⌘+K — Calculator
        ksm.registerGlobal(
            new KeyCodeCombination(KeyCode.K, KeyCombination.SHORTCUT_DOWN),
            i18n.get("nav.calculator", "Calculator"),
            this::showCalculator);
    }

    private void showCalculator() {
        // The owner window comes from the sidebar's scene, so the sidebar must already be in a
        // shown scene.
        CalculatorDialog.show((Stage) sidebar.getScene().getWindow());
    }

    /** Show the full shortcuts guide as a modal overlay dialog. */
    @FXML
    private void showShortcutsGuide() {
        // A new stage is built on each call. If the FXML or stylesheet is missing, the exception
        // is caught and logged, and no dialog appears.
        try {
            FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/com/bralaria/pos/ui/fxml/ShortcutsGuide.fxml"));
            Parent root = loader.load();

            Stage dialog = new Stage();
            dialog.initOwner(MainApp.getPrimaryStage());
            // WINDOW_MODAL blocks input only to the primary stage that owns it, not to other
            // windows.
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.setTitle(I18n.getInstance().get("shortcut.guide.title", "Keyboard Shortcuts"));

            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/main.css").toExternalForm());

            // ESC to close
            scene.setOnKeyPressed(e -> {
                // ESC closes the dialog because it has no close button of its own in this code.
                if (e.getCode() == KeyCode.ESCAPE) dialog.close();
            });

            dialog.setScene(scene);
            dialog.setResizable(false);
            // show() returns at once and does not wait for the dialog to close.
            dialog.show();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot open shortcuts guide", e);
        }
    }

    private void loadLogo(AppConfig cfg) {
        // Any exception is swallowed, leaving the current image in place, since the logo is
        // optional.
        try {
            Path logoPath = cfg.getAppDataPath()
                    .resolve("assets").resolve("logo.png");
            if (Files.exists(logoPath)) {
                Image img = new Image(logoPath.toUri().toString());
                logoImage.setImage(img);
                logoImage.setSmooth(true);
                logoImage.setCache(true);
                // Detect landscape vs square logo and size accordingly
                double ratio = img.getWidth() / Math.max(img.getHeight(), 1);
                if (ratio < 1.5) {
                    // Square or near-square — fit in sidebar (130×80)
                    logoImage.setFitHeight(80);
                    logoImage.setFitWidth(130);
                } else {
                    // Wide landscape — max 155 wide
                    logoImage.setFitWidth(155);
                    logoImage.setFitHeight(70);
                }
            } else {
                // Fallback: show built-in wide logo from resources
                try (InputStream is = getClass().getResourceAsStream("/images/billkaro_wide.png")) {
                    // When the bundled image is also missing, no logo is set.
                    if (is != null) {
                        Image brandLogo = new Image(is);
                        logoImage.setImage(brandLogo);
                        logoImage.setSmooth(true);
                        logoImage.setCache(true);
                        logoImage.setFitWidth(155);
                        logoImage.setFitHeight(45);
                    }
                }
            }
        } catch (Exception e) {
            // logo is optional
        }
    }

    /** Reload the sidebar logo from config. */
    public void refreshLogo() {
        // Re-reads AppConfig, so a logo saved to the assets folder after startup shows up without
        // reloading the layout.
        loadLogo(AppConfig.getInstance());
    }

    /** Clear inline sidebar styling so the CSS styling applies. */
    public void refreshSidebarColor() {
        // An empty inline style removes any colour set inline earlier, so the stylesheet value
        // applies again.
        sidebar.setStyle("");
    }
}
