package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.ShortcutAware;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

public class SalesController implements ShortcutAware {

    // ── Sales History ───────────────────────────────────────────────────────────

    @FXML private TableColumn<Sale, String> hColNum;
    @FXML private TableColumn<Sale, String> hColDate;
    @FXML private TableColumn<Sale, String> hColCustomer;
    @FXML private TableColumn<Sale, String> hColQty;
    @FXML private TableColumn<Sale, String> hColUnit;
    @FXML private TableColumn<Sale, String> hColPrice;
    @FXML private TableColumn<Sale, String> hColTotal;
    @FXML private TableColumn<Sale, String> hColPaid;
    @FXML private TableColumn<Sale, String> hColMethod;
    @FXML private TableColumn<Sale, String> hColChannel;
    @FXML private TableColumn<Sale, String> hColStatus;
    @FXML private TableColumn<Sale, String> hColActions;
    @FXML private DatePicker                    fromDate;
    @FXML private DatePicker                    toDate;
    @FXML private TextField                     historySearch;
    @FXML private ComboBox<Product>              productFilterCombo;

    private int      currentPage = 0;

    private String   historyFrom, historyTo;
    private javafx.animation.PauseTransition searchDebounce;

    private TextField saleNumFilter, customerFilter;
    private ComboBox<String> paymentFilter, statusFilter, channelFilter;
    private ComboBox<String> historyDateColCombo;
    private ComboBox<Category> categoryFilterCombo;
    private ComboBox<String> custTypeFilter;
    private ComboBox<User>   servedByFilter;
    private final User SENTINEL_ALL_USERS = makeAllUsersSentinel();

    private List<com.bralaria.pos.model.Product> allProducts;

