package com.bralaria.pos.util;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.WarehouseDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.Warehouse;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class DialogHelper {

    public static void showProductDialog(Product existing, List<Category> categories,
                                          String prefillInvoice,
                                          Consumer<Product> onSave,
                                          Runnable onAfterPersist) {
        Dialog<Product> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Product" : "Edit Product");

        // ── Basic fields ─────────────────────────────────────────────────────
        TextField nameEn    = new TextField(existing != null ? existing.getNameEn() : "");
        nameEn.setMinWidth(300);
        TextField nameSd    = new TextField(existing != null ? safeStr(existing.getNameSd()) : "");
        TextField nameUr    = new TextField(existing != null ? safeStr(existing.getNameUr()) : "");
        TextField sku       = new TextField(existing != null ? safeStr(existing.getSku()) : "");
        // With SKU autofill on, the prompt hints that a blank SKU falls back to the product code.
        boolean skuAutofill = "true".equals(AppConfig.getInstance().get("feature.product.sku.autofill", "true"));
        sku.setPromptText(skuAutofill ? "leave blank to use product code" : "optional");
        TextField barcode   = new TextField(existing != null ? safeStr(existing.getBarcode()) : "");
        boolean barcodeEnabled = "true".equals(AppConfig.getInstance().get("feature.barcode.enabled", "false"));
        barcode.setPromptText("scan or type barcode");
        // Vendor / supplier SKU — only shown when the vendor-SKU feature is on.
        boolean vendorSkuEnabled = AppConfig.getInstance().isVendorSkuEnabled();
        TextField vendorSku = new TextField(existing != null ? safeStr(existing.getVendorSku()) : "");
        vendorSku.setPromptText("supplier's code (optional)");

        ProductDao pDao = new ProductDao();

        ComboBox<String> brand = new ComboBox<>();
        List<String> brandList = buildBrandList(pDao);
        makeSearchable(brand, brandList);
        if (existing != null && existing.getBrand() != null) brand.setValue(existing.getBrand());
        brand.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> unit = new ComboBox<>();
        List<String> unitList = buildUnitList(pDao);
        makeSearchable(unit, unitList);
        if (existing != null && existing.getUnit() != null) unit.setValue(existing.getUnit());
        unit.setMaxWidth(Double.MAX_VALUE);

        // Prices
        final AmountField buyPrice = new AmountField(existing != null
                ? CurrencyUtil.formatInput(existing.getPurchasePrice()) : "");
        final AmountField sellPrice = new AmountField(existing != null
                ? CurrencyUtil.formatInput(existing.getSellingPrice()) : "");
        final AmountField wsPrice = new AmountField(existing != null && existing.getWholesalePrice() != null
                ? CurrencyUtil.formatInput(existing.getWholesalePrice().doubleValue()) : "");
        final AmountField mrpField = new AmountField(existing != null && existing.getMrp() != null
                ? CurrencyUtil.formatInput(existing.getMrp().doubleValue()) : "");

        TextField stock   = new TextField(existing != null ? String.valueOf(existing.getStockQty()) : "");
        // Taken once, before the user edits anything. The converter compares against it, so a
        // stock field left untouched on an existing product is not flagged as edited.
        final String stockTextAtOpen = stock.getText();   // to detect a real qty edit on save
        stock.setPromptText("0");
        stock.setTextFormatter(InputValidator.numericFormatter());

        // Units/packs: when enabled, the Stock qty gains a unit picker so it can be entered in
        // any packaging (e.g. "5 Box"); it converts to base units on save.
        ComboBox<ProductUnit> stockUnitCombo = new ComboBox<>();
        stockUnitCombo.setVisible(false);          // only offered once units/packs are enabled
        stockUnitCombo.setManaged(false);
        stockUnitCombo.setMaxWidth(Double.MAX_VALUE);
        stockUnitCombo.setConverter(new StringConverter<ProductUnit>() {
            @Override
            public String toString(ProductUnit u) {
                if (u == null) return "";
                // Base units, and any unit with a factor of exactly 1, show only their name.
                // Others show their factor, for example "Box (× 12)".
                return u.isBase() || u.getConversionToBase() == 1.0 ? u.getUnitName()
                        : u.getUnitName() + " (\u00d7 " + QtyUtil.format(u.getConversionToBase()) + ")";
            }
            @Override
            public ProductUnit fromString(String s) { return null; }
        });
        TextField reorder = new TextField(existing != null ? String.valueOf(existing.getReorderLevel()) : "5");
        reorder.setTextFormatter(InputValidator.numericFormatter());
        TextField desc    = new TextField(existing != null ? safeStr(existing.getDescription()) : "");

        // ── Invoice, batch, dates ────────────────────────────────────────────
        String invoiceDefault = (prefillInvoice != null && !prefillInvoice.isBlank())
                ? prefillInvoice
                : (existing != null ? safeStr(existing.getInvoiceNumber()) : "");
        TextField   invoiceNo    = new TextField(invoiceDefault);
        TextField   batchNo      = new TextField(existing != null ? safeStr(existing.getBatchNumber()) : "");
        DatePicker  mfgPicker    = new DatePicker();
        DatePicker  expiryPicker = new DatePicker();
        // Apply the configured date format to both pickers.
        DateFormatUtil.applyToDatePickers(mfgPicker, expiryPicker);
        // A stored date that is blank or fails LocalDate.parse (which expects ISO yyyy-MM-dd)
        // leaves the picker empty. The failure is not reported, so saving will then write null
        // over that date.
        if (existing != null && existing.getMfgDate() != null && !existing.getMfgDate().isBlank()) {
            try { mfgPicker.setValue(LocalDate.parse(existing.getMfgDate())); } catch (Exception ignored) {}
        }
        if (existing != null && existing.getExpiryDate() != null && !existing.getExpiryDate().isBlank()) {
            try { expiryPicker.setValue(LocalDate.parse(existing.getExpiryDate())); } catch (Exception ignored) {}
        }
        // Spinner range is 1 to 12 months, with 3 as the default for a new product.
        Spinner<Integer> alertMonths = new Spinner<>(1, 12, existing != null ? existing.getExpiryAlertMonths() : 3);
        alertMonths.setEditable(true);

        // ── Category combo ────────────────────────────────────────────────────
        ComboBox<Category> catCombo = new ComboBox<>();
        if (categories != null) catCombo.getItems().setAll(categories);
        catCombo.setConverter(new StringConverter<Category>() {
            @Override
            public String toString(Category c) { return c == null ? "" : c.getNameEn(); }
            @Override
            public Category fromString(String s) { return null; }
        });
        catCombo.setMaxWidth(Double.MAX_VALUE);
        // Category ids are compared with ==. This selects nothing if the id is not in the list,
        // and the product then keeps its old category on save.
        if (existing != null && categories != null)
            categories.stream().filter(c -> c.getId() == existing.getCategoryId()).findFirst()
                      .ifPresent(catCombo::setValue);

        // ── Warehouse picker — only for new products (edit keeps existing stock distribution) ──
        ComboBox<Warehouse> warehouseCombo = new ComboBox<>();
        // The warehouse list is only loaded for a new product. For an edit, warehouseCombo stays
        // empty and is never added to the layout, and the converter ignores it.
        if (existing == null) {
            List<Warehouse> activeWarehouses = new WarehouseDao().findActive();
            warehouseCombo.getItems().setAll(activeWarehouses);
            // Pre-select the primary warehouse (id=1)
            activeWarehouses.stream().filter(w -> w.getId() == 1).findFirst()
                    .ifPresent(warehouseCombo::setValue);
            warehouseCombo.setMaxWidth(Double.MAX_VALUE);
        }

        final String sectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;" +
                "-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;" +
                "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");

        // ── Section 1: Product Identity ──────────────────────────────────────
        GridPane identityGrid = new GridPane();
        identityGrid.setHgap(10); identityGrid.setVgap(8);
        ColumnConstraints lc = new ColumnConstraints(120);
        ColumnConstraints fc = new ColumnConstraints(160); fc.setHgrow(Priority.ALWAYS);
        identityGrid.getColumnConstraints().addAll(lc, fc,
            new ColumnConstraints(100), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }});

        int row = 0;
        identityGrid.add(styledLabel("Product Name (EN) *", lblStyle), 0, row);
        identityGrid.add(nameEn, 1, row, 3, 1); row++;
        identityGrid.add(styledLabel("Sindhi Name", lblStyle), 0, row);
        identityGrid.add(nameSd, 1, row);
        identityGrid.add(styledLabel("Urdu Name", lblStyle), 2, row);
        identityGrid.add(nameUr, 3, row); row++;
        // SKU always shown; Barcode row appears when barcode feature is ON.
        identityGrid.add(styledLabel(barcodeEnabled ? "SKU" : "SKU / Barcode", lblStyle), 0, row);
        identityGrid.add(sku, 1, row);
        identityGrid.add(styledLabel("Category", lblStyle), 2, row);
        identityGrid.add(catCombo, 3, row); row++;
        // The layout depends on the barcode flag. When it is on, Barcode takes the row after SKU,
        // and Brand and Unit shift down. When it is off, Vendor SKU needs a row of its own.
        if (barcodeEnabled) {
            identityGrid.add(styledLabel("Barcode", lblStyle), 0, row);
            identityGrid.add(barcode, 1, row);
            identityGrid.add(styledLabel("Brand", lblStyle), 2, row);
            identityGrid.add(brand, 3, row); row++;
            identityGrid.add(styledLabel("Unit", lblStyle), 0, row);
            identityGrid.add(unit, 1, row);
            if (vendorSkuEnabled) {
                identityGrid.add(styledLabel("Vendor SKU", lblStyle), 2, row);
                identityGrid.add(vendorSku, 3, row);
            }
        } else {
            identityGrid.add(styledLabel("Brand", lblStyle), 0, row);
            identityGrid.add(brand, 1, row);
            identityGrid.add(styledLabel("Unit", lblStyle), 2, row);
            identityGrid.add(unit, 3, row);
            if (vendorSkuEnabled) {
                row++;
                identityGrid.add(styledLabel("Vendor SKU", lblStyle), 0, row);
                identityGrid.add(vendorSku, 1, row);
            }
        }

        VBox identitySection = new VBox(8, createSectionHeader("Product Identity"), identityGrid);
        identitySection.setStyle(sectionStyle);

        // ── Section 2: Pricing ───────────────────────────────────────────────
        GridPane priceGrid = new GridPane();
        priceGrid.setHgap(10); priceGrid.setVgap(8);
        priceGrid.getColumnConstraints().addAll(
            new ColumnConstraints(120), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }},
            new ColumnConstraints(100), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }});

        row = 0;
        priceGrid.add(styledLabel("Buy Price *", lblStyle), 0, row);
        priceGrid.add(buyPrice, 1, row);
        priceGrid.add(styledLabel("Sell Price", lblStyle), 2, row);
        priceGrid.add(sellPrice, 3, row); row++;
        priceGrid.add(styledLabel("MRP", lblStyle), 0, row);
        priceGrid.add(mrpField, 1, row);
        priceGrid.add(styledLabel("Wholesale", lblStyle), 2, row);
        priceGrid.add(wsPrice, 3, row);

        VBox priceSection = new VBox(8, createSectionHeader("Pricing"), priceGrid);
        priceSection.setStyle(sectionStyle);

        // ── Section 3 (optional): Units / Packs (needs the multi-unit feature) ─
        boolean multiUnitEnabled = AppConfig.getInstance().isMultiUnitEnabled();
        ProductUnitsEditor unitsEditor = null;
        VBox unitsSection = null;
        if (multiUnitEnabled) {
            unitsEditor = new ProductUnitsEditor(existing, unit, sellPrice, wsPrice);
            unitsSection = new VBox(8, createSectionHeader("Units / Packs"), unitsEditor.getNode());
            unitsSection.setStyle(sectionStyle);
            // Rebuild the Stock unit combo from the editor's live unit list (on show), keeping
            // the current pick if it still exists and preferring the base unit otherwise.
            final ProductUnitsEditor ue = unitsEditor;
            // Keeps the previous pick when a unit with the same name, ignoring case, still exists.
            // Otherwise it falls back to the base unit, then to the first unit, then to null if
            // the list is empty. Matching by name rather than identity lets the pick survive when
            // the editor rebuilds its ProductUnit objects.
            Runnable syncStockUnits = () -> {
                ProductUnit prev = stockUnitCombo.getValue();
                List<ProductUnit> units = ue.currentUnits();
                stockUnitCombo.getItems().setAll(units);
                ProductUnit pick = units.stream()
                        .filter(u -> prev != null && u.getUnitName().equalsIgnoreCase(prev.getUnitName()))
                        .findFirst()
                        .orElseGet(() -> units.stream().filter(ProductUnit::isBase).findFirst()
                                .orElse(units.isEmpty() ? null : units.get(0)));
                stockUnitCombo.setValue(pick);
            };
            // The first run fills the combo before the dialog is shown. The converter reads
            // stockUnitCombo.getValue(), and without this run it would be null unless the popup
            // had been opened.
            syncStockUnits.run();
            // The sync runs again each time the popup opens, so units added or renamed in the
            // Units / Packs section show up without reopening the dialog.
            stockUnitCombo.setOnShowing(ev -> syncStockUnits.run());
            // The section is visible whenever multi-unit is on, so it's safe to show the combo.
            stockUnitCombo.setVisible(true);
            stockUnitCombo.setManaged(true);
        }

        // ── Section 4: Stock & Inventory ─────────────────────────────────────
        GridPane stockGrid = new GridPane();
        stockGrid.setHgap(10); stockGrid.setVgap(8);
        stockGrid.getColumnConstraints().addAll(
            new ColumnConstraints(120), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }},
            new ColumnConstraints(100), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }});

        row = 0;
        stockGrid.add(styledLabel("Stock Qty", lblStyle), 0, row);
        if (multiUnitEnabled) {
            // Qty + unit in one row so the stock can be entered in any packaging (e.g. "5 Box").
            HBox.setHgrow(stock, Priority.ALWAYS);
            stock.setMaxWidth(Double.MAX_VALUE);            // let the row fill the section width
            // Give both controls a minimum width so the combo is not clipped.
            stock.setMinWidth(60);
            stockUnitCombo.setPrefWidth(180);
            stockUnitCombo.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
            HBox stockRow = new HBox(6, stock, stockUnitCombo);
            stockRow.setAlignment(Pos.CENTER_LEFT);
            stockRow.setMaxWidth(Double.MAX_VALUE);
            stockGrid.add(stockRow, 1, row, 3, 1);
            row++;
            // With multi-unit on, the quantity row spans all columns, so the warehouse goes on its
            // own row.
            if (existing == null) {                          // new product: where to store the opening qty
                stockGrid.add(styledLabel("Warehouse", lblStyle), 0, row);
                stockGrid.add(warehouseCombo, 1, row, 3, 1);
                row++;
            }
        } else {
            // With multi-unit off, the warehouse shares the quantity row, in columns 2 and 3.
            stockGrid.add(stock, 1, row);
            if (existing == null) {                          // new product: where to store the opening qty
                stockGrid.add(styledLabel("Warehouse",  lblStyle), 2, row);
                stockGrid.add(warehouseCombo, 3, row);
            }
            row++;
        }
        stockGrid.add(styledLabel("Reorder Level", lblStyle), 0, row);
        stockGrid.add(reorder, 1, row);
        CheckBox advanceSaleCheck = new CheckBox("Allow Advance Sale");
        advanceSaleCheck.setSelected(existing != null && existing.isAllowAdvanceSale());
        advanceSaleCheck.setStyle("-fx-font-size:11px;-fx-text-fill:-bk-purple;-fx-font-weight:bold;");
        Tooltip.install(advanceSaleCheck, new Tooltip("Allow selling this product even when stock is zero/insufficient"));
        stockGrid.add(advanceSaleCheck, 2, row, 2, 1);

        VBox stockSection = new VBox(8, createSectionHeader("Stock & Inventory"), stockGrid);
        stockSection.setStyle(sectionStyle);

        // ── Section 5: Invoice, Batch & Dates ────────────────────────────────
        GridPane detailGrid = new GridPane();
        detailGrid.setHgap(10); detailGrid.setVgap(8);
        detailGrid.getColumnConstraints().addAll(
            new ColumnConstraints(120), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }},
            new ColumnConstraints(100), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }});

        row = 0;
        detailGrid.add(styledLabel("Invoice #", lblStyle), 0, row);
        detailGrid.add(invoiceNo, 1, row);
        detailGrid.add(styledLabel("Batch #", lblStyle), 2, row);
        detailGrid.add(batchNo, 3, row); row++;
        detailGrid.add(styledLabel("MFG Date", lblStyle), 0, row);
        detailGrid.add(mfgPicker, 1, row);
        detailGrid.add(styledLabel("Expiry Date", lblStyle), 2, row);
        detailGrid.add(expiryPicker, 3, row); row++;
        detailGrid.add(styledLabel("Expiry Alert", lblStyle), 0, row);
        detailGrid.add(alertMonths, 1, row);
        detailGrid.add(styledLabel("Description", lblStyle), 2, row);
        detailGrid.add(desc, 3, row);

        VBox detailSection = new VBox(8, createSectionHeader("Invoice, Batch & Dates"), detailGrid);
        detailSection.setStyle(sectionStyle);

        // ── Assemble content ─────────────────────────────────────────────────
        content.getChildren().addAll(identitySection, priceSection);
        if (unitsSection != null) content.getChildren().add(unitsSection);
        content.getChildren().addAll(stockSection, detailSection);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(700);
        dialog.getDialogPane().setPrefHeight(520);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Product" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);" +
                "-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;" +
                "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Fit the dialog to the screen.
        configureDialogForScreen(dialog, scroll);

        final ProductUnitsEditor editorRef = unitsEditor;
        final boolean wasExisting = (existing != null && existing.getId() > 0);

        // Validate before the dialog closes — the filter consumes the OK click, so a bad entry
        // keeps the dialog open with the error shown and the fields intact.
        final Node okNode = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own close handling. Consuming the event keeps
        // the dialog open with every field intact. Only the English name is checked here. The "Buy
        // Price *" label is not enforced.
        okNode.addEventFilter(ActionEvent.ACTION, evt -> {
            if (nameEn.getText().isBlank()) {
                showError("Product name is required.");
                evt.consume();
            }
        });

        // Returns null for Cancel or close, so the ifPresent below receives nothing. For an edit,
        // the passed-in Product is changed in place and returned rather than copied.
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            // Units are persisted after showAndWait() below, not here.
            Product p = existing != null ? existing : new Product();
            p.setNameEn(nameEn.getText().trim());
            p.setNameSd(nameSd.getText().trim());
            p.setNameUr(nameUr.getText().trim());
            p.setSku(sku.getText().trim());
            // Barcode and vendor SKU are only written when their feature is on, so values hidden
            // from the form are never overwritten. A blank entry is saved as null, not "".
            if (barcodeEnabled) {
                String bc = barcode.getText() == null ? "" : barcode.getText().trim();
                p.setBarcode(bc.isEmpty() ? null : bc);
            }
            if (vendorSkuEnabled) {
                String vs = vendorSku.getText() == null ? "" : vendorSku.getText().trim();
                p.setVendorSku(vs.isEmpty() ? null : vs);
            }
            // Without a selection, the product keeps its previous category id. A new product keeps
            // the Product default.
            if (catCombo.getValue() != null) p.setCategoryId(catCombo.getValue().getId());
            // These read the editors' text, not getValue(), so a brand or unit typed but not
            // picked from the list is still saved.
            p.setBrand(brand.getEditor().getText() != null ? brand.getEditor().getText().trim() : "");
            // The "kg" fallback applies only when the editor text is null. An empty field saves as
            // "".
            p.setUnit(unit.getEditor().getText() != null ? unit.getEditor().getText().trim() : "kg");
            p.setPurchasePrice(buyPrice.getValue());
            // Sell/Wholesale/MRP: a blank field saves as "unset" (0 sell, NULL ws/mrp).
            p.setSellingPrice(sellPrice.isBlank() ? 0 : sellPrice.getValue());
            p.setWholesalePrice(wsPrice.isBlank() ? null : Double.valueOf(wsPrice.getValue()));
            // Stock qty is saved in the BASE unit, so convert by the chosen unit's factor
            // (e.g. "5 Box" @ factor 12 -> 60 base). With multi-unit off or base selected, × 1.
            double stockConv = 1.0;
            if (multiUnitEnabled && stockUnitCombo.getValue() != null
                    && stockUnitCombo.getValue().getConversionToBase() > 0) {
                stockConv = stockUnitCombo.getValue().getConversionToBase();
            }
            // Whatever the unit, the stock is always stored in base units.
            p.setStockQty(parseDbl(stock.getText()) * stockConv);
            // Flag a real stock-qty edit: a new product, a non-base unit, or changed qty text.
            p.setStockEdited(existing == null || stockConv != 1.0
                    || !stock.getText().trim().equals(stockTextAtOpen.trim()));
            p.setReorderLevel(parseDbl(reorder.getText()));
            p.setDescription(desc.getText().trim());
            // A blank invoice or batch number is saved as null.
            p.setInvoiceNumber(invoiceNo.getText().trim().isEmpty() ? null : invoiceNo.getText().trim());
            p.setBatchNumber(batchNo.getText().trim().isEmpty()    ? null : batchNo.getText().trim());
            p.setMrp(mrpField.isBlank() ? null : Double.valueOf(mrpField.getValue()));
            p.setMfgDate(mfgPicker.getValue()    != null ? mfgPicker.getValue().toString()    : null);
            p.setExpiryDate(expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null);
            p.setExpiryAlertMonths(alertMonths.getValue());
            // Saving through this dialog always marks the product active.
            p.setActive(true);
            p.setAllowAdvanceSale(advanceSaleCheck.isSelected());
            // For new products: which warehouse gets the opening stock
            if (existing == null && warehouseCombo.getValue() != null)
                p.setInitialWarehouseId(warehouseCombo.getValue().getId());
            return p;
        });

        // Runs after the dialog closes. Units are stored here rather than in the result converter
        // so they are saved with a real product id. An existing product has its units stored
        // before onSave. A new product has its units stored only once onSave has given it an id
        // above 0. If the id is still 0, the units the user entered are dropped.
        dialog.showAndWait().ifPresent(p -> {
            if (p == null) return; // Cancel
            // Existing product: persist units before saving the product.
            if (wasExisting && editorRef != null) editorRef.persist(existing.getId());
            onSave.accept(p);
            // New product (now saved) — flush the units the user entered for it.
            if (!wasExisting && editorRef != null && p.getId() > 0) editorRef.persist(p.getId());
            onAfterPersist.run();
        });
    }
}
