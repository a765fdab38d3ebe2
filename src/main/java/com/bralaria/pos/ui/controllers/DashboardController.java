/*
 * Runs the dashboard screen of the point-of-sale UI. On FXML initialization it builds a grid of
 * stat cards in code, applies localized text and permission-based visibility, starts a one-second
 * clock, and loads all figures on a background thread. The loader fills a DashboardData holder off
 * the FX thread, and applyDashboardData copies it into the card values, the recent-sales table and
 * the low-stock and expiry lists. The product lists are kept in fields so that a double-clicked
 * list row can be mapped back to its product by index. Navigation goes through the main layout
 * controller held by SessionManager, sometimes after storing a pending filter there for the target
 * screen; the refresh button and shortcut both rerun the same load.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.licensing.LicenseManager;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SaleOrderService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.ShortcutAware;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Dashboard controller — stats cards (SVG icons), shortcut hint,
 * recent sales, low-stock list, expiry alerts.
 */
public class DashboardController implements ShortcutAware {

    /**
     * Used only for the two WARNING paths: a failed background load, which leaves every label as
     * it was, and an exception while applying loaded data.
     */
    private static final Logger LOG = Logger.getLogger(DashboardController.class.getName());

    @FXML private Label       lblGreeting;
    @FXML private Label       pageSubtitle;
    /**
     * Stays in its FXML-defined state unless initialize finds the license expiring soon or in its
     * grace period; it is then made visible and managed.
     */
    @FXML private Label       licenseWarningBanner;
    @FXML private Label       lblShortcutHint;
    @FXML private Label       lblTodayDate;
    @FXML private HBox        welcomeBanner;

    // Stats grid (4 columns)
    @FXML private GridPane    statsGrid;

    // Panel titles
    @FXML private Label       lblRecentSales, lblLowStockPanel, lblExpiryPanel;
    /**
     * Count badges next to the panel titles. Each is hidden and removed from layout when its
     * figure is empty or zero.
     */
    @FXML private Label       lblLowStockCount, lblExpiryCount;

    // Buttons (for i18n)
    @FXML private Button       btnRefreshDash, btnViewAllSales;
    /**
     * applyI18n gives these buttons their text, icons and tooltips, except btnViewPOs, whose
     * visibility is the only thing set there.
     */
    @FXML private Button       btnNewSale, btnAddProduct, btnAddStock, btnViewPOs, btnViewReports;

    // Tables
    @FXML private TableView<Sale>	recentSalesTable;
    /**
     * Every column is String-typed; setupTable derives each cell's text from the Sale row.
     */
    @FXML private TableColumn<Sale, String>	colSaleNum;
    @FXML private TableColumn<Sale, String>	colSaleDate;
    @FXML private TableColumn<Sale, String>	colSaleCust;
    @FXML private TableColumn<Sale, String>	colSaleTotal;
    @FXML private TableColumn<Sale, String>	colSaleMethod;
    @FXML private TableColumn<Sale, String>	colSaleStatus;
    @FXML private TableColumn<Sale, String>	colServedBy;

    /**
     * Rows are display strings in the same order as lowStockProducts, so a selected index maps
     * straight back to a Product.
     */
    @FXML private ListView<String> lowStockList;
    @FXML private ListView<String> expiryAlertList;

    // Stat card values
    private Label valTodaySales, valTodayTx, valLowStock, valMonthRevenue;
    /**
     * Created in buildStatCards rather than injected by FXML, so they stay null until it runs;
     * applyI18n and applyDashboardData both depend on that.
     */
    private Label valPendingPOs, valPendingSOs, valExpiryAlerts, valMonthPurchases;
    // Stat card labels (for i18n)
    private Label lblTodaySales, lblTodayTx, lblLowStock, lblMonthRevenue;
    /**
     * Title labels whose text applyI18n replaces on every language change.
     */
    private Label lblPendingPOs, lblPendingSOs, lblExpiryAlerts, lblMonthPurchases;

    // Cards that may be hidden via permissions
    private VBox todaySalesCard, monthRevenueCard;
    /**
     * The overdue-installments card is built hidden; only applyDashboardData reveals it.
     */
    private Label lblOverdueInstallments, valOverdueInstallments;
    private VBox  overdueInstallmentsCard;

    /**
     * Index-aligned copies of the lists behind the expiry and low-stock ListViews, replaced on
     * each successful load and null before the first one.
     */
    private List<Product> expiryProducts;
    private List<Product> lowStockProducts;

    /**
     * These services are created per controller and are called from the loader's worker thread,
     * not from the FX thread.
     */
    private final SaleService          saleService          = new SaleService();
    private final ProductService       productService       = new ProductService();
    private final PurchaseOrderService purchaseOrderService = new PurchaseOrderService();
    private final SaleOrderService     saleOrderService     = new SaleOrderService();
	private final InstallmentService installmentService = new InstallmentService();

    /**
     * Fires once a second on the FX thread to redraw the date and time label.
     */
    private Timeline clockTimeline;

