/*
 * Drives a screen that lists advance sale orders for a chosen date range and status, shows counts
 * and the pending value, and lets staff create, view, cancel, delete or sell them. Every date
 * button, the custom range and the status filter end in load, which fetches orders through
 * SaleOrderService, narrows them by status and refreshes both the table and the stat labels.
 * currentFrom and currentTo hold the range between calls and are written only by setRange. New
 * orders are built in a modal dialog created in code; its result is saved and then the list is
 * reloaded. Selling hands the order's lines and customer to the session and switches to the sales
 * screen.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleOrder;
import com.bralaria.pos.model.SaleOrderItem;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SaleOrderService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateFormatUtil;
import com.bralaria.pos.util.ShortcutAware;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class SaleOrdersController implements ShortcutAware {

    private static final Logger LOG = Logger.getLogger(SaleOrdersController.class.getName());

    @FXML private Label pageTitle, pageSubtitle, totalLabel;
    /**
     * Each stat pair is a caption label, relabelled by applyI18n, and a value label that load
     * fills.
     */
    @FXML private Label lblStatTotal, statTotal;
    @FXML private Label lblStatPending, statPending;
    @FXML private Label lblStatSold, statSold;
    @FXML private Label lblStatCancelled, statCancelled;
    @FXML private Label lblStatPendingValue, statPendingValue;
    /**
     * highlightBtn restyles the four range buttons to show which preset range is in effect.
     */
    @FXML private Button btnCreateSO, btnToday, btnWeek, btnMonth, btnAll;
    @FXML private ComboBox<String> statusFilter;
    @FXML private DatePicker fromDate, toDate;
    @FXML private TableView<SaleOrder> soTable;
    /**
     * colActions has no cell value factory; its cells read the row's SaleOrder directly.
     */
    @FXML private TableColumn<SaleOrder, String> colSoNum, colCustomer, colOrderDate, colExpected, colStatus, colActions;
    @FXML private TableColumn<SaleOrder, Double> colTotal;

    /**
     * Each controller instance creates its own service objects, and all data access on this screen
     * goes through these three.
     */
    private final SaleOrderService saleOrderService = new SaleOrderService();
    private final CustomerService customerService = new CustomerService();
    private final ProductService productService = new ProductService();

    /**
     * Start and end of the current range as yyyy-MM-dd strings from LocalDate.toString, or both
     * null for no date bound; load uses the range only when both are set.
     */
    private String currentFrom, currentTo;

    /**
     * STYLE_ACTIVE marks the selected preset, STYLE_INACTIVE the other dated presets, and
     * STYLE_ALL the All button whenever it is not selected.
     */
    private static final String STYLE_ACTIVE = "-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 10;-fx-background-radius:4;-fx-cursor:hand;";
    private static final String STYLE_INACTIVE = "-fx-background-color:#7f8c8d;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 10;-fx-background-radius:4;-fx-cursor:hand;";
    private static final String STYLE_ALL = "-fx-background-color:#95a5a6;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:4 10;-fx-background-radius:4;-fx-cursor:hand;";

    @FXML
    public void initialize() {
        // Apply global date format
        DateFormatUtil.applyToDatePickers(fromDate, toDate);

        // Labels are set once now and again on every language change through the registered
        // listener.
        applyI18n();
        I18n.getInstance().addChangeListener(this::applyI18n);
        setupColumns();
        // The status filter must be filled before the first load, because load reads both its
        // value and its first item.
        setupStatusFilter();
        soTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Opens on the current month: sets the range from the first of the month to today, which
        // also runs the first load and highlights the Month button.
        filterMonth();
    }

    private void applyI18n() {
        I18n i = I18n.getInstance();
        pageTitle.setText(i.get("so.title", "Sale Orders"));
        pageSubtitle.setText(i.get("so.subtitle", "Create and manage advance sale orders"));
        btnCreateSO.setText(i.get("so.create", "+ Create SO"));
        lblStatTotal.setText(i.get("so.totalOrders", "Total Orders"));
        lblStatPending.setText(i.get("so.pendingOrders", "Pending"));
        lblStatSold.setText(i.get("so.soldOrders", "Sold"));
        lblStatCancelled.setText(i.get("so.cancelledOrders", "Cancelled"));
        lblStatPendingValue.setText(i.get("so.pendingValue", "Pending Value"));
    }

    private void setupStatusFilter() {
        I18n i = I18n.getInstance();
        // The first item is the localized all-status entry and the rest are raw status codes
        // matched against SaleOrder.getStatus in load, which relies on the all entry staying at
        // index 0.
        statusFilter.getItems().setAll(i.get("so.allStatus", "All Status"), "PENDING", "SOLD", "CANCELLED");
        statusFilter.setValue(i.get("so.allStatus", "All Status"));
        // Changing the status reloads with the current date range; the range is not reset.
        statusFilter.setOnAction(e -> load());
    }

    private void setupColumns() {
        // PropertyValueFactory looks up the getter for the named property on SaleOrder, so each
        // string must match a getter name, e.g. soNumber maps to getSoNumber.
        colSoNum.setCellValueFactory(new PropertyValueFactory<>("soNumber"));

        colCustomer.setCellValueFactory(new PropertyValueFactory<>("customerName"));

        colOrderDate.setCellValueFactory(new PropertyValueFactory<>("orderDate"));
        // Order and expected dates are held as strings and rendered by the shared date cell
        // factory so they follow the global date format.
        colOrderDate.setCellFactory(DateFormatUtil.dateCellFactory());

        colExpected.setCellValueFactory(new PropertyValueFactory<>("expectedDate"));
        colExpected.setCellFactory(DateFormatUtil.dateCellFactory());

        colTotal.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        colTotal.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows and missing totals show blank text instead of a formatted zero.
                if (empty || item == null) setText(null);
                else setText(CurrencyUtil.format(item));
            }
        });

        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Style is cleared as well as text because cells are reused across rows; without
                // it an emptied cell would keep the previous status colour.
                if (empty || item == null) { setText(null); setStyle(""); return; }
                setText(item);
                // Each known status gets its own colour; any other value falls back to the default
                // text colour.
                String color = switch (item) {
                    case "PENDING" -> "#E67E22";
                    case "SOLD" -> "#27AE60";
                    case "CANCELLED" -> "#E74C3C";
                    default -> "#333";
                };
                setStyle("-fx-text-fill:" + color + ";-fx-font-weight:bold;");
            }
        });

        // Actions column
        colActions.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The column has no cell value factory, so item is always null here; the cell
                // relies on the empty flag and the row's SaleOrder instead.
                if (empty) { setGraphic(null); return; }
                SaleOrder so = getTableRow().getItem();
                // The row may have no item, in which case nothing is drawn.
                if (so == null) { setGraphic(null); return; }

                // The box and its buttons are rebuilt on every update, so each button's handler
                // captures the SaleOrder of the row the cell currently shows.
                HBox box = new HBox(4);
                box.setAlignment(Pos.CENTER_LEFT);
                I18n i = I18n.getInstance();

                // Sell, Cancel and Delete are offered only while an order is PENDING; sold and
                // cancelled orders get only View.
                if ("PENDING".equals(so.getStatus())) {
                    Button btnSell = new Button(i.get("so.sell", "Sell"));
                    btnSell.setStyle("-fx-background-color:#27AE60;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                    btnSell.setOnAction(e -> sellOrder(so));
                    box.getChildren().add(btnSell);

                    Button btnCancel = new Button(i.get("so.cancel", "Cancel"));
                    btnCancel.setStyle("-fx-background-color:#E74C3C;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                    btnCancel.setOnAction(e -> cancelOrder(so));
                    box.getChildren().add(btnCancel);

                    Button btnDelete = new Button(i.get("so.delete", "Delete"));
                    btnDelete.setStyle("-fx-background-color:#95a5a6;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                    btnDelete.setOnAction(e -> deleteOrder(so));
                    box.getChildren().add(btnDelete);
                }

                Button btnView = new Button(i.get("so.view", "View"));
                btnView.setStyle("-fx-background-color:#2980B9;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:3 8;-fx-background-radius:4;-fx-cursor:hand;");
                btnView.setOnAction(e -> viewOrder(so));
                box.getChildren().add(btnView);

                setGraphic(box);
            }
        });
    }

    // ── Date filters ──────────────────────────────────

    @FXML private void filterToday() {
        // LocalDate.toString gives yyyy-MM-dd, the same form setRange parses back and the service
        // receives.
        String today = LocalDate.now().toString();
        // The same day is both start and end, so the range covers just today.
        setRange(today, today);
        highlightBtn("today");
    }

    @FXML private void filterWeek() {
        LocalDate now = LocalDate.now();
        // with(DayOfWeek.MONDAY) moves to the Monday of the current ISO week: on a Wednesday it
        // goes back two days, on a Sunday six, and on a Monday it stays put.
        setRange(now.with(DayOfWeek.MONDAY).toString(), now.toString());
        highlightBtn("week");
    }

    @FXML private void filterMonth() {
        LocalDate now = LocalDate.now();
        // For example, on the 17th the range runs from the 1st to the 17th of the same month.
        setRange(now.withDayOfMonth(1).toString(), now.toString());
        highlightBtn("month");
    }

    @FXML private void filterAll() {
        // Both bounds null makes load call findAll; the date pickers keep whatever they last
        // showed, since setRange writes only non-null bounds.
        setRange(null, null);
        highlightBtn("all");
    }

    @FXML private void filterCustom() {
        // Runs only when both pickers have a date; with either one empty the click does nothing
        // and the previous range stays.
        if (fromDate.getValue() != null && toDate.getValue() != null) {
            setRange(fromDate.getValue().toString(), toDate.getValue().toString());
            // Null matches no button name, so every preset button takes its unselected style.
            highlightBtn(null);
        }
    }

    private void setRange(String from, String to) {
        // The fields are set before load runs because load reads them rather than taking
        // arguments.
        currentFrom = from; currentTo = to;
        // Presets push their bounds into the pickers so the visible dates match the active range.
        if (from != null) fromDate.setValue(LocalDate.parse(from));
        if (to != null) toDate.setValue(LocalDate.parse(to));
        load();
    }

    private void highlightBtn(String active) {
        // Each button compares its own name with active, so at most one is marked; btnAll uses
        // STYLE_ALL rather than STYLE_INACTIVE when not selected.
        btnToday.setStyle("today".equals(active) ? STYLE_ACTIVE : STYLE_INACTIVE);
        btnWeek.setStyle("week".equals(active) ? STYLE_ACTIVE : STYLE_INACTIVE);
        btnMonth.setStyle("month".equals(active) ? STYLE_ACTIVE : STYLE_INACTIVE);
        btnAll.setStyle("all".equals(active) ? STYLE_ACTIVE : STYLE_ALL);
    }

    // ── Data Loading ──────────────────────────────────

    private void load() {
        List<SaleOrder> all;
        // Both bounds must be set to query by date; otherwise every order is fetched.
        if (currentFrom != null && currentTo != null) {
            all = saleOrderService.findByDateRange(currentFrom, currentTo);
        } else {
            all = saleOrderService.findAll();
        }

        // Apply status filter
        String statusVal = statusFilter.getValue();
        // The first entry is the localized "All Status" label. It is detected by comparing with
        // the first item of the list, so any translation is recognised.
        if (statusVal != null && !statusVal.equals(statusFilter.getItems().get(0)) && !statusVal.isEmpty()) {
            // Filtering happens in memory after the fetch, so the table and all stats below
            // describe only orders of the chosen status.
            all = all.stream().filter(so -> statusVal.equals(so.getStatus())).toList();
        }

        // setAll replaces the rows in one change rather than clearing and then adding.
        soTable.getItems().setAll(all);

        // Update stats
        int total = all.size();
        // Counts come from the filtered list: with the filter on SOLD, pending and cancelled both
        // show 0 and the total equals the sold count.
        long pending = all.stream().filter(so -> "PENDING".equals(so.getStatus())).count();
        long sold = all.stream().filter(so -> "SOLD".equals(so.getStatus())).count();
        long cancelled = all.stream().filter(so -> "CANCELLED".equals(so.getStatus())).count();
        // Pending value sums totalAmount over pending orders only; for example, pending orders of
        // 120 and 80 show 200, formatted by CurrencyUtil.
        double pendingVal = all.stream().filter(so -> "PENDING".equals(so.getStatus()))
                .mapToDouble(SaleOrder::getTotalAmount).sum();

        statTotal.setText(String.valueOf(total));
        statPending.setText(String.valueOf(pending));
        statSold.setText(String.valueOf(sold));
        statCancelled.setText(String.valueOf(cancelled));
        statPendingValue.setText(CurrencyUtil.format(pendingVal));
        totalLabel.setText(total + " orders");
    }

    // ── Create Sale Order (Dialog) ────────────────────

    @FXML
    private void createSO() {
        // Active customers and products are read once when the dialog opens, and both combo
        // searches filter these lists for the dialog's whole life.
        I18n i = I18n.getInstance();
        List<Customer> customers = customerService.findActive();
        List<Product> products = productService.findActiveProducts();

        // The dialog yields a SaleOrder only through the result converter below, which builds one
        // only on OK with valid input.
        Dialog<SaleOrder> dialog = new Dialog<>();
        dialog.setTitle(i.get("so.create", "Create Sale Order"));
        dialog.setHeaderText(null);
        // OK is looked up later to style it and to gate it on validation.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(650);
        dialog.getDialogPane().setPrefHeight(520);

        // Header
        ComboBox<Customer> custCombo = new ComboBox<>();
        custCombo.getItems().addAll(customers);
        custCombo.setPromptText(i.get("so.selectCustomer", "Select Customer"));
        custCombo.setPrefWidth(250);
        // fromString always returns null, so typed text never becomes a Customer by itself; a
        // value only comes from picking a list entry.
        custCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Customer c) { return c == null ? "" : c.getName(); }
            @Override public Customer fromString(String s) { return null; }
        });
        // Searchable editable customer combo
        custCombo.setEditable(true);
        // Single-element arrays let the lambdas below share mutable state, since captured locals
        // must be effectively final; lastConfirmedCust remembers the last real pick and
        // restoringCust mutes the text listener while that pick is written back.
        final Customer[] lastConfirmedCust = {null};
        final boolean[] restoringCust = {false};

        custCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Null values, such as those from committing free text, are ignored so the last real
            // pick survives.
            if (newVal != null) lastConfirmedCust[0] = newVal;
        });
        custCombo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            if (restoringCust[0]) return;
            Customer sel = custCombo.getValue();
            // Skips filtering when the editor text is just the display name of the current value,
            // as right after a pick; otherwise choosing an entry would shrink the list to that one
            // name.
            if (sel != null && custCombo.getConverter().toString(sel).equals(newVal)) return;
            String lower = newVal == null ? "" : newVal.toLowerCase();
            // Empty text restores the full list; otherwise the match is a case-insensitive
            // substring of the name, so typing "an" keeps any customer whose name contains "an".
            final List<Customer> filtered = lower.isEmpty() ? customers :
                    customers.stream().filter(c -> c.getName().toLowerCase().contains(lower)).toList();
            // The list change is deferred and skipped if focus has left by then, so it cannot undo
            // the restore done on focus loss.
            Platform.runLater(() -> {
                if (restoringCust[0] || !custCombo.isFocused()) return;
                custCombo.getItems().setAll(filtered);
                // The popup opens only when there are matches and something has been typed.
                if (!filtered.isEmpty() && !lower.isEmpty()) custCombo.show();
            });
        });
        custCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // On focus loss after at least one pick, the full list, the value and the editor text
            // are set back to that pick, discarding any half-typed search; with no pick yet, the
            // typed text is left as is.
            if (!isFocused && lastConfirmedCust[0] != null) {
                // The flag is raised around the writes so the text listener ignores the editor
                // text being restored.
                restoringCust[0] = true;
                custCombo.getItems().setAll(customers);
                custCombo.setValue(lastConfirmedCust[0]);
                custCombo.getEditor().setText(custCombo.getConverter().toString(lastConfirmedCust[0]));
                restoringCust[0] = false;
            }
        });

        // The expected date is optional; the result converter sets it only when a date was picked.
        DatePicker expectedPicker = new DatePicker();
        DateFormatUtil.applyToDatePicker(expectedPicker);
        expectedPicker.setPromptText(i.get("so.expectedDate", "Expected Date"));
        expectedPicker.setPrefWidth(150);

        TextArea notesArea = new TextArea();
        notesArea.setPromptText(i.get("so.notes", "Notes"));
        notesArea.setPrefRowCount(2);
        notesArea.setPrefWidth(250);

        GridPane header = new GridPane();
        header.setHgap(10); header.setVgap(8);
        // Labels sit in column 0 and inputs in column 1, one row per field.
        header.add(new Label(i.get("so.customer", "Customer") + ":"), 0, 0);
        header.add(custCombo, 1, 0);
        header.add(new Label(i.get("so.expectedDate", "Expected Date") + ":"), 0, 1);
        header.add(expectedPicker, 1, 1);
        header.add(new Label(i.get("so.notes", "Notes") + ":"), 0, 2);
        header.add(notesArea, 1, 2);

        // Add items section
        ComboBox<Product> prodCombo = new ComboBox<>();
        prodCombo.getItems().addAll(products);
        prodCombo.setPromptText(i.get("so.addProduct", "Add Product"));
        prodCombo.setPrefWidth(250);
        prodCombo.setConverter(new StringConverter<>() {
            // Display text is the English name plus the formatted selling price, and the text
            // listener compares the editor against this exact string to tell a pick from typing.
            @Override public String toString(Product p) {
                return p == null ? "" : p.getNameEn() + " (" + CurrencyUtil.format(p.getSellingPrice()) + ")";
            }
            @Override public Product fromString(String s) { return null; }
        });
        // Searchable editable product combo; restores the last chosen product when focus is lost
        prodCombo.setEditable(true);
        // Same pick-memory and restore-flag pattern as the customer combo.
        final Product[] lastConfirmed = {null};
        final boolean[] restoring = {false};

        prodCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) lastConfirmed[0] = newVal;
        });
        prodCombo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            if (restoring[0]) return;
            Product sel = prodCombo.getValue();
            if (sel != null && prodCombo.getConverter().toString(sel).equals(newVal)) return;
            String lower = newVal == null ? "" : newVal.toLowerCase();
            // A product matches when the typed text occurs in its English name or, when it has
            // one, in its product code, both compared in lower case.
            final List<Product> filtered = lower.isEmpty() ? products :
                    products.stream().filter(p -> p.getNameEn().toLowerCase().contains(lower) ||
                            (p.getProductCode() != null && p.getProductCode().toLowerCase().contains(lower))).toList();
            Platform.runLater(() -> {
                if (restoring[0] || !prodCombo.isFocused()) return;
                prodCombo.getItems().setAll(filtered);
                if (!filtered.isEmpty() && !lower.isEmpty()) prodCombo.show();
            });
        });
        prodCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused && lastConfirmed[0] != null) {
                restoring[0] = true;
                prodCombo.getItems().setAll(products);
                prodCombo.setValue(lastConfirmed[0]);
                prodCombo.getEditor().setText(prodCombo.getConverter().toString(lastConfirmed[0]));
                restoring[0] = false;
            }
        });
        TextField priceField = new TextField();
        priceField.setPrefWidth(80);
        priceField.setPromptText(i.get("so.price", "Price"));
        // Numeric only: allow digits and one dot
        priceField.setTextFormatter(new javafx.scene.control.TextFormatter<>(change -> {
            // getControlNewText is the whole text as it would be after the edit, so the pattern
            // checks the full value; returning null rejects the keystroke.
            String newText = change.getControlNewText();
            // The pattern accepts empty text, "12", "12.", ".5" and a lone ".", which passes here
            // but fails parsing in the add handler and is reported as an invalid price.
            if (newText.matches("\\d*\\.?\\d*")) return change;
            return null;
        }));

        ComboBox<ProductUnit> soUnitCombo = new ComboBox<>();
        soUnitCombo.setPrefWidth(95);
        // Hidden and unmanaged until a multi-unit product is picked, so it takes no space in the
        // row.
        soUnitCombo.setVisible(false); soUnitCombo.setManaged(false);
        soUnitCombo.setConverter(new StringConverter<>() {
            @Override public String toString(ProductUnit u) { return u == null ? "" : u.getUnitName(); }
            @Override public ProductUnit fromString(String s) { return null; }
        });
        // Read once per dialog, so a setting change while the dialog is open does not affect it.
        boolean soMultiEnabled = AppConfig.getInstance().isMultiUnitEnabled();
        // Picking a product fills in the price. With multi-unit enabled and several units, the
        // price comes from the base unit and the unit picker is shown; otherwise the product's own
        // price is used, keeping its decimals.
        prodCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Clearing the selection, as the add handler does, leaves the price and unit picker
            // alone here.
            if (newVal == null) return;
            if (soMultiEnabled && newVal.hasMultipleUnits()) {
                soUnitCombo.getItems().setAll(newVal.getUnits());
                soUnitCombo.setValue(newVal.getBaseUnit());
                soUnitCombo.setVisible(true); soUnitCombo.setManaged(true);
                // The base unit is preselected and its price fills the field.
                priceField.setText(CurrencyUtil.formatInput(newVal.getBaseUnit().getSellingPrice()));
            } else {
                // Moving to a single-unit product empties and hides the unit picker again so a
                // stale unit is not used when adding.
                soUnitCombo.getItems().clear(); soUnitCombo.setValue(null);
                soUnitCombo.setVisible(false); soUnitCombo.setManaged(false);
                priceField.setText(CurrencyUtil.formatInput(newVal.getSellingPrice()));
            }
        });
        soUnitCombo.valueProperty().addListener((obs, old, u) -> {
            // Choosing another unit replaces whatever price was typed with that unit's price.
            if (u != null) priceField.setText(CurrencyUtil.formatInput(u.getSellingPrice()));
        });

        // Starts at 1 and is reset to 1 after each add.
        TextField qtyField = new TextField("1");
        qtyField.setPrefWidth(60);
        qtyField.setPromptText(i.get("so.qty", "Qty"));
        // Numeric only: decimal quantities allowed
        qtyField.setTextFormatter(new javafx.scene.control.TextFormatter<>(change -> {
            String newText = change.getControlNewText();
            if (newText.matches("\\d*\\.?\\d*")) return change;
            return null;
        }));

        Button btnAdd = new Button("+");
        btnAdd.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-padding:4 12;-fx-background-radius:4;-fx-cursor:hand;");

        // The unit picker sits between product and price; while it is hidden and unmanaged the row
        // closes up around it.
        HBox productRow = new HBox(8, prodCombo, soUnitCombo, priceField, qtyField, btnAdd);
        productRow.setAlignment(Pos.CENTER_LEFT);

        // Items table in dialog
        ObservableList<SaleOrderItem> dialogItems = FXCollections.observableArrayList();
        // The table is bound to dialogItems, so adding or removing an entry updates the rows and,
        // through listeners below, the total and the OK button.
        TableView<SaleOrderItem> itemsTable = new TableView<>(dialogItems);
        itemsTable.setPrefHeight(180);
        itemsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<SaleOrderItem, String> colProd = new TableColumn<>(i.get("so.product", "Product"));
        colProd.setCellValueFactory(new PropertyValueFactory<>("productName"));
        colProd.setPrefWidth(180);

        TableColumn<SaleOrderItem, Double> colQty = new TableColumn<>(i.get("so.qty", "Qty"));
        // qtyOrdered is shown unformatted, while price and subtotal use currency formatting.
        colQty.setCellValueFactory(new PropertyValueFactory<>("qtyOrdered"));
        colQty.setPrefWidth(60);

        TableColumn<SaleOrderItem, Double> colPrice = new TableColumn<>(i.get("so.price", "Price"));
        colPrice.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        colPrice.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : CurrencyUtil.format(item));
            }
        });
        colPrice.setPrefWidth(80);

        TableColumn<SaleOrderItem, Double> colSub = new TableColumn<>(i.get("so.subtotal", "Subtotal"));
        colSub.setCellValueFactory(new PropertyValueFactory<>("subtotal"));
        colSub.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : CurrencyUtil.format(item));
            }
        });
        colSub.setPrefWidth(80);

        // No cell value factory, so item is always null; only the empty flag matters.
        TableColumn<SaleOrderItem, Void> colDel = new TableColumn<>("");
        colDel.setPrefWidth(40);
        colDel.setCellFactory(c -> new TableCell<>() {
            private final Button btn = new Button("X");
            { btn.setStyle("-fx-background-color:#E74C3C;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:2 6;-fx-cursor:hand;"); }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) { setGraphic(null); return; }
                // The handler reads getIndex at click time, so it removes the row this cell shows
                // now, even after earlier rows were deleted and cells shifted.
                btn.setOnAction(e -> dialogItems.remove(getIndex()));
                setGraphic(btn);
            }
        });

        itemsTable.getColumns().addAll(colProd, colQty, colPrice, colSub, colDel);

        Label totalLabel = new Label(i.get("so.total", "Total") + ": 0");
        totalLabel.setStyle("-fx-font-size:14px;-fx-font-weight:bold;-fx-padding:4 0;");

        // Sums the stored subtotals of all lines; for example, lines of 2 × 40 and 1.5 × 10 give
        // 95.
        Runnable updateTotal = () -> {
            double t = dialogItems.stream().mapToDouble(SaleOrderItem::getSubtotal).sum();
            totalLabel.setText(i.get("so.total", "Total") + ": " + CurrencyUtil.format(t));
        };

        btnAdd.setOnAction(e -> {
            Product p = prodCombo.getValue();
            // showAlert is deferred with runLater, so each check queues its message and the
            // handler returns at once without adding.
            if (p == null) { showAlert("Please select a product."); return; }

            String qtyText = qtyField.getText().trim();
            if (qtyText.isEmpty()) { showAlert("Please enter a quantity."); return; }
            double qty;
            // Parsing is still checked even though the formatter limits characters: text such as
            // "." passes the formatter but not Double.parseDouble.
            try { qty = Double.parseDouble(qtyText); } catch (Exception ex) { showAlert("Invalid quantity."); return; }
            // Zero is rejected as well; the formatter already blocks a minus sign, so this mainly
            // catches inputs like "0" and "0.0".
            if (qty <= 0) { showAlert("Quantity must be greater than 0."); return; }

            String priceText = priceField.getText().trim();
            double price;
            // An empty price falls back to the product's own selling price, not the selected
            // unit's.
            if (priceText.isEmpty()) {
                price = p.getSellingPrice();
            } else {
                try { price = Double.parseDouble(priceText); } catch (Exception ex) { showAlert("Invalid price."); return; }
                // A price of 0 is allowed, so free lines can be added.
                if (price < 0) { showAlert("Price cannot be negative."); return; }
            }

            // With no value in the unit picker the product's base unit is used, which may itself
            // be null.
            ProductUnit chosenSoUnit = soUnitCombo.getValue() != null ? soUnitCombo.getValue() : p.getBaseUnit();
            SaleOrderItem soi = new SaleOrderItem();
            soi.setProductId(p.getId());
            soi.setProductName(p.getNameEn());
            // The unit name comes from the chosen unit, or from the product's plain unit when
            // there is none.
            soi.setUnit(chosenSoUnit != null ? chosenSoUnit.getUnitName() : p.getUnit());
            soi.setQtyOrdered(qty);
            soi.setUnitPrice(price);
            // The subtotal is fixed at add time, e.g. qty 2.5 at price 40 stores 100; later edits
            // to the price field do not touch lines already added.
            soi.setSubtotal(qty * price);
            // The unit id is set only for a unit with a positive id; otherwise the item keeps its
            // default.
            if (chosenSoUnit != null && chosenSoUnit.getId() > 0) soi.setUnitId(chosenSoUnit.getId());
            // Without a unit the factor is 1.0, treating the quantity as base units.
            soi.setConversionFactor(chosenSoUnit != null ? chosenSoUnit.getConversionToBase() : 1.0);
            dialogItems.add(soi);
            // The form resets for the next line: product and editor cleared, price emptied,
            // quantity back to 1, unit picker emptied and hidden, and focus returned to the
            // product search.
            prodCombo.setValue(null);
            prodCombo.getEditor().clear();
            priceField.clear(); qtyField.setText("1");
            soUnitCombo.getItems().clear(); soUnitCombo.setValue(null);
            soUnitCombo.setVisible(false); soUnitCombo.setManaged(false);
            prodCombo.requestFocus();
            // The list listener below also refreshes the total, so removals via the X buttons
            // update it too.
            updateTotal.run();
        });

        dialogItems.addListener((javafx.collections.ListChangeListener<SaleOrderItem>) c -> updateTotal.run());

        // Floating section card style
        String soSecStyle = "-fx-background-color:white;-fx-background-radius:10;" +
                "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;" +
                "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        Label soHeaderLbl = new Label("Order Details");
        soHeaderLbl.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;" +
                "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        soHeaderLbl.setMaxWidth(Double.MAX_VALUE);
        VBox headerCard = new VBox(8, soHeaderLbl, header);
        headerCard.setStyle(soSecStyle);

        Label soItemsLbl = new Label("Add Products");
        soItemsLbl.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;" +
                "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        soItemsLbl.setMaxWidth(Double.MAX_VALUE);
        VBox itemsCard = new VBox(8, soItemsLbl, productRow, itemsTable, totalLabel);
        itemsCard.setStyle(soSecStyle);

        VBox content = new VBox(12, headerCard, itemsCard);
        content.setPadding(new javafx.geometry.Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");
        // Content sits in a ScrollPane fitted to width, so a long item list scrolls vertically
        // instead of stretching the layout sideways.
        ScrollPane soScroll = new ScrollPane(content);
        soScroll.setFitToWidth(true);
        soScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(soScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        // Gradient save button
        Button soOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        soOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);" +
                "-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;" +
                "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // The same OK button node is looked up again as a plain Node for enabling and disabling.
        final javafx.scene.Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);

        // Disable save until customer + at least 1 item
        Runnable validateForm = () -> {
            // A customer counts only with a positive id, and at least one line is required.
            boolean valid = custCombo.getValue() != null && custCombo.getValue().getId() > 0
                    && !dialogItems.isEmpty();
            okButton.setDisable(!valid);
        };
        // Starts disabled because the form opens with no customer and no lines; the two listeners
        // below check again after each customer or line change.
        okButton.setDisable(true);
        custCombo.valueProperty().addListener((obs, o, n) -> validateForm.run());
        dialogItems.addListener((javafx.collections.ListChangeListener<Object>) c -> validateForm.run());
        dialog.setResultConverter(btn -> {
            // Any button but OK gives null, which showAndWait turns into an empty Optional, so
            // nothing is saved.
            if (btn != ButtonType.OK) return null;
            Customer cust = custCombo.getValue();
            // The same checks as validateForm are repeated here, so an invalid form still yields
            // no order.
            if (cust == null || cust.getId() <= 0) return null;
            if (dialogItems.isEmpty()) return null;

            SaleOrder so = new SaleOrder();
            so.setCustomerId(cust.getId());
            so.setCustomerName(cust.getName());
            // The order date is local time in yyyy-MM-dd HH:mm:ss, while the expected date uses
            // LocalDate's yyyy-MM-dd.
            so.setOrderDate(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            if (expectedPicker.getValue() != null) so.setExpectedDate(expectedPicker.getValue().toString());
            so.setNotes(notesArea.getText());
            // The header total is the sum of line subtotals, matching the total label shown in the
            // dialog.
            so.setTotalAmount(dialogItems.stream().mapToDouble(SaleOrderItem::getSubtotal).sum());
            so.setCreatedBy(SessionManager.getInstance().getCurrentUser().getId());
            // Lines go into a new ArrayList so the order does not hold the dialog's observable
            // list.
            so.setItems(new ArrayList<>(dialogItems));
            return so;
        });

        Optional<SaleOrder> result = dialog.showAndWait();
        result.ifPresent(so -> {
            // save returns an id; only a positive id leads to the success message and a reload,
            // and the message reads the SO number back from the same object.
            int id = saleOrderService.save(so);
            if (id > 0) {
                showAlert(Alert.AlertType.INFORMATION,
                        I18n.getInstance().get("so.saved", "Sale order saved successfully") +
                        " — " + so.getSoNumber());
                // The reload keeps the current date range and status filter.
                load();
            }
        });
    }

    // ── Sell Order → POS ──────────────────────────────

    private void sellOrder(SaleOrder so) {
        // The order is loaded again by id and its items are taken from that copy; a missing order
        // or one without items stops here.
        SaleOrder full = saleOrderService.findById(so.getId());
        if (full == null || full.getItems() == null || full.getItems().isEmpty()) {
            showAlert("Sale order has no items."); return;
        }
        // If the customer cannot be found, the session's pending customer is left as it was, since
        // it is set only when non-null.
        Customer cust = customerService.findById(full.getCustomerId());
        List<SaleItem> cartItems = new ArrayList<>();
        for (SaleOrderItem soi : full.getItems()) {
            Product p = productService.findProductById(soi.getProductId());
            // Lines whose product no longer loads are skipped without notice; an alert is shown
            // only when none remain.
            if (p == null) continue;
            SaleItem si = new SaleItem(p, soi.getQtyOrdered());
            // The line keeps the unit it was ordered in, so stock is taken in base units.
            if (soi.getUnit() != null) si.setUnit(soi.getUnit());
            si.setUnitId(soi.getUnitId());
            si.setConversionFactor(soi.getConversionFactor());
            si.setUnitPrice(soi.getUnitPrice());
            // The ordered price is set and flagged as a custom override before recalc, so the cart
            // line is recomputed with the ordered unit, factor and price already in place.
            si.setCustomPriceOverride(true);
            si.recalc();
            cartItems.add(si);
        }
        if (cartItems.isEmpty()) { showAlert("No valid products found in this order."); return; }

        // Customer, cart lines and the order id are left in the session for the sales screen to
        // pick up; this method does not change the order's status.
        SessionManager sm = SessionManager.getInstance();
        if (cust != null) sm.setPendingCustomer(cust);
        sm.setPendingCartItems(cartItems);
        sm.setPendingSaleOrderId(full.getId());
        Object mlc = sm.getMainLayoutController();
        // Navigation happens only when the session holds a MainLayoutController; otherwise the
        // data stays pending and the screen does not change.
        if (mlc instanceof MainLayoutController main) {
            main.navigateTo("Sales.fxml");
        }
    }

    // ── Cancel Order ──────────────────────────────────

    private void cancelOrder(SaleOrder so) {
        I18n i = I18n.getInstance();
        // Confirmation uses Yes and No; choosing No or closing the alert leaves the order
        // unchanged.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                i.get("so.confirmCancel", "Cancel this sale order?"),
                ButtonType.YES, ButtonType.NO);
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                // Cancel is reachable only from PENDING rows, because the actions column shows
                // this button for no other status.
                saleOrderService.cancel(so.getId());
                showAlert(Alert.AlertType.INFORMATION, i.get("so.cancelled.msg", "Sale order cancelled"));
                load();
            }
        });
    }

    // ── Delete Order ──────────────────────────────────

    private void deleteOrder(SaleOrder so) {
        I18n i = I18n.getInstance();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                i.get("so.confirmDelete", "Delete this sale order? This cannot be undone."),
                ButtonType.YES, ButtonType.NO);
        confirm.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.YES) {
                // Like cancel, delete is offered only on PENDING rows; the reload then drops the
                // row from the table.
                saleOrderService.delete(so.getId());
                showAlert(Alert.AlertType.INFORMATION, i.get("so.deleted.msg", "Sale order deleted"));
                load();
            }
        });
    }

    // ── View Order ────────────────────────────────────

    private void viewOrder(SaleOrder so) {
        // Loads the full order by id to get its items; if it is not found, no dialog opens.
        SaleOrder full = saleOrderService.findById(so.getId());
        if (full == null) return;
        I18n i = I18n.getInstance();

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(i.get("so.view", "View") + " — " + full.getSoNumber());
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().setPrefWidth(550);

        GridPane info = new GridPane();
        info.setHgap(10); info.setVgap(6);
        // row counts GridPane rows, and each row++ moves on only after a label and its value are
        // placed, so skipped optional rows leave no gaps.
        int row = 0;
        info.add(new Label(i.get("so.soNumber", "SO #") + ":"), 0, row);
        info.add(new Label(full.getSoNumber()), 1, row++);
        info.add(new Label(i.get("so.customer", "Customer") + ":"), 0, row);
        info.add(new Label(full.getCustomerName()), 1, row++);
        info.add(new Label(i.get("so.orderDate", "Order Date") + ":"), 0, row);
        info.add(new Label(full.getOrderDate()), 1, row++);
        // The expected date and notes rows appear only when present; blank notes count as absent.
        if (full.getExpectedDate() != null) {
            info.add(new Label(i.get("so.expectedDate", "Expected Date") + ":"), 0, row);
            info.add(new Label(full.getExpectedDate()), 1, row++);
        }
        info.add(new Label(i.get("so.status", "Status") + ":"), 0, row);
        Label statusLbl = new Label(full.getStatus());
        // Uses the same status colours as the main table's status column.
        String color = switch (full.getStatus()) {
            case "PENDING" -> "#E67E22"; case "SOLD" -> "#27AE60"; case "CANCELLED" -> "#E74C3C"; default -> "#333";
        };
        statusLbl.setStyle("-fx-text-fill:" + color + ";-fx-font-weight:bold;");
        info.add(statusLbl, 1, row++);
        info.add(new Label(i.get("so.total", "Total") + ":"), 0, row);
        info.add(new Label(CurrencyUtil.format(full.getTotalAmount())), 1, row++);
        if (full.getNotes() != null && !full.getNotes().isBlank()) {
            info.add(new Label(i.get("so.notes", "Notes") + ":"), 0, row);
            info.add(new Label(full.getNotes()), 1, row++);
        }

        // A read-only list of the lines, with no delete column and no editing.
        TableView<SaleOrderItem> itemsTable = new TableView<>();
        itemsTable.setPrefHeight(160);
        itemsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Null items give an empty table instead of an error.
        if (full.getItems() != null) itemsTable.getItems().addAll(full.getItems());
        TableColumn<SaleOrderItem, String> cProd = new TableColumn<>(i.get("so.product", "Product"));
        cProd.setCellValueFactory(new PropertyValueFactory<>("productName"));
        TableColumn<SaleOrderItem, Double> cQty = new TableColumn<>(i.get("so.qty", "Qty"));
        cQty.setCellValueFactory(new PropertyValueFactory<>("qtyOrdered"));
        TableColumn<SaleOrderItem, Double> cPrice = new TableColumn<>(i.get("so.price", "Price"));
        cPrice.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        cPrice.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : CurrencyUtil.format(item));
            }
        });
        TableColumn<SaleOrderItem, Double> cSub = new TableColumn<>(i.get("so.subtotal", "Subtotal"));
        cSub.setCellValueFactory(new PropertyValueFactory<>("subtotal"));
        cSub.setCellFactory(c -> new TableCell<>() {
            @Override protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : CurrencyUtil.format(item));
            }
        });
        itemsTable.getColumns().addAll(cProd, cQty, cPrice, cSub);

        // Floating section cards
        String voSecStyle = "-fx-background-color:white;-fx-background-radius:10;" +
                "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;" +
                "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        Label voInfoHeader = new Label("Order Info");
        voInfoHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;" +
                "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        voInfoHeader.setMaxWidth(Double.MAX_VALUE);
        VBox infoCard = new VBox(8, voInfoHeader, info);
        infoCard.setStyle(voSecStyle);

        Label voItemsHeader = new Label("Items");
        voItemsHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;" +
                "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        voItemsHeader.setMaxWidth(Double.MAX_VALUE);
        VBox voItemsCard = new VBox(8, voItemsHeader, itemsTable);
        voItemsCard.setStyle(voSecStyle);

        VBox content = new VBox(12, infoCard, voItemsCard);
        content.setPadding(new javafx.geometry.Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");
        ScrollPane voScroll = new ScrollPane(content);
        voScroll.setFitToWidth(true);
        voScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(voScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        // Blocks until closed; nothing is saved or reloaded afterwards.
        dialog.showAndWait();
    }

    /**
     * Both overloads defer the alert with runLater and return at once, so the caller keeps running
     * before the user sees the message.
     */
    private void showAlert(String msg) { Platform.runLater(() -> new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait()); }
    private void showAlert(Alert.AlertType type, String msg) { Platform.runLater(() -> new Alert(type, msg, ButtonType.OK).showAndWait()); }

    /**
     * ShortcutAware hooks: the new shortcut opens the create dialog, and refresh reloads with the
     * current range and status filter.
     */
    @Override public void onShortcutNew() { createSO(); }
    @Override public void onShortcutRefresh() { load(); }
}
