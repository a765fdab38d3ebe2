package com.bralaria.pos.util;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.SaleReturn;
import com.bralaria.pos.model.SaleReturnItem;
import com.bralaria.pos.service.SaleService;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

public class DialogHelper {

    /**
     * Dialog for accepting a customer return.
     */
    public static void showAcceptCustomerReturnDialog(
            Product product,
            java.util.List<Customer> customers,
            SaleService saleService,
            Runnable onSave) {

        // A missing product stops here with an error before any UI is built.
        if (product == null) { showError("Select a product first."); return; }

        // Card section style
        String acrSecStyle =
            "-fx-background-color:-bk-surface;" +
            "-fx-background-radius:10;" +
            "-fx-border-color:-bk-border;" +
            "-fx-border-radius:10;" +
            "-fx-border-width:1;" +
            "-fx-padding:14 16;" +
            "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Accept Customer Return");
        dialog.setResizable(true);

        VBox root = new VBox(12);
        root.setPadding(new Insets(12));
        root.setMinWidth(480);
        root.setStyle("-fx-background-color:-bk-bg;");

        // Product info card
        Label productHeader = new Label(product.getNameEn() + "  (" +
            (product.getProductCode() != null ? product.getProductCode() : "") + ")");
        productHeader.setStyle("-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:-bk-text;");
        productHeader.setWrapText(true);
        Label stockInfo = new Label(String.format("Current Stock: %.2f %s  |  Selling Price: %s",
            product.getStockQty(),
            product.getUnit() != null ? product.getUnit() : "",
            CurrencyUtil.formatMoney(product.getSellingPrice())));
        stockInfo.setStyle("-fx-font-size:12px;-fx-text-fill:-bk-text-secondary;");
        stockInfo.setWrapText(true);
        VBox acrInfoCard = new VBox(6, productHeader, stockInfo);
        acrInfoCard.setStyle(acrSecStyle);
        root.getChildren().add(acrInfoCard);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        // Minimum, preferred and maximum are all 130, which fixes the label column width while the
        // field column grows.
        ColumnConstraints acrCol0 = new ColumnConstraints(130, 130, 130);
        acrCol0.setHgrow(Priority.NEVER);
        ColumnConstraints acrCol1 = new ColumnConstraints();
        acrCol1.setHgrow(Priority.ALWAYS);
        acrCol1.setFillWidth(true);
        grid.getColumnConstraints().addAll(acrCol0, acrCol1);

        int row = 0;