    /**
     * The order matters: buildStatCards must create the card labels before applyI18n sets their
     * text and installs tooltips on their cards, and the table and list handlers are set up before
     * loadData so the first results land in configured controls. The registered listener reruns
     * applyI18n on each language change, which also re-evaluates the permission-based visibility.
     */
    @FXML
    public void initialize() {
        buildStatCards();
        applyI18n();
        I18n.getInstance().addChangeListener(this::applyI18n);
        setupGreeting();

        // Set keyboard shortcut hint based on OS
        boolean mac = System.getProperty("os.name", "").toLowerCase().contains("mac");
        lblShortcutHint.setText(mac ? "⌘R to Refresh" : "Ctrl+R to Refresh");

        LicenseManager lm = LicenseManager.getInstance();
        // The grace-period message wins whenever grace is active. With only an upcoming expiry and
        // daysUntilExpiry returning 3, the banner reads "License expires in 3 day(s). Please
        // renew."
        if (lm.isExpiringSoon() || lm.isInGracePeriod()) {
            long days = lm.daysUntilExpiry();
            String msg = lm.isInGracePeriod()
                ? "License EXPIRED \u2014 grace period active. Contact vendor immediately."
                : "License expires in " + days + " day(s). Please renew.";
            licenseWarningBanner.setText(msg);
            licenseWarningBanner.setVisible(true);
            licenseWarningBanner.setManaged(true);
        }

        setupTable();
        setupLowStockListClick();
        setupExpiryListClick();
        loadData();
    }

    private void setupGreeting() {
        // Hours 0–11 give morning, 12–16 afternoon and 17–23 evening; 16:59 has hour 16 and is
        // afternoon, while 17:00 is evening.
        int hour = LocalTime.now().getHour();
        String greeting;
        if (hour < 12) greeting = "Good Morning";
        else if (hour < 17) greeting = "Good Afternoon";
        else greeting = "Good Evening";

        // Falls back to the username when the full name is null or only whitespace.
        String userName = SessionManager.getInstance().getCurrentUser().getFullName();
        if (userName == null || userName.isBlank()) {
            userName = SessionManager.getInstance().getCurrentUser().getUsername();
        }
        lblGreeting.setText(greeting + ", " + userName + "!");

        // Filled at once so the label is not blank during the first second, before the first
        // keyframe fires.
        updateDateTimeLabel();
        clockTimeline = new Timeline(
            new KeyFrame(Duration.seconds(1), e -> updateDateTimeLabel()));
        clockTimeline.setCycleCount(Timeline.INDEFINITE);
        clockTimeline.play();
    }

    private void updateDateTimeLabel() {
        LocalDateTime now = LocalDateTime.now();
        // Full weekday name, two-digit day, short month name and four-digit year, then a 12-hour
        // clock with seconds and the AM/PM marker, using the default locale's names.
        String dateTime = now.format(DateTimeFormatter.ofPattern("EEEE, dd MMM yyyy  |  hh:mm:ss a"));
        lblTodayDate.setText(dateTime);
    }

