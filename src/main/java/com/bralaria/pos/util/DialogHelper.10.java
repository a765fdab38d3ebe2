package com.bralaria.pos.util;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.StockMovementHistory;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierReturn;
import com.bralaria.pos.model.SupplierReturnItem;
import com.bralaria.pos.service.PurchaseOrderService;

import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class DialogHelper {
    public static void showEditInvoiceDetailDialog(StockMovementHistory item, PurchaseOrderDao poDao, Runnable onSave) {
        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;" +
            "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;" +
            "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Invoice Details");
        dialog.setHeaderText(null);
        Label info = new Label("Movement: " + item.getMovementType() + " — " +
            (item.getDate() != null ? item.getDate().replace("T", " ") : "") +
            "  |  Qty: " + String.format("%.2f", item.getQuantity()));
        info.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:-bk-text;");
        info.setWrapText(true);
        GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(10);
        TextField priceField = new TextField(item.getUnitPrice() != null ? String.valueOf(item.getUnitPrice()) : "");
        priceField.setTextFormatter(InputValidator.numericFormatter());
        priceField.setPromptText("Invoice/Buy Price *");
        TextField mrpField = new TextField(item.getMrp() != null ? String.valueOf(item.getMrp()) : "");
        mrpField.setTextFormatter(InputValidator.numericFormatter());
        mrpField.setPromptText("MRP");
        TextField wholesaleField = new TextField(item.getWholesalePrice() != null ? String.valueOf(item.getWholesalePrice()) : "");
        wholesaleField.setTextFormatter(InputValidator.numericFormatter());
        wholesaleField.setPromptText("Wholesale");
        TextField invoiceField = new TextField(item.getInvoiceNumber() != null ? item.getInvoiceNumber() : "");
        invoiceField.setPromptText("Invoice #");
        TextField batchField = new TextField(item.getBatchNumber() != null ? item.getBatchNumber() : "");
        batchField.setPromptText("Batch #");
        DatePicker mfgPicker = new DatePicker();
        if (item.getMfgDate() != null && !item.getMfgDate().isBlank()) {
            // Dates that do not parse as ISO yyyy-MM-dd leave the picker empty. Saving then writes
            // null for that date.
            try { mfgPicker.setValue(LocalDate.parse(item.getMfgDate())); } catch (Exception ignored) {}
        }
        DatePicker expiryPicker = new DatePicker();
        if (item.getExpiryDate() != null && !item.getExpiryDate().isBlank()) {
            try { expiryPicker.setValue(LocalDate.parse(item.getExpiryDate())); } catch (Exception ignored) {}
        }
        DateFormatUtil.applyToDatePickers(mfgPicker, expiryPicker);
        grid.add(new Label("Invoice/Buy Price *:"), 0, 0); grid.add(priceField, 1, 0);
        grid.add(new Label("MRP:"), 0, 1); grid.add(mrpField, 1, 1);
        grid.add(new Label("Wholesale:"), 0, 2); grid.add(wholesaleField, 1, 2);
        grid.add(new Label("Invoice #:"), 0, 3); grid.add(invoiceField, 1, 3);
        grid.add(new Label("Batch #:"), 0, 4); grid.add(batchField, 1, 4);
        grid.add(new Label("MFG Date:"), 0, 5); grid.add(mfgPicker, 1, 5);
        grid.add(new Label("Expiry Date:"), 0, 6); grid.add(expiryPicker, 1, 6);
        VBox infoCard = new VBox(6, info); infoCard.setStyle(secStyle);
        VBox formCard = new VBox(8, createSectionHeader("Invoice Details"), grid);
        formCard.setStyle(secStyle);
        VBox content = new VBox(12, infoCard, formCard);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        configureDialogForScreen(dialog, scroll);
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Save");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);" +
            "-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;" +
            "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        dialog.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                try {
                    // The price is required. An empty field fails parsing and is reported through
                    // the NumberFormatException branch rather than the > 0 check.
                    double price = Double.parseDouble(priceField.getText().trim());
                    // After this warning the method returns and the dialog is already closed, so
                    // the user must reopen it to correct the price.
                    if (price <= 0) { new Alert(Alert.AlertType.WARNING, "Invoice/Buy Price must be > 0").showAndWait(); return; }
                    // Blank MRP and wholesale fields are stored as null instead of zero.
                    // Non-numeric text falls through to the shared format warning.
                    Double mrp = mrpField.getText().trim().isEmpty() ? null : Double.parseDouble(mrpField.getText().trim());
                    Double wholesale = wholesaleField.getText().trim().isEmpty() ? null : Double.parseDouble(wholesaleField.getText().trim());
                    String invoice = invoiceField.getText().trim();
                    String batch = batchField.getText().trim();
                    String mfg = mfgPicker.getValue() != null ? mfgPicker.getValue().toString() : null;
                    String expiry = expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null;
                    int userId = SessionManager.getInstance().getCurrentUser().getId();
                    // Blank invoice and batch strings become null, and unset date pickers give
                    // null. A cleared field therefore clears the stored value rather than keeping
                    // the old one.
                    poDao.updatePurchaseOrderItem(item.getPoiId(), price, mrp, wholesale,
                        invoice.isEmpty() ? null : invoice, mfg, expiry,
                        batch.isEmpty() ? null : batch, userId);
                    if (onSave != null) onSave.run();
                } catch (NumberFormatException e) {
                    new Alert(Alert.AlertType.WARNING, "Invalid number format in price fields.").showAndWait();
                }
            }
        });
    }
    public static void showReturnToSupplierDialog(Product product, List<Supplier> suppliers,
            PurchaseOrderService poService, Runnable onSave) {
        // These guards run before any UI is built. Without a product or at least one supplier, the
        // dialog is never shown.
        if (product == null) { showError("Select a product first."); return; }
        if (suppliers == null || suppliers.isEmpty()) { showError("No suppliers found. Please add a supplier first."); return; }
        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;" +
            "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;" +
            "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Return to Supplier");
        dialog.setResizable(true);
        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        // The minimum widths here and on the dialog pane keep the fixed 130px label column plus
        // the growing field column readable. The scroll pane's fit-to-width stretches the content
        // to the dialog.
        content.setMinWidth(480);
        content.setStyle("-fx-background-color:-bk-bg;");
        Label productHeader = new Label(product.getNameEn() + "  (" +
            (product.getProductCode() != null ? product.getProductCode() : "") + ")");
        productHeader.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:-bk-text;");
        productHeader.setWrapText(true);
        Label stockInfo = new Label(String.format("Available Stock: %.2f %s  |  Purchase Price: %s",
            product.getStockQty(), product.getUnit() != null ? product.getUnit() : "",
            CurrencyUtil.formatMoney(product.getPurchasePrice())));
        stockInfo.setStyle("-fx-font-size:12px;-fx-text-fill:-bk-text-secondary;");
        stockInfo.setWrapText(true);
        VBox infoCard = new VBox(6, productHeader, stockInfo);
        infoCard.setStyle(secStyle);
        content.getChildren().add(infoCard);
        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);
        javafx.scene.layout.ColumnConstraints rc0 = new javafx.scene.layout.ColumnConstraints(
                130, 130, 130); rc0.setHgrow(javafx.scene.layout.Priority.NEVER);
        javafx.scene.layout.ColumnConstraints rc1 = new javafx.scene.layout.ColumnConstraints();
        rc1.setHgrow(javafx.scene.layout.Priority.ALWAYS); rc1.setFillWidth(true);
        grid.getColumnConstraints().addAll(rc0, rc1);
        int r = 0;
        ComboBox<Supplier> supplierCombo = new ComboBox<>();
        supplierCombo.setEditable(true);
        ComboSearch.allowSpaces(supplierCombo);
        supplierCombo.getItems().addAll(suppliers);
        supplierCombo.setPromptText("Select supplier...");
        supplierCombo.setMaxWidth(Double.MAX_VALUE);
        supplierCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Supplier s) { return s == null ? "" : s.getName(); }
            // Typed text resolves to a supplier only on a whole-name, case-insensitive match
            // against the full list. Partial text yields null, which the OK filter rejects.
            // Duplicate names resolve to the first one.
            @Override public Supplier fromString(String v) {
                return suppliers.stream().filter(s -> s.getName().equalsIgnoreCase(v)).findFirst().orElse(null);
            }
        });
        // Typing filters the list; on focus loss the full list and last chosen supplier are restored
        final Supplier[] liveSupp = {null};
        final boolean[] restoringSupp = {false};
        // The value listener only records non-null values. A filter that clears the selection
        // therefore does not erase the last real choice.
        supplierCombo.valueProperty().addListener((obs, old, val) -> { if (val != null) liveSupp[0] = val; });
        // Each keystroke rebuilds the item list with a case-insensitive substring match on
        // supplier names. The rebuild is deferred with runLater because changing a ComboBox's
        // items inside its own editor text listener can disturb the text being typed.
        supplierCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            if (restoringSupp[0] || text == null) return;
            Supplier sel = supplierCombo.getValue();
            // Setting a value writes that supplier's name into the editor. That fires this
            // listener, so an exact name match means no filtering is done and the full list stays.
            if (sel != null && sel.getName().equals(text)) return;
            Platform.runLater(() -> {
                // The focus-loss restore may have started between the keystroke and this deferred
                // run. Checking the flag again keeps a stale filter from overwriting the restored
                // full list.
                if (restoringSupp[0]) return;
                supplierCombo.getItems().setAll(suppliers.stream()
                    .filter(s -> s.getName().toLowerCase().contains(text.toLowerCase())).toList());
                if (!supplierCombo.isShowing() && !text.isBlank()) supplierCombo.show();
            });
        });
        supplierCombo.focusedProperty().addListener((obs, was, now) -> {
            // On focus loss the complete list is put back and the last non-null selection is
            // reapplied. The flag stops the editor text writes from re-triggering filtering. If
            // nothing was ever chosen, the typed text stays and the value may remain null.
            if (!now) { restoringSupp[0] = true; supplierCombo.getItems().setAll(suppliers);
                if (liveSupp[0] != null) { supplierCombo.setValue(liveSupp[0]);
                    supplierCombo.getEditor().setText(supplierCombo.getConverter().toString(liveSupp[0])); }
                restoringSupp[0] = false; }
        });
        grid.add(formLabel("Supplier *:"), 0, r); grid.add(supplierCombo, 1, r++);
        TextField qtyField = new TextField(); qtyField.setTextFormatter(InputValidator.numericFormatter());
        qtyField.setPromptText("Qty to return *"); qtyField.setMaxWidth(Double.MAX_VALUE);
        grid.add(formLabel("Return Qty *:"), 0, r); grid.add(qtyField, 1, r++);
        // A purchase price of zero or less pre-fills "0". The rate check then forces the user to
        // enter a positive rate before saving.
        AmountField rateField = new AmountField(product.getPurchasePrice() > 0 ? CurrencyUtil.formatInput(product.getPurchasePrice()) : "0");
        rateField.setMaxWidth(Double.MAX_VALUE); grid.add(formLabel("Return Rate *:"), 0, r); grid.add(rateField, 1, r++);
        Label totalLabel = new Label("0"); totalLabel.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:-bk-danger;");
        grid.add(formLabel("Total Amount:"), 0, r); grid.add(totalLabel, 1, r++);
        // The total is recomputed on every edit of quantity or rate. For example, qty 2.5 at rate
        // 40 shows 100 formatted as money, and an unparsable qty counts as zero in the display.
        Runnable updateTotal = () -> { double qty = parseDbl(qtyField.getText()); double rate = rateField.getValue(); totalLabel.setText(CurrencyUtil.formatMoney(qty * rate)); };
        qtyField.textProperty().addListener((obs, old, val) -> updateTotal.run());
        rateField.getTextField().textProperty().addListener((obs, old, val) -> updateTotal.run());
        ComboBox<String> reasonCombo = new ComboBox<>();
        reasonCombo.getItems().addAll("Damaged/Defective", "Expired", "Excess Stock", "Wrong Product", "Quality Issue", "Other");
        reasonCombo.setEditable(true); ComboSearch.allowSpaces(reasonCombo);
        reasonCombo.setPromptText("Select or type reason..."); reasonCombo.setMaxWidth(Double.MAX_VALUE);
        grid.add(formLabel("Reason:"), 0, r); grid.add(reasonCombo, 1, r++);
        TextArea notesArea = new TextArea(); notesArea.setPromptText("Additional notes..."); notesArea.setPrefRowCount(2);
        notesArea.setMaxWidth(Double.MAX_VALUE); grid.add(formLabel("Notes:"), 0, r); grid.add(notesArea, 1, r++);
        VBox formCard = new VBox(8, createSectionHeader("Return Details"), grid);
        formCard.setStyle(secStyle); content.getChildren().add(formCard);
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true); scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(520); dialog.getDialogPane().setPrefWidth(560);
        configureDialogForScreen(dialog, scroll);
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Return to Supplier");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-danger-solid,-bk-danger-hover);" +
            "-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // Validation runs in an event filter on OK so that consuming the event keeps the dialog
        // open with the user's input intact. Any path that returns without consuming closes the
        // dialog.
        okBtn.addEventFilter(javafx.event.ActionEvent.ACTION, e -> {
            Supplier supplier = supplierCombo.getValue();
            if (supplier == null) {
                showError("Please select a supplier."); e.consume();
                return;
            }
            double qty = parseDbl(qtyField.getText());
            if (qty <= 0) {
                showError("Return quantity must be greater than 0."); e.consume();
                return;
            }
            // Quantity is checked against the stock held in the Product passed in, not against a
            // fresh read, so the limit reflects the product at the time the dialog opened.
            if (qty > product.getStockQty()) {
                showError("Return quantity (" + String.format("%.2f", qty) + ") exceeds available stock (" +
                    String.format("%.2f", product.getStockQty()) + ").");
                e.consume();
                return;
            }
            double rate = rateField.getValue();
            if (rate <= 0) {
                showError("Return rate must be greater than 0."); e.consume();
                return;
            }
            double total = qty * rate;
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Return " + QtyUtil.format(qty) + " " + (product.getUnit() != null ? product.getUnit() : "") +
                " of '" + product.getNameEn() + "' to " + supplier.getName() +
                " at rate " + CurrencyUtil.formatMoney(rate) + "?\n\nTotal: " + CurrencyUtil.formatMoney(total) +
                "\n\nThis will deduct stock and update supplier ledger.", ButtonType.YES, ButtonType.NO);
            confirm.setTitle("Confirm Return");
            var confirmResult = confirm.showAndWait();
            // Dismissing the confirmation or answering No consumes the event, which returns the
            // user to the form instead of closing it.
            if (confirmResult.isEmpty() || confirmResult.get() != ButtonType.YES) {
                e.consume();
                return;
            }
            SupplierReturn ret = new SupplierReturn();
            ret.setSupplierId(supplier.getId());
            ret.setReason(reasonCombo.getValue() != null ? reasonCombo.getValue() : "");
            ret.setNotes(notesArea.getText());
            SupplierReturnItem item = new SupplierReturnItem();
            item.setProductId(product.getId());
            item.setProductName(product.getNameEn());
            item.setUnit(product.getUnit());
            item.setQtyReturned(qty);
            item.setUnitPrice(rate);
            ret.setItems(java.util.List.of(item));
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            // A positive id is treated as success and anything else as failure. On failure the
            // event is consumed so the user can retry without re-entering data.
            int id = poService.processInventoryReturn(ret, userId);
            if (id > 0) {
                new Alert(Alert.AlertType.INFORMATION,
                    "Return processed successfully!\n\nReturn #: " + ret.getReturnNumber() +
                    "\nTotal: " + CurrencyUtil.formatMoney(total),
                    ButtonType.OK).showAndWait();
                // Unlike the invoice dialog, onSave is called without a null check here, so
                // callers must pass a non-null Runnable.
                onSave.run();
            } else {
                showError("Failed to process return. Check logs for details.");
                e.consume();
            }
        });
        // The result is always null. The return is saved inside the OK filter, not by inspecting
        // the dialog result.
        dialog.setResultConverter(btn -> null);
        dialog.showAndWait();
    }
}