        // Customer (optional — blank = walk-in)
        ComboBox<Customer> customerCombo = new ComboBox<>();
        customerCombo.setEditable(true);
        ComboSearch.allowSpaces(customerCombo);
        // The null first item lets the user go back to a walk-in return; the converter shows it as
        // an empty string.
        customerCombo.getItems().add(null); // blank for walk-in
        if (customers != null) customerCombo.getItems().addAll(customers);
        String walkinLabel = AppConfig.getInstance().get("pos.walkin.label", "Walk-in");
        customerCombo.setPromptText(walkinLabel + " (no customer)");
        customerCombo.setMaxWidth(Double.MAX_VALUE);
        customerCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Customer c) { return c == null ? "" : c.getName(); }
            @Override public Customer fromString(String s) {
                // When no customer list was passed in, typed text never resolves to a customer, so
                // the return is treated as a walk-in.
                if (customers == null) return null;
                return customers.stream()
                    .filter(c -> c.getName().equalsIgnoreCase(s))
                    .findFirst().orElse(null);
            }
        });
        // Remember the last chosen customer and filter the list while typing
        Customer[] lastCust = {null};
        boolean[] restoringCust = {false};
        // Only non-null selections are remembered, so clearing or filtering the list never erases
        // the last real choice; once a customer is picked, losing focus puts that customer back.
        customerCombo.valueProperty().addListener((obs, o, n) -> { if (n != null) lastCust[0] = n; });
        customerCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            if (restoringCust[0] || text == null) return;
            Customer cur = customerCombo.getValue();
            // The text already matches the selected customer (for example after choosing from the
            // list), so no filtering is needed.
            if (cur != null && cur.getName().equals(text)) return;
            // Filtering is deferred with runLater so the item list is not replaced while the
            // editor text change is still being processed; the focus check drops updates queued
            // after the field lost focus.
            Platform.runLater(() -> {
                if (restoringCust[0] || !customerCombo.isFocused()) return;
                List<Customer> filtered = customers != null
                    ? customers.stream().filter(c -> c.getName().toLowerCase()
                        .contains(text.toLowerCase())).toList()
                    : List.of();
                // setAll replaces the whole list, including the leading null walk-in entry, which
                // is only put back when focus is lost.
                customerCombo.getItems().setAll(filtered);
                // The popup opens only for non-blank text, so erasing the field shows the filtered
                // list without forcing it open.
                if (!customerCombo.isShowing() && !text.isBlank()) customerCombo.show();
            });
        });
        // Restore the full list and editor text after focus lost
        customerCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) {
                // This flag makes the text listener ignore the editor changes caused by refilling
                // the items and restoring the text, so the restore cannot trigger a new filter
                // pass.
                restoringCust[0] = true;
                customerCombo.getItems().clear();
                customerCombo.getItems().add(null);
                if (customers != null) customerCombo.getItems().addAll(customers);
                if (lastCust[0] != null) {
                    customerCombo.setValue(lastCust[0]);
                    customerCombo.getEditor().setText(
                        customerCombo.getConverter().toString(lastCust[0]));
                }
                restoringCust[0] = false;
            }
        });
        Label custHint = new Label("Leave empty for " + walkinLabel.toLowerCase() + " returns (no ledger entry)");
        custHint.setStyle("-fx-font-size:10px;-fx-text-fill:-bk-text-secondary;");
        custHint.setWrapText(true);
        custHint.setMaxWidth(Double.MAX_VALUE);
        VBox custBox = new VBox(2, customerCombo, custHint);
        grid.add(formLabel("Customer:"), 0, row);
        grid.add(custBox, 1, row++);

        // Return Qty
        TextField qtyField = new TextField();
        qtyField.setTextFormatter(com.bralaria.pos.util.InputValidator.numericFormatter());
        qtyField.setPromptText("Qty returned *");
        qtyField.setMaxWidth(Double.MAX_VALUE);
        grid.add(formLabel("Return Qty *:"), 0, row);
        grid.add(qtyField, 1, row++);

        // Refund rate per unit
        AmountField rateField = new AmountField(
            product.getSellingPrice() > 0
                ? CurrencyUtil.formatInput(product.getSellingPrice()) : "0");
        rateField.setMaxWidth(Double.MAX_VALUE);
        grid.add(formLabel("Refund Rate *:"), 0, row);
        grid.add(rateField, 1, row++);

        // Total refund (auto)
        Label totalLabel = new Label("0");
        totalLabel.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:-bk-success;");
        grid.add(formLabel("Refund Total:"), 0, row);
        grid.add(totalLabel, 1, row++);

        // Auto-calculate total when qty or rate changes
        Runnable updateTotal = () -> {
            double qty  = parseDbl(qtyField.getText());
            double rate = rateField.getValue();
            totalLabel.setText(CurrencyUtil.formatMoney(qty * rate));
        };
        qtyField.textProperty().addListener((obs, o, n) -> updateTotal.run());
        rateField.getTextField().textProperty().addListener((obs, o, n) -> updateTotal.run());

        // Reason combo
        ComboBox<String> reasonCombo = new ComboBox<>();
        reasonCombo.getItems().addAll("Damaged/Defective", "Wrong Product",
            "Customer Changed Mind", "Expired", "Quality Issue", "Other");
        reasonCombo.setEditable(true);
        ComboSearch.allowSpaces(reasonCombo);
        reasonCombo.setPromptText("Select or type reason...");
        reasonCombo.setMaxWidth(Double.MAX_VALUE);
        grid.add(formLabel("Reason:"), 0, row);
        grid.add(reasonCombo, 1, row++);

        TextArea notesArea = new TextArea();
        notesArea.setPromptText("Additional notes...");
        notesArea.setPrefRowCount(2);
        notesArea.setMaxWidth(Double.MAX_VALUE);
        grid.add(formLabel("Notes:"), 0, row);
        grid.add(notesArea, 1, row++);

        VBox acrFormCard = new VBox(8, createSectionHeader("Return Details"), grid);
        acrFormCard.setStyle(acrSecStyle);
        root.getChildren().add(acrFormCard);

        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(520);
        dialog.getDialogPane().setPrefWidth(560);
        // Called after content and buttons are set so the sizing can use the scroll pane with the
        // finished dialog pane.
        configureDialogForScreen(dialog, scroll);

        var btn = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
        btn.setText("Accept Return");
        btn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);" +
            "-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;" +
            "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Validate before OK
        btn.addEventFilter(ActionEvent.ACTION, ev -> {
            double qty = parseDbl(qtyField.getText());
            // parseDbl is used here as in updateTotal; text that gives a value of zero or less is
            // rejected.
            if (qty <= 0) { showError("Return quantity must be greater than 0."); ev.consume(); return; }
            double rate = rateField.getValue();
            if (rate <= 0) { showError("Refund rate must be greater than 0."); ev.consume(); return; }

            Customer customer = customerCombo.getValue();
            // The total is worked out the same way as the live label, for example 3 units at 2.50
            // gives 7.50.
            double total = qty * rate;
            String custName = customer != null ? customer.getName() : walkinLabel;
            String ledgerNote = customer != null ? "Customer ledger will be updated." : "No ledger entry (" + walkinLabel.toLowerCase() + ").";
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Accept return of " + QtyUtil.format(qty) + " " +
                (product.getUnit() != null ? product.getUnit() : "") +
                " of '" + product.getNameEn() + "' from " + custName + "?\n\n" +
                "Refund Rate: " + CurrencyUtil.formatMoney(rate) + "\n" +
                "Refund Total: " + CurrencyUtil.formatMoney(total) + "\n\n" +
                ledgerNote + "\n" +
                "Stock will be restored.",
                ButtonType.YES, ButtonType.NO);
            confirm.setTitle("Confirm Customer Return");
            Optional<ButtonType> res = confirm.showAndWait();
            // Closing the confirmation without an answer gives an empty result, which is treated
            // the same as choosing No.
            if (res.isEmpty() || res.get() != ButtonType.YES) { ev.consume(); return; }

            // Build SaleReturn object
            SaleReturn ret = new SaleReturn();
            // A null customer id marks a walk-in return, which the confirmation text says gets no
            // ledger entry.
            ret.setCustomerId(customer != null ? Integer.valueOf(customer.getId()) : null);
            // An empty string is stored when no reason was chosen or typed.
            ret.setReason(reasonCombo.getValue() != null ? reasonCombo.getValue() : "");
            ret.setNotes(notesArea.getText());

            SaleReturnItem item = new SaleReturnItem();
            item.setProductId(product.getId());
            item.setProductName(product.getNameEn());
            item.setUnit(product.getUnit());
            item.setQtyReturned(qty);
            item.setUnitPrice(rate);
            // Each return from this dialog holds exactly one item, the product passed in.
            ret.setItems(List.of(item));

            // This assumes a user is logged in; if getCurrentUser returns null, this line throws.
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            int returnId = saleService.processInventoryReturn(ret, userId);

            // A positive id means the return was saved. getReturnNumber is read from the same
            // object after the call.
            if (returnId > 0) {
                new Alert(Alert.AlertType.INFORMATION,
                    "Return accepted successfully!\n\n" +
                    "Return #: " + ret.getReturnNumber() + "\n" +
                    "Refund: " + CurrencyUtil.formatMoney(total),
                    ButtonType.OK).showAndWait();
                // onSave runs only after a successful save and before the dialog closes.
                onSave.run();
            } else {
                showError("Failed to process return. Check logs for details.");
                ev.consume();
            }
        });

        // The dialog gives back no value; all work is done in the OK button filter.
        dialog.setResultConverter(bt -> null);
        dialog.showAndWait();
    }

    private static Color parseHexColor(String hex) {
        // A null, blank or unparsable value falls back to a fixed green; a value without a leading
        // '#' gets one added.
        try { if(hex==null||hex.isBlank()) return Color.web("#27AE60"); return Color.web(hex.startsWith("#")?hex:"#"+hex); }
        catch(Exception ex) { return Color.web("#27AE60"); }
    }

    private static String toHexString(Color c) {
        // Each channel is scaled from 0 to 1 up to 0 to 255 and cut down to a whole number, for
        // example 0.5 gives 127 (7F). Opacity is left out.
        return String.format("#%02X%02X%02X",(int)(c.getRed()*255),(int)(c.getGreen()*255),(int)(c.getBlue()*255));
    }
}