    // ── Build 4-column stat card grid ─────────────────────────
    private void buildStatCards() {
        // Create 4 equal-width columns
        statsGrid.getColumnConstraints().clear();
        // Any FXML-defined constraints are cleared first, so the grid ends up with exactly four
        // columns of 25% each that share the width equally.
        for (int i = 0; i < 4; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(25);
            cc.setHgrow(Priority.ALWAYS);
            statsGrid.getColumnConstraints().add(cc);
        }

        // Row 0: Today's Sales, Transactions, Low Stock, Monthly Sale
        lblTodaySales = new Label("Today's Sales");
        // Titles start as English defaults that applyI18n overwrites; values show "0" until the
        // first load succeeds.
        valTodaySales = new Label("0");
        lblTodayTx = new Label("Today's Transactions");
        valTodayTx = new Label("0");
        lblLowStock = new Label("Low Stock Alerts");
        valLowStock = new Label("0");
        lblMonthRevenue = new Label("Monthly Sale");
        valMonthRevenue = new Label("0");

        lblPendingPOs = new Label("Pending POs");
        valPendingPOs = new Label("0");
        lblPendingSOs = new Label("Pending SOs");
        valPendingSOs = new Label("0");
        lblExpiryAlerts = new Label("Expiry Alerts");
        valExpiryAlerts = new Label("0");
        lblMonthPurchases = new Label("Month Purchases");
        valMonthPurchases = new Label("0");

     // Row 0 cards
        todaySalesCard = createStatCard("M21 18v1c0 1.1-.9 2-2 2H5c-1.1 0-2-.9-2-2V5c0-1.1.9-2 2-2h14c1.1 0 2 .9 2 2v1h-9c-1.1 0-2 .9-2 2v8c0 1.1.9 2 2 2h9zm-9-2h10V8H12v8zm4-2.5c-.8 0-1.5-.7-1.5-1.5s.7-1.5 1.5-1.5 1.5.7 1.5 1.5-.7 1.5-1.5 1.5z",
                "#16A34A", "#DCFCE7",
                lblTodaySales, valTodaySales, "stat-green", null);
        // GridPane.add takes (column, row); row 0 fills columns 0 to 3.
        statsGrid.add(todaySalesCard, 0, 0);

        // A null click handler leaves this card without a hand cursor or mouse handler.
        VBox txCard = createStatCard("M5 9.2h3V19H5zM10.6 5h2.8v14h-2.8zM16.2 13H19v6h-2.8z", "#2563EB", "#DBEAFE",
                lblTodayTx, valTodayTx, null, null);
        statsGrid.add(txCard, 1, 0);

        // Clicking routes through goToInventory, which sets the low-stock filter before opening
        // inventory.
        VBox lowStockCard = createStatCard("M1 21h22L12 2 1 21zm12-3h-2v-2h2v2zm0-4h-2v-4h2v4z", "#DC2626", "#FEE2E2",
                lblLowStock, valLowStock, "stat-red", this::goToInventory);
        statsGrid.add(lowStockCard, 2, 0);

        // Kept in a field, like todaySalesCard, so applyI18n can hide both revenue cards when the
        // user lacks the revenue permission.
        monthRevenueCard = createStatCard("M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm1 17.9V18h-2v1.9C7.1 19.4 4 16 4 12c0-.3 0-.7.1-1h.9v-1H4.3c.3-.8.8-1.5 1.3-2.2l.6.6.7-.7-.7-.7c.7-.6 1.5-1 2.4-1.4V7h1V5.1c.4-.1.9-.1 1.4-.1s1 0 1.4.1V7h1v-.4c.9.3 1.7.8 2.4 1.4l-.7.7.7.7.6-.6c.6.7 1 1.4 1.3 2.2h-.9v1h.9c0 .3.1.7.1 1 0 4-3.1 7.4-7 7.9zM10 10h4v2h-4v-2zm-1 4h6v2H9v-2z",
                "#16A34A", "#DCFCE7",
                lblMonthRevenue, valMonthRevenue, "stat-green", null);
        statsGrid.add(monthRevenueCard, 3, 0);

        // Row 1 cards
        VBox poCard = createStatCard("M19 3h-4.2C14.4 1.8 13.3 1 12 1s-2.4.8-2.8 2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2V5c0-1.1-.9-2-2-2zm-7 0c.6 0 1 .4 1 1s-.4 1-1 1-1-.4-1-1 .4-1 1-1zm-2 14l-4-4 1.4-1.4L10 14.2l6.6-6.6L18 9l-8 8z",
                "#D97706", "#FEF3C7",
                lblPendingPOs, valPendingPOs, "stat-amber", this::goToPurchaseOrders);
        // Row 1 begins here; this card and the month-purchases card both open the purchase orders
        // screen.
        statsGrid.add(poCard, 0, 1);

        // Row 1 — orders and expiry
        VBox soCard = createStatCard("M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zM6 20V4h7v5h5v11H6zm2-6h8v2H8v-2zm0-3h8v2H8v-2z",
                "#D97706", "#FEF3C7",
                lblPendingSOs, valPendingSOs, "stat-amber", this::goToSaleOrders);
        statsGrid.add(soCard, 1, 1);

        VBox expiryCard = createStatCard("M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm0 18c-4.4 0-8-3.6-8-8s3.6-8 8-8 8 3.6 8 8-3.6 8-8 8zm.5-13H11v6l5.2 3.2.8-1.3-4.5-2.7V7z",
                "#EA580C", "#FFEDD5",
                lblExpiryAlerts, valExpiryAlerts, "stat-amber", this::goToExpiryInventory);
        // Opens inventory without setting any pending filter, unlike the low-stock card.
        statsGrid.add(expiryCard, 2, 1);

        VBox purchCard = createStatCard("M20 8h-3V4H3c-1.1 0-2 .9-2 2v11h2c0 1.7 1.3 3 3 3s3-1.3 3-3h6c0 1.7 1.3 3 3 3s3-1.3 3-3h2v-5l-3-4zM6 18.5c-.8 0-1.5-.7-1.5-1.5s.7-1.5 1.5-1.5 1.5.7 1.5 1.5-.7 1.5-1.5 1.5zm13.5-9l2 2.5H17V9.5h2.5zM18 18.5c-.8 0-1.5-.7-1.5-1.5s.7-1.5 1.5-1.5 1.5.7 1.5 1.5-.7 1.5-1.5 1.5z",
                "#7C3AED", "#EDE9FE",
                lblMonthPurchases, valMonthPurchases, "stat-amber", this::goToPurchaseOrders);
        statsGrid.add(purchCard, 3, 1);

     // Row 2 — Overdue Installments (hidden unless feature on + user has revenue perm)
        lblOverdueInstallments = new Label("Overdue Installments");
        valOverdueInstallments = new Label("0");
        // Sits alone in row 2, column 0. Because it is both invisible and unmanaged, row 2 takes
        // no space until applyDashboardData shows the card.
        overdueInstallmentsCard = createStatCard("M1 21h22L12 2 1 21zm12-3h-2v-2h2v2zm0-4h-2v-4h2v4z", "#DC2626", "#FEE2E2",
                lblOverdueInstallments, valOverdueInstallments, "stat-red", this::goToInstallmentsOverdue);
        statsGrid.add(overdueInstallmentsCard, 0, 2);
        overdueInstallmentsCard.setVisible(false);  // hidden by default, revealed when data arrives
        overdueInstallmentsCard.setManaged(false);
    }
    
