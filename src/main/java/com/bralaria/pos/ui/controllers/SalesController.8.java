package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleReturn;
import com.bralaria.pos.model.SaleReturnItem;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.InputValidator;
import com.bralaria.pos.util.ShortcutAware;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SalesController implements ShortcutAware {

    @FXML private TableView<Sale> historyTable;
    private final SaleService saleService = new SaleService();

    private void viewInvoice(Sale s) {
        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }

        Stage dialog = new Stage();
        // The invoice window is owned by the history table's window and blocks the whole
        // application while open.
        dialog.initOwner(historyTable.getScene().getWindow());
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Invoice — " + full.getSaleNumber());
        dialog.setResizable(true);
        dialog.setWidth(460);
        dialog.setHeight(640);
        dialog.setMaxWidth(520);
        dialog.setMaxHeight(780);

        // Receipt preview in WebView
        WebView webView = new WebView();
        webView.setPrefSize(420, 500);
        webView.getEngine().loadContent(PrintEngine.buildReceiptHtmlForPreview(full));

        // Buttons — Print + Download + Close
        Button btnPrint = new Button("Print");
        IconHelper.setButtonIconWhite(btnPrint,
            "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnPrint.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnPrint.setOnAction(e -> PrintEngine.printReceipt(full, dialog));

        // Download menu
        MenuButton btnDownload = buildDownloadMenu(webView, full.getSaleNumber(), dialog);

        Button btnClose = new Button("Close");
        IconHelper.setButtonIcon(btnClose,
            "M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z");
        btnClose.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnClose.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(10, btnPrint, btnDownload, btnClose);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(14, 18, 14, 18));
        buttons.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");

        // Free WebView memory when dialog closes (all paths: Close button, X, alt-F4)
        dialog.setOnHidden(e -> webView.getEngine().load(null));

        VBox root = new VBox(webView, buttons);
        dialog.setScene(new Scene(root));
        dialog.show();
    }

    // ── Credit Note / Return ──────────────────────────────────────────────────

    private void returnSale(Sale s) {
        // Status check runs on the row passed in from the table, before the fresh reload below, so
        // a row whose status changed since the table was filled is judged on its older value.
        if (!"COMPLETED".equals(s.getStatus())) {
            showAlert("Only COMPLETED sales can be returned.");
            return;
        }

        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }
        List<SaleItem> items = full.getItems();
        if (items == null || items.isEmpty()) { showAlert("No items found in sale."); return; }

        // Get previously returned qty per sale item
        Map<Integer, Double> returnedMap = saleService.getReturnedQtyBySaleItem(full.getId());

        // Check if ALL items are fully returned — nothing left to return
        boolean allReturned = true;
        for (SaleItem si : items) {
            double prev = returnedMap.getOrDefault(si.getId(), 0.0);
            // The 0.001 tolerance absorbs floating-point drift in summed returned quantities, so
            // an item with 2.0 sold and 1.9999999 returned still counts as fully returned.
            if (prev < si.getQty() - 0.001) { allReturned = false; break; }
        }
        if (allReturned) { showAlert("All items have already been returned."); return; }

        String walkin = walkinLabel();
        String custDisplay = full.getCustomerName() != null ? full.getCustomerName() : walkin;
        // 0 means no customer; it drives the ledger hint below, where only a positive id mentions
        // a ledger update.
        int custId = full.getCustomerId() != null ? full.getCustomerId() : 0;

        // Card style shared by the dialog sections
        String secStyle = "-fx-background-color:white;-fx-background-radius:10;"
            + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;"
            + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        Dialog<SaleReturn> dialog = new Dialog<>();
        dialog.setTitle("Return Sale — " + full.getSaleNumber());
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Process Return");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#E74C3C,#C0392B);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Header — sale info card
        Label saleHeader = new Label("Sale: " + full.getSaleNumber() + "  |  Customer: " + custDisplay + "  |  Total: " + CurrencyUtil.format(full.getGrandTotal()));
        saleHeader.setStyle("-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-font-weight:bold;");
        Label ledgerHint = new Label(custId > 0
            ? "Customer ledger will be updated with refund amount."
            : "No ledger entry (" + walkin.toLowerCase() + " sale).");
        ledgerHint.setStyle("-fx-font-size:10px;-fx-text-fill:#7f8c8d;");

        // Type selector — Full or Partial
        ToggleGroup returnTypeGroup = new ToggleGroup();
        RadioButton fullReturn = new RadioButton("Full Return");
        fullReturn.setToggleGroup(returnTypeGroup);
        RadioButton partialReturn = new RadioButton("Partial Return");
        partialReturn.setToggleGroup(returnTypeGroup);
        partialReturn.setSelected(true); // default to partial for return UI

        HBox radioBox = new HBox(12, fullReturn, partialReturn);
        radioBox.setPadding(new Insets(4, 0, 8, 0));

        // Return items grid
        GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(6);
        grid.setPadding(new Insets(4, 0, 4, 0));
        grid.add(new Label("Product"), 0, 0); grid.add(new Label("Sold"), 1, 0);
        grid.add(new Label("Returned"), 2, 0); grid.add(new Label("Return Qty"), 3, 0);
        grid.add(new Label("Rate"), 4, 0); grid.add(new Label("Subtotal"), 5, 0);
        // Relies on the six header labels being the first six children added to the grid; adding
        // any node before them would shift the indices and break the Label cast.
        for (int c = 0; c <= 5; c++)
            ((Label) grid.getChildren().get(c)).setStyle("-fx-font-weight:bold;-fx-font-size:12px;");

        List<Spinner<Double>> spinners = new ArrayList<>();
        List<TextField> rateFields = new ArrayList<>();
        List<Label> subtotalLabels = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            SaleItem item = items.get(i);
            double returned = returnedMap.getOrDefault(item.getId(), 0.0);
            // Remaining returnable quantity, e.g. 5 sold with 2 already returned gives 3; this
            // becomes the spinner's upper bound.
            double maxReturn = item.getQty() - returned;

            Label nameLabel = new Label(item.getProductName());
            nameLabel.setMaxWidth(180);
            Label soldLabel = new Label(fmtQty(item.getQty()));
            Label returnedLabel = new Label(fmtQty(returned));
            if (returned > 0) returnedLabel.setStyle("-fx-text-fill:#e67e22;-fx-font-weight:bold;");

            // maxReturn may be ≤ 0 when the item was already returned —
            // clamp max to 0 and disable the spinner.
            Spinner<Double> spinner = new Spinner<>(0.0, Math.max(0.0, maxReturn), 0.0, 1.0);
            spinner.setEditable(true); spinner.setPrefWidth(80);
            // Same 0.001 tolerance as the all-returned check, so a remainder of 0.0004 is treated
            // as nothing left and the row cannot be edited.
            spinner.setDisable(maxReturn < 0.001); // can't return if nothing left

            // The rate is shown rounded to a whole number, so a unit price of 12.50 appears as
            // "13"; unless the user edits it, the submitted rate is the rounded value because
            // returns are marked as manual rates.
            TextField rateField = new TextField(String.format("%.0f", item.getUnitPrice()));
            rateField.setPrefWidth(80); rateField.setStyle("-fx-font-size:11px;");
            rateField.setTextFormatter(InputValidator.numericFormatter());
            if (maxReturn < 0.001) rateField.setDisable(true);

            Label subLabel = new Label("0");
            subLabel.setStyle("-fx-font-size:11px;-fx-text-fill:#e74c3c;");
            subLabel.setPrefWidth(80);

            spinners.add(spinner); rateFields.add(rateField); subtotalLabels.add(subLabel);

            grid.add(nameLabel, 0, i+1); grid.add(soldLabel, 1, i+1);
            grid.add(returnedLabel, 2, i+1); grid.add(spinner, 3, i+1);
            grid.add(rateField, 4, i+1); grid.add(subLabel, 5, i+1);
        }

        // Reason + Notes + Refund summary
        ComboBox<String> reasonCombo = new ComboBox<>();
        reasonCombo.getItems().addAll("Damaged/Defective", "Wrong Product", "Customer Changed Mind",
            "Expired", "Quality Issue", "Other");
        reasonCombo.setEditable(true);
        reasonCombo.setPromptText("Select or type reason...");
        reasonCombo.setPrefWidth(300);

        TextField notesField = new TextField();
        notesField.setPromptText("Additional notes (optional)");

        // Refund label — large and prominent
        Label refundLabel = new Label("Refund: 0");
        refundLabel.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:#e74c3c;");

        // Update subtotals on qty/rate change
        Runnable updateRefund = () -> {
            double total = 0;
            for (int j = 0; j < items.size(); j++) {
                double qty = spinners.get(j).getValue();
                double rate;
                // Commas are stripped so a grouped entry such as "1,250" parses as 1250.
                try { rate = Double.parseDouble(rateFields.get(j).getText().trim().replace(",", "")); }
                catch (Exception ex) { rate = 0; }
                double sub = qty * rate;
                subtotalLabels.get(j).setText(sub > 0 ? CurrencyUtil.format(sub) : "0");
                total += sub;
            }
            refundLabel.setText("Refund: " + CurrencyUtil.format(total));
        };
        for (int i = 0; i < items.size(); i++) {
            spinners.get(i).valueProperty().addListener((o, ov, nv) -> updateRefund.run());
            rateFields.get(i).textProperty().addListener((o, ov, nv) -> updateRefund.run());
        }

        // Full/Partial toggle behavior
        fullReturn.setOnAction(e -> {
            for (int j = 0; j < items.size(); j++) {
                double returned = returnedMap.getOrDefault(items.get(j).getId(), 0.0);
                double max = items.get(j).getQty() - returned;
                // Fills each row with its remaining quantity; fully returned rows get 0, matching
                // their disabled spinners. Setting the value fires the spinner listeners, so the
                // refund total updates too.
                spinners.get(j).getValueFactory().setValue(Math.max(0, max));
            }
        });
        partialReturn.setOnAction(e -> {
            // Reset all quantities to zero so user selects manually
            for (Spinner<Double> sp : spinners) sp.getValueFactory().setValue(0.0);
        });

        // Layout — structured cards
        VBox infoCard = new VBox(6, saleHeader, ledgerHint);
        infoCard.setStyle(secStyle);

        Label itemsHeader = new Label("Return Items");
        itemsHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
            + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        itemsHeader.setMaxWidth(Double.MAX_VALUE);

        VBox itemsCard = new VBox(8, itemsHeader, radioBox, grid);
        itemsCard.setStyle(secStyle);

        Label reasonHeader = new Label("Reason & Summary");
        reasonHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
            + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
            + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        reasonHeader.setMaxWidth(Double.MAX_VALUE);

        VBox reasonCard = new VBox(8, reasonHeader, reasonCombo, notesField, refundLabel);
        reasonCard.setStyle(secStyle);

        VBox content = new VBox(12, infoCard, itemsCard, reasonCard);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(450);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(650);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        // Validate before closing
        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            // Requires at least one quantity above the 0.001 tolerance, matching the threshold
            // used when building return items.
            boolean hasQty = spinners.stream().anyMatch(sp -> sp.getValue() > 0.001);
            if (!hasQty) { showAlert("Select at least one item to return."); e.consume(); return; }
            String reason = reasonCombo.getValue();
            if (reason == null || reason.trim().isEmpty()) { showAlert("Please enter a reason."); e.consume(); return; }
            // Validate all return rates > 0
            for (int j = 0; j < items.size(); j++) {
                if (spinners.get(j).getValue() > 0.001) {
                    double rate;
                    try { rate = Double.parseDouble(rateFields.get(j).getText().trim().replace(",", "")); }
                    catch (Exception ex) { rate = 0; }
                    if (rate <= 0) {
                        showAlert("Rate for '" + items.get(j).getProductName() + "' must be greater than 0.");
                        e.consume(); return;
                    }
                }
            }
        });

        // Runs only after the filter has accepted OK, so every included row has a positive parsed
        // rate; the fallback to the original unit price only applies if parsing fails here.
        dialog.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            SaleReturn ret = new SaleReturn();
            ret.setOriginalSaleId(full.getId());
            // Marks the return as using the rates typed in the dialog rather than the original
            // sale prices.
            ret.setManualRates(true);
            String reason = reasonCombo.getValue();
            ret.setReason(reason != null ? reason.trim() : "");
            ret.setNotes(notesField.getText().trim());

            for (int j = 0; j < items.size(); j++) {
                double qty = spinners.get(j).getValue();
                // Rows at or below the tolerance are left out, so the return only lists items with
                // a real quantity.
                if (qty <= 0.001) continue;
                SaleItem item = items.get(j);
                double rate;
                try { rate = Double.parseDouble(rateFields.get(j).getText().trim().replace(",", "")); }
                catch (Exception ex) { rate = item.getUnitPrice(); }

                SaleReturnItem ri = new SaleReturnItem();
                ri.setSaleItemId(item.getId());
                ri.setProductId(item.getProductId());
                ri.setProductName(item.getProductName());
                ri.setUnit(item.getUnit());
                ri.setQtyReturned(qty);
                ri.setUnitPrice(rate);
                // The discount is fixed at 0 because the entered rate is taken as the final
                // per-unit refund price.
                ri.setDiscountPct(0);
                ri.setPurchasePrice(item.getPurchasePrice());
                ri.setUnitId(item.getUnitId());
                // A non-positive conversion factor falls back to 1 so the returned quantity maps
                // one-to-one to the base unit instead of being zeroed or sign-flipped.
                ri.setConversionFactor(item.getConversionFactor() > 0 ? item.getConversionFactor() : 1);
                ret.getItems().add(ri);
            }
            return ret;
        });

        dialog.showAndWait().ifPresent(ret -> {
            // A result above 0 is treated as success; the return number and total refund are read
            // from the return object after processing.
            int result = saleService.processReturn(ret, full, SessionManager.getInstance().getCurrentUser().getId());
            if (result > 0) {
                showInfo("Return " + ret.getReturnNumber() + " processed. Refund: " + CurrencyUtil.format(ret.getTotalRefund()));
                // Refreshes the history so the sale's changed return state is visible.
                filterHistory();
            } else {
                showAlert("Failed to process return.");
            }
        });
    }

}
