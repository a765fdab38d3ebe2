package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleExchange;
import com.bralaria.pos.model.SaleExchangeItem;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.InputValidator;
import com.bralaria.pos.util.ShortcutAware;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class SalesController implements ShortcutAware {

    // Returned by askUnderStockChoice() when a quantity exceeds available stock.
    private enum UnderStockChoice { CANCEL, BELOW_STOCK, ADVANCE }


    private final ProductService productService = new ProductService();
    private final SaleService saleService = new SaleService();
    private List<Product> allProducts;

    // --- Exchange Dialog ---

    private void exchangeSale(Sale s) {
        // Only completed sales can be exchanged; other statuses are stopped before any data is
        // loaded.
        if (!"COMPLETED".equals(s.getStatus())) {
            showAlert("Only COMPLETED sales can be exchanged."); return;
        }
        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }
        List<SaleItem> items = full.getItems();
        if (items == null || items.isEmpty()) { showAlert("No items found in sale."); return; }

        // Load already returned and exchanged quantities per sale item
        Map<Integer, Double> returnedMap = saleService.getReturnedQtyBySaleItem(full.getId());
        Map<Integer, Double> exchangedMap = saleService.getExchangedQtyBySaleItem(full.getId());

        final String walkin = walkinLabel();
        String custDisplay = full.getCustomerName() != null ? full.getCustomerName() : walkin;
        // A sale with no customer is treated as walk-in with id 0, which disables the ledger entry
        // and enforces full cash payment.
        int custId = full.getCustomerId() != null ? full.getCustomerId() : 0;

        // Shared card style used across all 4 sections
        final String exSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
            + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        Dialog<SaleExchange> dialog = new Dialog<>();
        dialog.setTitle("Exchange \u2014 " + full.getSaleNumber());
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Process Exchange");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#F39C12,#E67E22);"
            + "-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;"
            + "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Sale info header with ledger note
        Label saleHeader = new Label("Sale: " + full.getSaleNumber()
            + "  |  Customer: " + custDisplay + "  |  Total: " + CurrencyUtil.format(full.getGrandTotal()));
        saleHeader.setStyle("-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-font-weight:bold;");
        Label ledgerHint = new Label(custId > 0
            ? "Customer ledger will be updated with difference amount."
            : "No ledger entry (" + walkin.toLowerCase() + " sale).");
        ledgerHint.setStyle("-fx-font-size:10px;-fx-text-fill:#7f8c8d;");

        // Returned items grid
        Label returnHeader = new Label("Items to Return");
        returnHeader.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
        GridPane returnGrid = new GridPane();
        returnGrid.setHgap(10); returnGrid.setVgap(6); returnGrid.setPadding(new Insets(4, 0, 4, 0));

        String[] retHeaders = {"Product", "Sold", "Ret/Ex", "Return Qty", "Rate", "Subtotal"};
        for (int col = 0; col < retHeaders.length; col++) {
            Label h = new Label(retHeaders[col]); h.setStyle("-fx-font-weight:bold;-fx-font-size:11px;");
            returnGrid.add(h, col, 0);
        }

        List<Spinner<Double>> retSpinners = new ArrayList<>();
        List<TextField> retRateFields = new ArrayList<>();
        List<Label> retSubLabels = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            SaleItem item = items.get(i);
            double returned = returnedMap.getOrDefault(item.getId(), 0.0);
            double exchanged = exchangedMap.getOrDefault(item.getId(), 0.0);
            // Remaining returnable quantity is what was sold minus what earlier returns and
            // exchanges already took back, e.g. 5 sold, 1 returned, 2 exchanged leaves 3.
            double maxReturn = item.getQty() - returned - exchanged;

            Label nameLabel = new Label(item.getProductName()); nameLabel.setMaxWidth(160);
            Label soldLabel = new Label(fmtQty(item.getQty()));
            Label retLabel = new Label(fmtQty(returned + exchanged));
            if (returned + exchanged > 0) retLabel.setStyle("-fx-text-fill:#e67e22;-fx-font-weight:bold;");

            // The upper bound is clamped to 0 so a row that is over-returned still builds a valid
            // spinner instead of one with max below min.
            Spinner<Double> spinner = new Spinner<>(0.0, Math.max(0, maxReturn), 0.0, 1.0);
            spinner.setEditable(true); spinner.setPrefWidth(70);
            // Rows with nothing left to return are disabled; 0.001 absorbs floating-point residue
            // from fractional quantities.
            spinner.setDisable(maxReturn < 0.001);

            TextField rateField = new TextField(String.format("%.0f", item.getUnitPrice()));
            rateField.setPrefWidth(75); rateField.setStyle("-fx-font-size:11px;");
            rateField.setTextFormatter(InputValidator.numericFormatter());
            if (maxReturn < 0.001) rateField.setDisable(true);

            Label subLabel = new Label("0"); subLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
            subLabel.setPrefWidth(70);

            retSpinners.add(spinner); retRateFields.add(rateField); retSubLabels.add(subLabel);

            returnGrid.add(nameLabel, 0, i + 1);
            returnGrid.add(soldLabel, 1, i + 1);
            returnGrid.add(retLabel, 2, i + 1);
            returnGrid.add(spinner, 3, i + 1);
            returnGrid.add(rateField, 4, i + 1);
            returnGrid.add(subLabel, 5, i + 1);
        }

        // New items list
        Label newHeader = new Label("New Items (Exchange With)");
        newHeader.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#27ae60;");

        ObservableList<SaleExchangeItem> newItemsList = FXCollections.observableArrayList();
        TableView<SaleExchangeItem> newItemsTable = new TableView<>(newItemsList);
        newItemsTable.setPrefHeight(150);
        newItemsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        newItemsTable.setPlaceholder(new Label("Add new items for exchange"));
        newItemsTable.getSelectionModel().clearSelection();

        TableColumn<SaleExchangeItem, String> niColName = new TableColumn<>("Product");
        niColName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getProductName()));
        TableColumn<SaleExchangeItem, String> niColQty = new TableColumn<>("Qty");
        niColQty.setCellValueFactory(d -> new SimpleStringProperty(fmtQty(d.getValue().getQty())));
        niColQty.setPrefWidth(50);
        TableColumn<SaleExchangeItem, String> niColUnit = new TableColumn<>("Unit");
        niColUnit.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getUnit()));
        niColUnit.setPrefWidth(50);
        TableColumn<SaleExchangeItem, String> niColRate = new TableColumn<>("Rate");
        niColRate.setCellValueFactory(d -> new SimpleStringProperty(CurrencyUtil.format(d.getValue().getUnitPrice())));
        niColRate.setPrefWidth(70);
        TableColumn<SaleExchangeItem, String> niColSub = new TableColumn<>("Subtotal");
        niColSub.setCellValueFactory(d -> new SimpleStringProperty(CurrencyUtil.format(d.getValue().getSubtotal())));
        niColSub.setPrefWidth(70);
        TableColumn<SaleExchangeItem, String> niColRemove = new TableColumn<>("");
        niColRemove.setPrefWidth(50);
        niColRemove.setCellFactory(c -> new TableCell<>() {
            private final Button removeBtn = new Button("X");
            { removeBtn.setStyle("-fx-font-size:10px;-fx-text-fill:#e74c3c;-fx-padding:2 6;"); }
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty) { setGraphic(null); return; }
                // The handler is reassigned on every update because cells are reused, so getIndex
                // must be read at click time for the row now shown.
                removeBtn.setOnAction(e -> {
                    // Selection is cleared before removal so the table does not keep a selection
                    // pointing at a shifted or removed row.
                    newItemsTable.getSelectionModel().clearSelection();
                    newItemsList.remove(getIndex());
                });
                setGraphic(removeBtn);
            }
        });
        newItemsTable.getColumns().addAll(niColName, niColQty, niColUnit, niColRate, niColSub, niColRemove);

        // Add new item row with a searchable product combo
        ComboBox<Product> newProductCombo = new ComboBox<>();
        newProductCombo.setEditable(true);
        newProductCombo.setPromptText("Search product...");
        newProductCombo.setPrefWidth(180);
        newProductCombo.setStyle("-fx-font-size:11px;");
        // The controller's cached product list is preferred; the service is queried only when it
        // has not been loaded.
        List<Product> activeProducts = allProducts != null ? allProducts : productService.findActiveProducts();
        newProductCombo.getItems().setAll(activeProducts);
        newProductCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Product p) { return p == null ? "" : p.getNameEn() + " (" + fmtQty(p.getStockQty()) + ")"; }
            @Override public Product fromString(String s) {
                // Parsing only succeeds for text that matches a product's display string exactly,
                // including its stock suffix; other typed text yields null.
                return activeProducts.stream().filter(p -> toString(p).equals(s)).findFirst().orElse(null);
            }
        });
        final Product[] lastSelectedProduct = {null};
        final boolean[] newRestoring = {false};
        newProductCombo.valueProperty().addListener((obs, o, n) -> {
            if (n != null) lastSelectedProduct[0] = n;
        });
        newProductCombo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            // The flag stops the list resets below from triggering this listener again and
            // refiltering while the items are being replaced.
            if (newRestoring[0]) return;
            Product current = newProductCombo.getValue();
            // Text that exactly matches the converter output of the current value came from a
            // selection, not typing, so no filtering is needed.
            if (current != null && newProductCombo.getConverter().toString(current).equals(newVal)) return;
            // Deferred because changing the combo's items while its editor text is still changing
            // can disturb the editor and selection.
            Platform.runLater(() -> {
                if (newRestoring[0]) return;
                String lower = newVal == null ? "" : newVal.trim().toLowerCase();
                List<Product> filtered = lower.isEmpty() ? activeProducts
                    : activeProducts.stream().filter(p ->
                        p.getNameEn().toLowerCase().contains(lower)
                        || (p.getProductCode() != null && p.getProductCode().toLowerCase().contains(lower))
                        || (p.getSku() != null && p.getSku().toLowerCase().contains(lower))).toList();
                newRestoring[0] = true;
                newProductCombo.getItems().setAll(filtered);
                newRestoring[0] = false;
                // Opening the popup only while focused and typing avoids it appearing when text is
                // set programmatically or the field is empty.
                if (!filtered.isEmpty() && !lower.isEmpty() && newProductCombo.isFocused() && !newProductCombo.isShowing())
                    newProductCombo.show();
            });
        });
        newProductCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // On focus loss the full list and the last chosen product are restored, so a
            // half-typed filter does not leave the combo without a value.
            if (!isFocused && lastSelectedProduct[0] != null) {
                newRestoring[0] = true;
                newProductCombo.getItems().setAll(activeProducts);
                newProductCombo.setValue(lastSelectedProduct[0]);
                newProductCombo.getEditor().setText(newProductCombo.getConverter().toString(lastSelectedProduct[0]));
                newRestoring[0] = false;
            }
        });
        TextField newQtyField = new TextField("1"); newQtyField.setPrefWidth(50); newQtyField.setStyle("-fx-font-size:11px;");
        newQtyField.setTextFormatter(InputValidator.numericFormatter());
        TextField newRateField = new TextField(); newRateField.setPrefWidth(75); newRateField.setPromptText("Rate");
        newRateField.setStyle("-fx-font-size:11px;"); newRateField.setTextFormatter(InputValidator.numericFormatter());

        // Auto-fill rate when new product is selected
        newProductCombo.setOnAction(e -> {
            Product p = newProductCombo.getValue();
            if (p != null) newRateField.setText(String.format("%.0f", p.getSellingPrice()));
        });

        Button addNewBtn = new Button("Add");
        addNewBtn.setStyle("-fx-font-size:11px;-fx-background-color:#27ae60;-fx-text-fill:white;-fx-background-radius:4;");
        HBox addRow = new HBox(6, newProductCombo, newQtyField, newRateField, addNewBtn);
        addRow.setAlignment(Pos.CENTER_LEFT);

        // Totals + payment section styled card added to content below
        Label retTotalLabel = new Label("Returned: 0");
        retTotalLabel.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
        Label newTotalLabel = new Label("New Items: 0");
        newTotalLabel.setStyle("-fx-font-size:13px;-fx-font-weight:bold;-fx-text-fill:#27ae60;");
        Label diffLabel = new Label("Difference: 0");
        diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;");

        ComboBox<String> exPaymentCombo = new ComboBox<>();
        exPaymentCombo.getItems().addAll("CASH", "CREDIT");
        exPaymentCombo.setValue("CASH");
        exPaymentCombo.setPrefWidth(100);
        exPaymentCombo.setStyle("-fx-font-size:11px;");
        Label payLabel = new Label("Payment:");
        payLabel.setStyle("-fx-font-size:11px;");
        TextField exAmountPaid = new TextField();
        exAmountPaid.setPromptText("Amount paid");
        exAmountPaid.setPrefWidth(100);
        exAmountPaid.setStyle("-fx-font-size:11px;");
        exAmountPaid.setTextFormatter(InputValidator.numericFormatter());
        HBox paymentRow = new HBox(8, payLabel, exPaymentCombo, exAmountPaid);
        paymentRow.setAlignment(Pos.CENTER_LEFT);
        paymentRow.setVisible(false);
        paymentRow.setManaged(false);

        // Recalculate totals
        Runnable updateTotals = () -> {
            double retTotal = 0;
            for (int i = 0; i < items.size(); i++) {
                double qty = retSpinners.get(i).getValue();
                double rate;
                // Commas are stripped so grouped input such as 1,250 parses; any unparseable rate
                // counts as 0 for the running total.
                try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                catch (Exception ex) { rate = 0; }
                double sub = qty * rate;
                retSubLabels.get(i).setText(sub > 0 ? CurrencyUtil.format(sub) : "0");
                retTotal += sub;
            }
            double nTotal = newItemsList.stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
            double diff = nTotal - retTotal;
            retTotalLabel.setText("Returned: " + CurrencyUtil.format(retTotal));
            newTotalLabel.setText("New Items: " + CurrencyUtil.format(nTotal));

            // Differences within half a cent count as even to avoid showing a balance due to
            // floating-point error.
            if (diff > 0.005) {
                diffLabel.setText("Customer Pays: " + CurrencyUtil.format(diff));
                diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");
                paymentRow.setVisible(true); paymentRow.setManaged(true);
                // The amount paid is prefilled with the whole difference, rounded to a whole
                // number, and is overwritten on every recalculation.
                exAmountPaid.setText(String.format("%.0f", diff));
            } else if (diff < -0.005) {
                diffLabel.setText("Customer Credit: " + CurrencyUtil.format(Math.abs(diff)));
                diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#2980b9;");
                // A net credit to the customer hides the payment row, so payment method and amount
                // only matter when the customer owes money.
                paymentRow.setVisible(false); paymentRow.setManaged(false);
            } else {
                diffLabel.setText("Even Exchange");
                diffLabel.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#27ae60;");
                paymentRow.setVisible(false); paymentRow.setManaged(false);
            }
        };

        for (int i = 0; i < items.size(); i++) {
            retSpinners.get(i).valueProperty().addListener((obs, o, n) -> updateTotals.run());
            retRateFields.get(i).textProperty().addListener((obs, o, n) -> updateTotals.run());
        }
        newItemsList.addListener((ListChangeListener<Object>) c -> updateTotals.run());

        // Add new item action
        addNewBtn.setOnAction(e -> {
            Product p = newProductCombo.getValue();
            if (p == null) { showAlert("Select a product."); return; }
            double qty;
            try { qty = Double.parseDouble(newQtyField.getText().trim().replace(",", "")); }
            catch (Exception ex) { showAlert("Invalid quantity."); return; }
            if (qty <= 0) { showAlert("Quantity must be > 0."); return; }

            // A new item that exceeds stock may only be sold below stock when
            // negative-stock sales are enabled and the user confirms it.
            boolean exchangeBelowStock = false;
            // Exceeding stock is refused outright unless negative-stock sales are enabled; even
            // then the user must confirm, and the item is flagged as sold below stock.
            if (qty > p.getStockQty()) {
                boolean allowed = AppConfig.getInstance().isNegativeStockSaleEnabled();
                if (!allowed) {
                    showAlert("Insufficient stock. Available: " + fmtQty(p.getStockQty())); return;
                }
                UnderStockChoice choice = askUnderStockChoice(p, qty, p.getUnit(), 1, false);
                if (choice == UnderStockChoice.CANCEL) return;
                exchangeBelowStock = true;
            }
            double rate;
            try { rate = Double.parseDouble(newRateField.getText().trim().replace(",", "")); }
            catch (Exception ex) { showAlert("Invalid rate."); return; }
            if (rate <= 0) { showAlert("Rate must be > 0."); return; }

            SaleExchangeItem ni = new SaleExchangeItem();
            ni.setItemType("NEW");
            ni.setProductId(p.getId());
            ni.setProductName(p.getNameEn());
            ni.setUnit(p.getUnit());
            ni.setQty(qty);
            ni.setUnitPrice(rate);
            ni.setPurchasePrice(p.getPurchasePrice());
            ni.setSubtotal(qty * rate);
            if (exchangeBelowStock) ni.setSoldBelowStock(true);
            newItemsList.add(ni);

            newProductCombo.setValue(null);
            newProductCombo.getEditor().clear();
            newProductCombo.getItems().setAll(activeProducts);
            newQtyField.setText("1");
            newRateField.clear();
        });

        // ===============================================================
        // DIALOG LAYOUT — 4 sections, card design
        // ===============================================================

        // Reason & notes
        ComboBox<String> reasonCombo = new ComboBox<>();
        reasonCombo.getItems().addAll("Product Exchange", "Size/Variant Change",
            "Damaged/Defective", "Customer Preference", "Other");
        reasonCombo.setEditable(true);
        reasonCombo.setPromptText("Select or type reason...");
        reasonCombo.setPrefWidth(300);
        TextField notesField = new TextField();
        notesField.setPromptText("Additional notes (optional)");

        // Build 4 sections as separate cards
        VBox exInfoCard = new VBox(6, saleHeader, ledgerHint); exInfoCard.setStyle(exSecStyle);

        Label retSecHeader = new Label("Items to Return");
        retSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#E74C3C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        retSecHeader.setMaxWidth(Double.MAX_VALUE);
        VBox returnCard = new VBox(8, retSecHeader, returnGrid);
        returnCard.setStyle(exSecStyle);

        Label newSecHeader = new Label("New Items (Exchange With)");
        newSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#27AE60;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        newSecHeader.setMaxWidth(Double.MAX_VALUE);
        VBox newItemsCard = new VBox(8, newSecHeader, addRow, newItemsTable);
        newItemsCard.setStyle(exSecStyle);

        Label sumSecHeader = new Label("Summary & Payment");
        sumSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        sumSecHeader.setMaxWidth(Double.MAX_VALUE);
        VBox summaryCard = new VBox(8, sumSecHeader, retTotalLabel, newTotalLabel, diffLabel,
            paymentRow, reasonCombo, notesField);
        summaryCard.setStyle(exSecStyle);

        VBox content = new VBox(12, exInfoCard, returnCard, newItemsCard, summaryCard);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(550);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(700);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // Validation
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            // The OK button is filtered rather than validated in the result converter so that
            // consuming the event keeps the dialog open with all entered values intact.
            boolean hasReturn = retSpinners.stream().anyMatch(sp -> sp.getValue() > 0.001);
            if (!hasReturn) { showAlert("Select at least one item to return."); event.consume(); return; }
            if (newItemsList.isEmpty()) { showAlert("Add at least one new item for exchange."); event.consume(); return; }
            String reason = reasonCombo.getValue();
            if (reason == null || reason.trim().isEmpty()) { showAlert("Please enter a reason."); event.consume(); return; }
            // Validate return rates
            for (int i = 0; i < items.size(); i++) {
                if (retSpinners.get(i).getValue() > 0.001) {
                    double rate;
                    try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = 0; }
                    // A selected return row must have a positive rate; unparseable text counts as
                    // 0 and is rejected here, so the result converter's fallback to the unit price
                    // is reached only if the text changes after validation.
                    if (rate <= 0) { showAlert("Rate for '" + items.get(i).getProductName() + "' must be > 0."); event.consume(); return; }
                }
            }
            // Walk-in: must pay full if customer pays
            {
                double retTotal = 0;
                for (int i = 0; i < items.size(); i++) {
                    double qty = retSpinners.get(i).getValue();
                    double rate;
                    try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = 0; }
                    retTotal += qty * rate;
                }
                double nTotal = newItemsList.stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
                double diff = nTotal - retTotal;
                // Recomputed here instead of read from the labels so the check uses the current
                // field values even if a listener has not yet fired.
                if (diff > 0.005 && "CASH".equals(exPaymentCombo.getValue())) {
                    double paid;
                    try { paid = Double.parseDouble(exAmountPaid.getText().trim().replace(",", "")); }
                    catch (Exception ex) { paid = 0; }
                    // Only walk-in sales (customer id 0) are held to full cash payment; a known
                    // customer may underpay because the remainder goes to their ledger.
                    if (paid < diff - 0.005 && custId <= 0) {
                        showAlert("Walk-in customer must pay full amount: " + CurrencyUtil.format(diff));
                        event.consume();
                    }
                }
            }
        });

        dialog.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;

            SaleExchange exchange = new SaleExchange();
            exchange.setOriginalSaleId(full.getId());
            String reason = reasonCombo.getValue();
            exchange.setReason(reason != null ? reason.trim() : "");
            exchange.setNotes(notesField.getText().trim());

            // Add returned items
            for (int i = 0; i < items.size(); i++) {
                double qty = retSpinners.get(i).getValue();
                if (qty > 0.001) {
                    SaleItem item = items.get(i);
                    double rate;
                    try { rate = Double.parseDouble(retRateFields.get(i).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = item.getUnitPrice(); }

                    SaleExchangeItem ri = new SaleExchangeItem();
                    ri.setItemType("RETURNED");
                    ri.setSaleItemId(item.getId());
                    ri.setProductId(item.getProductId());
                    ri.setProductName(item.getProductName());
                    ri.setUnit(item.getUnit());
                    ri.setQty(qty);
                    ri.setUnitPrice(rate);
                    ri.setPurchasePrice(item.getPurchasePrice());
                    ri.setSubtotal(qty * rate);
                    exchange.getItems().add(ri);
                }
            }

            // Add new items
            exchange.getItems().addAll(newItemsList);

            // Payment
            double retTotal = exchange.getReturnedItems().stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
            double nTotal = exchange.getNewItems().stream().mapToDouble(SaleExchangeItem::getSubtotal).sum();
            double diff = nTotal - retTotal;
            exchange.setPaymentMethod(exPaymentCombo.getValue());
            // When the customer is owed money or the exchange is even, no amount paid is set on
            // the exchange.
            if (diff > 0.005) {
                double paid;
                try { paid = Double.parseDouble(exAmountPaid.getText().trim().replace(",", "")); }
                catch (Exception ex) { paid = 0; }
                // CREDIT records nothing paid, so the whole difference is left owing.
                exchange.setAmountPaid("CREDIT".equals(exPaymentCombo.getValue()) ? 0 : paid);
            }

            return exchange;
        });

        dialog.showAndWait().ifPresent(exchange -> {
            // A positive result means the exchange was saved; anything else is reported as a
            // failure and nothing is refreshed.
            int result = saleService.processExchange(exchange, full,
                SessionManager.getInstance().getCurrentUser().getId());
            if (result > 0) {
                double diff = exchange.getDifference();
                String diffStr = diff > 0.005 ? "Customer pays: " + CurrencyUtil.format(diff)
                    : diff < -0.005 ? "Customer credit: " + CurrencyUtil.format(Math.abs(diff))
                    : "Even exchange";
                showInfo("Exchange " + exchange.getExchangeNumber() + " processed. " + diffStr);
                // The sale is reloaded so the invoice shown reflects the quantities the exchange
                // just changed.
                Sale updated = saleService.findById(full.getId());
                if (updated != null) viewInvoice(updated);
                filterHistory();
            } else {
                showAlert("Failed to process exchange.");
            }
        });
    }

}
