package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleExchange;
import com.bralaria.pos.model.SaleExchangeItem;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.QtyUtil;
import com.bralaria.pos.util.ShortcutAware;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class SalesController implements ShortcutAware {

    @FXML private TabPane salesTabs;
    @FXML private Tab tabNewSale;
    @FXML private ComboBox<Customer> customerCombo;
    @FXML private TextField qtyField;
    @FXML private ComboBox<Product> productCombo;
    @FXML private TableView<Sale> historyTable;

    private final SaleService saleService = new SaleService();
    /**
     * Read from configuration on every call, so a changed label takes effect without rebuilding
     * this controller; "Walk-in" is used when the key is absent.
     */
    private String walkinLabel() { return AppConfig.getInstance().get("pos.walkin.label", "Walk-in"); }

    // ── Fulfill Advance Items ────────────────────────────────────────
    private void fulfillAdvanceSale(Sale s) {
        // The passed sale is reloaded by id so the item list and fulfilled quantities are current;
        // a null result stops before any dialog is built.
        Sale full = saleService.findById(s.getId());
        if (full == null) { showAlert("Could not load sale details."); return; }

        List<SaleItem> advanceItems = full.getItems().stream()
                .filter(SaleItem::isAdvance)
                .toList();

        if (advanceItems.isEmpty()) { showInfo("No advance items found."); return; }

        String fulfillSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Fulfill Advance Items — " + full.getSaleNumber());
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Label fulfillDesc = new Label("Mark items as fulfilled when stock is available and customer collects.");
        fulfillDesc.setStyle("-fx-font-size:12px;-fx-text-fill:#4A5568;");
        fulfillDesc.setWrapText(true);

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(6);
        grid.setPadding(new Insets(4, 0, 4, 0));

        grid.add(new Label("Product"), 0, 0);
        grid.add(new Label("Sold Qty"), 1, 0);
        grid.add(new Label("Fulfilled"), 2, 0);
        grid.add(new Label("Status"), 3, 0);
        grid.add(new Label("Fulfill Qty"), 4, 0);
        // The five header labels are the first five children added to the grid, so indexes 0 to 4
        // are exactly those labels; adding any node to the grid before them would break the cast
        // and style the wrong nodes.
        for (int col = 0; col <= 4; col++) {
            Label h = (Label) grid.getChildren().get(col);
            h.setStyle("-fx-font-weight:bold;-fx-font-size:11px;-fx-text-fill:#4A5568;");
        }

        // Spinners are kept in the same order as advanceItems so index i in the OK handler maps
        // back to the same sale item.
        List<Spinner<Double>> spinners = new java.util.ArrayList<>();
        for (int i = 0; i < advanceItems.size(); i++) {
            SaleItem item = advanceItems.get(i);
            // Remaining can be negative if fulfilled exceeds sold; the spinner bounds below handle
            // that case.
            double remaining = item.getQty() - item.getFulfilledQty();
            Label nameLabel = new Label(item.getProductName());
            nameLabel.setMaxWidth(180);
            Label qtyLabel = new Label(fmtQty(item.getQty()));
            Label fulfilledLabel = new Label(fmtQty(item.getFulfilledQty()));
            Label statusLabel = new Label(item.getFulfillmentStatus());
            statusLabel.setStyle("FULFILLED".equals(item.getFulfillmentStatus())
                    ? "-fx-text-fill:#27ae60;-fx-font-weight:bold;"
                    : "-fx-text-fill:#8e44ad;-fx-font-weight:bold;");

            // The spinner defaults to the full remaining quantity and cannot exceed it, so
            // pressing Fulfill without edits completes every open item; Math.max keeps the upper
            // bound at zero if fulfilled already exceeds sold. Example: sold 5, fulfilled 2 gives
            // range 0 to 3, starting at 3.
            Spinner<Double> spinner = new Spinner<>(0.0, Math.max(0, remaining), remaining, 1.0);
            spinner.setEditable(true);
            spinner.setPrefWidth(80);
            // Rows with under 0.001 left are shown for reference but locked, which absorbs
            // floating point residue such as 4.9999999 fulfilled of 5.
            spinner.setDisable(remaining < 0.001);
            spinners.add(spinner);

            grid.add(nameLabel, 0, i + 1);
            grid.add(qtyLabel, 1, i + 1);
            grid.add(fulfilledLabel, 2, i + 1);
            grid.add(statusLabel, 3, i + 1);
            grid.add(spinner, 4, i + 1);
        }

        Label fulfillHeader = new Label("Advance Items");
        fulfillHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        fulfillHeader.setMaxWidth(Double.MAX_VALUE);
        VBox fulfillCard = new VBox(8, fulfillHeader, grid);
        fulfillCard.setStyle(fulfillSecStyle);

        VBox fulfillContent = new VBox(12, fulfillDesc, fulfillCard);
        fulfillContent.setPadding(new Insets(12));
        fulfillContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane scroll = new ScrollPane(fulfillContent);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(300);
        scroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");

        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(550);
        dialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");

        Button fulfillOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        fulfillOkBtn.setText("Fulfill");
        fulfillOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#2ECC71,#27AE60);-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            boolean anyUpdated = false;
            for (int i = 0; i < advanceItems.size(); i++) {
                // Quantities at or below 0.001 are treated as untouched rows and send nothing to
                // the service.
                double fulfillQty = spinners.get(i).getValue();
                if (fulfillQty > 0.001) {
                    SaleItem item = advanceItems.get(i);
                    // The service receives the new cumulative fulfilled total, not the increment.
                    // Example: 2 already fulfilled plus 3 entered sends 5.
                    double newFulfilled = item.getFulfilledQty() + fulfillQty;
                    saleService.fulfillAdvanceItem(item.getId(), newFulfilled);
                    anyUpdated = true;
                }
            }
            // The history list is only refreshed, and success only reported, when at least one
            // item was written; cancelling or leaving all spinners at zero changes nothing.
            if (anyUpdated) {
                showInfo("Advance items fulfilled successfully.");
                filterHistory();
            }
        }
    }

    // ── Exchange Info Popup ─────────────────────────────────────────
    private void showExchangeInfo(Sale s) {
        // With no exchanges the method reports that and returns before building the dialog.
        List<SaleExchange> exchanges = saleService.findExchangesBySaleId(s.getId());
        if (exchanges.isEmpty()) {
            showInfo("No exchanges found for this sale.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Each exchange becomes one plain text block: returned lines prefixed with minus, new
        // lines with plus, then the price difference, separated by a blank line.
        for (SaleExchange ex : exchanges) {
            sb.append("Exchange: ").append(ex.getExchangeNumber())
              .append("  |  Date: ").append(ex.getExchangeDate()).append("\n");
            sb.append("  Returned Items (").append(CurrencyUtil.format(ex.getReturnedTotal())).append("):\n");
            for (SaleExchangeItem item : ex.getReturnedItems()) {
                sb.append("   - ").append(item.getProductName())
                  .append(" x ").append(fmtQty(item.getQty()))
                  .append(" @ ").append(CurrencyUtil.format(item.getUnitPrice()))
                  .append(" = ").append(CurrencyUtil.format(item.getSubtotal())).append("\n");
            }
            sb.append("  New Items (").append(CurrencyUtil.format(ex.getNewTotal())).append("):\n");
            for (SaleExchangeItem item : ex.getNewItems()) {
                sb.append("   + ").append(item.getProductName())
                  .append(" x ").append(fmtQty(item.getQty()))
                  .append(" @ ").append(CurrencyUtil.format(item.getUnitPrice()))
                  .append(" = ").append(CurrencyUtil.format(item.getSubtotal())).append("\n");
            }
            // A difference within half a cent either way counts as an even exchange, so rounding
            // noise is not reported as money owed. Positive means the customer paid extra;
            // negative is shown as a credit in absolute value.
            double diff = ex.getDifference();
            if (diff > 0.005)
                sb.append("  Difference: Customer paid ").append(CurrencyUtil.format(diff));
            else if (diff < -0.005)
                sb.append("  Difference: Customer credit ").append(CurrencyUtil.format(Math.abs(diff)));
            else
                sb.append("  Difference: Even exchange");
            sb.append("\n\n");
        }
        String eiSecStyle = "-fx-background-color:white;-fx-background-radius:10;-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<Void> eiDialog = new Dialog<>();
        eiDialog.setTitle("Exchange Details — " + s.getSaleNumber());
        eiDialog.setHeaderText(null);
        eiDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label eiHeader = new Label("Exchanges for " + s.getSaleNumber());
        eiHeader.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        eiHeader.setMaxWidth(Double.MAX_VALUE);

        // The summary is shown in a read-only wrapping text area so long exchange histories can be
        // scrolled and copied.
        TextArea ta = new TextArea(sb.toString());
        ta.setEditable(false);
        ta.setWrapText(true);
        ta.setPrefHeight(350);

        Label eiSecHeader = new Label("Exchange History");
        eiSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-border-color:transparent transparent #E2E8F0 transparent;-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        eiSecHeader.setMaxWidth(Double.MAX_VALUE);
        VBox eiSection = new VBox(8, eiSecHeader, ta);
        eiSection.setStyle(eiSecStyle);

        VBox eiContent = new VBox(12, eiHeader, eiSection);
        eiContent.setPadding(new Insets(12));
        eiContent.setStyle("-fx-background-color:#F0F4F8;");

        ScrollPane eiScroll = new ScrollPane(eiContent);
        eiScroll.setFitToWidth(true);
        eiScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");

        eiDialog.getDialogPane().setContent(eiScroll);
        eiDialog.getDialogPane().setPrefWidth(550);
        eiDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        eiDialog.showAndWait();
    }

    // ── Helpers ────────────────────────────────────────────────────
    private String fmtQty(double qty) {
        return QtyUtil.format(qty);
    }

    /**
     * Builds the Download menu for a rendered receipt; both entries export the given WebView's
     * content, using the sale number and owner stage passed to the export call.
     */
    private MenuButton buildDownloadMenu(WebView webView, String saleNumber, Stage owner) {
        MenuItem pdfItem = new MenuItem("PDF");
        IconHelper.setMenuItemIcon(pdfItem,
                "M14 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V8l-6-6zm-1 2l5 5h-5V4zM6 20V4h6v7h6v9H6z");
        MenuItem imgItem = new MenuItem("Image (PNG)");
        IconHelper.setMenuItemIcon(imgItem,
                "M21 19V5c0-1.1-.9-2-2-2H5c-1.1 0-2 .9-2 2v14c0 1.1.9 2 2 2h14c1.1 0 2-.9 2-2zM8.5 13.5l2.5 3 3.5-4.5 4.5 6H5l3.5-4.5z");
        pdfItem.setOnAction(e -> PrintEngine.exportAsPdf(webView, saleNumber, owner));
        imgItem.setOnAction(e -> PrintEngine.exportAsImage(webView, saleNumber, owner));
        MenuButton btn = new MenuButton("Download", IconHelper.white("M19 9h-4V3H9v6H5l7 7 7-7zM5 18v2h14v-2H5z", 14), pdfItem, imgItem);
        btn.setStyle("-fx-background-color:#2980b9;-fx-text-fill:white;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        return btn;
    }

    /**
     * Both alert helpers block until the user closes the alert, so code after them runs only after
     * acknowledgement.
     */
    private void showAlert(String msg) {
        new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK).showAndWait();
    }
    private void showInfo(String msg) {
        new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK).showAndWait();
    }

    // ── ShortcutAware ──────────────────────────────────────────────

    @Override public void onShortcutSearch() { productCombo.requestFocus(); productCombo.show(); }
    @Override public void onShortcutClearCart() { clearCart(); }
    @Override public void onShortcutFocusCustomer() {
        // Customer, product and quantity shortcuts only act while the New Sale tab is selected, so
        // they do not pull focus from the history tab.
        if (salesTabs.getSelectionModel().getSelectedItem() == tabNewSale) {
            customerCombo.requestFocus(); customerCombo.show();
        }
    }
    @Override public void onShortcutFocusProduct() {
        if (salesTabs.getSelectionModel().getSelectedItem() == tabNewSale) {
            productCombo.requestFocus(); productCombo.show();
        }
    }
    @Override public void onShortcutFocusQty() {
        if (salesTabs.getSelectionModel().getSelectedItem() == tabNewSale) {
            qtyField.requestFocus(); qtyField.selectAll();
        }
    }
    /**
     * Prints the sale selected in the history table, reloading it by id first; nothing happens
     * with no selection or when the sale can no longer be found.
     */
    @Override public void onShortcutPrint() {
        Sale sel = historyTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            Sale full = saleService.findById(sel.getId());
            if (full != null) PrintEngine.printReceipt(full, null);
        }
    }
}
