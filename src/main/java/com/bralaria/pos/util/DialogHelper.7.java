package com.bralaria.pos.util;

import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Warehouse;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class DialogHelper {

    /**
     * Items with no unit price yet are left out of the total and counted separately, so the total
     * never includes zero-priced lines as if they were free. Example: 3 items, one at price 0,
     * gives "Total: ... (1 item pending price)".
     */
    private static void updateReceiveTotal(TableView<PurchaseOrderItem> table, Label totalLabel) {
        double total = table.getItems().stream()
                .filter(i -> i.getUnitPrice() > 0)
                .mapToDouble(PurchaseOrderItem::getReceivedSubtotal)
                .sum();
        long pending = table.getItems().stream().filter(i -> i.getUnitPrice() <= 0).count();
        String suffix = pending > 0 ? "  (" + pending + " item" + (pending > 1 ? "s" : "") + " pending price)" : "";
        totalLabel.setText("Total: " + CurrencyUtil.formatMoney(total) + suffix);
    }

    private static void showWarehouseAllocDialog(PurchaseOrderItem item, List<Warehouse> warehouses,
            Map<Integer, Map<Integer, Double>> allocs) {
        String whSecStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<Map<Integer, Double>> dialog = new Dialog<>();
        dialog.setTitle("Split to Warehouses — " + item.getProductName());
        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        Label info = new Label("Total to receive: " + QtyUtil.format(item.getQtyReceived()) + " — Allocate across warehouses:");
        info.setWrapText(true); info.setMaxWidth(Double.MAX_VALUE);
        info.setStyle("-fx-font-weight:bold;-fx-text-fill:-bk-text;");
        grid.add(info, 0, 0, 2, 1);
        // LinkedHashMap keeps warehouse order, so the result map lists warehouses in the order
        // shown.
        Map<Integer, TextField> fields = new LinkedHashMap<>();
        // Prefills from a previous split of the same product; Map.of() makes a first-time open
        // show every field empty.
        Map<Integer, Double> existing = allocs.getOrDefault(item.getProductId(), Map.of());
        int row = 1;
        for (Warehouse wh : warehouses) {
            grid.add(new Label(wh.getName() + ":"), 0, row);
            TextField qf = new TextField();
            qf.setTextFormatter(InputValidator.numericFormatter());
            qf.setPrefWidth(100); qf.setPromptText("0");
            Double prev = existing.get(wh.getId());
            if (prev != null && prev > 0) qf.setText(QtyUtil.format(prev));
            fields.put(wh.getId(), qf);
            grid.add(qf, 1, row++);
        }
        Label sumLabel = new Label();
        sumLabel.setStyle("-fx-font-size:12px;");
        grid.add(sumLabel, 0, row, 2, 1);
        Runnable updateSum = () -> {
            double sum = fields.values().stream().mapToDouble(f -> {
                // Blank or unparsable text counts as 0, so an empty field adds nothing to the sum
                // instead of breaking it.
                try { return Double.parseDouble(f.getText().trim()); } catch (Exception e) { return 0; }
            }).sum();
            // Quantities are doubles, so equality uses a 0.001 tolerance; 0.1+0.2 against 0.3
            // still counts as matching.
            boolean valid = Math.abs(sum - item.getQtyReceived()) < 0.001;
            sumLabel.setText("Sum: " + QtyUtil.format(sum) + " / " + QtyUtil.format(item.getQtyReceived()));
            sumLabel.setStyle(valid ? "-fx-text-fill:-bk-success;-fx-font-weight:bold;" : "-fx-text-fill:-bk-danger;-fx-font-weight:bold;");
        };
        fields.values().forEach(f -> f.textProperty().addListener((o, ov, nv) -> updateSum.run()));
        // Runs once so the sum label is filled before the user types anything.
        updateSum.run();
        VBox whSection = new VBox(8, new Node[]{createSectionHeader("Warehouse Allocation"), grid});
        whSection.setStyle(whSecStyle);
        VBox whContent = new VBox(12, new Node[]{whSection});
        whContent.setPadding(new Insets(12));
        whContent.setStyle("-fx-background-color:-bk-bg;");
        ScrollPane whScroll = new ScrollPane(whContent);
        whScroll.setFitToWidth(true);
        whScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(whScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Called after content and buttons are added, since sizing depends on the finished dialog
        // pane.
        configureDialogForScreen(dialog, whScroll);
        Button whOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        whOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Event filter runs before the dialog closes; consuming the event keeps the dialog open,
        // so a wrong split can never reach the result converter. This repeats the live-label parse
        // because the result converter cannot veto closing.
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            double sum = fields.values().stream().mapToDouble(f -> {
                try { return Double.parseDouble(f.getText().trim()); } catch (Exception e) { return 0; }
            }).sum();
            if (Math.abs(sum - item.getQtyReceived()) >= 0.001) {
                showError("Total must equal " + QtyUtil.format(item.getQtyReceived()) + ". Current sum: " + QtyUtil.format(sum));
                event.consume();
            }
        });
        // Only positive quantities are kept, so a warehouse left blank or at 0 is absent from the
        // map rather than stored as 0. Cancel yields null, which leaves allocs untouched.
        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                Map<Integer, Double> result = new LinkedHashMap<>();
                for (Map.Entry<Integer, TextField> entry : fields.entrySet()) {
                    try {
                        double val = Double.parseDouble(entry.getValue().getText().trim());
                        if (val > 0) result.put(entry.getKey(), val);
                    } catch (Exception ignored) {}
                }
                return result;
            }
            return null;
        });
        // Replaces the whole allocation for this product; earlier entries for warehouses now left
        // empty are dropped.
        dialog.showAndWait().ifPresent(result -> allocs.put(item.getProductId(), result));
    }

    /**
     * Derives unit price from MRP minus a percentage discount. Does nothing when there is no
     * positive discount or MRP, so an existing unit price is kept. Example: MRP 250, 12% gives
     * 220.00.
     */
    private static void recalcUnitPriceFromMrpDiscount(PurchaseOrderItem item) {
        double disc = item.getDiscountPct();
        if (disc <= 0) return;
        Double mrp = item.getMrp();
        if (mrp == null || mrp <= 0) return;
        // Caps the discount so the net price never goes negative.
        if (disc > 100) disc = 100;
        double net = mrp - (mrp * disc / 100.0);
        // Rounds to two decimals; 99.995 becomes 100.0.
        net = Math.round(net * 100.0) / 100.0;
        item.setUnitPrice(net);
    }

    /**
     * Trimmed strings for text fields (empty when blank); dates are ISO strings, or null when no
     * date is picked.
     */
    private static class ReceiveItemEditResult {
        String invoiceNumber;
        String batchNumber;
        String mfgDate;
        String expiryDate;
        String description;
    }

    /**
     * onSave is called only when the user presses Save; cancelling or closing calls nothing.
     */
    private static void showReceiveItemEditDialog(PurchaseOrderItem item, String currentPoInvoice, Consumer<ReceiveItemEditResult> onSave) {
        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("Edit Receive Details — " + (item.getProductName() != null ? item.getProductName() : ""));
        dialog.setResizable(true);

        TextField invoiceField = new TextField(); invoiceField.setPromptText("e.g. INV-2025-001"); invoiceField.setPrefWidth(260);
        // Prefills with the order-level invoice, so every item edited defaults to the same invoice
        // number.
        if (currentPoInvoice != null && !currentPoInvoice.isBlank()) invoiceField.setText(currentPoInvoice);

        TextField batchField = new TextField(); batchField.setPromptText("e.g. BATCH-A-25"); batchField.setPrefWidth(260);
        if (item.getBatchNumber() != null) batchField.setText(item.getBatchNumber());

        DatePicker mfgPicker = new DatePicker(); mfgPicker.setPromptText("MFG Date"); mfgPicker.setPrefWidth(260);
        if (item.getMfgDate() != null && !item.getMfgDate().isBlank()) {
            // Stored dates are parsed as ISO yyyy-MM-dd; a value in another format leaves the
            // picker empty instead of failing.
            try { mfgPicker.setValue(LocalDate.parse(item.getMfgDate())); } catch (Exception ignored) {}
        }
        DatePicker expiryPicker = new DatePicker(); expiryPicker.setPromptText("Expiry Date"); expiryPicker.setPrefWidth(260);
        if (item.getExpiryDate() != null && !item.getExpiryDate().isBlank()) {
            try { expiryPicker.setValue(LocalDate.parse(item.getExpiryDate())); } catch (Exception ignored) {}
        }
        // Called after the values are set, for both pickers together.
        DateFormatUtil.applyToDatePickers(mfgPicker, expiryPicker);

        TextArea descField = new TextArea(); descField.setPromptText("Optional notes for this item");
        descField.setPrefRowCount(2); descField.setWrapText(true); descField.setPrefWidth(260);
        if (item.getDescription() != null) descField.setText(item.getDescription());

        // Invoice card
        GridPane invGrid = new GridPane(); invGrid.setHgap(10); invGrid.setVgap(8);
        invGrid.add(new Label("Invoice #:"), 0, 0); invGrid.add(invoiceField, 1, 0);
        invGrid.add(new Label("Description:"), 0, 1); invGrid.add(descField, 1, 1);
        VBox invCard = new VBox(8, new Node[]{createSectionHeader("Invoice"), invGrid});
        invCard.setStyle(secStyle);

        // Batch card
        GridPane batchGrid = new GridPane(); batchGrid.setHgap(10); batchGrid.setVgap(8);
        batchGrid.add(new Label("Batch #:"), 0, 0); batchGrid.add(batchField, 1, 0);
        batchGrid.add(new Label("MFG Date:"), 0, 1); batchGrid.add(mfgPicker, 1, 1);
        batchGrid.add(new Label("Expiry Date:"), 0, 2); batchGrid.add(expiryPicker, 1, 2);
        VBox batchCard = new VBox(8, new Node[]{createSectionHeader("Batch & Dates"), batchGrid});
        batchCard.setStyle(secStyle);

        VBox root = new VBox(12, new Node[]{invCard, batchCard});
        root.setPadding(new Insets(12));
        root.setStyle("-fx-background-color:-bk-bg;");
        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().setPrefWidth(440);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okBtn2 = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn2.setText("Save");
        okBtn2.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // The result is true only for Save; cancel gives false, which the check below treats as no
        // save.
        dialog.setResultConverter(btn -> btn == ButtonType.OK);
        configureDialogForScreen(dialog, scroll);

        dialog.showAndWait().ifPresent(ok -> {
            if (ok != null && ok) {
                ReceiveItemEditResult r = new ReceiveItemEditResult();
                r.invoiceNumber = invoiceField.getText() != null ? invoiceField.getText().trim() : "";
                r.batchNumber = batchField.getText() != null ? batchField.getText().trim() : "";
                r.description = descField.getText() != null ? descField.getText().trim() : "";
                // LocalDate.toString gives ISO form, matching what the pickers parse back on the
                // next open.
                r.mfgDate = mfgPicker.getValue() != null ? mfgPicker.getValue().toString() : null;
                r.expiryDate = expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null;
                onSave.accept(r);
            }
        });
    }

}
