package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.dao.SaleStats;
import com.bralaria.pos.dao.UserDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.ShortcutAware;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class SalesController implements ShortcutAware {

    private static final Logger LOG = Logger.getLogger(SalesController.class.getName());

    // ---- FXML nodes ----
    @FXML private ComboBox<Customer>       customerCombo;
    @FXML private ComboBox<Product>        productCombo;
    @FXML private TableView<Sale>          historyTable;
    @FXML private DatePicker               fromDate;
    @FXML private DatePicker               toDate;
    @FXML private TextField                historySearch;
    @FXML private Button                   btnPrevPage;
    @FXML private Button                   btnNextPage;
    @FXML private javafx.scene.control.Label lblPageInfo;
    @FXML private javafx.scene.control.Label lblTotalRecords;

    // ---- Filter nodes ----
    private ComboBox<Category>             categoryFilterCombo;
    @FXML private ComboBox<Product>        productFilterCombo;
    private ComboBox<String>               custTypeFilter;   // All / Customers / Walk-in

    // ---- Paging and quick-search state ----
    private int currentPage = 0;
    private int totalRecords = 0;
    private String historyFrom;
    private String historyTo;
    private TextField saleNumFilter;
    private TextField customerFilter;
    private ComboBox<String> paymentFilter;
    private ComboBox<String> statusFilter;
    private ComboBox<String> channelFilter;
    private ComboBox<String> historyDateColCombo;

    // ---- Cashier scope filter (hidden for users without view_all_transactions) ----
    private ComboBox<User>                 servedByFilter;

    // ---- Stats bar nodes (injected programmatically) ----
    private javafx.scene.control.Label lblStatsTxn;
    private javafx.scene.control.Label lblStatsTotal;
    private javafx.scene.control.Label lblStatsCash;
    private javafx.scene.control.Label lblStatsCredit;
    private javafx.scene.control.Label lblStatsPartialDue;
    private javafx.scene.control.Label lblStatsReturns;
    private javafx.scene.control.Label lblStatsNet;
    private javafx.scene.control.Label lblStatsBelowStock;

    // Localized header labels.
    private javafx.scene.control.Label lblStatsTxnHdr;
    private javafx.scene.control.Label lblStatsTotalHdr;
    private javafx.scene.control.Label lblStatsCashHdr;
    private javafx.scene.control.Label lblStatsCreditHdr;
    private javafx.scene.control.Label lblStatsPartialDueHdr;
    private javafx.scene.control.Label lblStatsReturnsHdr;
    private javafx.scene.control.Label lblStatsNetHdr;
    private javafx.scene.control.Label lblStatsBelowStockHdr;
    private javafx.scene.layout.HBox   statsBar;

    /** Sentinel entry in the cashier filter meaning "all users". */
    private final User SENTINEL_ALL_USERS = makeAllUsersSentinel();

    private List<Sale> allHistorySales = new ArrayList<>();

    private final UserDao userDao = new UserDao();
    private final CustomerService customerService = new CustomerService();
    private final ProductService productService = new ProductService();
    private final SaleService saleService = new SaleService();

    private List<Product>      allProducts;
    private List<Customer>     allCustomers;

    /** Populates the cashier filter if the user has view_all_transactions, otherwise hides it. */
    private void populateServedByFilter() {
        if (servedByFilter == null) return;
        SessionManager sm = SessionManager.getInstance();
        User me = sm.getCurrentUser();
        boolean canViewAllTx = sm.hasPermission("feature.view_all_transactions");
        servedByFilter.getItems().clear();
        if (canViewAllTx) {
            servedByFilter.getItems().add(SENTINEL_ALL_USERS);
            try {
                List<User> all = userDao.findAll();
                servedByFilter.getItems().addAll(all);
                // Default to the logged-in user
                if (me != null) {
                    User self = all.stream()
                                   .filter(u -> u.getId() == me.getId())
                                   .findFirst().orElse(null);
                    // Falls back to "all users" when the logged-in user is not in the loaded list,
                    // so the combo never shows a blank selection.
                    servedByFilter.setValue(self != null ? self : SENTINEL_ALL_USERS);
                } else {
                    servedByFilter.setValue(SENTINEL_ALL_USERS);
                }
                servedByFilter.setDisable(false);
                servedByFilter.setVisible(true);
                servedByFilter.setManaged(true);
            } catch (Exception ex) {
                LOG.warning("Failed to load users for cashier filter: " + ex.getMessage());
                // On a load failure the combo keeps only the sentinel and stays in whatever
                // visibility state it had before.
                servedByFilter.setValue(SENTINEL_ALL_USERS);
            }
        } else {
            // Hiding alone does not restrict anything; effectiveServedBy is what pins such users
            // to their own sales.
            servedByFilter.setVisible(false);
            servedByFilter.setManaged(false);
        }
    }

    /** 0 = no cashier filter, or the selected cashier id. */
    private int getSelectedServedBy() {
        if (servedByFilter == null || servedByFilter.getValue() == null) return 0;
        User u = servedByFilter.getValue();
        // The sentinel is matched by identity, so it must be the same instance that was added to
        // the combo; any user with id 0 or below also means no cashier filter.
        if (u == SENTINEL_ALL_USERS || u.getId() <= 0) return 0;
        return u.getId();
    }

    /** Forces the history scope to the current user unless they hold
     *  {@code feature.view_all_transactions}. Without that permission the
     *  user is hard-pinned to their own transactions regardless of what
     *  (if anything) is selected in the cashier filter. */
    private int effectiveServedBy() {
        SessionManager sm = SessionManager.getInstance();
        if (!sm.hasPermission("feature.view_all_transactions")) {
            User me = sm.getCurrentUser();
            return me != null ? me.getId() : 0;
        }
        return getSelectedServedBy();
    }

    // ---- Stats bar ----

    /** Injects a compact stats-bar row directly above the history table. */
    private void injectStatsBar() {
        // Guard keeps repeated calls from adding a second bar above the table.
        if (statsBar != null) return; // already injected
        I18n i18n = I18n.getInstance();
        String muted = "-fx-text-fill:#888;-fx-font-size:11px;";
        String val   = "-fx-text-fill:#1f2937;-fx-font-size:12px;-fx-font-weight:bold;";

        lblStatsTxnHdr        = mk(i18n.get("sales.stats.txn",        "Transactions:"), muted);
        lblStatsTotalHdr      = mk(i18n.get("sales.stats.total",      "Total:"),        muted);
        lblStatsCashHdr       = mk(i18n.get("sales.stats.cash",       "Cash:"),         muted);
        lblStatsCreditHdr     = mk(i18n.get("sales.stats.credit",     "Credit:"),       muted);
        lblStatsPartialDueHdr = mk(i18n.get("sales.stats.partialDue", "Partial Due:"),  muted);
        lblStatsReturnsHdr    = mk(i18n.get("sales.stats.returns",    "Returns:"),      muted);
        lblStatsNetHdr        = mk(i18n.get("sales.stats.net",        "Net:"),          muted);
        lblStatsBelowStockHdr = mk(i18n.get("sales.stats.belowStock", "Below Stock:"),  muted);

        lblStatsTxn         = mk("0", val);
        lblStatsTotal       = mk("0", val);
        lblStatsCash        = mk("0", val.replace("#1f2937", "#16a34a"));
        lblStatsCredit      = mk("0", val.replace("#1f2937", "#dc2626"));
        lblStatsPartialDue  = mk("0", val.replace("#1f2937", "#d97706"));
        lblStatsReturns     = mk("0", val.replace("#1f2937", "#6b7280"));
        lblStatsNet         = mk("0", val.replace("#1f2937", "#0369a1"));
        lblStatsBelowStock  = mk("0", val.replace("#1f2937", "#c0392b"));

        javafx.scene.layout.HBox row1 = new javafx.scene.layout.HBox(4, lblStatsTxnHdr, lblStatsTxn);
        javafx.scene.layout.HBox row2 = new javafx.scene.layout.HBox(4, lblStatsTotalHdr, lblStatsTotal);
        javafx.scene.layout.HBox row3 = new javafx.scene.layout.HBox(4, lblStatsCashHdr, lblStatsCash);
        javafx.scene.layout.HBox row4 = new javafx.scene.layout.HBox(4, lblStatsCreditHdr, lblStatsCredit);
        javafx.scene.layout.HBox row5 = new javafx.scene.layout.HBox(4, lblStatsPartialDueHdr, lblStatsPartialDue);
        javafx.scene.layout.HBox row6 = new javafx.scene.layout.HBox(4, lblStatsReturnsHdr, lblStatsReturns);
        javafx.scene.layout.HBox row7 = new javafx.scene.layout.HBox(4, lblStatsNetHdr, lblStatsNet);
        javafx.scene.layout.HBox row8 = new javafx.scene.layout.HBox(4, lblStatsBelowStockHdr, lblStatsBelowStock);
        for (javafx.scene.layout.HBox r : new javafx.scene.layout.HBox[]{row1,row2,row3,row4,row5,row6,row7,row8})
            r.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // The below-stock count and its separator are shown only when negative-stock sales are
        // enabled; s7 is hidden with row8 so no trailing separator is left.
        boolean showBelowStock = com.bralaria.pos.config.AppConfig.getInstance().isNegativeStockSaleEnabled();
        row8.setVisible(showBelowStock);
        row8.setManaged(showBelowStock);

        javafx.scene.control.Separator s1 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s2 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s3 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s4 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s5 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s6 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        javafx.scene.control.Separator s7 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        for (javafx.scene.control.Separator sp : new javafx.scene.control.Separator[]{s1,s2,s3,s4,s5,s6,s7})
            sp.setStyle("-fx-pref-height:16;");
        s7.setVisible(showBelowStock); s7.setManaged(showBelowStock);

        javafx.scene.layout.HBox inner = new javafx.scene.layout.HBox(10,
                row1,s1,row2,s2,row3,s3,row4,s4,row5,s5,row6,s6,row7,s7,row8);
        inner.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        inner.setPadding(new javafx.geometry.Insets(4, 8, 4, 8));
        inner.setStyle("-fx-background-color:#f8fafc;-fx-background-radius:6;-fx-border-color:#e2e8f0;-fx-border-radius:6;");

        javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(inner);
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPannable(true);
        scroll.setStyle("-fx-background-color:transparent;-fx-background:transparent;");

        statsBar = new javafx.scene.layout.HBox(scroll);
        statsBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(scroll, javafx.scene.layout.Priority.ALWAYS);

        javafx.scene.Parent tableParent = historyTable.getParent();
        // The bar is placed only when the table sits directly in a VBox; otherwise it is built but
        // never shown, while the labels are still updated.
        if (tableParent instanceof javafx.scene.layout.VBox vbox) {
            int tIdx = vbox.getChildren().indexOf(historyTable);
            if (tIdx >= 0) vbox.getChildren().add(tIdx, statsBar);
        }
    }

    private static javafx.scene.control.Label mk(String text, String style) {
        javafx.scene.control.Label l = new javafx.scene.control.Label(text);
        l.setStyle(style);
        return l;
    }

    // ---- Filter actions ----

    /** Applies the selected date range and resets the other history filters. */
    @FXML
    private void filterHistory() {
        // With no start date the range opens at 2000-01-01, and with no end date it closes at
        // today, so the queries always get both bounds as ISO dates.
        historyFrom = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "2000-01-01";
        historyTo   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : LocalDate.now().toString();
        // A new date range always starts from the first page, since the old page index may be past
        // the new total.
        currentPage = 0;
        // Reset quick-search inputs
        if (saleNumFilter     != null) saleNumFilter.clear();
        if (customerFilter    != null) customerFilter.clear();
        if (paymentFilter     != null) paymentFilter.setValue("All");
        if (channelFilter     != null) {
            channelFilter.setValue("All");
            // The channel filter is reset and hidden as well, so it no longer constrains the stats
            // query.
            channelFilter.setVisible(false);
            channelFilter.setManaged(false);
        }
        if (statusFilter      != null) statusFilter.setValue("All");
        if (categoryFilterCombo != null && !categoryFilterCombo.getItems().isEmpty())
            categoryFilterCombo.setValue(categoryFilterCombo.getItems().get(0));
        if (custTypeFilter    != null) custTypeFilter.setValue("All");
        // Clear client-side search filter
        if (historySearch != null) historySearch.clear();
        loadPage();
    }

    /** Returns "CREATED" if "Created Date" is selected, otherwise "SELL". */
    private String getHistoryDateColumn() {
        return (historyDateColCombo != null && "Created Date".equals(historyDateColCombo.getValue()))
            ? "CREATED" : "SELL";
    }

    /** Returns the selected category ID or 0 when none is selected. */
    private int getSelectedCategoryId() {
        if (categoryFilterCombo == null || categoryFilterCombo.getValue() == null) return 0;
        return categoryFilterCombo.getValue().getId();
    }

    /** Returns the selected product ID or 0 when none is selected. */
    private int getSelectedProductId() {
        Product p = productFilterCombo != null ? productFilterCombo.getValue() : null;
        return p != null ? p.getId() : 0;
    }

    /** Returns "CUSTOMER", "NON_CUSTOMER", or "ALL" based on the customer type filter selection. */
    private String getSelectedCustType() {
        if (custTypeFilter == null || custTypeFilter.getValue() == null) return "ALL";
        return switch (custTypeFilter.getValue()) {
            case "Customers" -> "CUSTOMER";
            case "Walk-in"   -> "NON_CUSTOMER";
            default          -> "ALL";
        };
    }

    private void loadPage() {
        final String dateCol   = getHistoryDateColumn();
        final int    catId     = getSelectedCategoryId();
        final int    prodId    = getSelectedProductId();
        final String custType  = getSelectedCustType();
        // Page size is fixed at 100 here, in the fetch limit and in updatePageControls and
        // nextPage; all four must change together. Page 2 (currentPage 1) starts at offset 100.
        final int    pageOffset = currentPage * 100;
        // Read on the UI thread before the task starts so the background query sees the permission
        // state and selection at click time, not whatever they are when the thread runs.
        final int    servedBy   = effectiveServedBy();

        javafx.concurrent.Task<Object[]> task = new javafx.concurrent.Task<>() {
            @Override protected Object[] call() {
                // The total and the page are read by two separate queries, so a sale saved between
                // them can make the count and the rows disagree by one; the next load corrects it.
                int total = saleService.countFiltered(historyFrom, historyTo, catId, prodId, custType, dateCol, servedBy);
                List<Sale> p = saleService.findFiltered(historyFrom, historyTo, catId, prodId, custType, pageOffset, 100, dateCol, servedBy);
                return new Object[]{total, p};
            }
        };
        // There is no failure handler, so if either query throws the table keeps its previous rows
        // and the page label is not updated.
        task.setOnSucceeded(ev -> {
            Object[] res = task.getValue();
            totalRecords = (int) res[0];
            @SuppressWarnings("unchecked") List<Sale> page = (List<Sale>) res[1];
            historyTable.getItems().setAll(page);
            updatePageControls();
        });
        Thread t = new Thread(task, "sales-page-loader");
        t.setDaemon(true);
        t.start();
        // refreshStats uses the same filter values; issue it in parallel
        refreshStats();
    }

    /** Recomputes the summary bar off the UI thread. */
    private void refreshStats() {
        // Stats are skipped until injectStatsBar has created the labels.
        if (lblStatsTxn == null) return; // not yet injected
        final String from     = historyFrom;
        final String to       = historyTo;
        final String dateCol  = getHistoryDateColumn();
        final int    catId    = getSelectedCategoryId();
        final int    prodId   = getSelectedProductId();
        final String custType = getSelectedCustType();
        final String payVal   = paymentFilter != null ? paymentFilter.getValue() : "All";
        final String chanVal  = channelFilter != null ? channelFilter.getValue() : "All";
        final String statVal  = statusFilter  != null ? statusFilter.getValue()  : "All";
        final String saleTerm = saleNumFilter != null ? saleNumFilter.getText()  : "";
        final String custTerm = customerFilter != null ? customerFilter.getText() : "";
        final int servedBy    = effectiveServedBy();

        javafx.concurrent.Task<SaleStats> task = new javafx.concurrent.Task<>() {
            @Override protected SaleStats call() {
                return saleService.aggregateFiltered(from, to, catId, prodId, custType,
                        payVal, chanVal, statVal, saleTerm, custTerm, servedBy, dateCol);
            }
        };
        task.setOnSucceeded(ev -> applyStats(task.getValue()));
        // A failed aggregate shows zeros rather than leaving figures from an earlier filter.
        task.setOnFailed(ev -> applyStats(SaleStats.empty()));
        Thread t = new Thread(task, "sales-stats-loader");
        t.setDaemon(true);
        t.start();
    }

    private void applyStats(SaleStats s) {
        if (s == null) s = SaleStats.empty();
        lblStatsTxn.setText(String.valueOf(s.count));
        lblStatsTotal.setText(CurrencyUtil.format(s.totalSales));
        // Cash includes the paid part of partial sales
        lblStatsCash.setText(CurrencyUtil.format(s.cashCollected + s.partialPaid));
        lblStatsCredit.setText(CurrencyUtil.format(s.creditOutstanding));
        lblStatsPartialDue.setText(CurrencyUtil.format(s.partialDue));
        lblStatsReturns.setText(CurrencyUtil.format(s.totalReturned));
        lblStatsNet.setText(CurrencyUtil.format(s.netSales));
        // Every stats label is created together in injectStatsBar, so this check only matters if
        // applyStats is reached before injection.
        if (lblStatsBelowStock != null)
            lblStatsBelowStock.setText(String.valueOf(s.belowStockCount));
    }

    /** Initial load — fetches customers, products and the first history page
     *  on a single background task, then fans results into UI fields and
     *  refreshes the stats. */
    private void loadInitialDataAsync() {
        // Unlike loadPage, the first load ignores the category, product and customer-type filters
        // and always fetches page 0.
        final int servedBy = effectiveServedBy();
        javafx.concurrent.Task<Object[]> task =
                new javafx.concurrent.Task<>() {
                    @Override protected Object[] call() {
                        List<Customer> custs = customerService.findActive();
                        List<Product>  prods = productService.findActiveProducts();
                        // Called on the background thread, so it reads the combo's value off the
                        // UI thread.
                        String dateCol = getHistoryDateColumn();
                        int total = saleService.countFiltered(historyFrom, historyTo,
                                0, 0, "ALL", dateCol, servedBy);
                        List<Sale> page = saleService.findFiltered(historyFrom, historyTo,
                                0, 0, "ALL", 0, 100, dateCol, servedBy);
                        return new Object[]{ custs, prods, total, page };
                    }
                };
        task.setOnSucceeded(ev -> {
            Object[] r = task.getValue();
            List<Customer> custs = (List<Customer>) r[0];
            List<Product>  prods = (List<Product>) r[1];
            allCustomers = custs;
            allProducts  = prods;
            customerCombo.getItems().clear();
            // The leading null entry lets the customer combo be cleared back to no customer.
            customerCombo.getItems().add(null);
            customerCombo.getItems().addAll(allCustomers);
            productCombo.getItems().setAll(allProducts);
            totalRecords = (int) r[2];
            @SuppressWarnings("unchecked") List<Sale> page = (List<Sale>) r[3];
            historyTable.getItems().setAll(page);
            updatePageControls();
            // Stats are refreshed only after the first page arrives, so the bar keeps its initial
            // zeros until then.
            refreshStats();
        });
        Thread t = new Thread(task, "sales-init-loader");
        t.setDaemon(true);
        t.start();
    }

    private void updatePageControls() {
        // At least one page is reported even with no records, so the label reads "Page 1 of 1"
        // rather than "of 0". For 250 records: ceil(2.5) = 3 pages.
        int totalPages = Math.max(1, (int) Math.ceil(totalRecords / 100.0));
        lblPageInfo.setText("Page " + (currentPage + 1) + " of " + totalPages);
        lblTotalRecords.setText(totalRecords + " records");
        btnPrevPage.setDisable(currentPage == 0);
        // Next is disabled once the current page reaches the total, e.g. page index 2 with 250
        // records gives 300 >= 250.
        btnNextPage.setDisable((currentPage + 1) * 100 >= totalRecords);
    }

    @FXML private void prevPage() { if (currentPage > 0) { currentPage--; loadPage(); } }
    @FXML private void nextPage()  { if ((currentPage + 1) * 100 < totalRecords) { currentPage++; loadPage(); } }

    @FXML
    private void searchHistory() {
        String saleTerm = saleNumFilter  != null ? saleNumFilter.getText().trim().toLowerCase()  : "";
        String custTerm = customerFilter != null ? customerFilter.getText().trim().toLowerCase() : "";
        String payVal   = paymentFilter  != null ? paymentFilter.getValue()  : "All";
        String statVal  = statusFilter   != null ? statusFilter.getValue()   : "All";
        String chanVal  = channelFilter  != null ? channelFilter.getValue()  : "All";

        // A null combo value counts as no filter, the same as "All".
        boolean hasFilter = !saleTerm.isEmpty() || !custTerm.isEmpty()
                || (payVal  != null && !"All".equals(payVal))
                || (statVal != null && !"All".equals(statVal))
                || (chanVal != null && !"All".equals(chanVal));

        // With every quick-search field empty the view falls back to normal paging.
        if (!hasFilter) { loadPage(); return; }

        // When any quick-search filter is set, fetch all matching records and apply the search to them
        allHistorySales = saleService.findFilteredAll(historyFrom, historyTo,
                getSelectedCategoryId(), getSelectedProductId(), getSelectedCustType(),
                getHistoryDateColumn(), effectiveServedBy());
        applyHistorySearch();
    }

    @FXML
    private void clearHistorySearch() {
        if (saleNumFilter     != null) saleNumFilter.clear();
        if (customerFilter    != null) customerFilter.clear();
        if (paymentFilter     != null) paymentFilter.setValue("All");
        if (channelFilter     != null) { channelFilter.setValue("All"); channelFilter.setVisible(false); channelFilter.setManaged(false); }
        if (statusFilter      != null) statusFilter.setValue("All");
        if (categoryFilterCombo != null && !categoryFilterCombo.getItems().isEmpty())
            categoryFilterCombo.setValue(categoryFilterCombo.getItems().get(0));
        if (custTypeFilter    != null) custTypeFilter.setValue("All");
        // historySearch is used without a null check here, unlike the other filter fields.
        historySearch.clear();
        loadPage();
    }

}
