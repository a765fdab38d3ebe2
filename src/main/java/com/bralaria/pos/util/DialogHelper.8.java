package com.bralaria.pos.util;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.dao.WarehouseDao;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.model.WarehouseStock;
import com.bralaria.pos.service.WarehouseService;

import java.time.LocalDate;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class DialogHelper {

     // ==================== STOCK IN DIALOG ====================

    public static void showStockAdjustDialog(Product product, ProductDao productDao, PurchaseOrderDao poDao, Runnable onSave) {
        if (product == null) { showError("Select a product first."); return; }

        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Adjust Stock: " + product.getNameEn());
        dialog.setResizable(true);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPrefWidth(500);

        int r = 0;

        // Current stock display
        Label currentStock = new Label(String.format("Current Stock: %.2f %s", product.getStockQty(), product.getUnit()));
        currentStock.setStyle("-fx-font-size:14px; -fx-font-weight:bold;-fx-text-fill:-bk-text;");
        grid.add(currentStock, 0, r++, 2, 1);

        // Warehouse-wise stock for this product
        WarehouseDao whDaoAdj = new WarehouseDao();
        List<WarehouseStock> whStocks = whDaoAdj.findStockByProduct(product.getId());
        if (!whStocks.isEmpty()) {
            StringBuilder whInfo = new StringBuilder();
            for (WarehouseStock ws : whStocks) {
                // Only warehouses holding a positive quantity are listed; if none do, the line is
                // left out of the dialog.
                if (ws.getQuantity() > 0) {
                    if (!whInfo.isEmpty()) whInfo.append("  |  ");
                    whInfo.append(ws.getWarehouseName()).append(": ").append(QtyUtil.format(ws.getQuantity()));
                }
            }
            if (!whInfo.isEmpty()) {
                Label whLabel = new Label(whInfo.toString());
                whLabel.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;");
                grid.add(whLabel, 0, r++, 2, 1);
            }
        }

        // Warehouse selector
        List<Warehouse> adjWarehouses = whDaoAdj.findActive();
        ComboBox<Warehouse> warehouseCombo = new ComboBox<>();
        warehouseCombo.getItems().addAll(adjWarehouses);
        warehouseCombo.setPrefWidth(200);
        // Default to the warehouse with id 1
        adjWarehouses.stream().filter(w -> w.getId() == 1).findFirst()
            .ifPresent(warehouseCombo::setValue);

        // Read-only product info fields
        TextField nameEn = new TextField(safeStr(product.getNameEn())); nameEn.setDisable(true);
        TextField nameSd = new TextField(safeStr(product.getNameSd())); nameSd.setDisable(true);
        TextField nameUr = new TextField(safeStr(product.getNameUr())); nameUr.setDisable(true);
        TextField category = new TextField(safeStr(product.getCategoryName())); category.setDisable(true);
        TextField brand = new TextField(safeStr(product.getBrand())); brand.setDisable(true);
        TextField unit = new TextField(safeStr(product.getUnit())); unit.setDisable(true);
        TextField expiryAlert = new TextField(product.getExpiryAlertMonths() + " months"); expiryAlert.setDisable(true);

        grid.add(new Label("Warehouse:"), 0, r); grid.add(warehouseCombo, 1, r++);
        grid.add(new Label("Name (EN):"), 0, r); grid.add(nameEn, 1, r++);
        grid.add(new Label("Name (Sd):"), 0, r); grid.add(nameSd, 1, r++);
        grid.add(new Label("Name (Ur):"), 0, r); grid.add(nameUr, 1, r++);
        grid.add(new Label("Category:"), 0, r); grid.add(category, 1, r++);
        grid.add(new Label("Brand:"), 0, r); grid.add(brand, 1, r++);
        grid.add(new Label("Unit:"), 0, r); grid.add(unit, 1, r++);
        grid.add(new Label("Expiry Alert:"), 0, r); grid.add(expiryAlert, 1, r++);

        // Stock addition fields (auto-filled from current where applicable)
        TextField qtyField = new TextField();
        qtyField.setTextFormatter(InputValidator.numericFormatter());
        qtyField.setPromptText("Qty to add *");
        
        // The price falls back to "0" when no purchase price is stored, which the save check
        // rejects, so a price must be entered.
        AmountField invoicePrice = new AmountField(product.getPurchasePrice() > 0
                ? CurrencyUtil.formatInput(product.getPurchasePrice()) : "0");
        AmountField mrpField = new AmountField(product.getMrp() != null
                ? CurrencyUtil.formatInput(product.getMrp()) : "");
        AmountField wholesaleField = new AmountField(product.getWholesalePrice() != null
                ? CurrencyUtil.formatInput(product.getWholesalePrice()) : "");

        // Multi-unit: stock can be added in any pack of the product; it is stored in base units.
        final boolean adjMultiEnabled = AppConfig.getInstance().isMultiUnitEnabled();
        // With multi-unit off no units are loaded, which leaves adjHasPacks false and the plain
        // quantity field in use.
        final java.util.List<ProductUnit> adjUnits = adjMultiEnabled
                ? new ProductUnitDao().findByProductId(product.getId()) : java.util.List.of();
        final boolean adjHasPacks = adjUnits.stream().anyMatch(u -> !u.isBase());
        final ComboBox<ProductUnit> adjUnitCombo = new ComboBox<>();
        adjUnitCombo.setPrefWidth(190);
        adjUnitCombo.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        adjUnitCombo.setConverter(new StringConverter<>() {
            @Override public String toString(ProductUnit u) {
                if (u == null) return "";
                return u.isBase() || u.getConversionToBase() == 1
                        ? u.getUnitName()
                        : u.getUnitName() + " (× " + QtyUtil.format(u.getConversionToBase()) + ")";
            }
            @Override public ProductUnit fromString(String s) { return null; }
        });
        final Label adjBaseEq = new Label();
        adjBaseEq.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;");
        Runnable updateAdjPreview = () -> {
            ProductUnit u = adjUnitCombo.getValue();
            // A missing unit or a non-positive factor counts as 1 so the preview never multiplies
            // by zero or a negative.
            double conv = u != null && u.getConversionToBase() > 0 ? u.getConversionToBase() : 1;
            double q = parseDbl(qtyField.getText());
            // The preview appears only for a real pack (factor not 1) and a positive quantity,
            // e.g. 3 packs of 12 shows "= 36" plus the base unit name.
            adjBaseEq.setText(adjHasPacks && conv != 1 && q > 0
                    ? "= " + QtyUtil.format(q * conv) + " " + product.getUnit() : "");
        };
        // The unit selector and its listeners exist only when at least one non-base pack is
        // defined; otherwise quantity is plain base units.
        if (adjHasPacks) {
            // Selecting a pack suggests price × conversion (editable); "= N base units" preview below.
            adjUnitCombo.valueProperty().addListener((o, old, u) -> {
                if (u != null && product.getPurchasePrice() > 0) {
                    // Picking a pack overwrites the price with base purchase price times the pack
                    // factor, e.g. 20 per piece and a pack of 12 suggests 240. Any price typed
                    // before the change is lost; it stays editable afterwards.
                    invoicePrice.setValue(product.getPurchasePrice() * u.getConversionToBase());
                }
                updateAdjPreview.run();
            });
            qtyField.textProperty().addListener((o, old, v) -> updateAdjPreview.run());
            adjUnitCombo.getItems().setAll(adjUnits);
            // The base unit is selected first; without one the first listed unit is used. Setting
            // the value here fires the listener above, so the price is suggested and the preview
            // refreshed at open.
            adjUnits.stream().filter(ProductUnit::isBase).findFirst()
                    .ifPresentOrElse(adjUnitCombo::setValue,
                            () -> adjUnitCombo.setValue(adjUnits.isEmpty() ? null : adjUnits.get(0)));
        }

        TextField invoiceNum = new TextField();
        invoiceNum.setPromptText("Invoice / Bill #");
        if (product.getInvoiceNumber() != null) invoiceNum.setText(product.getInvoiceNumber());

        TextField batchNum = new TextField();
        batchNum.setPromptText("Batch # (this stock entry only)");
        
        TextField descField = new TextField();
        descField.setPromptText("Description / Notes");

        DatePicker mfgPicker = new DatePicker();
        mfgPicker.setPromptText("MFG Date");
        // An unparsable stored date is ignored and the picker starts empty rather than failing the
        // dialog.
        if (product.getMfgDate() != null && !product.getMfgDate().isBlank()) {
            try { mfgPicker.setValue(LocalDate.parse(product.getMfgDate())); } catch (Exception ignored) {}
        }
        DatePicker expiryPicker = new DatePicker();
        expiryPicker.setPromptText("Expiry Date");
        if (product.getExpiryDate() != null && !product.getExpiryDate().isBlank()) {
            try { expiryPicker.setValue(LocalDate.parse(product.getExpiryDate())); } catch (Exception ignored) {}
        }

        DateFormatUtil.applyToDatePickers(mfgPicker, expiryPicker);

        if (adjHasPacks) {
            HBox.setHgrow(qtyField, Priority.ALWAYS);
            qtyField.setMaxWidth(Double.MAX_VALUE);
            qtyField.setMinWidth(60);
            HBox qtyRow = new HBox(6, qtyField, adjUnitCombo);
            qtyRow.setAlignment(Pos.CENTER_LEFT);
            VBox qtyCell = new VBox(2, qtyRow, adjBaseEq);
            grid.add(new Label("Qty to Add*:"), 0, r); grid.add(qtyCell, 1, r++);
        } else {
            grid.add(new Label("Qty to Add*:"), 0, r); grid.add(qtyField, 1, r++);
        }
        grid.add(new Label("Invoice/Buy Price*:"), 0, r); grid.add(invoicePrice, 1, r++);
        grid.add(new Label("MRP:"), 0, r); grid.add(mrpField, 1, r++);
        grid.add(new Label("Wholesale:"), 0, r); grid.add(wholesaleField, 1, r++);
        grid.add(new Label("Invoice #:"), 0, r); grid.add(invoiceNum, 1, r++);
        grid.add(new Label("Batch #:"), 0, r); grid.add(batchNum, 1, r++);
        grid.add(new Label("Description:"), 0, r); grid.add(descField, 1, r++);
        grid.add(new Label("MFG Date:"), 0, r); grid.add(mfgPicker, 1, r++);
        grid.add(new Label("Expiry Date:"), 0, r); grid.add(expiryPicker, 1, r++);

        VBox adjSection = new VBox(8, createSectionHeader("Stock Addition Details"), grid);
        adjSection.setStyle(secStyle);

        VBox adjContent = new VBox(12, adjSection);
        adjContent.setPadding(new Insets(12));
        adjContent.setStyle("-fx-background-color:-bk-bg;");

        ScrollPane scroll = new ScrollPane(adjContent);
        scroll.setFitToWidth(true); scroll.setPrefHeight(550);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");

        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(540);

        configureDialogForScreen(dialog, scroll);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Save");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        // The filter runs before the dialog's own OK handling, so consuming the event on a failed
        // check keeps the dialog open with the entered values intact; only a pass reaches the save
        // and lets the dialog close.
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            // Validate: qty > 0
            double qty = parseDbl(qtyField.getText());
            if (qty <= 0) {
                showError("Qty to Add must be greater than 0."); event.consume(); return;
            }
            // Validate: invoice price > 0
            double price = invoicePrice.getValue();
            if (price <= 0) {
                showError("Invoice/Buy Price must be greater than 0."); event.consume(); return;
            }
            // Blank MRP or wholesale is passed as null, not zero, so no price is recorded for it.
            Double mrp = mrpField.isBlank() ? null : mrpField.getValue();
            Double wholesale = wholesaleField.isBlank() ? null : wholesaleField.getValue();
            // Blank text fields become null and others are trimmed before saving.
            String invNum = (invoiceNum.getText() != null && !invoiceNum.getText().isBlank()) ? invoiceNum.getText().trim() : null;
            String batch = (batchNum.getText() != null && !batchNum.getText().isBlank()) ? batchNum.getText().trim() : null;
            String desc = (descField.getText() != null && !descField.getText().isBlank()) ? descField.getText().trim() : null;
            // Dates are stored in ISO yyyy-MM-dd form from LocalDate.toString, the same form
            // parsed when the dialog opens.
            String mfg = mfgPicker.getValue() != null ? mfgPicker.getValue().toString() : null;
            String expiry = expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null;
            
            // Assumes a user is logged in; a missing session user throws here.
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            // If no warehouse is chosen the stock goes to warehouse id 1, the same id the selector
            // defaults to.
            int whId = warehouseCombo.getValue() != null ? warehouseCombo.getValue().getId() : 1;

            // Record the stock-in with pack quantity and price converted to base units
            double adjConv = adjHasPacks && adjUnitCombo.getValue() != null
                    && adjUnitCombo.getValue().getConversionToBase() > 0
                    ? adjUnitCombo.getValue().getConversionToBase() : 1;
            double baseQty = qty * adjConv;
            // The price is entered per selected pack, so it is divided back to a per-base-unit
            // price to match baseQty. Example: 2 packs of 12 at 240 each gives baseQty 24 and
            // basePrice 20. adjConv is never below 1 here, so the division always runs.
            double basePrice = adjConv > 0 ? price / adjConv : price;
            poDao.recordManualStockIn(product.getId(), baseQty, basePrice,
                    mrp, wholesale, invNum, desc, mfg, expiry, userId, whId, batch);
            
            // onSave runs only after the stock-in call returns normally.
            onSave.run();
        });

        // The dialog returns no value; all work happens in the Save filter.
        dialog.setResultConverter(b -> null);
        dialog.showAndWait();
    }

    // ==================== STOCK TRANSFER DIALOG ====================

    public static void showStockTransferDialog(Product product, Runnable onSave) {
        if (product == null) { showError("Select a product first."); return; }

        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Transfer Stock: " + product.getNameEn());
        dialog.setResizable(true);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPrefWidth(480);

        int r = 0;

        // Product info header
        Label productLabel = new Label(product.getNameEn() + "  [" + product.getUnit() + "]");
        productLabel.setStyle("-fx-font-size:14px; -fx-font-weight:bold;-fx-text-fill:-bk-text;");
        grid.add(productLabel, 0, r++, 2, 1);

        Label totalStock = new Label(String.format("Total Stock: %.2f %s", product.getStockQty(), product.getUnit()));
        totalStock.setStyle("-fx-font-size:12px; -fx-text-fill:-bk-text-secondary;");
        grid.add(totalStock, 0, r++, 2, 1);

        // Warehouse-wise stock breakdown
        WarehouseDao whDao = new WarehouseDao();
        List<WarehouseStock> whStocks = whDao.findStockByProduct(product.getId());
        if (!whStocks.isEmpty()) {
            StringBuilder whInfo = new StringBuilder();
            for (WarehouseStock ws : whStocks) {
                if (ws.getQuantity() > 0) {
                    if (!whInfo.isEmpty()) whInfo.append("  |  ");
                    whInfo.append(ws.getWarehouseName()).append(": ").append(QtyUtil.format(ws.getQuantity()));
                }
            }
            if (!whInfo.isEmpty()) {
                Label whLabel = new Label(whInfo.toString());
                whLabel.setStyle("-fx-text-fill:-bk-info;-fx-font-size:11px;-fx-font-weight:bold;");
                grid.add(whLabel, 0, r++, 2, 1);
            }
        }

        Separator sep = new Separator();
        grid.add(sep, 0, r++, 2, 1);

        // From Warehouse
        List<Warehouse> activeWarehouses = whDao.findActive();
        ComboBox<Warehouse> fromCombo = new ComboBox<>();
        fromCombo.getItems().addAll(activeWarehouses);
        fromCombo.setPrefWidth(200);
        // Default to a warehouse that has stock
        whStocks.stream().filter(ws -> ws.getQuantity() > 0).findFirst()
            .ifPresent(ws -> activeWarehouses.stream().filter(w -> w.getId() == ws.getWarehouseId()).findFirst()
                .ifPresent(fromCombo::setValue));

        grid.add(new Label("From Warehouse:"), 0, r); grid.add(fromCombo, 1, r++);

        Label availLabel = new Label("Available: —");
        availLabel.setStyle("-fx-text-fill:-bk-success; -fx-font-weight:bold;");
        grid.add(availLabel, 1, r++);

        // To Warehouse
        ComboBox<Warehouse> toCombo = new ComboBox<>();
        toCombo.setPrefWidth(200);
        grid.add(new Label("To Warehouse:"), 0, r); grid.add(toCombo, 1, r++);

        // Update available label and destination list when source changes
        Runnable updateFromSelection = () -> {
            Warehouse from = fromCombo.getValue();
            if (from != null) {
                double avail = whDao.getWarehouseStockQty(product.getId(), from.getId());
                // Available stock is shown rounded to whole units, while the insufficient-stock
                // error uses QtyUtil formatting.
                availLabel.setText(String.format("Available: %.0f %s", avail, product.getUnit()));
                // Rebuild destination list: exclude source
                Warehouse currentTo = toCombo.getValue();
                toCombo.getItems().setAll(activeWarehouses.stream()
                    .filter(w -> w.getId() != from.getId()).toList());
                // Restore selection if still valid
                if (currentTo != null && currentTo.getId() != from.getId()) {
                    toCombo.setValue(currentTo);
                } else if (!toCombo.getItems().isEmpty()) {
                    toCombo.setValue(toCombo.getItems().get(0));
                }
            } else {
                availLabel.setText("Available: —");
                // With no source chosen every active warehouse is offered as a destination.
                toCombo.getItems().setAll(activeWarehouses);
            }
        };
        fromCombo.setOnAction(e -> updateFromSelection.run());
        // Runs once so the available label and destination list match the default source before
        // the user acts.
        updateFromSelection.run();

        // Quantity
        TextField qtyField = new TextField();
        qtyField.setTextFormatter(InputValidator.numericFormatter());
        qtyField.setPromptText("Quantity to transfer");

        grid.add(new Label("Quantity:"), 0, r); grid.add(qtyField, 1, r++);

        // Notes
        TextField reasonField = new TextField();
        reasonField.setPromptText("Reason / Notes (optional)");
        grid.add(new Label("Reason:"), 0, r); grid.add(reasonField, 1, r++);

        VBox xfrSection = new VBox(8, createSectionHeader("Transfer Details"), grid);
        xfrSection.setStyle(secStyle);

        VBox xfrContent = new VBox(12, xfrSection);
        xfrContent.setPadding(new Insets(12));
        xfrContent.setStyle("-fx-background-color:-bk-bg;");

        ScrollPane scroll = new ScrollPane(xfrContent);
        scroll.setFitToWidth(true); scroll.setPrefHeight(400);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");

        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");

        ButtonType transferBtn = new ButtonType("Transfer", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(transferBtn, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefWidth(520);

        configureDialogForScreen(dialog, scroll);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(transferBtn);
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-info-solid,-bk-info-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            // Validate
            if (fromCombo.getValue() == null) {
                showError("Select a source warehouse."); event.consume(); return;
            }
            if (toCombo.getValue() == null) {
                showError("Select a destination warehouse."); event.consume(); return;
            }
            double qty = parseDbl(qtyField.getText());
            if (qty <= 0) {
                showError("Quantity must be greater than 0."); event.consume(); return;
            }
            // Check stock sufficiency
            double available = whDao.getWarehouseStockQty(product.getId(), fromCombo.getValue().getId());
            if (qty > available) {
                showError("Insufficient stock. Available: " + QtyUtil.format(available));
                event.consume(); return;
            }

            String reason = (reasonField.getText() != null && !reasonField.getText().isBlank())
                ? reasonField.getText().trim() : null;
            int userId = SessionManager.getInstance().getCurrentUser().getId();

            WarehouseService whService = new WarehouseService();
            // Quantity moves in base units; this dialog has no pack selector.
            whService.transferStock(product.getId(), fromCombo.getValue().getId(),
                toCombo.getValue().getId(), qty, reason, userId);

            onSave.run();
        });

        // The dialog returns no value; the transfer happens only in the button filter.
        dialog.setResultConverter(b -> null);
        dialog.showAndWait();
    }
}