    private void goToInstallmentsOverdue() {
        // The "OVERDUE" value waits in SessionManager for the installments screen to read after
        // navigation.
        SessionManager.getInstance()
            .setPendingInstallmentFilter("OVERDUE");
        navigateTo("Installments.fxml");
    }

    /**
     * SVG-icon stat card with optional click handler.
     */
    private VBox createStatCard(String svgPath, String iconColor, String iconBgColor,
                                 Label titleLabel, Label valueLabel, String valueStyleClass,
                                 Runnable onClick) {
        
    	// The 18-unit icon sits centred in a fixed 42×42 pane; a background radius of 21, half of
    	// 42, turns the pane into a circle.
    	Region iconRegion = IconHelper.colored(svgPath, 18, iconColor);
        StackPane iconCircle = new StackPane(iconRegion);
        iconCircle.setPrefSize(42, 42);
        iconCircle.setMinSize(42, 42);
        iconCircle.setMaxSize(42, 42);
        iconCircle.setStyle("-fx-background-color: " + iconBgColor + ";"
            + "-fx-background-radius: 21;");

        // Style classes are appended, so each label is meant to pass through this method once.
        titleLabel.getStyleClass().add("dash-card-label");
        valueLabel.getStyleClass().add("dash-card-value");
        if (valueStyleClass != null) {
            valueLabel.getStyleClass().add(valueStyleClass);
        }

        // The tree is card VBox → content HBox → [icon circle, text VBox → title, value]; code
        // that walks up from a value label relies on this nesting.
        VBox textBox = new VBox(2);
        textBox.setAlignment(Pos.CENTER_LEFT);
        textBox.getChildren().addAll(titleLabel, valueLabel);

        HBox content = new HBox(14);
        content.setAlignment(Pos.CENTER_LEFT);
        content.getChildren().addAll(iconCircle, textBox);

        VBox card = new VBox(content);
        card.getStyleClass().add("dash-stat-card");
        // The inline style below gives only the left edge a 4-pixel border in the icon colour,
        // while the stylesheet class supplies the rest of the card's look.
        card.setPadding(new Insets(14, 16, 14, 16));

        // Color-tinted left border
        card.setStyle("-fx-border-width: 0 0 0 4; -fx-border-color: " + iconColor
            + "; -fx-border-radius: 12;");

        // Click handler
        if (onClick != null) {
            card.setCursor(Cursor.HAND);
            // Any click, single or double, runs the handler.
            card.setOnMouseClicked(e -> onClick.run());
            card.getStyleClass().add("dash-stat-card-clickable");
        }

        return card;
    }