    private void setupProductFilter() {
        productFilterCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(com.bralaria.pos.model.Product p) {
                return p == null ? "" : p.getNameEn() + " [" + p.getUnit() + "]";
            }
            @Override public com.bralaria.pos.model.Product fromString(String s) {
                if (s == null || s.isBlank()) return null;
                // Finds a product by its exact display text, ignoring case; text that matches none
                // gives null instead of creating a product.
                return allProducts.stream().filter(p -> toString(p).equalsIgnoreCase(s))
                        .findFirst().orElse(null);
            }
        });
        productFilterCombo.getItems().setAll(allProducts);

        // Live search: filter products on each keystroke, reload when cleared
        final com.bralaria.pos.model.Product[] lastConfirmedFilter = {null};
        // Set while the focus-lost handler rewrites the items and editor text; the text listener
        // and its deferred updates check it, so the restore is not taken as typing and does not
        // trigger a new search or reload.
        final boolean[] restoringFilter = {false};

        // Track confirmed value via valueProperty
        productFilterCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // A null value is not recorded, so clearing the combo for a new search does not lose
            // the last real choice; only an empty editor clears it.
            if (newVal != null) {
                lastConfirmedFilter[0] = newVal;
            }
        });

        // Live search on keystroke
        productFilterCombo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            if (restoringFilter[0]) return;
            com.bralaria.pos.model.Product sel = productFilterCombo.getValue();
            // Leave the list alone when the editor text is just the selected product's display
            // string; that change comes from a selection, not from typing, so it must not start a
            // search.
            if (sel != null && productFilterCombo.getConverter().toString(sel).equals(newVal)) return;

            String lower = newVal == null ? "" : newVal.toLowerCase();
            // Empty text means the user cleared the filter: drop the selection, return to the
            // first page and reload history for all products.
            if (lower.isEmpty()) {
                // Deferred because changing the items during the editor's own text-change event
                // can disturb the editor; the restore check stops it if a focus-lost restore has
                // run in the meantime.
                javafx.application.Platform.runLater(() -> {
                    if (restoringFilter[0]) return;
                    productFilterCombo.getItems().setAll(allProducts);
                });
                productFilterCombo.setValue(null);
                lastConfirmedFilter[0] = null;
                currentPage = 0;
                loadPage();
                return;
            }

            // Matches the typed text against the English name, SKU or product code,
            // case-insensitively; SKU and code may be null and are skipped then.
            List<com.bralaria.pos.model.Product> filtered = allProducts.stream()
                    .filter(p -> p.getNameEn().toLowerCase().contains(lower)
                            || (p.getSku() != null && p.getSku().toLowerCase().contains(lower))
                            || (p.getProductCode() != null && p.getProductCode().toLowerCase().contains(lower)))
                    .toList();
            javafx.application.Platform.runLater(() -> {
                // Skip the update if focus left before the deferred run, so the focus-lost restore
                // of the full list is not overwritten by a stale filtered one.
                if (restoringFilter[0] || !productFilterCombo.isFocused()) return;
                productFilterCombo.getItems().setAll(filtered);
                // The popup opens only when something matches, so an empty dropdown is never
                // shown.
                if (!filtered.isEmpty()) productFilterCombo.show();
            });
        });

        // On focus lost: restore items and keep the last confirmed selection in both combo value and editor text
        productFilterCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // On focus loss the full list comes back and, if a product was confirmed, it is shown
            // again in both value and editor, so a half-typed query is not left behind.
            if (!isFocused && lastConfirmedFilter[0] != null) {
                restoringFilter[0] = true;
                productFilterCombo.getItems().setAll(allProducts);
                productFilterCombo.setValue(lastConfirmedFilter[0]);
                // Restore editor text
                productFilterCombo.getEditor().setText(
                    productFilterCombo.getConverter().toString(lastConfirmedFilter[0]));
                // Cleared right away, since the restore above runs synchronously on the FX thread.
                restoringFilter[0] = false;
            } else if (!isFocused) {
                restoringFilter[0] = true;
                productFilterCombo.getItems().setAll(allProducts);
                restoringFilter[0] = false;
            }
        });
    }

    // ── Sales History actions ───────────────────────────────────────────────────

    @FXML private void filterToday() {
        LocalDate today = LocalDate.now();
        fromDate.setValue(today); toDate.setValue(today);
        // The ISO yyyy-MM-dd strings kept here are the range the history query uses; the pickers
        // only show it.
        historyFrom = today.toString(); historyTo = today.toString();
        currentPage = 0; loadPage();
    }

    @FXML private void filterThisWeek() {
        LocalDate today = LocalDate.now();
        // with(MONDAY) moves to the Monday of the ISO week, so on a Monday the range is that day
        // alone, e.g. Wednesday 2024-05-15 gives 2024-05-13 to 2024-05-15.
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        fromDate.setValue(monday); toDate.setValue(today);
        historyFrom = monday.toString(); historyTo = today.toString();
        currentPage = 0; loadPage();
    }

    @FXML private void filterThisMonth() {
        LocalDate today = LocalDate.now();
        LocalDate first = today.withDayOfMonth(1);
        fromDate.setValue(first); toDate.setValue(today);
        historyFrom = first.toString(); historyTo = today.toString();
        currentPage = 0; loadPage();
    }

    private void setupHistoryTable() {
        hColNum.setCellValueFactory(new PropertyValueFactory<>("saleNumber"));
        hColDate.setCellValueFactory(d ->
            new SimpleStringProperty(d.getValue().getEffectiveDate()));
        hColDate.setCellFactory(DateFormatUtil.dateTimeCellFactory());

        hColCustomer.setCellValueFactory(d -> {
            String n = d.getValue().getCustomerName();
            return new SimpleStringProperty(n != null ? n : walkinLabel());
        });
        hColQty.setCellValueFactory(d -> {
            double qty = d.getValue().getTotalQty();
            // Whole quantities print with no decimals (3.0 becomes "3"); fractional ones print
            // with two (2.5 becomes "2.50").
            return new SimpleStringProperty(qty == (int)qty ? String.valueOf((int)qty) : String.format("%.2f", qty));
        });
        hColUnit.setCellValueFactory(d -> {
            String u = d.getValue().getUnitsSummary();
            return new SimpleStringProperty(u != null ? u : "");
        });
        hColPrice.setCellValueFactory(d -> {
            String p = d.getValue().getPriceSummary();
            return new SimpleStringProperty(p != null ? p : "");
        });
        hColTotal.setCellValueFactory(d ->
            new SimpleStringProperty(CurrencyUtil.format(d.getValue().getGrandTotal())));
        hColPaid.setCellValueFactory(d ->
            new SimpleStringProperty(CurrencyUtil.format(d.getValue().getAmountPaid())));
        hColMethod.setCellValueFactory(new PropertyValueFactory<>("paymentMethod"));
        // Channel: show payment channel, "Cash" when none is set
        hColChannel.setCellValueFactory(d -> {
            String ch = d.getValue().getPaymentChannel();
            // A sale with no channel set is shown as Cash, so the colour switch below always gets
            // a value for such rows.
            return new SimpleStringProperty(ch != null ? ch : "Cash");
        });
        hColChannel.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Cells are reused across rows, so the previous row's colour class is removed
                // before a new one is added.
                getStyleClass().removeAll("cell-blue","cell-green","cell-red","cell-purple-bold");
                if (empty || v == null) { setText(null); setTooltip(null); }
                else {
                    setText(v);
                    // Show the payment channel detail as tooltip on the channel cell
                    com.bralaria.pos.model.Sale sale = getTableRow() != null
                            ? (com.bralaria.pos.model.Sale) getTableRow().getItem() : null;
                    String detail = sale != null ? sale.getPaymentChannelDetail() : null;
                    if (detail != null && !detail.isBlank()) {
                        setTooltip(new javafx.scene.control.Tooltip(detail));
                    } else {
                        setTooltip(null);
                    }
                    // Color the channel cell
                    getStyleClass().add(switch(v) {
                        case "Bank Transfer" -> "cell-blue";
                        case "EasyPaisa"     -> "cell-green";
                        case "JazzCash"      -> "cell-red";
                        case "Raast"         -> "cell-purple-bold";
                        default              -> "cell-green";
                    });
                }
            }
        });
        // Status — show "Partial Return" / "Returned" / "Exchanged" / "Voided" based on sale state
        hColStatus.setCellValueFactory(d -> {
            com.bralaria.pos.model.Sale sale = d.getValue();
            String st = sale.getStatus();
            String display;
            // The order sets priority: voided and returned first, then among COMPLETED sales a
            // partial return beats an exchange, which beats advance status; any other status shows
            // its raw value.
            if ("VOIDED".equals(st)) {
                display = "Voided";
            } else if ("RETURNED".equals(st)) {
                display = "Returned";
            } else if ("COMPLETED".equals(st) && sale.getTotalReturned() > 0.005) {
                display = "Partial Return";
            } else if ("COMPLETED".equals(st) && sale.getTotalExchanged() > 0.005) {
                display = "Exchanged";
            } else if ("COMPLETED".equals(st) && sale.isHasAdvanceItems()) {
                display = sale.getPendingAdvanceCount() > 0 ? "Advance (Pending)" : "Fulfilled";
            } else {
                display = st;
            }
            return new SimpleStringProperty(display);
        });
        hColStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                // Removes every class this cell may have added, since a reused cell may have shown
                // another status before.
                getStyleClass().removeAll("cell-gray-italic", "cell-red-bold",
                    "cell-orange-bold", "cell-blue-bold", "cell-purple-bold",
                    "cell-green-bold", "cell-green");
                if (empty || v == null) { setText(null); }
                else {
                    setText(v);
                    getStyleClass().add(switch (v) {
                        case "Voided"             -> "cell-gray-italic";
                        case "Returned"           -> "cell-red-bold";
                        case "Partial Return"     -> "cell-orange-bold";
                        case "Exchanged"          -> "cell-blue-bold";
                        case "Advance (Pending)"  -> "cell-purple-bold";
                        case "Fulfilled"          -> "cell-green-bold";
                        default                   -> "cell-green";
                    });
                }
            }
        });

        hColActions.setCellFactory(col -> new TableCell<>() {
            private final Button invoiceBtn   = new Button("Invoice");
            private final Button returnBtn    = new Button("Return");
            private final Button exchangeBtn  = new Button("Exchange");
            private final Button voidBtn      = new Button("Void");
            private final Button fulfillBtn   = new Button("Fulfill");
            private final Button infoBtn      = new Button("Info");
            private final Button exInfoBtn    = new Button("Ex.Info");
            // Permissions are read once per cell when it is created, so a permission change shows
            // only in cells built later.
            private final boolean canReturn    = SessionManager.getInstance().hasPermission("feature.return_sale");
            private final boolean canExchange  = SessionManager.getInstance().hasPermission("feature.exchange_sale");
            private final boolean canVoid      = SessionManager.getInstance().hasPermission("feature.void_sale");
            private final boolean canFulfill   = SessionManager.getInstance().hasPermission("feature.fulfill_advance");

            {
                String compact = "-fx-font-size:10px;-fx-padding:2 6;";
                String disabledStyle = "-fx-opacity:0.4;";
                invoiceBtn.setStyle(compact + "-fx-background-color:#1B4332;-fx-text-fill:white;-fx-background-radius:4;");
                invoiceBtn.setTooltip(LedgerHelper.tip("tip.sales.invoice", "View or print sale invoice"));
                // Buttons without permission are still shown but disabled and dimmed, with a
                // tooltip saying why.
                returnBtn.setStyle(compact + "-fx-text-fill:#e74c3c;" + (canReturn ? "" : disabledStyle));
                returnBtn.setTooltip(LedgerHelper.tip("tip.sales.return",
                    canReturn ? "Return items from this sale" : "No permission to return sales"));
                returnBtn.setDisable(!canReturn);
                exchangeBtn.setStyle(compact + "-fx-text-fill:#e67e22;-fx-font-weight:bold;" + (canExchange ? "" : disabledStyle));
                exchangeBtn.setTooltip(LedgerHelper.tip("tip.sales.exchange",
                    canExchange ? "Exchange products on this sale" : "No permission to exchange sales"));
                exchangeBtn.setDisable(!canExchange);
                voidBtn.setStyle(compact + "-fx-background-color:#c0392b;-fx-text-fill:white;-fx-font-weight:bold;-fx-background-radius:4;" + (canVoid ? "" : disabledStyle));
                voidBtn.setTooltip(LedgerHelper.tip("tip.sales.void",
                    canVoid ? "Cancel and reverse this sale" : "No permission to void sales"));
                voidBtn.setDisable(!canVoid);
                fulfillBtn.setStyle(compact + "-fx-background-color:#8e44ad;-fx-text-fill:white;-fx-background-radius:4;" + (canFulfill ? "" : disabledStyle));
                fulfillBtn.setTooltip(LedgerHelper.tip("tip.sales.fulfill",
                    canFulfill ? "Mark advance items as fulfilled" : "No permission to fulfill advance sales"));
                fulfillBtn.setDisable(!canFulfill);
                infoBtn.setStyle(compact + "-fx-text-fill:#2980b9;");
                infoBtn.setTooltip(LedgerHelper.tip("tip.sales.returnInfo", "View return details"));
                exInfoBtn.setStyle(compact + "-fx-text-fill:#e67e22;");
                exInfoBtn.setTooltip(LedgerHelper.tip("tip.sales.exchangeInfo", "View exchange details"));

                // The sale is looked up by the cell's current index at click time, since reused
                // cells move between rows.
                invoiceBtn.setOnAction(e ->
                    viewInvoice(getTableView().getItems().get(getIndex())));
                returnBtn.setOnAction(e ->
                    returnSale(getTableView().getItems().get(getIndex())));
                exchangeBtn.setOnAction(e ->
                    exchangeSale(getTableView().getItems().get(getIndex())));
                voidBtn.setOnAction(e ->
                    voidSale(getTableView().getItems().get(getIndex())));
                fulfillBtn.setOnAction(e ->
                    fulfillAdvanceSale(getTableView().getItems().get(getIndex())));
                infoBtn.setOnAction(e ->
                    showReturnInfo(getTableView().getItems().get(getIndex())));
                exInfoBtn.setOnAction(e ->
                    showExchangeInfo(getTableView().getItems().get(getIndex())));
            }

            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                // Empty rows must clear the graphic, or a reused cell would keep the buttons of
                // the row it showed before.
                if (empty) { setGraphic(null); return; }
                Sale sale = getTableView().getItems().get(getIndex());
                // Always show Invoice
                HBox box = new HBox(4, invoiceBtn);
                // Return/Exchange/Void only for completed sales
                if ("COMPLETED".equals(sale.getStatus())) {
                    box.getChildren().add(returnBtn);
                    box.getChildren().add(exchangeBtn);
                    box.getChildren().add(voidBtn);
                }
                if (sale.isHasAdvanceItems()) {
                    box.getChildren().add(fulfillBtn);
                }
                // Return info is shown for a partial return above the 0.005 threshold or for a
                // fully returned sale.
                if (sale.getTotalReturned() > 0.005 || "RETURNED".equals(sale.getStatus())) {
                    box.getChildren().add(infoBtn);
                }
                if (sale.getTotalExchanged() > 0.005) {
                    box.getChildren().add(exInfoBtn);
                }
                setGraphic(box);
            }
        });
    }

    private void addSearchFilters() {
        Parent parent = historySearch.getParent();
        // The filter bar is built only when the search field sits directly in an HBox; otherwise
        // none of these filter fields are created and they stay null.
        if (parent instanceof HBox row) {
            saleNumFilter = new TextField();
            saleNumFilter.setPromptText("Sale #...");
            saleNumFilter.setPrefWidth(110);
            saleNumFilter.setStyle("-fx-font-size:11px;");
            // Typing only restarts the shared debounce timer, so the search runs after a pause in
            // typing and not on every key.
            saleNumFilter.setOnKeyReleased(e -> searchDebounce.playFromStart());

            customerFilter = new TextField();
            customerFilter.setPromptText("Customer...");
            customerFilter.setPrefWidth(130);
            customerFilter.setStyle("-fx-font-size:11px;");
            customerFilter.setOnKeyReleased(e -> searchDebounce.playFromStart());

            paymentFilter = new ComboBox<>();
            paymentFilter.getItems().setAll("All", "CASH", "CREDIT", "PARTIAL");
            paymentFilter.setValue("All");
            paymentFilter.setPrefWidth(95);
            paymentFilter.setStyle("-fx-font-size:11px;");
            // The channel filter applies only to CASH: for other choices it is hidden, takes no
            // layout space and is reset to All, so a hidden channel cannot still narrow the
            // results.
            paymentFilter.setOnAction(e -> {
                boolean isCash = "CASH".equals(paymentFilter.getValue());
                if (channelFilter != null) {
                    channelFilter.setVisible(isCash);
                    channelFilter.setManaged(isCash);
                    if (!isCash) channelFilter.setValue("All");
                }
                searchHistory();
            });

            // Created after the payment handler, which is why that handler checks it for null.
            channelFilter = new ComboBox<>();
            // Build from lookup values
            java.util.List<String> chanItems = new java.util.ArrayList<>();
            // "All" comes first, ahead of the configured payment channels from the lookup values.
            chanItems.add("All");
            chanItems.addAll(LookupService.getInstance().getValues("lookup.payment_channels"));
            channelFilter.getItems().setAll(chanItems);
            channelFilter.setValue("All");
            channelFilter.setPrefWidth(115);
            channelFilter.setStyle("-fx-font-size:11px;");
            channelFilter.setVisible(false);
            channelFilter.setManaged(false);
            channelFilter.setOnAction(e -> searchHistory());

            statusFilter = new ComboBox<>();
            statusFilter.getItems().setAll("All", "COMPLETED", "Partial Return", "Returned", "Voided", "Advance Sale");
            // "Below Stock" is offered only when selling below stock is enabled in the
            // configuration.
            if (com.bralaria.pos.config.AppConfig.getInstance().isNegativeStockSaleEnabled()) {
                statusFilter.getItems().add("Below Stock");
            }
            statusFilter.setValue("All");
            statusFilter.setPrefWidth(105);
            statusFilter.setStyle("-fx-font-size:11px;");
            statusFilter.setOnAction(e -> searchHistory());

            // Replace the plain search field with a proper filter bar
            historyDateColCombo = new ComboBox<>();
            historyDateColCombo.getItems().setAll("Sell Date", "Created Date");
            historyDateColCombo.setValue("Sell Date");
            historyDateColCombo.setPrefWidth(110);
            historyDateColCombo.setStyle("-fx-font-size:11px;");
            historyDateColCombo.setOnAction(e -> { currentPage = 0; loadPage(); });

            categoryFilterCombo = new ComboBox<>();
            categoryFilterCombo.setPromptText("Category");
            categoryFilterCombo.setPrefWidth(120);
            categoryFilterCombo.setStyle("-fx-font-size:11px;");
            // An id of 0 marks the "All Categories" entry, which is placed first and selected by
            // default.
            com.bralaria.pos.model.Category allCat = new com.bralaria.pos.model.Category();
            allCat.setId(0); allCat.setNameEn("All Categories");
            categoryFilterCombo.getItems().add(allCat);
            categoryFilterCombo.getItems().addAll(new com.bralaria.pos.dao.CategoryDao().findActive());
            categoryFilterCombo.setValue(allCat);
            categoryFilterCombo.setConverter(new javafx.util.StringConverter<>() {
                @Override public String toString(com.bralaria.pos.model.Category c) {
                    return c == null ? "" : c.getNameEn();
                }
                // The combo is not editable, so typed text is never turned back into a category.
                @Override public com.bralaria.pos.model.Category fromString(String s) { return null; }
            });
            categoryFilterCombo.setOnAction(e -> { currentPage = 0; loadPage(); });

            custTypeFilter = new ComboBox<>();
            custTypeFilter.getItems().setAll("All", "Customers", "Walk-in");
            custTypeFilter.setValue("All");
            custTypeFilter.setPrefWidth(105);
            custTypeFilter.setStyle("-fx-font-size:11px;");
            custTypeFilter.setOnAction(e -> { currentPage = 0; loadPage(); });

            servedByFilter = new ComboBox<>();
            servedByFilter.setPrefWidth(135);
            servedByFilter.setStyle("-fx-font-size:11px;");
            servedByFilter.setConverter(new javafx.util.StringConverter<>() {
                @Override public String toString(User u) {
                    if (u == null) return "";
                    // Compared by identity, so this one sentinel instance shows the "All Users"
                    // label; users with no full name fall back to their username.
                    if (u == SENTINEL_ALL_USERS) return com.bralaria.pos.i18n.I18n.getInstance().get("sales.stats.allUsers", "All Users");
                    String full = u.getFullName();
                    return (full != null && !full.isBlank()) ? full : u.getUsername();
                }
                @Override public User fromString(String s) { return null; }
            });
            servedByFilter.setOnAction(e -> { currentPage = 0; loadPage(); });
            populateServedByFilter();

            // Put all new filters in place of historySearch in the HBox
            int idx = row.getChildren().indexOf(historySearch);
            if (idx >= 0) {
                row.getChildren().remove(idx);
                row.getChildren().add(idx,   historyDateColCombo);
                row.getChildren().add(idx+1, categoryFilterCombo);
                row.getChildren().add(idx+2, custTypeFilter);
                row.getChildren().add(idx+3, saleNumFilter);
                row.getChildren().add(idx+4, customerFilter);
                row.getChildren().add(idx+5, paymentFilter);
                row.getChildren().add(idx+6, channelFilter);
                row.getChildren().add(idx+7, statusFilter);
                row.getChildren().add(idx+8, servedByFilter);
            }
            // Hidden and unmanaged instead of removed, so the FXML-injected field still exists for
            // code that uses it but takes no space.
            historySearch.setVisible(false);
            historySearch.setManaged(false);

            injectStatsBar();
        }
    }

}