    // ── i18n — apply all UI strings ───────────────────────────
    private void applyI18n() {
        // Runs at startup and again on every language change, so the text, the icons, the tooltip
        // installation and the permission-based visibility are all reapplied each time.
        I18n i18n = I18n.getInstance();

        // Header
        pageSubtitle.setText(i18n.get("dashboard.subtitle",
            "Here's your business overview for today."));

        // Stat card titles
        lblTodaySales.setText(i18n.get("dashboard.todaySales", "Today's Sales"));
        // Each lookup passes an English fallback that is shown when the key has no translation.
        lblTodayTx.setText(i18n.get("dashboard.todayTx", "Today's Transactions"));
        lblLowStock.setText(i18n.get("dashboard.lowStock", "Low Stock Alerts"));
        lblMonthRevenue.setText(i18n.get("dashboard.monthRevenue", "Monthly Sale"));
        lblPendingPOs.setText(i18n.get("dashboard.pendingPOs", "Pending POs"));
        lblPendingSOs.setText(i18n.get("dashboard.pendingSOs", "Pending SOs"));
        lblExpiryAlerts.setText(i18n.get("dashboard.expiryAlerts", "Expiry Alerts"));
        lblMonthPurchases.setText(i18n.get("dashboard.monthPurchases", "Month Purchases"));
        // Guarded so the method tolerates the overdue label not yet existing.
        if (lblOverdueInstallments != null) {
            lblOverdueInstallments.setText(i18n.get("dashboard.overdueInstallments", "Overdue Installments"));
        }
        // Section headings (adapt based on permission)
        boolean canViewAllTx = SessionManager.getInstance().hasPermission("feature.view_all_transactions");
        // Both branches look up the same key; only the scope suffix differs, and it is appended in
        // English outside the translation.
        String txLabel = canViewAllTx
            ? i18n.get("dashboard.recentSales", "Recent Transactions") + " (All Users)"
            : i18n.get("dashboard.recentSales", "Recent Transactions") + " (My Sales)";
        lblRecentSales.setText(txLabel);
        // This panel heading reuses the stat card's key with a different fallback. With a
        // translation present both show the same text; without one the card reads "Low Stock
        // Alerts" and the panel reads "Low Stock".
        lblLowStockPanel.setText(i18n.get("dashboard.lowStock", "Low Stock"));
        IconHelper.setLabelIconColored(lblLowStockPanel,
                "M1 21h22L12 2 1 21zm12-3h-2v-2h2v2zm0-4h-2v-4h2v4z", "#e67e22");
        lblExpiryPanel.setText(i18n.get("dashboard.nearExpiry", "Near Expiry"));
        IconHelper.setLabelIconColored(lblExpiryPanel,
                "M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm0 18c-4.4 0-8-3.6-8-8s3.6-8 8-8 8 3.6 8 8-3.6 8-8 8zm.5-13H11v6l5.2 3.2.8-1.3-4.5-2.7V7z", "#e67e22");

        // Buttons
        btnViewAllSales.setText(i18n.get("dashboard.viewAll", "View All"));
        btnNewSale.setText(i18n.get("dashboard.newSale", "New Sale"));
        IconHelper.setButtonIcon(btnNewSale,
                "M7 18c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm10 0c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zM7.2 14.8L5.5 4H2V2h4.8l1.4 3H21l-3.6 7.6H8.5l-.3.6-.1.2L7.2 14.8z");

        btnAddProduct.setText(i18n.get("dashboard.addProduct", "Add Product"));
        IconHelper.setButtonIcon(btnAddProduct,
                "M20 2H4c-1 0-2 1-2 2v3h20V4c0-1-1-2-2-2zM2 19c0 1 1 2 2 2h16c1 0 2-1 2-2V9H2v10zm7-7h6v2H9v-2z");

        btnAddStock.setText(i18n.get("dashboard.addStock", "Add Stock"));
        IconHelper.setButtonIcon(btnAddStock,
                "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");

        btnViewReports.setText(i18n.get("dashboard.viewReports", "View Reports"));
        IconHelper.setButtonIcon(btnViewReports,
                "M5 9.2h3V19H5zM10.6 5h2.8v14h-2.8zM16.2 13H19v6h-2.8z");

        btnRefreshDash.setText(i18n.get("dashboard.refresh", "Refresh"));
        IconHelper.setButtonIcon(btnRefreshDash,
                "M12 5V1L7 6l5 5V7c3.3 0 6 2.7 6 6s-2.7 6-6 6-6-2.7-6-6H4c0 4.4 3.6 8 8 8s8-3.6 8-8-3.6-8-8-8z");

        // Tooltips
        btnNewSale.setTooltip(LedgerHelper.tip("tip.dash.newSale", "Start a new sale"));
        btnAddProduct.setTooltip(LedgerHelper.tip("tip.dash.addProduct", "Add a new product to inventory"));
        btnAddStock.setTooltip(LedgerHelper.tip("tip.dash.addStock", "Adjust stock for existing products"));
        btnViewReports.setTooltip(LedgerHelper.tip("tip.dash.viewReports", "View reports and analytics"));
        btnViewAllSales.setTooltip(LedgerHelper.tip("tip.dash.viewAll", "View all transactions"));
        // value.getParent().getParent() resolves to the card's inner content HBox (value label →
        // text VBox → HBox), so the tooltip is attached to that row inside the card.
        Tooltip.install(valTodaySales.getParent().getParent(),
            LedgerHelper.tip("tip.dash.todaySales", "Total sales revenue earned today"));
        Tooltip.install(valTodayTx.getParent().getParent(),
            LedgerHelper.tip("tip.dash.todayTx", "Number of sales transactions completed today"));
        Tooltip.install(valLowStock.getParent().getParent(),
            LedgerHelper.tip("tip.dash.lowStock", "Products with stock below reorder level"));
        Tooltip.install(valMonthRevenue.getParent().getParent(),
            LedgerHelper.tip("tip.dash.monthRevenue", "Total revenue for the current month"));
        Tooltip.install(valPendingPOs.getParent().getParent(),
            LedgerHelper.tip("tip.dash.pendingPOs", "Purchase orders waiting to be received"));
        Tooltip.install(valPendingSOs.getParent().getParent(),
            LedgerHelper.tip("tip.dash.pendingSOs", "Sale orders waiting to be sold"));
        Tooltip.install(valExpiryAlerts.getParent().getParent(),
            LedgerHelper.tip("tip.dash.expiryAlerts", "Products nearing or past expiry date"));
        Tooltip.install(valMonthPurchases.getParent().getParent(),
            LedgerHelper.tip("tip.dash.monthPurchases", "Total purchase amount for the current month"));

     // Permission-gated elements
        SessionManager sm = SessionManager.getInstance();
        // setVisibleManaged hides the control and also frees its layout space, so the remaining
        // buttons close up.
        setVisibleManaged(btnAddProduct, sm.hasPermission("screen.inventory"));
        setVisibleManaged(btnAddStock, sm.hasPermission("screen.inventory"));
        setVisibleManaged(btnViewPOs, sm.hasPermission("screen.purchase_orders"));
        setVisibleManaged(btnViewReports, sm.hasPermission("screen.reports"));

        // Financial stat cards
        boolean canViewRevenue = sm.hasPermission("feature.view_revenue");
        // These two use the card fields directly, so the whole card VBox is hidden.
        setVisibleManaged(todaySalesCard, canViewRevenue);
        setVisibleManaged(monthRevenueCard, canViewRevenue);

        // Stat card visibility based on screen/feature permissions
        setVisibleManaged(valLowStock.getParent().getParent(), sm.hasPermission("screen.inventory"));
        // As with the tooltips, the grandparent here is the card's inner content HBox, so these
        // permission checks hide that row inside the card.
        setVisibleManaged(valPendingPOs.getParent().getParent(), sm.hasPermission("screen.purchase_orders"));
        setVisibleManaged(valPendingSOs.getParent().getParent(), sm.hasPermission("screen.sale_orders"));
        setVisibleManaged(valExpiryAlerts.getParent().getParent(), sm.hasPermission("screen.inventory"));
        setVisibleManaged(valMonthPurchases.getParent().getParent(), sm.hasPermission("screen.purchase_orders"));
    }

    /**
     * Tolerates null, so FXML controls that are absent from a layout are skipped. Visible and
     * managed always change together: a node that is invisible but still managed would keep its
     * space.
     */
    private void setVisibleManaged(Node node, boolean visible) {
        if (node == null) return;
        node.setVisible(visible);
        node.setManaged(visible);
    }

    private void setupTable() {
        // PropertyValueFactory looks up the Sale getter for "saleNumber" by reflection; the other
        // columns use lambdas so they can compute or substitute values.
        colSaleNum.setCellValueFactory(new PropertyValueFactory<>("saleNumber"));
        colSaleDate.setCellValueFactory(d ->
            new SimpleStringProperty(d.getValue().getEffectiveDate()));
        // Only a null name falls back to the configured walk-in label, "Walk-in" by default; an
        // empty name is shown as it is.
        colSaleCust.setCellValueFactory(d -> {
            String name = d.getValue().getCustomerName();
            return new SimpleStringProperty(
                name != null ? name : AppConfig.getInstance().get("pos.walkin.label", "Walk-in"));
        });
        colSaleTotal.setCellValueFactory(d ->
            new SimpleStringProperty(
                CurrencyUtil.format(d.getValue().getGrandTotal())));
        colSaleTotal.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-weight:bold;");
        colSaleMethod.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));
        colSaleMethod.setCellFactory(col -> new TableCell<Sale, String>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Cells are reused across rows as the table scrolls, so the colour classes from
                // the last item are removed before the new one is styled.
                getStyleClass().removeAll("cell-green-bold", "cell-red-bold", "cell-orange-bold");
                if (empty || v == null) { setText(null); return; }
                setText(v);
                // CASH, CREDIT and PARTIAL each get their own class; any other method, such as
                // "CARD", falls to cell-muted.
                getStyleClass().add(switch (v) {
                    case "CASH"    -> "cell-green-bold";
                    case "CREDIT"  -> "cell-red-bold";
                    case "PARTIAL" -> "cell-orange-bold";
                    default        -> "cell-muted";
                });
            }
        });
        colSaleStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colSaleStatus.setCellFactory(col -> new TableCell<Sale, String>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                getStyleClass().removeAll("cell-green", "cell-gray-italic", "cell-red");
                if (empty || v == null) { setText(null); return; }
                setText(v);
                // COMPLETED, VOIDED and RETURNED each map to their own class; other statuses get
                // cell-muted.
                getStyleClass().add(switch (v) {
                    case "COMPLETED" -> "cell-green";
                    case "VOIDED"    -> "cell-gray-italic";
                    case "RETURNED"  -> "cell-red";
                    default          -> "cell-muted";
                });
            }
        });
        // Served By column
        colServedBy.setCellValueFactory(d -> {
            String name = d.getValue().getServedByName();
            return new SimpleStringProperty(
                name != null ? name : "—");
        });
        // Show Served By only when user can view all transactions
        boolean canViewAll = SessionManager.getInstance().hasPermission("feature.view_all_transactions");
        // Checked once here, unlike the table heading, which applyI18n recomputes on each language
        // change.
        colServedBy.setVisible(canViewAll);

        recentSalesTable.setPlaceholder(new Label("No recent transactions"));
    }

    // ── Load data (off‑FX‑thread queries) ────────────────────

    /** Holder for all dashboard data loaded in the background. */
    private static class DashboardData {
        /**
         * Numbers default to zero and lists to empty, so any figure the task does not set shows as
         * 0 or as an empty list.
         */
        double todaySales, monthRevenue, monthPurchases;
        int todayTx, lowStockCount, pendingPOs, pendingSOs, expiryCount;
		int overdueInstallmentPlans;
		double overdueInstallmentAmount;
        List<Sale> recent = new ArrayList<>();
        List<Product> lowStockProducts = new ArrayList<>();
        List<Product> expiryProducts = new ArrayList<>();
    }

    /**
     * Loads all dashboard data in a single background task to keep
     * the FX application thread free during the service queries.
     */
    private void loadData() {
        // Read on the FX thread before the task starts, so the worker uses this snapshot. The user
        // id is 0 when no user is logged in.
        boolean canViewAll = SessionManager.getInstance().hasPermission("feature.view_all_transactions");
        int userId = SessionManager.getInstance().getCurrentUser() != null
                ? SessionManager.getInstance().getCurrentUser().getId() : 0;

        Task<DashboardData> task = new Task<>() {
            @Override
            protected DashboardData call() {
                DashboardData d = new DashboardData();
                // The queries run one after another. An exception in any of them fails the whole
                // task, so no partial results reach the UI and only the failure is logged.
                d.todaySales = saleService.getTodayRevenue();
                d.todayTx    = saleService.getTodayTransactionCount();
                d.lowStockCount = productService.countLowStock();
                d.monthRevenue  = saleService.getMonthRevenue();
                d.pendingPOs    = purchaseOrderService.countPending();
                d.pendingSOs    = saleOrderService.countByStatus("PENDING");
                d.monthPurchases = purchaseOrderService.getTotalReceivedThisMonth();
                // Fetches the 15 latest sales, across all users or only the current user's
                // depending on the permission.
                d.recent = canViewAll
                        ? saleService.findRecent(15)
                        : saleService.findRecentByUser(userId, 15);
                d.lowStockProducts = productService.findLowStock();
                // The count and the product list come from separate queries, so the expiry badge
                // and card show expiryCount rather than the list size.
                d.expiryCount = productService.countNearExpiry();
                d.expiryProducts = productService.findNearExpiry();
				d.overdueInstallmentPlans = installmentService.countOverduePlans();
				d.overdueInstallmentAmount = installmentService.getTotalOverdueAmount();
                return d;
            }
            
        };
        // Task runs both handlers on the FX application thread, which is why applyDashboardData
        // may touch controls directly.
        task.setOnSucceeded(ev -> applyDashboardData(task.getValue()));
        task.setOnFailed(ev -> LOG.log(Level.WARNING, "Failed to load dashboard data",
                task.getException()));
        // A new daemon thread is started per load, so it never keeps the JVM alive. Overlapping
        // refreshes can finish in any order, and whichever applies last stays on screen.
        Thread t = new Thread(task, "dashboard-loader");
        t.setDaemon(true);
        t.start();
    }

    /** Applies loaded data to the UI on the FX application thread. */
    private void applyDashboardData(DashboardData d) {
		// Any exception here is logged, but the labels already updated before it keep their new
		// values.
		try {
		    // Stat cards
		    valTodaySales.setText(CurrencyUtil.format(d.todaySales));
		    valTodayTx.setText(String.valueOf(d.todayTx));
		    valLowStock.setText(String.valueOf(d.lowStockCount));
		    valMonthRevenue.setText(CurrencyUtil.format(d.monthRevenue));
		    valPendingPOs.setText(String.valueOf(d.pendingPOs));
		    valPendingSOs.setText(String.valueOf(d.pendingSOs));
		    valMonthPurchases.setText(CurrencyUtil.format(d.monthPurchases));

		    // Recent transactions table
		    recentSalesTable.getItems().setAll(d.recent);

		    // Low stock list
		    lowStockProducts = d.lowStockProducts;
		    // Rebuilt in the same order as lowStockProducts so the double-click handler can map
		    // the index back. For name "Rice", stock 2.5, unit "kg" and reorder level 10, a row
		    // reads "Rice — 2.5 kg (min: 10.0)".
		    lowStockList.getItems().clear();
		    for (Product p : d.lowStockProducts) {
		        lowStockList.getItems().add(
		                String.format("%s \u2014 %.1f %s (min: %.1f)",
		                        p.getNameEn(), p.getStockQty(), p.getUnit(), p.getReorderLevel()));
		    }
		    // The badge counts the list itself; with no items it is emptied, hidden and removed
		    // from layout.
		    lblLowStockCount.setText(d.lowStockProducts.isEmpty() ? "" : String.valueOf(d.lowStockProducts.size()));
		    lblLowStockCount.setVisible(!d.lowStockProducts.isEmpty());
		    lblLowStockCount.setManaged(!d.lowStockProducts.isEmpty());

		    // Expiry alerts
		    valExpiryAlerts.setText(String.valueOf(d.expiryCount));
		    expiryProducts = d.expiryProducts;
		    expiryAlertList.getItems().clear();
		    for (Product p : d.expiryProducts) {
		        // Each row is marked EXPIRED or EXPIRING SOON, and "—" stands in for a missing
		        // expiry date.
		        String status = p.isExpired() ? "EXPIRED" : "EXPIRING SOON";
		        String exp = p.getExpiryDate() != null ? p.getExpiryDate() : "—";
		        expiryAlertList.getItems().add(
		                String.format("%s — %s (Exp: %s)", p.getNameEn(), status, exp));
		    }
		    // Driven by expiryCount, so zero hides the badge even if the product list is
		    // non-empty.
		    lblExpiryCount.setText(d.expiryCount == 0 ? "" : String.valueOf(d.expiryCount));
		    lblExpiryCount.setVisible(d.expiryCount > 0);
		    lblExpiryCount.setManaged(d.expiryCount > 0);
		    
		    boolean canViewRevenue = SessionManager.getInstance().hasPermission("feature.view_revenue");
			// All three conditions must hold. With installments enabled and the revenue permission
			// but 0 overdue plans, the card stays hidden.
			boolean showOverdue = AppConfig.getInstance().isInstallmentsEnabled()
			    && canViewRevenue
			    && d.overdueInstallmentPlans > 0;

			if (overdueInstallmentsCard != null) {
			    overdueInstallmentsCard.setVisible(showOverdue);
			    overdueInstallmentsCard.setManaged(showOverdue);

			    if (showOverdue) {
			        I18n i18n = I18n.getInstance();
			        // The format is translatable. With the fallback, 3 plans and an amount that
			        // CurrencyUtil formats come out as "3 plans · " followed by that amount; a
			        // translation must keep one %d and one %s in that order.
			        String fmt = i18n.get("dashboard.overdueInstallments.value",
			            "%d plans \u00b7 %s");
			        valOverdueInstallments.setText(String.format(fmt,
			            d.overdueInstallmentPlans,
			            CurrencyUtil.format(d.overdueInstallmentAmount)));
			    }
			}
		} catch (Exception e) {
		    LOG.log(Level.WARNING, "Failed to apply dashboard data", e);
		}
	}

    private void setupLowStockListClick() {
        lowStockList.setOnMouseClicked(event -> {
            // Only double-clicks act. The bounds and null checks skip clicks made before the first
            // load or on an index with no matching stored product.
            if (event.getClickCount() == 2) {
                int idx = lowStockList.getSelectionModel().getSelectedIndex();
                if (idx >= 0 && lowStockProducts != null && idx < lowStockProducts.size()) {
                    Product p = lowStockProducts.get(idx);
                    // The product id waits in SessionManager for the inventory screen to read
                    // after navigation.
                    SessionManager.getInstance().setPendingProductForHistory(p.getId());
                    navigateTo("Inventory.fxml");
                }
            }
        });
    }

    private void setupExpiryListClick() {
        expiryAlertList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                int idx = expiryAlertList.getSelectionModel().getSelectedIndex();
                // Same mapping as the low-stock list, but indexed into expiryProducts.
                if (idx >= 0 && expiryProducts != null && idx < expiryProducts.size()) {
                    Product p = expiryProducts.get(idx);
                    SessionManager.getInstance().setPendingProductForHistory(p.getId());
                    navigateTo("Inventory.fxml");
                }
            }
        });
    }

    // ── Actions ───────────────────────────────────────────────
    @FXML private void refreshDashboard() { loadData(); }
    /**
     * Unlike goToInventory, no pending filter is set, so inventory opens in its default state.
     */
    @FXML private void goToExpiryInventory() { navigateTo("Inventory.fxml"); }
    /**
     * Sets the pending low-stock filter before navigating, for the inventory screen to apply.
     */
    @FXML private void goToInventory() {
        SessionManager.getInstance().setPendingLowStockFilter(true);
        navigateTo("Inventory.fxml");
    }
    @FXML private void goToSales()           { navigateTo("Sales.fxml");          }
    /**
     * New Sale opens the same screen as goToSales, with nothing extra set.
     */
    @FXML private void goToNewSale()         { navigateTo("Sales.fxml");          }
    /**
     * Add Product and Add Stock both open inventory with no pending state.
     */
    @FXML private void goToAddProduct()      { navigateTo("Inventory.fxml");      }
    @FXML private void goToAddStock()        { navigateTo("Inventory.fxml");      }
    @FXML private void goToPurchaseOrders()  { navigateTo("PurchaseOrders.fxml"); }
    @FXML private void goToSaleOrders()      { navigateTo("SaleOrders.fxml");     }
    @FXML private void goToReports()         { navigateTo("Reports.fxml");        }

    /**
     * Does nothing when the stored controller is missing or is not a MainLayoutController.
     */
    private void navigateTo(String fxml) {
        Object ctrl = SessionManager.getInstance().getMainLayoutController();
        if (ctrl instanceof MainLayoutController mlc) mlc.navigateTo(fxml);
    }

    /**
     * Triggered by the refresh shortcut; it reloads exactly as the Refresh button does.
     */
    @Override
    public void onShortcutRefresh() { loadData(); }
}
