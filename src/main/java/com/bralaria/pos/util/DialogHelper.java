/*
 * Builds and runs the modal JavaFX forms of the point-of-sale screens: editors for products,
 * customers, suppliers, users, categories, expenses and stock alerts, purchase-order creation and
 * receipt, manual stock-in, warehouse transfer, invoice-detail edits, and supplier and customer
 * returns. Each public method assembles its own form and guards the OK button with an ActionEvent
 * filter that consumes the click while input is invalid, so the dialog stays open with its values
 * intact. On OK, some dialogs map fields onto a model in a result converter and hand it to a
 * caller callback. Others call a DAO or service directly inside the filter before letting the
 * dialog close. Shared private helpers supply card headers, label styling, lenient number parsing,
 * blocking error alerts, screen-height caps and a searchable-combo behaviour for string lists.
 */
package com.bralaria.pos.util;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.CategoryDao;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.dao.RoleDao;
import com.bralaria.pos.dao.WarehouseDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Expense;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Role;
import com.bralaria.pos.model.SaleReturn;
import com.bralaria.pos.model.SaleReturnItem;
import com.bralaria.pos.model.StockMovementHistory;
import com.bralaria.pos.model.Supplier;
import com.bralaria.pos.model.SupplierReturn;
import com.bralaria.pos.model.SupplierReturnItem;
import com.bralaria.pos.model.User;
import com.bralaria.pos.model.Warehouse;
import com.bralaria.pos.model.WarehouseStock;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.service.PurchaseOrderService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.SupplierService;
import com.bralaria.pos.service.WarehouseService;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.util.StringConverter;

/**
 * Holds only static methods and no fields. Every dialog is shown with showAndWait, so a caller on
 * the FX thread regains control only after the dialog has closed and any callbacks or persistence
 * it triggers have already run.
 */
public class DialogHelper {

    /**
     * Merges saved brand lookup values with the brands already used by products into one
     * case-insensitively sorted list. A TreeSet keeps the first of two entries that compare equal,
     * and the lookup values are added first, so their spelling wins on a clash: lookup "Fresh"
     * plus product brand "FRESH" leaves only "Fresh". With a null DAO, only the lookup values are
     * returned.
     */
    private static List<String> buildBrandList(ProductDao productDao) {
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(LookupService.getInstance().getValues("lookup.product_brands"));
        if (productDao != null) {
            set.addAll(productDao.findDistinctBrands());
        }
        return new ArrayList<>(set);
    }

    /**
     * Unlike brands, units keep insertion order and drop only exact duplicates. Saved lookup units
     * come first in their own order, followed by product units not already present. Because the
     * comparison is case-sensitive, "kg" and "KG" would both appear. A null DAO yields just the
     * lookup units.
     */
    private static List<String> buildUnitList(ProductDao productDao) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // Saved lookup units form the base set
        set.addAll(LookupService.getInstance().getValues("lookup.product_units"));
        // Plus any units used by existing products
        if (productDao != null) {
            set.addAll(productDao.findDistinctUnits());
        }
        return new ArrayList<>(set);
    }

    /**
     * Makes an editable ComboBox filter its items as the user types.
     *
     * Behaviour:
     *   • User can type into the combo (editable=true)
     *   • Suggestions filter live as the user types (case-insensitive contains)
     *   • Focus-out with a typed value: if it matches a known item (ignoring case),
     *     snap to that canonical casing; otherwise the last committed value is restored
     *   • Focus-out with no value: the value is left untouched
     *   • On focus-out the dropdown is reset to the FULL list, so it never looks
     *     filtered when the user isn't actively searching
     */
    private static void makeSearchable(ComboBox<String> combo, List<String> allItems) {
        // The visible items start as the full list. A value the caller sets after this call still
        // reaches lastConfirmed through the value listener below, which records every non-blank
        // value.
        combo.getItems().setAll(allItems);
        combo.setEditable(true);
        ComboSearch.allowSpaces(combo);

        // master is a private snapshot that remains the full search base and restore list while
        // combo.getItems() is narrowed on each keystroke.
        List<String> master = new ArrayList<>(allItems);
        // Track the last *committed* selection so we can restore it on abandon.
        String[] lastConfirmed = { combo.getValue() };
        // Flag that keeps the key handler from filtering while the focus-lost
        // handler is restoring the list and value.
        boolean[] restoring = { false };

        // Null or blank values are ignored, so clearing the field never erases the value to fall
        // back on when focus leaves.
        combo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && !newVal.isBlank()) lastConfirmed[0] = newVal;
        });

        // Runs on key release, when the editor already holds the new character. Each keystroke
        // rebuilds the visible items from master with a case-insensitive contains test. For
        // example, typing "ilo" against ["kg", "Kilo", "Litre"] leaves only "Kilo". While a
        // focus-loss restore is in progress, the flag makes the handler do nothing.
        combo.getEditor().setOnKeyReleased(event -> {
            if (restoring[0]) return;
            String typed = combo.getEditor().getText();
            // A null editor text is treated as empty, which matches every item and so shows the
            // whole list.
            if (typed == null) typed = "";
            String filter = typed.toLowerCase();
            List<String> matches = master.stream()
                    .filter(s -> s.toLowerCase().contains(filter))
                    .collect(Collectors.toList());

            // The caret position is captured before the items are replaced. The typed text and
            // caret are then written back afterwards, so the user's input stays exactly as typed
            // while the suggestions change.
            int caret = combo.getEditor().getCaretPosition();
            combo.getItems().setAll(matches);
            combo.getEditor().setText(typed);
            combo.getEditor().positionCaret(caret);

            // The popup opens only when at least one item matches and something has been typed. An
            // empty editor restores all items without forcing the popup open.
            if (!matches.isEmpty() && !filter.isEmpty()) {
                combo.show();
            }
        });

        // Gaining focus is ignored. All resolution happens as focus leaves, when the typed text is
        // either snapped to a known item or replaced by the last committed value.
        combo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) return;
            // Focus is LEAVING the combo: resolve the typed text against the master list.
            restoring[0] = true;
            try {
                // The editor text is resolved here, not the combo value, because free text may
                // never have been committed as a value.
                String typed = combo.getEditor().getText();
                // Always restore the full master list so the dropdown isn't
                // stuck on a filter the next time the user clicks it open.
                combo.getItems().setAll(master);
                // The early return still passes through the finally block. The list has already
                // been reset to master, so only the value is left alone.
                if (typed == null || typed.isBlank()) return;   // empty → leave value untouched

                // Snap to a known item only if the typed text matches
                // a known one (case-insensitive).
                String match = master.stream()
                        .filter(s -> s.equalsIgnoreCase(typed.trim()))
                        .findFirst()
                        .orElse(null);
                if (match != null) {
                    // Snap onto the canonical master entry (e.g. correct casing).
                    combo.setValue(match);
                    // The editor is written explicitly, and lastConfirmed updated, because
                    // setValue does not fire the value listener when the value is unchanged. For
                    // example, value "kg" with editor text "KG" would otherwise keep showing "KG".
                    combo.getEditor().setText(match);
                    lastConfirmed[0] = match;
                } else {
                    // No match: fall back to the last committed value.
                    String prev = lastConfirmed[0];
                    // The value is reset only when there is something to restore. With no prior
                    // value, the editor is cleared but the combo value is left as it was.
                    if (prev != null && !prev.isBlank()) combo.setValue(prev);
                    combo.getEditor().setText(prev != null ? prev : "");
                }
            } finally {
                restoring[0] = false;
            }
        });
    }

    /**
     * Convenience overload: opens the dialog with no pre-filled Invoice field.
     */
    public static void showProductDialog(Product existing,
                                         List<Category> categories,
                                         java.util.function.Consumer<Product> onSave,
                                         Runnable onAfterPersist) {
        // Passes a null invoice, so the Invoice # field falls back to the product's own invoice
        // number, or stays empty for a new product.
        showProductDialog(existing, categories, null, onSave, onAfterPersist);
    }

    /**
     * Builds the full product form. On OK the result converter writes every field into existing,
     * which is edited in place, or into a new Product. After the dialog closes, the multi-unit
     * editor and onSave run in an order that depends on whether the product already has an id, and
     * onAfterPersist runs last. Feature flags from AppConfig decide whether barcode, vendor SKU
     * and the units card are shown and saved. Cancel or closing the window calls none of the
     * callbacks.
     */
    public static void showProductDialog(Product existing, List<Category> categories,
                                          String prefillInvoice,
                                          Consumer<Product> onSave,
                                          Runnable onAfterPersist) {
        Dialog<Product> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Product" : "Edit Product");

        // ── Basic fields ─────────────────────────────────────────────────────
        TextField nameEn    = new TextField(existing != null ? existing.getNameEn() : "");
        // The English name is the only field the OK filter checks, and it gets the widest minimum.
        // Optional strings that are missing on the product open as empty text through safeStr.
        nameEn.setMinWidth(300);
        TextField nameSd    = new TextField(existing != null ? safeStr(existing.getNameSd()) : "");
        TextField nameUr    = new TextField(existing != null ? safeStr(existing.getNameUr()) : "");
        TextField sku       = new TextField(existing != null ? safeStr(existing.getSku()) : "");
        // With SKU autofill on, the prompt hints that a blank SKU falls back to the product code.
        boolean skuAutofill = "true".equals(AppConfig.getInstance().get("feature.product.sku.autofill", "true"));
        // The setting defaults to "true" when absent, and any stored value other than exactly
        // "true" counts as off. It changes only this prompt text, not what the result converter
        // saves.
        sku.setPromptText(skuAutofill ? "leave blank to use product code" : "optional");
        TextField barcode   = new TextField(existing != null ? safeStr(existing.getBarcode()) : "");
        // Barcode defaults to off. When off, the barcode field is never added to the grid, and the
        // result converter does not touch the product's barcode, so an existing value survives an
        // edit.
        boolean barcodeEnabled = "true".equals(AppConfig.getInstance().get("feature.barcode.enabled", "false"));
        barcode.setPromptText("scan or type barcode");
        // Vendor / supplier SKU — only shown when the vendor-SKU feature is on.
        boolean vendorSkuEnabled = AppConfig.getInstance().isVendorSkuEnabled();
        // Vendor SKU follows the same pattern: the field is always built, but it is shown and
        // saved only when isVendorSkuEnabled returns true.
        TextField vendorSku = new TextField(existing != null ? safeStr(existing.getVendorSku()) : "");
        vendorSku.setPromptText("supplier's code (optional)");

        // One DAO instance supplies both the brand and the unit suggestion lists.
        ProductDao pDao = new ProductDao();

        ComboBox<String> brand = new ComboBox<>();
        List<String> brandList = buildBrandList(pDao);
        // makeSearchable runs before setValue, so the existing brand is placed on the filled combo
        // and then recorded as the committed value by the value listener. A brand that is not in
        // the list is still accepted as the value.
        makeSearchable(brand, brandList);
        if (existing != null && existing.getBrand() != null) brand.setValue(existing.getBrand());
        brand.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> unit = new ComboBox<>();
        List<String> unitList = buildUnitList(pDao);
        makeSearchable(unit, unitList);
        // The existing unit is applied the same way, after the searchable behaviour is installed,
        // so it becomes the fallback restored when unknown text is abandoned.
        if (existing != null && existing.getUnit() != null) unit.setValue(existing.getUnit());
        unit.setMaxWidth(Double.MAX_VALUE);

        // Prices
        final AmountField buyPrice = new AmountField(existing != null
                ? CurrencyUtil.formatInput(existing.getPurchasePrice()) : "");
        final AmountField sellPrice = new AmountField(existing != null
                ? CurrencyUtil.formatInput(existing.getSellingPrice()) : "");
        // Wholesale and MRP are nullable on the model. A missing value opens as a blank field,
        // which the result converter turns back into null. Buy and sell prices always open with
        // the stored number.
        final AmountField wsPrice = new AmountField(existing != null && existing.getWholesalePrice() != null
                ? CurrencyUtil.formatInput(existing.getWholesalePrice().doubleValue()) : "");
        final AmountField mrpField = new AmountField(existing != null && existing.getMrp() != null
                ? CurrencyUtil.formatInput(existing.getMrp().doubleValue()) : "");

        // The stored quantity is shown as text so it can be compared with stockTextAtOpen on save,
        // to tell a real quantity edit from an untouched field.
        TextField stock   = new TextField(existing != null ? String.valueOf(existing.getStockQty()) : "");
        final String stockTextAtOpen = stock.getText();   // to detect a real qty edit on save
        stock.setPromptText("0");
        // The formatter limits what can be typed. The remaining text is read through parseDbl on
        // save, so an empty field stores 0.
        stock.setTextFormatter(InputValidator.numericFormatter());

        // Units/packs: when enabled, the Stock qty gains a unit picker so it can be entered in
        // any packaging (e.g. "5 Box"); it converts to base units on save.
        ComboBox<ProductUnit> stockUnitCombo = new ComboBox<>();
        stockUnitCombo.setVisible(false);          // only offered once units/packs are enabled
        stockUnitCombo.setManaged(false);
        stockUnitCombo.setMaxWidth(Double.MAX_VALUE);
        // Labels each pack with its factor so the user sees what one unit is worth in base units.
        // A base unit, or a factor of exactly 1.0, shows just the name. A Box with factor 12 shows
        // the name followed by the QtyUtil-formatted factor, like "Box (× 12)". fromString returns
        // null because the combo is not editable and never parses typed text.
        stockUnitCombo.setConverter(new StringConverter<ProductUnit>() {
            @Override
            public String toString(ProductUnit u) {
                if (u == null) return "";
                return u.isBase() || u.getConversionToBase() == 1.0 ? u.getUnitName()
                        : u.getUnitName() + " (\u00d7 " + QtyUtil.format(u.getConversionToBase()) + ")";
            }
            @Override
            public ProductUnit fromString(String s) { return null; }
        });
        // A new product starts with a reorder level of 5. The text is parsed with parseDbl on
        // save, so a cleared field stores 0.
        TextField reorder = new TextField(existing != null ? String.valueOf(existing.getReorderLevel()) : "5");
        reorder.setTextFormatter(InputValidator.numericFormatter());
        TextField desc    = new TextField(existing != null ? safeStr(existing.getDescription()) : "");

        // ── Invoice, batch, dates ────────────────────────────────────────────
        String invoiceDefault = (prefillInvoice != null && !prefillInvoice.isBlank())
                ? prefillInvoice
                : (existing != null ? safeStr(existing.getInvoiceNumber()) : "");
        // A non-blank prefilled invoice overrides the product's stored invoice number. A null or
        // blank prefill falls back to the stored number, or to empty for a new product.
        TextField   invoiceNo    = new TextField(invoiceDefault);
        TextField   batchNo      = new TextField(existing != null ? safeStr(existing.getBatchNumber()) : "");
        DatePicker  mfgPicker    = new DatePicker();
        DatePicker  expiryPicker = new DatePicker();
        // Apply the configured date format to both pickers.
        DateFormatUtil.applyToDatePickers(mfgPicker, expiryPicker);
        // Stored dates are ISO text. LocalDate.parse reads them, and an unparsable value just
        // leaves the picker empty instead of failing the whole dialog.
        if (existing != null && existing.getMfgDate() != null && !existing.getMfgDate().isBlank()) {
            try { mfgPicker.setValue(LocalDate.parse(existing.getMfgDate())); } catch (Exception ignored) {}
        }
        if (existing != null && existing.getExpiryDate() != null && !existing.getExpiryDate().isBlank()) {
            try { expiryPicker.setValue(LocalDate.parse(existing.getExpiryDate())); } catch (Exception ignored) {}
        }
        // The spinner restricts the alert to 1 through 12 months and starts at 3 for a new
        // product. It is editable so a number can be typed as well as stepped.
        Spinner<Integer> alertMonths = new Spinner<>(1, 12, existing != null ? existing.getExpiryAlertMonths() : 3);
        alertMonths.setEditable(true);

        // ── Category combo ────────────────────────────────────────────────────
        ComboBox<Category> catCombo = new ComboBox<>();
        // A null category list leaves the combo empty. On save, only a non-null choice is written,
        // so a product whose category is not in the list keeps its current categoryId.
        if (categories != null) catCombo.getItems().setAll(categories);
        catCombo.setConverter(new StringConverter<Category>() {
            @Override
            public String toString(Category c) { return c == null ? "" : c.getNameEn(); }
            @Override
            public Category fromString(String s) { return null; }
        });
        catCombo.setMaxWidth(Double.MAX_VALUE);
        // An existing product's category is selected by matching ids. No match leaves the combo
        // unselected.
        if (existing != null && categories != null)
            categories.stream().filter(c -> c.getId() == existing.getCategoryId()).findFirst()
                      .ifPresent(catCombo::setValue);

        // ── Warehouse picker — only for new products (edit keeps existing stock distribution) ──
        ComboBox<Warehouse> warehouseCombo = new ComboBox<>();
        // Only a new product gets an opening-stock warehouse. For edits the combo stays empty and
        // is never added to the grid, which leaves the product's existing stock distribution
        // alone.
        if (existing == null) {
            List<Warehouse> activeWarehouses = new WarehouseDao().findActive();
            warehouseCombo.getItems().setAll(activeWarehouses);
            // Pre-select the primary warehouse (id=1)
            activeWarehouses.stream().filter(w -> w.getId() == 1).findFirst()
                    .ifPresent(warehouseCombo::setValue);
            warehouseCombo.setMaxWidth(Double.MAX_VALUE);
        }

        // Shared card style for every section. The -bk-* names are looked-up colours resolved from
        // the scene's stylesheets, so the same string adapts to whatever theme defines them.
        final String sectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;" +
                "-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;" +
                "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        // The outer column holds the section cards in order: identity, pricing, the optional units
        // card, stock, then invoice details.
        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");

        // ── Section 1: Product Identity ──────────────────────────────────────
        GridPane identityGrid = new GridPane();
        identityGrid.setHgap(10); identityGrid.setVgap(8);
        // Every section uses the same four-column layout: label, field, label, field. The label
        // columns stay at 120 and 100 pixels, while the field columns grow with the dialog.
        ColumnConstraints lc = new ColumnConstraints(120);
        ColumnConstraints fc = new ColumnConstraints(160); fc.setHgrow(Priority.ALWAYS);
        // The double-brace blocks create anonymous ColumnConstraints subclasses only to call
        // setHgrow inline.
        identityGrid.getColumnConstraints().addAll(lc, fc,
            new ColumnConstraints(100), new ColumnConstraints(160) {{ setHgrow(Priority.ALWAYS); }});

        int row = 0;
        identityGrid.add(styledLabel("Product Name (EN) *", lblStyle), 0, row);
        // The English name spans three columns, filling the row to the right of its label.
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
        // The layout depends on the barcode flag. With barcode on, Barcode and Brand share a row,
        // and Unit moves down with Vendor SKU beside it. With barcode off, Brand and Unit share a
        // row, and Vendor SKU gets a row of its own below. row is advanced only when a new row
        // actually begins.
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

        // Each section is a card: a header label above its grid, styled with sectionStyle.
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
            // The units editor is handed this form's live unit combo and its sell and wholesale
            // fields, along with the product being edited (null for a new one).
            unitsEditor = new ProductUnitsEditor(existing, unit, sellPrice, wsPrice);
            unitsSection = new VBox(8, createSectionHeader("Units / Packs"), unitsEditor.getNode());
            unitsSection.setStyle(sectionStyle);
            // Rebuild the Stock unit combo from the editor's live unit list (on show), keeping
            // the current pick if it still exists and preferring the base unit otherwise.
            final ProductUnitsEditor ue = unitsEditor;
            // Keeps the stock-unit choice in step with the editor's current unit list. Preference
            // order is the previous unit name (ignoring case), then the base unit, then the first
            // unit, else null. Example: with Piece as base and a Box pack, a previous pick of
            // "box" stays on Box; if Box is deleted, the pick falls back to Piece.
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
            // Runs once now, so the combo has a value before it is first opened. It runs again
            // each time the popup is about to show, which is how unit edits made in the editor
            // reach this combo.
            syncStockUnits.run();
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
        // With multi-unit on, quantity and unit share one row across the three right-hand columns,
        // which pushes Warehouse onto its own row. Otherwise quantity and Warehouse share a single
        // row.
        if (multiUnitEnabled) {
            // Qty + unit in one row so the stock can be entered in any packaging (e.g. "5 Box").
            HBox.setHgrow(stock, Priority.ALWAYS);
            stock.setMaxWidth(Double.MAX_VALUE);            // let the row fill the section width
            // Give both controls a minimum width so the combo is not clipped.
            stock.setMinWidth(60);
            // The unit combo keeps at least its preferred 180 pixels, while the quantity field
            // absorbs the remaining width of the row.
            stockUnitCombo.setPrefWidth(180);
            stockUnitCombo.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
            HBox stockRow = new HBox(6, stock, stockUnitCombo);
            stockRow.setAlignment(Pos.CENTER_LEFT);
            stockRow.setMaxWidth(Double.MAX_VALUE);
            stockGrid.add(stockRow, 1, row, 3, 1);
            row++;
            if (existing == null) {                          // new product: where to store the opening qty
                stockGrid.add(styledLabel("Warehouse", lblStyle), 0, row);
                stockGrid.add(warehouseCombo, 1, row, 3, 1);
                row++;
            }
        } else {
            stockGrid.add(stock, 1, row);
            if (existing == null) {                          // new product: where to store the opening qty
                stockGrid.add(styledLabel("Warehouse",  lblStyle), 2, row);
                stockGrid.add(warehouseCombo, 3, row);
            }
            row++;
        }
        stockGrid.add(styledLabel("Reorder Level", lblStyle), 0, row);
        stockGrid.add(reorder, 1, row);
        // Advance sale spans the two right-hand columns beside Reorder Level. A new product starts
        // with it unchecked.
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
        // The units card sits between pricing and stock, and only when multi-unit is on.
        if (unitsSection != null) content.getChildren().add(unitsSection);
        content.getChildren().addAll(stockSection, detailSection);

        // All cards scroll inside one pane so long forms stay reachable. configureDialogForScreen
        // below caps the pane's height to the screen.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(700);
        dialog.getDialogPane().setPrefHeight(520);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The OK button is only relabelled for the mode. It still carries ButtonType.OK, which
        // both the event filter and the result converter key on.
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Product" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);" +
                "-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;" +
                "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Fit the dialog to the screen.
        configureDialogForScreen(dialog, scroll);

        // Effectively final copies for the lambdas below. unitsEditor itself is reassigned and so
        // cannot be captured.
        final ProductUnitsEditor editorRef = unitsEditor;
        // A product counts as existing only with a positive id. A Product object passed in without
        // an id is still edited in place, but it takes the new-product path when units are
        // persisted.
        final boolean wasExisting = (existing != null && existing.getId() > 0);

        // Validate before the dialog closes — the filter consumes the OK click, so a bad entry
        // keeps the dialog open with the error shown and the fields intact.
        final Node okNode = dialog.getDialogPane().lookupButton(ButtonType.OK);
        okNode.addEventFilter(ActionEvent.ACTION, evt -> {
            // The filter runs before the result converter. Consuming the event is what stops the
            // dialog closing, so the converter below never sees a blank name.
            if (nameEn.getText().isBlank()) {
                showError("Product name is required.");
                evt.consume();
            }
        });

        // Runs only after the filter has let OK through. It mutates existing directly, so the
        // caller's object has already changed by the time onSave decides whether to persist it.
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            // Units are persisted after showAndWait() below, not here.
            Product p = existing != null ? existing : new Product();
            p.setNameEn(nameEn.getText().trim());
            p.setNameSd(nameSd.getText().trim());
            p.setNameUr(nameUr.getText().trim());
            // SKU is saved exactly as typed, including an empty string. Any fallback to the
            // product code suggested by the prompt is not done here.
            p.setSku(sku.getText().trim());
            // With the feature on, a blank barcode clears the value to null rather than storing an
            // empty string.
            if (barcodeEnabled) {
                String bc = barcode.getText() == null ? "" : barcode.getText().trim();
                p.setBarcode(bc.isEmpty() ? null : bc);
            }
            if (vendorSkuEnabled) {
                String vs = vendorSku.getText() == null ? "" : vendorSku.getText().trim();
                p.setVendorSku(vs.isEmpty() ? null : vs);
            }
            if (catCombo.getValue() != null) p.setCategoryId(catCombo.getValue().getId());
            // Brand and unit are read from the editor text, not the combo value, so free text that
            // matches no suggestion is saved too. "kg" is used only if the editor text is null. An
            // empty editor saves an empty unit.
            p.setBrand(brand.getEditor().getText() != null ? brand.getEditor().getText().trim() : "");
            p.setUnit(unit.getEditor().getText() != null ? unit.getEditor().getText().trim() : "kg");
            // Buy price has no blank handling here and is taken directly from
            // AmountField.getValue().
            p.setPurchasePrice(buyPrice.getValue());
            // Sell/Wholesale/MRP: a blank field saves as "unset" (0 sell, NULL ws/mrp).
            p.setSellingPrice(sellPrice.isBlank() ? 0 : sellPrice.getValue());
            // Double.valueOf boxes the price so that blank can be stored as null instead of 0.
            p.setWholesalePrice(wsPrice.isBlank() ? null : Double.valueOf(wsPrice.getValue()));
            // Stock qty is saved in the BASE unit, so convert by the chosen unit's factor
            // (e.g. "5 Box" @ factor 12 -> 60 base). With multi-unit off or base selected, × 1.
            double stockConv = 1.0;
            // A chosen unit with a factor of zero or less is ignored and treated as 1, so a bad
            // factor cannot zero the quantity.
            if (multiUnitEnabled && stockUnitCombo.getValue() != null
                    && stockUnitCombo.getValue().getConversionToBase() > 0) {
                stockConv = stockUnitCombo.getValue().getConversionToBase();
            }
            // parseDbl turns empty or unparsable text into 0 before the factor is applied.
            p.setStockQty(parseDbl(stock.getText()) * stockConv);
            // Flag a real stock-qty edit: a new product, a non-base unit, or changed qty text.
            p.setStockEdited(existing == null || stockConv != 1.0
                    || !stock.getText().trim().equals(stockTextAtOpen.trim()));
            // Reorder level is stored as a double parsed leniently from the text, so unparsable
            // input gives 0.
            p.setReorderLevel(parseDbl(reorder.getText()));
            p.setDescription(desc.getText().trim());
            // Invoice and batch numbers are stored as null rather than as empty strings when
            // blank.
            p.setInvoiceNumber(invoiceNo.getText().trim().isEmpty() ? null : invoiceNo.getText().trim());
            p.setBatchNumber(batchNo.getText().trim().isEmpty()    ? null : batchNo.getText().trim());
            // MRP follows wholesale: blank stores null rather than 0.
            p.setMrp(mrpField.isBlank() ? null : Double.valueOf(mrpField.getValue()));
            // Dates are written back as ISO yyyy-MM-dd strings through LocalDate.toString, the
            // same form parsed when the dialog opened. A cleared picker stores null.
            p.setMfgDate(mfgPicker.getValue()    != null ? mfgPicker.getValue().toString()    : null);
            p.setExpiryDate(expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null);
            p.setExpiryAlertMonths(alertMonths.getValue());
            // Saving through this form always marks the product active, including one that was
            // inactive before.
            p.setActive(true);
            p.setAllowAdvanceSale(advanceSaleCheck.isSelected());
            // For new products: which warehouse gets the opening stock
            if (existing == null && warehouseCombo.getValue() != null)
                p.setInitialWarehouseId(warehouseCombo.getValue().getId());
            return p;
        });

        // The order matters. For an existing product, units are written first using its known id,
        // then onSave runs. For a new product, onSave must run first, and units are flushed only
        // if p then has a positive id, which relies on onSave assigning one. onAfterPersist runs
        // after both paths.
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

    // ── Customer Dialog ───────────────────────────────────────────────

    public static void showCustomerDialog(Customer existing, Consumer<Customer> onSave) {
        // Customer form with only the name required. On OK the trimmed fields go into existing or
        // a new Customer, which is always marked active, and onSave receives it.
        Dialog<Customer> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Customer" : "Edit Customer");

        TextField     name    = new TextField(existing != null ? existing.getName() : "");
        name.setMinWidth(280);
        TextField     phone   = new TextField(existing != null ? safeStr(existing.getPhone())    : "");
        TextField     address = new TextField(existing != null ? safeStr(existing.getAddress())  : "");
        // Credit limit opens as "0" for a new customer. The saved value comes straight from
        // AmountField.getValue(), with no blank handling here.
        AmountField limit =
                new AmountField(existing != null
                        ? CurrencyUtil.formatInput(existing.getCreditLimit()) : "0");
        TextField     notes   = new TextField(existing != null ? safeStr(existing.getNotes())    : "");

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );

        int r = 0;
        // r++ inside the field's add call keeps each label and field on the same row, then moves
        // on to the next row.
        grid.add(styledLabel("Name *",        lblStyle), 0, r); grid.add(name,    1, r++);
        grid.add(styledLabel("Phone",         lblStyle), 0, r); grid.add(phone,   1, r++);
        grid.add(styledLabel("Address",       lblStyle), 0, r); grid.add(address, 1, r++);
        grid.add(styledLabel("Credit Limit",  lblStyle), 0, r); grid.add(limit,   1, r++);
        grid.add(styledLabel("Notes",         lblStyle), 0, r); grid.add(notes,   1, r);

        VBox section = new VBox(8);
        // Later border declarations in the style string override the earlier ones. This gives this
        // card a 3-pixel left edge in the primary colour that the other cards do not have.
        section.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);-fx-border-color:-bk-primary -bk-border -bk-border -bk-border;-fx-border-width:1 1 1 3;");
        section.getChildren().addAll(createSectionHeader("Customer Details"), grid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().add(section);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Customer" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        // Consuming the action keeps the dialog open, with everything typed, while the name is
        // blank.
        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (name.getText().isBlank()) { showError("Name is required."); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            // Editing changes the caller's Customer object in place.
            Customer c = existing != null ? existing : new Customer();
            c.setName(name.getText().trim());
            c.setPhone(phone.getText().trim());
            c.setAddress(address.getText().trim());
            c.setCreditLimit(limit.getValue());
            c.setNotes(notes.getText().trim());
            c.setActive(true);
            return c;
        });

        dialog.showAndWait().ifPresent(c -> { if (c != null) onSave.accept(c); });
    }

    // ── Supplier Dialog ───────────────────────────────────────────────

    public static void showSupplierDialog(Supplier existing, Consumer<Supplier> onSave) {
        // Two-argument form with no name prefill; an existing supplier shows its own name anyway.
        showSupplierDialog(existing, null, onSave);
    }

    /**
     * Supplier form. prefilledName seeds the name field only for a new supplier; the
     * purchase-order dialog uses this to pass along text typed into its supplier search. An
     * existing supplier's own name always wins. OK is blocked while the name is blank, and the
     * trimmed fields go into existing or a new Supplier, marked active, before onSave.
     */
    public static void showSupplierDialog(Supplier existing, String prefilledName,
                                          Consumer<Supplier> onSave) {
        Dialog<Supplier> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Supplier" : "Edit Supplier");

        String initialName = existing != null ? existing.getName()
                : prefilledName != null ? prefilledName : "";

        TextField name    = new TextField(initialName);
        name.setMinWidth(280);
        TextField phone   = new TextField(existing != null ? safeStr(existing.getPhone())    : "");
        TextField email   = new TextField(existing != null ? safeStr(existing.getEmail())    : "");
        TextField address = new TextField(existing != null ? safeStr(existing.getAddress())  : "");
        TextField contact = new TextField(existing != null ? safeStr(existing.getContactPerson()) : "");
        TextField notes   = new TextField(existing != null ? safeStr(existing.getNotes())    : "");

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.getColumnConstraints().addAll(
                new ColumnConstraints(120),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );

        int r = 0;
        grid.add(styledLabel("Name *",          lblStyle), 0, r); grid.add(name,    1, r++);
        grid.add(styledLabel("Phone",           lblStyle), 0, r); grid.add(phone,   1, r++);
        grid.add(styledLabel("Email",           lblStyle), 0, r); grid.add(email,   1, r++);
        grid.add(styledLabel("Address",         lblStyle), 0, r); grid.add(address, 1, r++);
        grid.add(styledLabel("Contact Person",  lblStyle), 0, r); grid.add(contact, 1, r++);
        grid.add(styledLabel("Notes",           lblStyle), 0, r); grid.add(notes,   1, r);

        VBox section = new VBox(8);
        section.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        section.getChildren().addAll(createSectionHeader("Supplier Details"), grid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().add(section);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Supplier" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (name.getText().isBlank()) { showError("Name is required."); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            // The existing Supplier is changed in place, so callers that keep a reference see the
            // edits even before onSave persists them.
            Supplier s = existing != null ? existing : new Supplier();
            s.setName(name.getText().trim());
            s.setPhone(phone.getText().trim());
            s.setEmail(email.getText().trim());
            s.setAddress(address.getText().trim());
            s.setContactPerson(contact.getText().trim());
            s.setNotes(notes.getText().trim());
            s.setActive(true);
            return s;
        });

        // onSave is called only on OK. Cancel gives a null result, and showAndWait then returns an
        // empty Optional.
        dialog.showAndWait().ifPresent(s -> { if (s != null) onSave.accept(s); });
    }

    // ── User Dialog ───────────────────────────────────────────────────

    public static void showUserDialog(User existing, Consumer<User> onSave) {
        // User form. The username is required, the email is validated only when filled in, and the
        // password is changed only when something is typed. On OK both the role name and the role
        // id are copied from the chosen role, and the user is marked active before onSave.
        Dialog<User> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add User" : "Edit User");

        TextField username  = new TextField(existing != null ? existing.getUsername() : "");
        username.setMinWidth(280);
        TextField fullName  = new TextField(existing != null ? safeStr(existing.getFullName()) : "");
        TextField emailField = new TextField(existing != null ? safeStr(existing.getEmail()) : "");
        emailField.setPromptText("user@example.com");
        // An existing user sees a prompt saying blank keeps the password, matching the result
        // converter, which writes it only when the field is non-blank.
        PasswordToggle passwordToggle = new PasswordToggle(existing != null ? "(leave blank to keep)" : "Password");

        // Only active roles are offered.
        List<Role> roles = new RoleDao().findActive();
        ComboBox<Role> roleCombo = new ComboBox<>();
        roleCombo.getItems().setAll(roles);
        roleCombo.setMaxWidth(Double.MAX_VALUE);

        // Pre-select current role (by id when set, otherwise by name; falls back to the last role)
        if (existing != null) {
            // Roles are matched by id when the user has a positive role id, otherwise by role
            // name. If neither matches, the last role in the list is chosen, and an empty list
            // leaves the combo empty. Example: a user with role id 0 and role "CLERK" selects the
            // role named CLERK; if none exists, the last listed role is used.
            Role match = roles.stream()
                    .filter(r -> existing.getRoleId() > 0
                            ? r.getId() == existing.getRoleId()
                            : r.getName().equals(existing.getRole()))
                    .findFirst()
                    .orElse(roles.isEmpty() ? null : roles.get(roles.size() - 1));
            roleCombo.setValue(match);
        } else {
            // Default to OPERATOR
            roles.stream()
                    .filter(r -> "OPERATOR".equals(r.getName()))
                    .findFirst()
                    .ifPresent(roleCombo::setValue);
        }

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        // Account section
        GridPane accountGrid = new GridPane();
        accountGrid.setHgap(10); accountGrid.setVgap(8);
        accountGrid.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );
        int r = 0;
        accountGrid.add(styledLabel("Username *", lblStyle), 0, r); accountGrid.add(username, 1, r++);
        accountGrid.add(styledLabel("Password",   lblStyle), 0, r); accountGrid.add(passwordToggle.getContainer(), 1, r++);
        accountGrid.add(styledLabel("Full Name",  lblStyle), 0, r); accountGrid.add(fullName, 1, r++);
        accountGrid.add(styledLabel("Email",      lblStyle), 0, r); accountGrid.add(emailField, 1, r);

        // Role section
        GridPane roleGrid = new GridPane();
        roleGrid.setHgap(10); roleGrid.setVgap(8);
        roleGrid.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );
        roleGrid.add(styledLabel("Role", lblStyle), 0, 0);
        roleGrid.add(roleCombo, 1, 0);

        VBox accountSection = new VBox(8);
        accountSection.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        accountSection.getChildren().addAll(createSectionHeader("User Account"), accountGrid);

        VBox roleSection = new VBox(8);
        roleSection.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        roleSection.getChildren().addAll(createSectionHeader("Role & Access"), roleGrid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().addAll(accountSection, roleSection);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add User" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            // Errors are reported one at a time: a blank username returns before the email check
            // runs. A failed validateEmail shows the exception's own message and keeps the dialog
            // open.
            if (username.getText().isBlank()) { showError("Username is required."); e.consume(); return; }
            String em = emailField.getText().trim();
            if (!em.isEmpty())
                try { InputValidator.validateEmail(em, "Email"); }
                catch (Exception ex) { showError(ex.getMessage()); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            // An empty email is stored as null, not as an empty string.
            String email = emailField.getText().trim();
            User u = existing != null ? existing : new User();
            u.setUsername(username.getText().trim());
            u.setFullName(fullName.getText().trim());
            u.setEmail(email.isEmpty() ? null : email);
            // A blank field leaves the current passwordHash value untouched, so editing other
            // details never clears the password.
            if (!passwordToggle.getText().isBlank())
                u.setPasswordHash(passwordToggle.getText());
            Role selectedRole = roleCombo.getValue();
            // With no role chosen, the user's existing role fields are kept, or left unset on a
            // new user.
            if (selectedRole != null) {
                u.setRole(selectedRole.getName());
                u.setRoleId(selectedRole.getId());
            }
            u.setActive(true);
            return u;
        });

        dialog.showAndWait().ifPresent(u -> { if (u != null) onSave.accept(u); });
    }

    // ── Category Dialog ───────────────────────────────────────────────

    public static void showCategoryDialog(Category existing, Consumer<Category> onSave) {
        // Category form with English, Sindhi and Urdu names, a colour and a sort order. Only the
        // English name is required. On OK, existing or a new Category receives the trimmed names,
        // the colour as #RRGGBB and the parsed sort order, is marked active and goes to onSave.
        Dialog<Category> dialog = new Dialog<>();
        dialog.setTitle(existing == null ? "Add Category" : "Edit Category");

        TextField nameEn = new TextField(existing != null ? existing.getNameEn() : "");
        nameEn.setMinWidth(280);
        TextField nameSd = new TextField(existing != null ? safeStr(existing.getNameSd()) : "");
        TextField nameUr = new TextField(existing != null ? safeStr(existing.getNameUr()) : "");

        // A new category starts with a fixed default colour. An existing one with no colour gets
        // an empty string, which parseHexColor maps to that same default.
        String existingHex = existing != null ? safeStr(existing.getColorHex()) : "#27AE60";
        ColorPicker colorPicker = new ColorPicker(parseHexColor(existingHex));
        colorPicker.setMaxWidth(Double.MAX_VALUE);

        TextField sortOrd = new TextField(existing != null ? String.valueOf(existing.getSortOrder()) : "0");
        // Integer-only input. parseInt turns a blank or unparsable value into 0 on save.
        sortOrd.setTextFormatter(InputValidator.integerFormatter());

        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.getColumnConstraints().addAll(
                new ColumnConstraints(120),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }}
        );

        int r = 0;
        grid.add(styledLabel("English Name *",  lblStyle), 0, r); grid.add(nameEn,      1, r++);
        grid.add(styledLabel("Sindhi Name",     lblStyle), 0, r); grid.add(nameSd,      1, r++);
        grid.add(styledLabel("Urdu Name",       lblStyle), 0, r); grid.add(nameUr,      1, r++);
        grid.add(styledLabel("Color",           lblStyle), 0, r); grid.add(colorPicker, 1, r++);
        grid.add(styledLabel("Sort Order",      lblStyle), 0, r); grid.add(sortOrd,     1, r);

        VBox section = new VBox(8);
        section.setStyle("-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);");
        section.getChildren().addAll(createSectionHeader("Category Details"), grid);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");
        content.getChildren().add(section);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Category" : "Save Changes");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, scroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (nameEn.getText().isBlank()) { showError("English name is required."); e.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Category c = existing != null ? existing : new Category();
            c.setNameEn(nameEn.getText().trim());
            c.setNameSd(nameSd.getText().trim());
            c.setNameUr(nameUr.getText().trim());
            // The colour is stored as #RRGGBB. toHexString truncates each channel, so a red of 0.5
            // gives 127.5, then 127, then "7F".
            c.setColorHex(toHexString(colorPicker.getValue()));
            c.setSortOrder(parseInt(sortOrd.getText()));
            c.setActive(true);
            return c;
        });

        dialog.showAndWait().ifPresent(c -> { if (c != null) onSave.accept(c); });
    }

    // ── Purchase Order Dialog ─────────────────────────────────────────

    /**
     * Purchase order with a pre-selected supplier already set.
     */
    public static void showPurchaseOrderDialogWithSupplier(
            List<Supplier> suppliers, List<Product> allProducts,
            ProductDao productDao, Supplier preSelected,
            Consumer<PurchaseOrder> onSave) {
        // Same dialog with the supplier already selected. The user can still change it before
        // creating the order.
        showPurchaseOrderDialogInternal(suppliers, allProducts, productDao, preSelected, null, onSave);
    }

    /**
     * Standard purchase order — full supplier list, nothing pre-selected.
     */
    public static void showPurchaseOrderDialog(List<Supplier> suppliers,
                                               List<Product> allProducts,
                                               ProductDao productDao,
                                               Consumer<PurchaseOrder> onSave) {
        showPurchaseOrderDialogInternal(suppliers, allProducts, productDao, null, null, onSave);
    }

    /**
     * Purchase order bought from the given customer, with no supplier list.
     */
    public static void showCustomerPurchaseDialog(Customer customer,
                                                  List<Product> allProducts,
                                                  ProductDao productDao,
                                                  Consumer<PurchaseOrder> onSave) {
        // An empty supplier list plus a non-null customer switches the shared dialog into
        // customer-purchase mode. The supplier picker is never shown there, and the order carries
        // the customer's id and name instead of a supplier.
        showPurchaseOrderDialogInternal(List.of(), allProducts, productDao,
                null, customer, onSave);
    }

    // ═══════════════════════════════════════════
    //  PURCHASE ORDER DIALOG
    // ═══════════════════════════════════════════

    private static void showPurchaseOrderDialogInternal(List<Supplier> suppliers,
                                                         List<Product> allProducts, ProductDao productDao,
                                                         Supplier preSelected, Customer buyFromCustomer,
                                                         Consumer<PurchaseOrder> onSave) {
        // The single implementation behind all three entry points. The header holds either a
        // supplier picker or a fixed customer label. The items section searches products,
        // optionally in a pack unit, adds lines with a quantity and a possibly unknown price,
        // creates missing products on the spot and keeps a running total. OK needs a supplier
        // (supplier mode only) and at least one line. The result converter then builds a fresh
        // PurchaseOrder for onSave. Only suppliers and products created through the inline buttons
        // are persisted here.
        boolean isCustomerPurchase = buyFromCustomer != null;

        Dialog<PurchaseOrder> dialog = new Dialog<>();
        // The title names the customer in customer-purchase mode.
        dialog.setTitle(isCustomerPurchase ? "Buy from Customer — " + buyFromCustomer.getName() : "Create Purchase Order");
        String poSectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String poLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        VBox root = new VBox(12); root.setPadding(new Insets(12)); root.setStyle("-fx-background-color:-bk-bg;");

        // This is a copy so that quick-added products can be appended without changing
        // allProducts. Adding an item relies on allProducts keeping only the original entries so
        // it can flag NEW items.
        List<Product> productList = new ArrayList<>(allProducts);

        // Load categories for quick-add product dialog
        List<Category> categories = new CategoryDao().findActive();

        // HEADER — supplier
        GridPane header = new GridPane(); header.setHgap(10); header.setVgap(8);
        header.getColumnConstraints().addAll(
                new ColumnConstraints(110),
                new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }});

        // Create mutable supplier list that can grow when supplier is added
        List<Supplier> supplierList = new ArrayList<>(suppliers);

        // Editable supplier search. The null first item gives the list a blank choice. fromString
        // maps typed text to a supplier by case-insensitive exact name, and returns null for
        // anything else, leaving the free text in the editor.
        ComboBox<Supplier> supplierCombo = new ComboBox<>();
        supplierCombo.setEditable(true);
        ComboSearch.allowSpaces(supplierCombo);
        supplierCombo.getItems().add(null);
        supplierCombo.getItems().addAll(supplierList);
        supplierCombo.setPromptText("Type to search supplier...");
        supplierCombo.setPrefWidth(250);
        supplierCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Supplier s)       { return s == null ? "" : s.getName(); }
            @Override public Supplier fromString(String str)  {
                return supplierList.stream().filter(s -> s.getName().equalsIgnoreCase(str)).findFirst().orElse(null);
            }
        });

        // Warning + inline Add button for unknown supplier typed in editor
        Label supplierNoMatchLabel = new Label();
        supplierNoMatchLabel.setStyle("-fx-text-fill:-bk-warning;-fx-font-size:11px;");
        supplierNoMatchLabel.setWrapText(true); supplierNoMatchLabel.setMaxWidth(Double.MAX_VALUE);
        supplierNoMatchLabel.setVisible(false); supplierNoMatchLabel.setManaged(false);

        Button addSupplierBtn = new Button("Add Supplier");
        IconHelper.setButtonIconWhite(addSupplierBtn, "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");
        addSupplierBtn.setStyle("-fx-background-color:-bk-info-solid;-fx-text-fill:-bk-on-primary;-fx-font-size:11px;-fx-padding:6 12;");
        addSupplierBtn.setMinWidth(Region.USE_PREF_SIZE);
        addSupplierBtn.setVisible(false); addSupplierBtn.setManaged(false);

        // Shows the warning and the Add Supplier button together, and only when the editor holds
        // non-blank text that matches neither the current value nor any known supplier name,
        // ignoring case. Example: typing "xyz" with no such supplier shows both; selecting a known
        // supplier hides them again.
        Runnable updateSupplierNoMatch = () -> {
            String raw = supplierCombo.getEditor().getText();
            String txt = raw == null ? "" : raw.trim();
            // If value is already matched, nothing to warn
            Supplier val = supplierCombo.getValue();
            boolean matched = (val != null && val.getName().equalsIgnoreCase(txt))
                    || supplierList.stream().anyMatch(s -> s.getName().equalsIgnoreCase(txt));
            boolean noMatch = !txt.isBlank() && !matched;
            if (noMatch) {
                supplierNoMatchLabel.setText("\"" + txt + "\" is not in the supplier list — click 'Add Supplier' to add it.");
            }
            supplierNoMatchLabel.setVisible(noMatch); supplierNoMatchLabel.setManaged(noMatch);
            addSupplierBtn.setVisible(noMatch); addSupplierBtn.setManaged(noMatch);
        };

        // State mirroring makeSearchable, but for Supplier objects: the last non-null supplier
        // chosen, and a flag that silences the text listener while items and text are rewritten.
        Supplier[] lastConfirmedSupp = {null};
        boolean[] restoringSupp = {false};

        supplierCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) lastConfirmedSupp[0] = newVal;
            updateSupplierNoMatch.run();
        });

        // Any text change other than one equal to the selected supplier's name narrows the items.
        // The narrowing is deferred with Platform.runLater so the item list is not replaced in the
        // middle of the editor's own change. The flag is checked again inside because a restore
        // may have begun by then. The no-match warning is updated immediately.
        supplierCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            if (restoringSupp[0]) return;
            if (text == null) {
                return;
            }
            Supplier cur = supplierCombo.getValue();
            // When the text exactly equals the selected supplier's name, as happens right after a
            // selection, no filtering is done, so picking an item does not shrink the list to that
            // single entry.
            if (cur != null && cur.getName().equals(text)) {
                updateSupplierNoMatch.run(); return;
            }
            Platform.runLater(() -> {
                if (restoringSupp[0]) return;
                supplierCombo.getItems().setAll(supplierList.stream()
                        .filter(s -> s.getName().toLowerCase().contains(text.toLowerCase())).toList());
                // The popup opens only if it is not already showing and there is non-blank text.
                if (!supplierCombo.isShowing() && !text.isBlank()) supplierCombo.show();
            });
            updateSupplierNoMatch.run();
        });

        supplierCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // On focus loss the full list, with its blank first item, is rebuilt under the flag.
            // If a supplier was ever confirmed, it and its name are put back, discarding any
            // unmatched text.
            if (!isFocused && lastConfirmedSupp[0] != null) {
                restoringSupp[0] = true;
                supplierCombo.getItems().clear();
                supplierCombo.getItems().add(null);
                supplierCombo.getItems().addAll(supplierList);
                supplierCombo.setValue(lastConfirmedSupp[0]);
                // The converter's text for the confirmed supplier replaces whatever partial text
                // was typed.
                supplierCombo.getEditor().setText(supplierCombo.getConverter().toString(lastConfirmedSupp[0]));
                restoringSupp[0] = false;
            } else if (!isFocused) {
                // No confirmed selection — reset editor to full list silently
                restoringSupp[0] = true;
                supplierCombo.getItems().clear();
                supplierCombo.getItems().add(null);
                supplierCombo.getItems().addAll(supplierList);
                restoringSupp[0] = false;
            }
            // Runs after either branch so the warning reflects the restored or remaining text.
            updateSupplierNoMatch.run();
        });

        // Add Supplier — opens supplier dialog, saves to DB, auto-selects new supplier
        SupplierService supplierServiceForAdd = new SupplierService();
        // Opens the supplier form prefilled with the typed name and saves it through
        // SupplierService. It then appends the new supplier to the local list and selects it under
        // the restore flag, so the text listener does not re-filter while the combo is rebuilt.
        // Cancelling the supplier form leaves everything as it was.
        addSupplierBtn.setOnAction(e -> {
            String typed = supplierCombo.getEditor().getText();
            String prefill = typed == null ? "" : typed.trim();
            showSupplierDialog(null, prefill, newSupp -> {
                // Save the new supplier to DB to get an ID
                int newId = supplierServiceForAdd.save(newSupp);
                // The id returned by save is copied onto the object so the order can reference the
                // new supplier.
                newSupp.setId(newId);
                // Add to our local list
                supplierList.add(newSupp);
                // Update the combo items and select the new supplier
                restoringSupp[0] = true;
                supplierCombo.getItems().clear();
                supplierCombo.getItems().add(null);
                supplierCombo.getItems().addAll(supplierList);
                supplierCombo.setValue(newSupp);
                supplierCombo.getEditor().setText(newSupp.getName());
                lastConfirmedSupp[0] = newSupp;
                restoringSupp[0] = false;
                updateSupplierNoMatch.run();
            });
        });

        // Pre-select supplier
        if (preSelected != null) {
            // Setting the value fires the value listener, which records the pre-selected supplier
            // as confirmed and refreshes the warning.
            supplierCombo.setValue(preSelected);
        }

        // Order date/time picker
        javafx.scene.layout.HBox orderDatePicker = DateTimePickerHelper.createDateTimePicker();
        // Whether the order date can be changed depends on the current session's permission.
        DateTimePickerHelper.setEditable(orderDatePicker, SessionManager.getInstance().canEditPODate());

        // Expected Date stays as a regular DatePicker
        DatePicker expectedDate = new DatePicker();
        DateFormatUtil.applyToDatePicker(expectedDate);

        TextField notes = new TextField(); notes.setPromptText("Optional notes...");

        // Customer mode replaces the supplier picker with a label of the name, plus the phone when
        // present, and drops Expected Date. The supplier controls are still built but are never
        // placed in the scene.
        if (isCustomerPurchase) {
            // Show customer name instead of supplier selector
            Label custLabel = new Label(buyFromCustomer.getName() + (buyFromCustomer.getPhone() != null ? "  |  " + buyFromCustomer.getPhone() : ""));
            custLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:-bk-text;");
            header.add(styledLabel("Customer", poLblStyle),0,0); header.add(custLabel,1,0);
            header.add(styledLabel("Date", poLblStyle),0,1); header.add(orderDatePicker,1,1);
            header.add(styledLabel("Notes", poLblStyle),0,2); header.add(notes,1,2);
        } else {
            // Supplier selector with inline Add Supplier button
            javafx.scene.layout.HBox supplierRow = new javafx.scene.layout.HBox(8, supplierCombo, addSupplierBtn);
            supplierRow.setAlignment(Pos.CENTER_LEFT);
            supplierCombo.setMaxWidth(Double.MAX_VALUE);
            javafx.scene.layout.HBox.setHgrow(supplierCombo, Priority.ALWAYS);
            javafx.scene.layout.VBox supplierBox = new javafx.scene.layout.VBox(4, supplierRow, supplierNoMatchLabel);

            header.add(styledLabel("Supplier", poLblStyle),0,0); header.add(supplierBox,1,0);
            header.add(styledLabel("Order Date", poLblStyle),0,1); header.add(orderDatePicker,1,1);
            header.add(styledLabel("Expected Date", poLblStyle),0,2); header.add(expectedDate,1,2);
            header.add(styledLabel("Notes", poLblStyle),0,3); header.add(notes,1,3);
        }

        // ITEMS TABLE
        TableView<PurchaseOrderItem> itemsTable = new TableView<>();
        itemsTable.setPrefHeight(180);
        itemsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<PurchaseOrderItem,String> colP = new TableColumn<>("Product");
        colP.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getProductName())); colP.setPrefWidth(200);

        TableColumn<PurchaseOrderItem,String> colQ = new TableColumn<>("Qty");
        // Quantities always show two decimals, whatever the unit.
        colQ.setCellValueFactory(d -> new SimpleStringProperty(String.format("%.2f", d.getValue().getQtyOrdered()))); colQ.setPrefWidth(70);

        TableColumn<PurchaseOrderItem,String> colPr = new TableColumn<>("Unit Price");
        // A unit price of 0 or less marks a line whose price will be settled later. It shows
        // "TBD", and its subtotal column shows a dash.
        colPr.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getUnitPrice() > 0
                ? CurrencyUtil.formatMoney(d.getValue().getUnitPrice()) : "TBD")); colPr.setPrefWidth(100);

        TableColumn<PurchaseOrderItem,String> colSub = new TableColumn<>("Subtotal");
        colSub.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getUnitPrice() > 0
                ? CurrencyUtil.formatMoney(d.getValue().getSubtotal()) : "—")); colSub.setPrefWidth(100);

        TableColumn<PurchaseOrderItem,String> colNew = new TableColumn<>("");
        colNew.setPrefWidth(45);
        // "NEW" marks lines whose product was created in this dialog rather than passed in by the
        // caller.
        colNew.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().isNewProduct() ? "NEW" : ""));

        // Delete column — shows a red X button on every row
        TableColumn<PurchaseOrderItem, Void> colDel = new TableColumn<>("");
        colDel.setPrefWidth(45);
        // Cells are reused across rows, so the delete handler reads getIndex() at click time
        // instead of capturing a row. The button appears only on non-empty cells.
        colDel.setCellFactory(col -> new TableCell<>() {
            private final Button btn = new Button();
            {
                IconHelper.setButtonIconColored(btn,
                        "M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z",
                        "#e74c3c");
                btn.setStyle("-fx-background-color:transparent;-fx-cursor:hand;-fx-padding:4 6;");
                btn.setMinWidth(Region.USE_PREF_SIZE);
                btn.setOnAction(e -> itemsTable.getItems().remove(getIndex()));
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                setGraphic(empty ? null : btn);
            }
        });

        itemsTable.getColumns().addAll(colP, colQ, colPr, colSub, colNew, colDel);

        Label totalLabel = new Label("Total: 0");
        totalLabel.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:-bk-success;");
        // Recomputed on every add or remove. The total sums getSubtotal over every line, and the
        // suffix counts lines still without a price: two unpriced lines give "(2 items pending
        // price)" and one gives "(1 item pending price)".
        itemsTable.getItems().addListener((ListChangeListener<PurchaseOrderItem>) c -> {
            double t = itemsTable.getItems().stream().mapToDouble(PurchaseOrderItem::getSubtotal).sum();
            long pending = itemsTable.getItems().stream().filter(i -> i.getUnitPrice() <= 0).count();
            String suffix = pending > 0 ? "  (" + pending + " item" + (pending > 1 ? "s" : "") + " pending price)" : "";
            totalLabel.setText("Total: " + CurrencyUtil.formatMoney(t) + suffix);
        });

        // ADD ITEM ROW
        ComboBox<Product> productCombo = new ComboBox<>();
        productCombo.setEditable(true);
        ComboSearch.allowSpaces(productCombo);
        // Searching works on productList, the copy that grows with products created here, never on
        // allProducts.
        productCombo.getItems().setAll(productList);
        productCombo.setPromptText("Type to search product...");
        productCombo.setPrefWidth(230);
        productCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Product p)      { return p == null ? "" : p.getNameEn(); }
            @Override public Product fromString(String str)  {
                return productList.stream().filter(p -> p.getNameEn().equalsIgnoreCase(str)).findFirst().orElse(null);
            }
        });
        AmountField priceField = new AmountField(); priceField.setPromptText("Price"); priceField.setPrefWidth(220);
        // Quantity defaults to 1 and is reset to 1 after each add.
        TextField qtyField = new TextField("1"); qtyField.setTextFormatter(InputValidator.numericFormatter()); qtyField.setPrefWidth(58);

        // ── Unit picker — shown when product has multiple units (multi-unit mode) ──
        ComboBox<ProductUnit> poUnitCombo = new ComboBox<>();
        poUnitCombo.setPrefWidth(100);
        poUnitCombo.setVisible(false); poUnitCombo.setManaged(false);
        poUnitCombo.setConverter(new StringConverter<>() {
            @Override public String toString(ProductUnit u) { return u == null ? "" : u.getUnitName(); }
            @Override public ProductUnit fromString(String s) { return null; }
        });
        boolean poMultiEnabled = AppConfig.getInstance().isMultiUnitEnabled();

        // Auto-fill unit price when product selected; show unit picker if multi-unit product
        productCombo.valueProperty().addListener((obs, old, p) -> {
            // A product with a positive purchase price fills the price field. A product without
            // one leaves whatever the field already held.
            if (p != null && p.getPurchasePrice() > 0) priceField.setValue(p.getPurchasePrice());
            // The unit picker appears only when multi-unit is on and p.hasMultipleUnits() is true,
            // and it starts on the product's base unit. Any other selection, including clearing
            // the product, hides and empties it.
            if (p != null && poMultiEnabled && p.hasMultipleUnits()) {
                poUnitCombo.getItems().setAll(p.getUnits());
                poUnitCombo.setValue(p.getBaseUnit());
                poUnitCombo.setVisible(true); poUnitCombo.setManaged(true);
            } else {
                poUnitCombo.getItems().clear(); poUnitCombo.setValue(null);
                poUnitCombo.setVisible(false); poUnitCombo.setManaged(false);
            }
        });

        // When unit selection changes, adjust price proportionally
        poUnitCombo.valueProperty().addListener((obs, old, u) -> {
            // The suggested price scales with the pack factor: a purchase price of 50 with a Box
            // of factor 12 suggests 600. Clearing the unit or product leaves the price alone, and
            // a product without a purchase price never overwrites what the user typed.
            Product cur = productCombo.getValue(); if (cur == null || u == null) return;
            if (cur.getPurchasePrice() > 0)
                priceField.setValue(cur.getPurchasePrice() * u.getConversionToBase());
        });

        // ── Warning label shown when user types a name not in inventory ──
        Label noMatchLabel = new Label();
        noMatchLabel.setStyle("-fx-text-fill:-bk-warning;-fx-font-size:11px;");
        noMatchLabel.setWrapText(true); noMatchLabel.setMaxWidth(Double.MAX_VALUE);
        noMatchLabel.setVisible(false); noMatchLabel.setManaged(false);

        // Restore last valid selection on blur
        Product[] lastConfirmedDlgProd  = {null};
        boolean[] restoringDlgProd      = {false};
        productCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) lastConfirmedDlgProd[0] = newVal;
        });

        productCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            // Matches are computed immediately from the text so the warning can be decided at
            // once. Applying them to the items is deferred, and skipped if the combo has lost
            // focus by the time it runs.
            if (restoringDlgProd[0]) return;
            if (text == null) return;
            Product cur = productCombo.getValue();
            // Text equal to the selected product's name comes from a selection, so the warning is
            // hidden and no filtering happens.
            if (cur != null && cur.getNameEn().equals(text)) {
                noMatchLabel.setVisible(false); noMatchLabel.setManaged(false); return;
            }
            List<Product> filtered = productList.stream()
                    .filter(p -> p.getNameEn().toLowerCase().contains(text.toLowerCase())).toList();
            Platform.runLater(() -> {
                if (restoringDlgProd[0] || !productCombo.isFocused()) return;
                productCombo.getItems().setAll(filtered);
                if (!productCombo.isShowing() && !text.isBlank()) productCombo.show();
            });
            // The warning appears only when the typed text is contained in no product name at all,
            // and it points the user at New Product.
            boolean noMatch = !text.isBlank() && filtered.isEmpty();
            noMatchLabel.setText(noMatch
                    ? "\"" + text + "\" not in inventory — click New Product to add it"
                    : "");
            noMatchLabel.setVisible(noMatch); noMatchLabel.setManaged(noMatch);
        });

        productCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // On focus loss the full product list returns under the restore flag. A previously
            // confirmed product and its name are reinstated, replacing partial text. With none
            // confirmed, the typed text is left so New Product can prefill it.
            if (!isFocused && lastConfirmedDlgProd[0] != null) {
                restoringDlgProd[0] = true;
                productCombo.getItems().setAll(productList);
                productCombo.setValue(lastConfirmedDlgProd[0]);
                productCombo.getEditor().setText(
                        productCombo.getConverter().toString(lastConfirmedDlgProd[0]));
                restoringDlgProd[0] = false;
            } else if (!isFocused) {
                restoringDlgProd[0] = true;
                productCombo.getItems().setAll(productList);
                restoringDlgProd[0] = false;
            }
        });

        // "New Product" button — creates product then auto-selects it
        Button newProdBtn = new Button("New Product");
        IconHelper.setButtonIconWhite(newProdBtn, "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");
        newProdBtn.setStyle("-fx-background-color:-bk-info-solid;-fx-text-fill:-bk-on-primary;"
                + "-fx-font-size:11px;-fx-padding:6 12;");
        // Creating a product needs a DAO, so the button is disabled when none was passed in.
        newProdBtn.setDisable(productDao == null);
        newProdBtn.setOnAction(e -> {
            String typed = productCombo.getEditor().getText().trim();
            // The quick-add dialog saves the product itself. Its callback appends the product to
            // productList but not to allProducts, so lines for it are flagged NEW. The callback
            // then selects the product, copies a positive purchase price and moves focus to the
            // quantity.
            showQuickAddProductDialog(typed, productDao, categories, newProd -> {
                productList.add(newProd);
                productCombo.getItems().setAll(productList);
                productCombo.setValue(newProd);
                if (newProd.getPurchasePrice() > 0) priceField.setValue(newProd.getPurchasePrice());
                noMatchLabel.setVisible(false); noMatchLabel.setManaged(false);
                qtyField.requestFocus();
            });
        });

        Button addItem = new Button("Add"); IconHelper.setButtonIconWhite(addItem, "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z");
        addItem.setStyle("-fx-background-color:-bk-primary-solid;-fx-text-fill:-bk-on-primary;-fx-padding:6 14;");
        addItem.setOnAction(e -> {
            // Falls back to a case-insensitive exact name match when the typed text was never
            // committed as a value.
            Product p = productCombo.getValue();
            if (p == null) {
                String typed = productCombo.getEditor().getText();
                p = productList.stream().filter(x -> x.getNameEn().equalsIgnoreCase(typed)).findFirst().orElse(null);
            }
            if (p == null) { showError("Select a product, or click New Product to add it."); return; }
            double qty   = parseDbl(qtyField.getText());
            // The price may be 0 here; such lines are accepted and shown as TBD until priced.
            double price = priceField.getValue();
            if (qty <= 0) { showError("Quantity must be greater than 0."); return; }

            PurchaseOrderItem item = new PurchaseOrderItem();
            item.setProductId(p.getId()); item.setProductName(p.getNameEn());
            item.setQtyOrdered(qty); item.setUnitPrice(price);
            // allProducts holds only what the caller passed in, so any product created here is
            // reported as new.
            item.setNewProduct(!allProducts.contains(p));

            // ── Attach the selected unit; fall back to product's base unit ──
            ProductUnit chosenUnit = poUnitCombo.getValue() != null
                    ? poUnitCombo.getValue() : p.getBaseUnit();
            // Only set the unit id when a real unit record exists
            if (chosenUnit != null && chosenUnit.getId() > 0)
                item.setUnitId(chosenUnit.getId());
            // With no chosen unit and no base unit, the factor is 1.0, meaning the quantity is
            // already in base units.
            item.setConversionFactor(chosenUnit != null
                    ? chosenUnit.getConversionToBase() : 1.0);

            // Adding fires the list listener, which refreshes the total and pending count.
            itemsTable.getItems().add(item);
            // After each add the input row is reset: product and text cleared, full list restored,
            // quantity 1, price empty, unit picker hidden, warning hidden.
            productCombo.setValue(null); productCombo.getEditor().clear();
            productCombo.getItems().setAll(productList);
            qtyField.setText("1"); priceField.setValue("");
            // Reset unit picker back to hidden and cleared
            poUnitCombo.getItems().clear(); poUnitCombo.setValue(null);
            poUnitCombo.setVisible(false); poUnitCombo.setManaged(false);
            noMatchLabel.setVisible(false); noMatchLabel.setManaged(false);
        });

        Label addHint = new Label("Search product → set qty & price → Add  |  New product? Click New Product");
        addHint.setStyle("-fx-text-fill:-bk-text-muted;-fx-font-size:10px;-fx-padding:2 0 0 0;");
        addHint.setWrapText(true); addHint.setMaxWidth(Double.MAX_VALUE);

        Label qtyLbl = styledLabel("Qty:", poLblStyle);
        Label priceLbl = styledLabel("Price:", poLblStyle);
        qtyLbl.setMinWidth(Region.USE_PREF_SIZE); priceLbl.setMinWidth(Region.USE_PREF_SIZE);
        qtyField.setMinWidth(Region.USE_PREF_SIZE); priceField.setMinWidth(Region.USE_PREF_SIZE);
        addItem.setMinWidth(Region.USE_PREF_SIZE); newProdBtn.setMinWidth(Region.USE_PREF_SIZE);
        // One row holds search, unit, quantity, price and both buttons. The search combo takes the
        // spare width, while labels, fields and buttons keep at least their preferred widths.
        HBox addRow = new HBox(8, productCombo, poUnitCombo, qtyLbl, qtyField, priceLbl, priceField, addItem, newProdBtn);
        addRow.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.layout.HBox.setHgrow(productCombo, Priority.ALWAYS);
        productCombo.setMaxWidth(Double.MAX_VALUE);

        // ASSEMBLE — each section in its own card
        VBox headerSection = new VBox(8, createSectionHeader(isCustomerPurchase ? "Purchase from Customer" : "Order Details"), header);
        headerSection.setStyle(poSectionStyle);
        // The warning sits right below the add row and takes no space while hidden, because
        // managed is toggled together with visible.
        VBox itemsSection = new VBox(8, createSectionHeader("Order Items"), addRow, noMatchLabel, addHint, itemsTable, totalLabel);
        itemsSection.setStyle(poSectionStyle);
        root.getChildren().addAll(headerSection, itemsSection);

        ScrollPane poScroll = new ScrollPane(root);
        poScroll.setFitToWidth(true);
        poScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(poScroll);
        dialog.getDialogPane().setPrefWidth(840); dialog.getDialogPane().setPrefHeight(600);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button poOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        poOkBtn.setText(isCustomerPurchase ? "Create Purchase" : "Create PO");
        poOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        configureDialogForScreen(dialog, poScroll);

        // Validate: supplier must be selected (only for supplier purchases), and at least one item must exist
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).addEventFilter(ActionEvent.ACTION, event -> {
            // Supplier resolution mirrors the result converter. A null value is resolved from the
            // trimmed typed text by case-insensitive exact name, so a name typed without being
            // selected still passes.
            if (!isCustomerPurchase) {
                Supplier sel = supplierCombo.getValue();
                if (sel == null) {
                    String txt = supplierCombo.getEditor().getText();
                    String trimmed = txt == null ? "" : txt.trim();
                    sel = supplierList.stream()
                            .filter(s -> s.getName().equalsIgnoreCase(trimmed))
                            .findFirst().orElse(null);
                }
                if (sel == null) {
                    showError("Please select a supplier from the list.\n\n" +
                            "If the supplier is not added yet, click 'Add Supplier' next to the supplier field.");
                    event.consume();
                    return;
                }
            }
            // An order needs at least one line. In customer mode this is the only check.
            if (itemsTable.getItems().isEmpty()) {
                showError("Add at least one item to the order.");
                event.consume();
            }
        });

        // Builds a new PurchaseOrder on every OK. The items are copied into a new list, so
        // removing table rows later does not change the order handed to onSave.
        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            PurchaseOrder po = new PurchaseOrder();
            if (isCustomerPurchase) {
                po.setCustomerId(buyFromCustomer.getId());
                po.setCustomerName(buyFromCustomer.getName());
            } else {
                Supplier sel = supplierCombo.getValue();
                if (sel == null) {
                    String txt = supplierCombo.getEditor().getText();
                    String trimmed = txt == null ? "" : txt.trim();
                    sel = supplierList.stream().filter(s -> s.getName().equalsIgnoreCase(trimmed)).findFirst().orElse(null);
                }
                // The supplier is resolved the same way as in the filter. A name that cannot be
                // resolved leaves the supplier id unset.
                if (sel != null) po.setSupplierId(sel.getId());
            }
            // The order date comes from the combined date-and-time picker helper.
            po.setOrderDate(DateTimePickerHelper.getDateTime(orderDatePicker));
            // Expected date is kept only for supplier orders, and only when the helper reports a
            // date. It is written as an ISO string.
            po.setExpectedDate(!isCustomerPurchase && DateTimePickerHelper.getDate(expectedDate) != null
                    ? expectedDate.getValue().toString() : null);
            po.setNotes(notes.getText().trim());
            po.setItems(new ArrayList<>(itemsTable.getItems()));
            // The stored total adds getSubtotal of every line, matching the running total label
            // except for the pending-price suffix.
            double total = itemsTable.getItems().stream().mapToDouble(PurchaseOrderItem::getSubtotal).sum();
            po.setTotalAmount(total);
            return po;
        });
        dialog.showAndWait().ifPresent(po -> { if (po != null) onSave.accept(po); });
    }

    // ── Quick Add Product ─────────────────────────────────────────────────────
    private static void showQuickAddProductDialog(String prefilledName, ProductDao productDao,
                                                   List<Category> categories, Consumer<Product> onCreated) {
        // Minimal product creation from inside a purchase order: name, names in two more
        // languages, category, unit, brand and optional prices. The product is saved inside the
        // result converter with zero stock, reorder level 5 and active status. onCreated receives
        // it only when the save returns a positive id.
        Dialog<Product> dialog = new Dialog<>();
        dialog.setTitle("Add New Product");
        dialog.setHeaderText(null);
        final String qaSecStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;"
            + "-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;"
            + "-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        final String qaLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";
        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);
        ColumnConstraints qaCol0 = new ColumnConstraints(130);
        ColumnConstraints qaCol1 = new ColumnConstraints();
        qaCol1.setMinWidth(160); qaCol1.setPrefWidth(320);
        qaCol1.setHgrow(Priority.ALWAYS); qaCol1.setFillWidth(true);
        grid.getColumnConstraints().addAll(qaCol0, qaCol1);

        // The text typed into the product search prefills the name.
        TextField     nameField  = new TextField(prefilledName); nameField.setPromptText("e.g. Product Name 50kg"); nameField.setMaxWidth(Double.MAX_VALUE);
        TextField     nameSdField = new TextField();  nameSdField.setPromptText("Optional"); nameSdField.setMaxWidth(Double.MAX_VALUE);
        TextField     nameUrField = new TextField();  nameUrField.setPromptText("Optional"); nameUrField.setMaxWidth(Double.MAX_VALUE);

        ComboBox<Category> catCombo = new ComboBox<>();
        if (categories != null) catCombo.getItems().setAll(categories);
        catCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Category c) { return c == null ? "" : c.getNameEn(); }
            @Override public Category fromString(String s) { return null; }
        });
        catCombo.setPromptText("Select category"); catCombo.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> unitCombo = new ComboBox<>();
        makeSearchable(unitCombo, buildUnitList(productDao));
        // The unit defaults to "kg", which the searchable combo then records as its committed
        // value.
        unitCombo.setValue("kg"); unitCombo.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> brandField = new ComboBox<>();
        makeSearchable(brandField, buildBrandList(productDao));
        brandField.setMaxWidth(Double.MAX_VALUE); brandField.setPromptText("Optional");

        AmountField buyPrice = new AmountField(); buyPrice.setPromptText("Optional — add on receive"); buyPrice.setMaxWidth(Double.MAX_VALUE);
        AmountField sellPrice = new AmountField(); sellPrice.setPromptText("Optional"); sellPrice.setMaxWidth(Double.MAX_VALUE);

        Label note = new Label("ℹ  Stock will be 0 until this PO is received.\n"
                + "   You can add invoice price and other details when receiving the PO.");
        note.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;");
        note.setWrapText(true);

        int row = 0;
        grid.add(styledLabel("Product Name (EN)*", qaLblStyle),0,row); grid.add(nameField, 1, row++);
        grid.add(styledLabel("Sindhi Name", qaLblStyle),  0, row);   grid.add(nameSdField, 1, row++);
        grid.add(styledLabel("Urdu Name", qaLblStyle),    0, row);   grid.add(nameUrField, 1, row++);
        grid.add(styledLabel("Category", qaLblStyle),     0, row);   grid.add(catCombo,   1, row++);
        grid.add(styledLabel("Unit", qaLblStyle),         0, row);   grid.add(unitCombo,  1, row++);
        grid.add(styledLabel("Brand", qaLblStyle),        0, row);   grid.add(brandField, 1, row++);
        grid.add(styledLabel("Invoice/Buy Price", qaLblStyle), 0, row); grid.add(buyPrice, 1, row++);
        grid.add(styledLabel("Sell Price", qaLblStyle),   0, row);   grid.add(sellPrice,  1, row++);
        grid.add(note, 0, row, 2, 1);

        VBox qaSection = new VBox(8, createSectionHeader("Product Details"), grid);
        qaSection.setStyle(qaSecStyle);
        VBox qaContent = new VBox(12, qaSection);
        qaContent.setPadding(new Insets(12));
        qaContent.setStyle("-fx-background-color:-bk-bg;");
        ScrollPane qaScroll = new ScrollPane(qaContent);
        qaScroll.setFitToWidth(true);
        qaScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(qaScroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        configureDialogForScreen(dialog, qaScroll);
        Button qaOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        qaOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).addEventFilter(ActionEvent.ACTION, event -> {
            if (nameField.getText().isBlank()) { showError("Product name is required."); event.consume(); }
        });

        dialog.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Product p = new Product();
            p.setNameEn(nameField.getText().trim());
            p.setNameSd(nameSdField.getText().trim());
            p.setNameUr(nameUrField.getText().trim());
            if (catCombo.getValue() != null) p.setCategoryId(catCombo.getValue().getId());
            // Unit and brand come from the editor text, so free text is accepted.
            p.setUnit(unitCombo.getEditor().getText() != null ? unitCombo.getEditor().getText().trim() : "kg");
            p.setBrand(brandField.getEditor().getText() != null ? brandField.getEditor().getText().trim() : "");
            // Blank prices are stored as 0, leaving the buy price to be filled in when the order
            // is received.
            p.setPurchasePrice(buyPrice.isBlank()  ? 0 : buyPrice.getValue());
            p.setSellingPrice(sellPrice.isBlank()  ? 0 : sellPrice.getValue());
            p.setStockQty(0);
            p.setReorderLevel(5);
            p.setActive(true);
            // The DAO is called here, as the dialog closes. A non-positive id shows an error and
            // returns null, so onCreated is not called and nothing half-created reaches the order.
            int id = productDao.save(p);
            if (id <= 0) { showError("Failed to save product. Please try again."); return null; }
            return p;
        });

        dialog.showAndWait().ifPresent(p -> { if (p != null) onCreated.accept(p); });
    }

    // ═══════════════════════════════════════════════════════════════
    //  RECEIVE PURCHASE ORDER DIALOG
    // ═══════════════════════════════════════════════════════════════

    /**
     * Show a dialog to receive a purchase order: adjust received quantities, MRP, discount,
     * buy price and warehouse allocation per item, then update stock.
     */
    public static void showReceivePODialog(PurchaseOrder po, ProductDao productDao,
                                            PurchaseOrderDao poDao, List<Category> categories,
                                            Runnable onReceived) {
        String rcvSecStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String rcvLblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";
        // Receipt flow. The table edits each PurchaseOrderItem of po in place: received quantity,
        // MRP, discount, unit price, warehouse split, batch and dates. On Receive, the remaining
        // rows get their warehouse allocations, prices are written with updateItemPrices,
        // receiveOrder records the receipt, and onReceived runs. Cancel writes nothing to the
        // database, though fields edited on po's item objects stay changed.
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("Receive PO \u2014 " + po.getPoNumber());
        dialog.setResizable(true);

        VBox root = new VBox(12);
        root.setPadding(new Insets(12));
        root.setStyle("-fx-background-color:-bk-bg;");

        // ── Header fields: Invoice number ──
        GridPane headerGrid = new GridPane();
        headerGrid.setHgap(10);
        headerGrid.setVgap(8);

        TextField invoiceField = new TextField();
        invoiceField.setPromptText("e.g. INV-2025-001 (optional)");
        invoiceField.setPrefWidth(260);
        // A PO that already has an invoice number opens with it in the field.
        if (po.getInvoiceNumber() != null) invoiceField.setText(po.getInvoiceNumber());
        headerGrid.add(new Label("Invoice Number:"), 0, 0);
        headerGrid.add(invoiceField, 1, 0);

        if (po.getSupplierName() != null) {
            headerGrid.add(new Label("Supplier:"), 0, 1);
            Label suppLabel = new Label(po.getSupplierName());
            suppLabel.setStyle("-fx-font-weight:bold;");
            headerGrid.add(suppLabel, 1, 1);
        }

        Map<Integer, Product> editedProducts = new LinkedHashMap<>();

        // ── Items table with received qty ──
        TableView<PurchaseOrderItem> itemsTable = new TableView<>();
        itemsTable.setPrefHeight(250);
        itemsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Every item's received quantity is reset to its ordered quantity each time the dialog
        // opens, directly on po's item objects.
        if (po.getItems() != null) {
            // Default received qty = ordered qty
            for (PurchaseOrderItem item : po.getItems()) {
                item.setQtyReceived(item.getQtyOrdered());
            }
            itemsTable.getItems().setAll(po.getItems());
        }

        TableColumn<PurchaseOrderItem, String> colProd = new TableColumn<>("Product");
        colProd.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getProductName()));
        colProd.setPrefWidth(160);

        TableColumn<PurchaseOrderItem, String> colOrdered = new TableColumn<>("Ordered");
        colOrdered.setCellValueFactory(d -> new SimpleStringProperty(QtyUtil.format(d.getValue().getQtyOrdered())));
        colOrdered.setPrefWidth(60);
        colOrdered.setStyle("-fx-alignment:CENTER;");

        // Total label declared before columns so editable cell factories can reference it
        Label totalLbl = new Label();
        totalLbl.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:-bk-success;");

        // Editable "Receive" column
        TableColumn<PurchaseOrderItem, Void> colReceive = new TableColumn<>("Receive");
        colReceive.setPrefWidth(70);
        // Editable received-quantity cell. A value greater than 0 and up to the ordered quantity
        // is written to the item. Anything else, including 0, blank or unparsable text, only turns
        // the border red and keeps the item's last valid quantity. Example: ordered 10 and typing
        // 12 keeps the previous 10.
        colReceive.setCellFactory(col -> new TableCell<>() {
            private final TextField qtyField = new TextField();
            { qtyField.setPrefWidth(55);
                qtyField.setTextFormatter(InputValidator.numericFormatter());
                qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                qtyField.textProperty().addListener((obs, oldVal, newVal) -> {
                    // Cells outlive the rows they show, so the index is checked against the
                    // current items before every use.
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    try {
                        double val = newVal.trim().isEmpty() ? 0 : Double.parseDouble(newVal.trim());
                        if (val > 0 && val <= item.getQtyOrdered()) {
                            item.setQtyReceived(val);
                            qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                        } else {
                            qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                        }
                    } catch (NumberFormatException ex) {
                        qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                    }
                    // The footer total updates on every keystroke, but the Subtotal column only
                    // refreshes when the field loses focus.
                    updateReceiveTotal(getTableView(), totalLbl);
                });
                // On focus lost, refresh table to update Subtotal column
                qtyField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                    if (!isFocused && getTableView() != null) {
                        getTableView().refresh();
                    }
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    // The text is rewritten only while the field is unfocused, so a refresh during
                    // typing does not overwrite what the user is entering.
                    if (!qtyField.isFocused()) {
                        PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                        qtyField.setText(QtyUtil.format(item.getQtyReceived()));
                    }
                    setGraphic(qtyField);
                }
            }
        });

        // ── MRP column ──
        TableColumn<PurchaseOrderItem, Void> colMrp = new TableColumn<>("MRP");
        colMrp.setPrefWidth(80);
        // MRP cell. An empty, zero or negative entry clears the item's MRP to null. Any change
        // triggers the discount-based price recalculation, which does nothing unless both MRP and
        // discount are positive.
        colMrp.setCellFactory(col -> new TableCell<>() {
            private final TextField mrpField = new TextField();
            { mrpField.setPrefWidth(70);
                mrpField.setTextFormatter(InputValidator.numericFormatter());
                mrpField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                mrpField.textProperty().addListener((obs, oldVal, newVal) -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    try {
                        double mrp = newVal.trim().isEmpty() ? 0 : Double.parseDouble(newVal.trim());
                        item.setMrp(mrp > 0 ? mrp : null);
                        // MRP changed → recompute unit price from MRP × (1 − discount)
                        recalcUnitPriceFromMrpDiscount(item);
                        mrpField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                    } catch (NumberFormatException ex) {
                        mrpField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                    }
                    updateReceiveTotal(getTableView(), totalLbl);
                });
                mrpField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                    if (!isFocused && getTableView() != null) getTableView().refresh();
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    if (!mrpField.isFocused()) {
                        PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                        // MRP shows with two decimals, or as empty when unset.
                        mrpField.setText(item.getMrp() != null && item.getMrp() > 0
                            ? String.format("%.2f", item.getMrp()) : "");
                    }
                    setGraphic(mrpField);
                }
            }
        });

        // ── Discount % column (per-line supplier discount) ──
        TableColumn<PurchaseOrderItem, Void> colDiscount = new TableColumn<>("Discount %");
        colDiscount.setPrefWidth(85);
        // The discount percentage must lie in 0 through 100. Out-of-range values mark the field
        // red and return before touching the item or the total, so the last valid discount stays.
        // Entering 0 unlocks manual price entry at the next refresh, because the price cell locks
        // only while the discount is positive.
        colDiscount.setCellFactory(col -> new TableCell<>() {
            private final TextField dField = new TextField();
            { dField.setPrefWidth(70);
                dField.setTextFormatter(InputValidator.numericFormatter());
                dField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                dField.textProperty().addListener((obs, oldVal, newVal) -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    try {
                        double d = newVal.trim().isEmpty() ? 0 : Double.parseDouble(newVal.trim());
                        if (d < 0 || d > 100) {
                            dField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                            return;
                        } else {
                            item.setDiscountPct(d);
                            // Discount changed → recompute unit price from MRP × (1 − discount)
                            recalcUnitPriceFromMrpDiscount(item);
                            dField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                        }
                    } catch (NumberFormatException ex) {
                        dField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                    }
                    updateReceiveTotal(getTableView(), totalLbl);
                });
                dField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                    if (!isFocused && getTableView() != null) getTableView().refresh();
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    if (!dField.isFocused()) {
                        PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                        // A zero discount shows as empty, so the field reads blank until a
                        // discount is entered.
                        dField.setText(item.getDiscountPct() > 0 ? String.format("%.2f", item.getDiscountPct()) : "");
                    }
                    setGraphic(dField);
                }
            }
        });

        // ── Warehouse column (per-warehouse quantity allocation) ──
        List<Warehouse> activeWarehouses = new WarehouseDao().findActive();
        // Allocation per product id: warehouse id mapped to quantity. Each line starts with its
        // full ordered quantity in warehouse 1. Lines are looked up by product id, not by row.
        Map<Integer, Map<Integer, Double>> warehouseAllocs = new LinkedHashMap<>();
        // Initialize with warehouse 1 = all ordered qty
        if (po.getItems() != null) {
            for (PurchaseOrderItem it : po.getItems()) {
                warehouseAllocs.put(it.getProductId(), new LinkedHashMap<>(Map.of(1, it.getQtyOrdered())));
            }
        }

        TableColumn<PurchaseOrderItem, Void> colWarehouse = new TableColumn<>("Warehouse");
        colWarehouse.setPrefWidth(120);
        // Warehouse cell. Choosing a warehouse replaces the line's allocation with that one
        // warehouse holding the current received quantity. Split opens the allocation dialog and
        // refreshes the table to show the result. A line spread over more than one warehouse shows
        // "Split (n)" with the button instead of the combo.
        colWarehouse.setCellFactory(col -> new TableCell<>() {
            private final ComboBox<Warehouse> whCombo = new ComboBox<>();
            private final Button splitBtn = new Button("Split");
            {
                whCombo.getItems().addAll(activeWarehouses);
                whCombo.setPrefWidth(85);
                whCombo.setStyle("-fx-font-size:11px;");
                splitBtn.setStyle("-fx-font-size:10px;-fx-cursor:hand;");
                whCombo.setOnAction(e -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    Warehouse sel = whCombo.getValue();
                    if (sel != null) {
                        // The received quantity at the moment of selection is stored. The
                        // post-dialog step re-syncs any single-warehouse allocation with the final
                        // received quantity.
                        warehouseAllocs.put(item.getProductId(), new LinkedHashMap<>(Map.of(sel.getId(), item.getQtyReceived())));
                    }
                });
                splitBtn.setOnAction(e -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    showWarehouseAllocDialog(item, activeWarehouses, warehouseAllocs);
                    getTableView().refresh();
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    Map<Integer, Double> alloc = warehouseAllocs.get(item.getProductId());
                    if (alloc != null && alloc.size() > 1) {
                        Label splitLabel = new Label("Split (" + alloc.size() + ")");
                        splitLabel.setStyle("-fx-font-size:11px;-fx-text-fill:-bk-info;");
                        splitLabel.setMinWidth(Region.USE_PREF_SIZE);
                        splitBtn.setMinWidth(Region.USE_PREF_SIZE);
                        setGraphic(new HBox(4, splitLabel, splitBtn));
                    } else {
                        if (alloc != null && !alloc.isEmpty()) {
                            // A single allocation preselects its warehouse in the combo so the
                            // cell shows where the stock is going.
                            int whId = alloc.keySet().iterator().next();
                            activeWarehouses.stream().filter(w -> w.getId() == whId).findFirst()
                                .ifPresent(whCombo::setValue);
                        }
                        setGraphic(new HBox(4, whCombo, splitBtn));
                    }
                }
            }
        });

        // ── Editable Invoice Price column ──
        // totalLbl is already declared above with other column factories
        TableColumn<PurchaseOrderItem, Void> colPrice = new TableColumn<>("Invoice/Buy Price");
        colPrice.setPrefWidth(110);
        colPrice.setStyle("-fx-alignment:CENTER-RIGHT;");
        // Unit price cell. syncing mutes the listener while updateItem writes the stored price
        // into the field, so rendering never writes back into the item. A negative or unparsable
        // entry marks the field red. Blank or 0 stores 0, which the table treats as a pending
        // price.
        colPrice.setCellFactory(col -> new TableCell<>() {
            private final TextField priceField = new TextField();
            private boolean syncing = false;
            {
                priceField.setPrefWidth(95);
                priceField.setTextFormatter(InputValidator.numericFormatter());
                priceField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                priceField.textProperty().addListener((obs, oldVal, newVal) -> {
                    if (syncing) return; // skip updates from updateItem render
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    // When a discount is set, unit price is auto-derived from
                    // MRP × (1 − discount); the field is disabled (see updateItem)
                    // so this branch is just defense in depth.
                    if (item.getDiscountPct() > 0) return;
                    try {
                        double p = newVal.trim().isEmpty() ? 0 : Double.parseDouble(newVal.trim());
                        // Zero is accepted and means the price is still pending; only negatives
                        // are refused.
                        if (p >= 0) {
                            item.setUnitPrice(p);
                            priceField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                        } else {
                            priceField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                        }
                    } catch (NumberFormatException ex) {
                        priceField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                    }
                    updateReceiveTotal(getTableView(), totalLbl);
                });
                priceField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                    if (!isFocused && getTableView() != null) {
                        getTableView().refresh();
                    }
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                } else {
                    if (!priceField.isFocused()) {
                        PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                        syncing = true;
                        // Prices of 0 or less display as empty.
                        priceField.setText(item.getUnitPrice() > 0 ? CurrencyUtil.formatInput(item.getUnitPrice()) : "");
                        syncing = false;
                        // Lock the unit-price field whenever a discount is set —
                        // the price is derived from MRP × (1 − discount).
                        boolean lockedByDiscount = item.getDiscountPct() > 0;
                        // The field is disabled while a discount is set, and a tooltip explains
                        // that clearing the discount unlocks it.
                        priceField.setDisable(lockedByDiscount);
                        priceField.setTooltip(lockedByDiscount
                            ? new Tooltip("Auto-calculated from MRP \u00d7 (1 \u2212 Discount %). Clear Discount to edit.")
                            : null);
                    }
                    setGraphic(priceField);
                }
            }
        });

        // ── Subtotal column (received × price; "—" when no price) ──
        TableColumn<PurchaseOrderItem, String> colSub = new TableColumn<>("Subtotal");
        // Subtotal uses getReceivedSubtotal, based on the received rather than the ordered
        // quantity. Unpriced lines show a dash.
        colSub.setCellValueFactory(d -> new SimpleStringProperty(
            d.getValue().getUnitPrice() > 0
                ? CurrencyUtil.formatMoney(d.getValue().getReceivedSubtotal())
                : "\u2014"));
        colSub.setPrefWidth(95);
        colSub.setStyle("-fx-alignment:CENTER-RIGHT;");

        // Edit column — opens a dialog to edit item details from the PO
        TableColumn<PurchaseOrderItem, Void> colEdit = new TableColumn<>("Edit");
        colEdit.setPrefWidth(60);
        colEdit.setCellFactory(col -> new TableCell<>() {
            private final Button editBtn = new Button("Edit");
            {
                editBtn.setStyle("-fx-background-color:-bk-info-solid;-fx-text-fill:-bk-on-primary;-fx-font-size:11px;-fx-cursor:hand;");
                // Edits go through a separate dialog. Its result overwrites the PO-wide invoice
                // field and this item's batch, dates and description. Blank batch and description
                // are stored as null, and cleared dates come back as null.
                editBtn.setOnAction(e -> {
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    // Show inline edit dialog
                    showReceiveItemEditDialog(item, invoiceField.getText(),
                        (result) -> {
                            // Apply invoice number
                            invoiceField.setText(result.invoiceNumber);
                            item.setBatchNumber(result.batchNumber.isEmpty() ? null : result.batchNumber);
                            item.setMfgDate(result.mfgDate);
                            item.setExpiryDate(result.expiryDate);
                            item.setDescription(result.description.isEmpty() ? null : result.description);
                            // Refresh table to show edits
                            itemsTable.refresh();
                        });
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                setGraphic(empty ? null : editBtn);
            }
        });

        // Remove column — X button to remove an undelivered item (keeps at least 1)
        TableColumn<PurchaseOrderItem, Void> colRemove = new TableColumn<>("");
        colRemove.setPrefWidth(40);
        colRemove.setSortable(false);
        colRemove.setCellFactory(col -> new TableCell<>() {
            private final Button removeBtn = new Button("X");
            {
                removeBtn.setStyle("-fx-background-color:-bk-danger-solid;-fx-text-fill:-bk-on-primary;-fx-font-size:11px;-fx-font-weight:bold;-fx-cursor:hand;-fx-min-width:28;-fx-min-height:24;-fx-padding:2 6;");
                // Removal only drops the row from this receipt. receivedItems is read from the
                // table, so removed items are not passed to receiveOrder. The last remaining row
                // cannot be removed.
                removeBtn.setOnAction(e -> {
                    if (getTableView().getItems().size() <= 1) return; // must keep at least 1
                    getTableView().getItems().remove(getIndex());
                    getTableView().refresh();
                    updateReceiveTotal(getTableView(), totalLbl);
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // The button is disabled whenever only one row remains, matching the guard in
                    // its handler.
                    removeBtn.setDisable(getTableView().getItems().size() <= 1);
                    setGraphic(removeBtn);
                }
            }
        });

        // Column order puts quantity and destination first, then the pricing inputs, the derived
        // subtotal and the row actions.
        itemsTable.getColumns().addAll(colProd, colOrdered, colReceive, colWarehouse,
                                        colMrp, colDiscount, colPrice, colSub, colEdit, colRemove);

        // Initial total
        updateReceiveTotal(itemsTable, totalLbl);

        Label hint = new Label("Edit received qty, remove undelivered items, or click Edit to update product details before receiving.");
        hint.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;");
        hint.setWrapText(true);

        // ── Section: PO Details ──
        VBox headerCard = new VBox(8, createSectionHeader("PO Details"), headerGrid);
        headerCard.setStyle(rcvSecStyle);

        Label rcvItemsLabel = new Label("Items to Receive:");
        rcvItemsLabel.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:-bk-text;");

        // ── Section: Items to Receive ──
        VBox itemsCard = new VBox(8, createSectionHeader("Items to Receive"), itemsTable, totalLbl, hint);
        itemsCard.setStyle(rcvSecStyle);

        root.getChildren().addAll(headerCard, itemsCard);

        ScrollPane scroll = new ScrollPane(root);
        scroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        dialog.getDialogPane().setPrefWidth(1050);
        dialog.getDialogPane().setPrefHeight(560);
        configureDialogForScreen(dialog, scroll);

        // A custom OK_DONE button stands in for OK. The result converter compares against this
        // exact instance.
        ButtonType receiveBtn = new ButtonType("Receive & Update Stock", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(receiveBtn, ButtonType.CANCEL);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(receiveBtn);
        okButton.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;"
            + "-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // ── Validation on Receive button ──
        okButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            List<PurchaseOrderItem> items = new ArrayList<>(itemsTable.getItems());
            for (PurchaseOrderItem item : items) {
                // The first row whose received quantity is not above 0 and at most the ordered
                // quantity is named in an error, and the dialog stays open.
                if (item.getQtyReceived() <= 0 || item.getQtyReceived() > item.getQtyOrdered()) {
                    showError("Invalid receive qty for " + item.getProductName() + ". Must be between 1 and " + QtyUtil.format(item.getQtyOrdered()) + ".");
                    event.consume();
                    return;
                }
            }
            // Ask for confirmation if any item is being received at zero buy price
            List<PurchaseOrderItem> zeroPriceItems = items.stream()
                .filter(i -> i.getUnitPrice() <= 0)
                .toList();
            // Unpriced rows are listed with their received quantities and need an explicit YES.
            // NO, or closing the alert, keeps the receive dialog open so prices can be entered.
            if (!zeroPriceItems.isEmpty()) {
                StringBuilder names = new StringBuilder();
                for (PurchaseOrderItem zi : zeroPriceItems) {
                    names.append("\n  \u2022 ").append(zi.getProductName())
                         .append(" (qty ").append(QtyUtil.format(zi.getQtyReceived())).append(")");
                }
                Alert priceConfirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "The following item" + (zeroPriceItems.size() > 1 ? "s have" : " has")
                        + " no buy price:" + names
                        + "\n\nReceiving at zero cost will not update the supplier ledger for these items, "
                        + "and the product's purchase price will not be refreshed. Only continue if these are "
                        + "genuinely free/sample items.\n\nReceive at zero cost anyway?",
                    ButtonType.NO, ButtonType.YES);
                priceConfirm.setTitle("Missing Buy Price");
                priceConfirm.setHeaderText(null);
                Optional<ButtonType> pcResult = priceConfirm.showAndWait();
                if (pcResult.isEmpty() || pcResult.get() != ButtonType.YES) {
                    event.consume();
                    return;
                }
            }
        });

        // Only the receive button yields true. Cancel yields null, which makes the Optional empty.
        dialog.setResultConverter(btn -> btn == receiveBtn ? true : null);
        dialog.showAndWait().ifPresent(result -> {
            if (result != null && result) {
                // Capture items from table (some may have been removed)
                List<PurchaseOrderItem> receivedItems = new ArrayList<>(itemsTable.getItems());

                // Save edited products first
                for (Product edited : editedProducts.values()) {
                    productDao.save(edited);
                }

                // Warehouse allocations per product
                for (PurchaseOrderItem item : receivedItems) {
                    // A single-warehouse allocation is rebuilt with the final received quantity,
                    // since it was created from the ordered quantity or from the quantity at
                    // selection time. Example: ordered 10, allocated {1: 10}, received 8 becomes
                    // {1: 8}. Splits across several warehouses are passed on unchanged.
                    Map<Integer, Double> alloc = warehouseAllocs.get(item.getProductId());
                    // A single-warehouse allocation follows the row's received qty.
                    if (alloc != null && alloc.size() == 1) {
                        alloc = new LinkedHashMap<>(Map.of(alloc.keySet().iterator().next(), item.getQtyReceived()));
                    }
                    if (alloc != null && !alloc.isEmpty()) {
                        item.setWarehouseAllocations(alloc);
                    }
                }

                // Persist edited item prices before receiving
                poDao.updateItemPrices(po.getId(), receivedItems);

                // Then receive PO
                String invoiceNum = invoiceField.getText().trim();
                // Prices are written before the receipt is recorded. A blank invoice is sent as
                // null, and the current session user is passed as the receiver.
                int userId = SessionManager.getInstance().getCurrentUser().getId();
                poDao.receiveOrder(po.getId(), invoiceNum.isBlank() ? null : invoiceNum, userId, receivedItems);

                onReceived.run();
            }
        });
    }

    /**
     * Computes the receipt total shown under the table: the received subtotals of priced lines
     * only, plus a count of unpriced ones. Example: a line of 8 at 50 and one line with no price
     * give a total of 400, formatted by CurrencyUtil, followed by "(1 item pending price)".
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

    /**
     * Splits one line's received quantity across every active warehouse. Fields start from the
     * line's current allocation, and a sum label turns green when they add up to the received
     * quantity within 0.001; OK is blocked otherwise. On OK only positive entries are kept, and
     * the map replaces the line's allocation in allocs. Cancel returns null, so allocs is left
     * untouched.
     */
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
        Map<Integer, TextField> fields = new LinkedHashMap<>();
        // The previous allocation, or an empty map when none exists, seeds the fields. Zero
        // entries stay blank with a "0" prompt.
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
            // Blank or unparsable fields count as 0 in the sum.
            double sum = fields.values().stream().mapToDouble(f -> {
                try { return Double.parseDouble(f.getText().trim()); } catch (Exception e) { return 0; }
            }).sum();
            // The tolerance absorbs floating-point error. A sum of 9.9995 against a received 10
            // passes, while 9.99 does not.
            boolean valid = Math.abs(sum - item.getQtyReceived()) < 0.001;
            sumLabel.setText("Sum: " + QtyUtil.format(sum) + " / " + QtyUtil.format(item.getQtyReceived()));
            sumLabel.setStyle(valid ? "-fx-text-fill:-bk-success;-fx-font-weight:bold;" : "-fx-text-fill:-bk-danger;-fx-font-weight:bold;");
        };
        // Every field updates the sum on each change, and the initial call colours the label
        // before the dialog shows.
        fields.values().forEach(f -> f.textProperty().addListener((o, ov, nv) -> updateSum.run()));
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
        configureDialogForScreen(dialog, whScroll);
        Button whOkBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        whOkBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            double sum = fields.values().stream().mapToDouble(f -> {
                try { return Double.parseDouble(f.getText().trim()); } catch (Exception e) { return 0; }
            }).sum();
            // Uses the same sum and tolerance as the live label, so a green label always means OK
            // is accepted.
            if (Math.abs(sum - item.getQtyReceived()) >= 0.001) {
                showError("Total must equal " + QtyUtil.format(item.getQtyReceived()) + ". Current sum: " + QtyUtil.format(sum));
                event.consume();
            }
        });
        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                Map<Integer, Double> result = new LinkedHashMap<>();
                for (Map.Entry<Integer, TextField> entry : fields.entrySet()) {
                    try {
                        double val = Double.parseDouble(entry.getValue().getText().trim());
                        // Zero and unparsable entries are dropped, so the map lists only
                        // warehouses that actually receive stock. A map with more than one entry
                        // is what the table shows as a split.
                        if (val > 0) result.put(entry.getKey(), val);
                    } catch (Exception ignored) {}
                }
                return result;
            }
            return null;
        });
        dialog.showAndWait().ifPresent(result -> allocs.put(item.getProductId(), result));
    }

    /**
     * Derives the unit price from the MRP minus the discount percentage, rounded to two decimals.
     * Example: MRP 200 at 15% gives 200 − 30 = 170.00; 99.99 at 12.5% gives 87.49125, which rounds
     * to 87.49. It does nothing when either value is missing or not positive, so clearing a
     * discount leaves the last derived price. A discount above 100 is treated as 100.
     */
    private static void recalcUnitPriceFromMrpDiscount(PurchaseOrderItem item) {
        double disc = item.getDiscountPct();
        if (disc <= 0) return;
        Double mrp = item.getMrp();
        if (mrp == null || mrp <= 0) return;
        if (disc > 100) disc = 100;
        double net = mrp - (mrp * disc / 100.0);
        net = Math.round(net * 100.0) / 100.0;
        item.setUnitPrice(net);
    }

    /**
     * Plain holder passed from the item-edit dialog to its caller. Dates are ISO strings or null,
     * and the other fields are trimmed, never-null strings.
     */
    private static class ReceiveItemEditResult {
        String invoiceNumber;
        String batchNumber;
        String mfgDate;
        String expiryDate;
        String description;
    }

    /**
     * Edits receive-time details of one line: the PO-wide invoice number, plus batch, manufacture
     * and expiry dates and a note. The dialog only collects values and hands them to onSave, which
     * applies them. Cancel calls nothing.
     */
    private static void showReceiveItemEditDialog(PurchaseOrderItem item, String currentPoInvoice, Consumer<ReceiveItemEditResult> onSave) {
        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("Edit Receive Details — " + (item.getProductName() != null ? item.getProductName() : ""));
        dialog.setResizable(true);

        TextField invoiceField = new TextField(); invoiceField.setPromptText("e.g. INV-2025-001"); invoiceField.setPrefWidth(260);
        // The current PO-level invoice text is offered for editing, because the caller writes the
        // result back into that shared field.
        if (currentPoInvoice != null && !currentPoInvoice.isBlank()) invoiceField.setText(currentPoInvoice);

        TextField batchField = new TextField(); batchField.setPromptText("e.g. BATCH-A-25"); batchField.setPrefWidth(260);
        if (item.getBatchNumber() != null) batchField.setText(item.getBatchNumber());

        DatePicker mfgPicker = new DatePicker(); mfgPicker.setPromptText("MFG Date"); mfgPicker.setPrefWidth(260);
        // Unparsable stored dates leave the picker empty instead of failing.
        if (item.getMfgDate() != null && !item.getMfgDate().isBlank()) {
            try { mfgPicker.setValue(LocalDate.parse(item.getMfgDate())); } catch (Exception ignored) {}
        }
        DatePicker expiryPicker = new DatePicker(); expiryPicker.setPromptText("Expiry Date"); expiryPicker.setPrefWidth(260);
        if (item.getExpiryDate() != null && !item.getExpiryDate().isBlank()) {
            try { expiryPicker.setValue(LocalDate.parse(item.getExpiryDate())); } catch (Exception ignored) {}
        }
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
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Save");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");
        dialog.setResultConverter(btn -> btn == ButtonType.OK);
        configureDialogForScreen(dialog, scroll);

        dialog.showAndWait().ifPresent(ok -> {
            if (ok != null && ok) {
                ReceiveItemEditResult r = new ReceiveItemEditResult();
                // Text fields are trimmed and never null, so the caller can test isEmpty directly.
                r.invoiceNumber = invoiceField.getText() != null ? invoiceField.getText().trim() : "";
                r.batchNumber = batchField.getText() != null ? batchField.getText().trim() : "";
                r.description = descField.getText() != null ? descField.getText().trim() : "";
                r.mfgDate = mfgPicker.getValue() != null ? mfgPicker.getValue().toString() : null;
                r.expiryDate = expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null;
                onSave.accept(r);
            }
        });
    }

     // ==================== STOCK IN DIALOG ====================

    public static void showStockAdjustDialog(Product product, ProductDao productDao, PurchaseOrderDao poDao, Runnable onSave) {
        // Records a manual stock-in for one product into a chosen warehouse, optionally entered in
        // a pack unit. The write happens inside the Save button's event filter through
        // recordManualStockIn, after which onSave runs and the dialog closes. Failed validation
        // keeps the dialog open. The dialog itself has no result.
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
        // Only warehouses holding a positive quantity are listed, separated by bars. If none do,
        // the line is left out.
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
                whLabel.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;");
                grid.add(whLabel, 0, r++, 2, 1);
            }
        }

        // Warehouse selector
        List<Warehouse> adjWarehouses = whDaoAdj.findActive();
        ComboBox<Warehouse> warehouseCombo = new ComboBox<>();
        warehouseCombo.getItems().addAll(adjWarehouses);
        // Warehouse id 1 is preselected when active.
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
        
        // Buy price defaults to the current purchase price, or "0" when there is none, which fails
        // validation until the user changes it.
        AmountField invoicePrice = new AmountField(product.getPurchasePrice() > 0
                ? CurrencyUtil.formatInput(product.getPurchasePrice()) : "0");
        AmountField mrpField = new AmountField(product.getMrp() != null
                ? CurrencyUtil.formatInput(product.getMrp()) : "");
        AmountField wholesaleField = new AmountField(product.getWholesalePrice() != null
                ? CurrencyUtil.formatInput(product.getWholesalePrice()) : "");

        // Multi-unit: stock can be added in any pack of the product; it is stored in base units.
        final boolean adjMultiEnabled = AppConfig.getInstance().isMultiUnitEnabled();
        // Units are loaded only in multi-unit mode. The pack picker and preview appear only when
        // at least one unit is not the base unit.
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
        // Previews the base-unit equivalent. For example, 5 Box at factor 12 on a product whose
        // unit is "pcs" shows "= 60 pcs". It stays empty without packs, for a factor of 1, or for
        // a quantity of 0.
        Runnable updateAdjPreview = () -> {
            ProductUnit u = adjUnitCombo.getValue();
            double conv = u != null && u.getConversionToBase() > 0 ? u.getConversionToBase() : 1;
            double q = parseDbl(qtyField.getText());
            adjBaseEq.setText(adjHasPacks && conv != 1 && q > 0
                    ? "= " + QtyUtil.format(q * conv) + " " + product.getUnit() : "");
        };
        if (adjHasPacks) {
            // Selecting a pack suggests price × conversion (editable); "= N base units" preview below.
            adjUnitCombo.valueProperty().addListener((o, old, u) -> {
                // Choosing a pack suggests its price from the per-base-unit purchase price: 50 per
                // piece times 12 gives 600 per Box. With no purchase price, the typed price stays.
                if (u != null && product.getPurchasePrice() > 0) {
                    invoicePrice.setValue(product.getPurchasePrice() * u.getConversionToBase());
                }
                updateAdjPreview.run();
            });
            qtyField.textProperty().addListener((o, old, v) -> updateAdjPreview.run());
            adjUnitCombo.getItems().setAll(adjUnits);
            // The listeners are attached before the items and value are set, so selecting the base
            // unit immediately fills the price and the preview.
            adjUnits.stream().filter(ProductUnit::isBase).findFirst()
                    .ifPresentOrElse(adjUnitCombo::setValue,
                            () -> adjUnitCombo.setValue(adjUnits.isEmpty() ? null : adjUnits.get(0)));
        }

        TextField invoiceNum = new TextField();
        invoiceNum.setPromptText("Invoice / Bill #");
        // The invoice number defaults to the product's last one; the batch starts blank because it
        // applies to this entry only.
        if (product.getInvoiceNumber() != null) invoiceNum.setText(product.getInvoiceNumber());

        TextField batchNum = new TextField();
        batchNum.setPromptText("Batch # (this stock entry only)");
        
        TextField descField = new TextField();
        descField.setPromptText("Description / Notes");

        DatePicker mfgPicker = new DatePicker();
        mfgPicker.setPromptText("MFG Date");
        if (product.getMfgDate() != null && !product.getMfgDate().isBlank()) {
            try { mfgPicker.setValue(LocalDate.parse(product.getMfgDate())); } catch (Exception ignored) {}
        }
        DatePicker expiryPicker = new DatePicker();
        expiryPicker.setPromptText("Expiry Date");
        if (product.getExpiryDate() != null && !product.getExpiryDate().isBlank()) {
            try { expiryPicker.setValue(LocalDate.parse(product.getExpiryDate())); } catch (Exception ignored) {}
        }

        DateFormatUtil.applyToDatePickers(mfgPicker, expiryPicker);

        // With packs, quantity and pack picker share a row, and the base-unit preview sits beneath
        // them.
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
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            // Validate: qty > 0
            double qty = parseDbl(qtyField.getText());
            // The event filter is the only place the stock-in happens. Each failed check consumes
            // the click, so nothing is written and the dialog stays open.
            if (qty <= 0) {
                showError("Qty to Add must be greater than 0."); event.consume(); return;
            }
            // Validate: invoice price > 0
            double price = invoicePrice.getValue();
            if (price <= 0) {
                showError("Invoice/Buy Price must be greater than 0."); event.consume(); return;
            }
            // Optional fields become null when blank, both for prices and for the text and date
            // fields below.
            Double mrp = mrpField.isBlank() ? null : mrpField.getValue();
            Double wholesale = wholesaleField.isBlank() ? null : wholesaleField.getValue();
            String invNum = (invoiceNum.getText() != null && !invoiceNum.getText().isBlank()) ? invoiceNum.getText().trim() : null;
            String batch = (batchNum.getText() != null && !batchNum.getText().isBlank()) ? batchNum.getText().trim() : null;
            String desc = (descField.getText() != null && !descField.getText().isBlank()) ? descField.getText().trim() : null;
            String mfg = mfgPicker.getValue() != null ? mfgPicker.getValue().toString() : null;
            String expiry = expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null;
            
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            // Falls back to warehouse id 1 when nothing is selected.
            int whId = warehouseCombo.getValue() != null ? warehouseCombo.getValue().getId() : 1;

            // Record the stock-in with pack quantity and price converted to base units
            double adjConv = adjHasPacks && adjUnitCombo.getValue() != null
                    && adjUnitCombo.getValue().getConversionToBase() > 0
                    ? adjUnitCombo.getValue().getConversionToBase() : 1;
            // Pack quantity and price are both converted to base units. 5 Box at 600 with factor
            // 12 records 60 units at 50 each, so the line value of 3000 is unchanged.
            double baseQty = qty * adjConv;
            double basePrice = adjConv > 0 ? price / adjConv : price;
            poDao.recordManualStockIn(product.getId(), baseQty, basePrice,
                    mrp, wholesale, invNum, desc, mfg, expiry, userId, whId, batch);
            
            // The event is not consumed, so the dialog closes after the write and the callback.
            onSave.run();
        });

        // The dialog carries no result; all the work was done by the filter.
        dialog.setResultConverter(b -> null);
        dialog.showAndWait();
    }

    // ==================== STOCK TRANSFER DIALOG ====================

    public static void showStockTransferDialog(Product product, Runnable onSave) {
        // Moves a quantity of one product between two active warehouses. The source defaults to
        // the first warehouse with stock, and the destination list always excludes the source. On
        // Transfer the available quantity is read again before WarehouseService.transferStock is
        // called inside the event filter, followed by onSave.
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
            // The available quantity is read from the DAO each time the source changes. The
            // destination keeps its pick if it differs from the new source, otherwise it takes the
            // first remaining warehouse. Example: From A and To B, then changing From to B gives
            // To A.
            Warehouse from = fromCombo.getValue();
            if (from != null) {
                double avail = whDao.getWarehouseStockQty(product.getId(), from.getId());
                // The label shows whole units; the exact figure is re-read on submit.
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
                toCombo.getItems().setAll(activeWarehouses);
            }
        };
        fromCombo.setOnAction(e -> updateFromSelection.run());
        // Runs once to fill the available label and the destination list from the default source.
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
            // Checked against a fresh read rather than the label, so stock that changed since the
            // dialog opened is respected.
            if (qty > available) {
                showError("Insufficient stock. Available: " + QtyUtil.format(available));
                event.consume(); return;
            }

            String reason = (reasonField.getText() != null && !reasonField.getText().isBlank())
                ? reasonField.getText().trim() : null;
            int userId = SessionManager.getInstance().getCurrentUser().getId();

            // The transfer runs inside the filter. Since the event is not consumed, onSave follows
            // and the dialog closes.
            WarehouseService whService = new WarehouseService();
            whService.transferStock(product.getId(), fromCombo.getValue().getId(),
                toCombo.getValue().getId(), qty, reason, userId);

            onSave.run();
        });

        dialog.setResultConverter(b -> null);
        dialog.showAndWait();
    }

    // ─── Stock Alert Dialog ──────────────────────────────────────────────────

    public static void showStockAlertDialog(ProductStockAlert existing,
            List<Product> products, Consumer<ProductStockAlert> onSave) {
        // Creates or edits a per-product low-stock rule. New rules need a product; edits show the
        // product as read-only text with current stock and keep its product fields unchanged. The
        // threshold must not be negative. A blank email is stored as null, which the prompt
        // presents as using the global recipient.
        Dialog<ProductStockAlert> d = new Dialog<>();
        d.setTitle(existing == null ? "Add Stock Alert" : "Edit Stock Alert");

        // Product picker (only for new)
        ComboBox<Product> prodCombo = new ComboBox<>();
        prodCombo.getItems().setAll(products);
        prodCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Product p) {
                return p == null ? "" : p.getNameEn() + " [" + p.getUnit() + "]";
            }

            @Override
            public Product fromString(String s) {
                return null;
            }
        });
        prodCombo.setPrefWidth(280); prodCombo.setMaxWidth(Double.MAX_VALUE);
        // When editing, the combo is filled and disabled but never placed in the grid; a label
        // shows the product instead.
        if (existing != null) {
            products.stream().filter(p -> p.getId() == existing.getProductId()).findFirst()
                    .ifPresent(prodCombo::setValue);
            prodCombo.setDisable(true);
        }

        // New rules start at a threshold of 5.
        TextField threshold = new TextField(existing != null ? String.valueOf(existing.getThreshold()) : "5");
        threshold.setTextFormatter(InputValidator.numericFormatter());
        String globalEmail = AppConfig.getInstance().get("email_recipient", "");
        TextField alertEmail = new TextField(
                existing != null && existing.getAlertEmail() != null ? existing.getAlertEmail() : "");
        alertEmail.setPromptText("Leave blank to use global: " + globalEmail);
        CheckBox active = new CheckBox("Enabled");
        // New rules start enabled; edits keep their current status.
        active.setSelected(existing == null || existing.isActive());
        active.setStyle("-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;");

        String sectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");

        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(8);
        grid.getColumnConstraints().addAll(new ColumnConstraints(120), new ColumnConstraints(280) {{ setHgrow(Priority.ALWAYS); }});

        int r = 0;
        if (existing != null) {
            grid.add(styledLabel("Product", lblStyle), 0, r);
            Label pLbl = new Label(existing.getProductName() + " [" + existing.getProductUnit() + "]");
            pLbl.setStyle("-fx-font-size:12px;-fx-font-weight:bold;-fx-text-fill:-bk-text;");
            grid.add(pLbl, 1, r); r++;
            // Read-only current stock
            grid.add(styledLabel("Current Stock", lblStyle), 0, r);
            Label stockLbl = new Label(String.format("%.2f %s", existing.getCurrentStock(), existing.getProductUnit()));
            stockLbl.setStyle("-fx-font-size:12px;-fx-text-fill:-bk-text;");
            grid.add(stockLbl, 1, r); r++;
        } else {
            grid.add(styledLabel("Product *", lblStyle), 0, r); grid.add(prodCombo, 1, r); r++;
        }
        grid.add(styledLabel("Alert Below *", lblStyle), 0, r); grid.add(threshold, 1, r); r++;
        grid.add(styledLabel("Alert Email", lblStyle), 0, r); grid.add(alertEmail, 1, r); r++;
        grid.add(styledLabel("Status", lblStyle), 0, r); grid.add(active, 1, r); r++;

        Label note = new Label("Email sent when stock \u2264 threshold (max once per 24 hours).");
        note.setStyle("-fx-text-fill:-bk-text-secondary;-fx-font-size:11px;-fx-padding:4 0 0 0;"); note.setWrapText(true); note.setMaxWidth(Double.MAX_VALUE);
        grid.add(note, 0, r, 2, 1);

        VBox sec = new VBox(8, createSectionHeader("Stock Alert Rule"), grid);
        sec.setStyle(sectionStyle);
        content.getChildren().add(sec);

        ScrollPane saScroll = new ScrollPane(content);
        saScroll.setFitToWidth(true);
        saScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        d.getDialogPane().setContent(saScroll);
        d.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        d.getDialogPane().setPrefWidth(480);
        Button okBtn = (Button) d.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText("Save Alert");
        okBtn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        configureDialogForScreen(d, saScroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (existing == null && prodCombo.getValue() == null) {
                showError("Please select a product.");
                e.consume();
                return;
            }
            double th = parseDbl(threshold.getText());
            if (th < 0) {
                showError("Threshold must be 0 or greater.");
                e.consume();
            }
        });

        d.setResultConverter(btn -> {
            if (btn != ButtonType.OK) return null;
            Product selectedProd = prodCombo.getValue();
            ProductStockAlert o = existing != null ? existing : new ProductStockAlert();
            if (existing == null) {
                // Only a new rule copies the product id, name and unit. The filter guarantees a
                // product is selected whenever this branch runs.
                o.setProductId(selectedProd.getId());
                o.setProductName(selectedProd.getNameEn());
                o.setProductUnit(selectedProd.getUnit());
            }
            // A blank threshold parses as 0.
            o.setThreshold(parseDbl(threshold.getText()));
            String email = alertEmail.getText().trim();
            o.setAlertEmail(email.isEmpty() ? null : email);
            o.setActive(active.isSelected());
            return o;
        });

        d.showAndWait().ifPresent(o -> {
            if (o != null) onSave.accept(o);
        });
    }

    // ─── Dialog screen-height safety ──────────────────────────────────────

    /**
     * Caps the ScrollPane height to 75% and the dialog pane height to 85%
     * of the primary screen's visual bounds, and makes the dialog resizable.
     */
    private static void configureDialogForScreen(Dialog<?> dialog, ScrollPane scrollPane) {
        // Caps the dialog to the primary screen's usable height. Example: 1040 pixels of usable
        // height caps the scroll pane at 780 and the dialog pane at 884. The primary screen is
        // used even if the dialog opens on another monitor.
        Screen primary = Screen.getPrimary();
        double screenHeight = primary.getVisualBounds().getHeight();

        if (scrollPane != null) {
            scrollPane.setMaxHeight(screenHeight * 0.75);
            scrollPane.setFitToWidth(true);
            scrollPane.setFocusTraversable(false);
        }

        dialog.setResizable(true);
        dialog.getDialogPane().setMaxHeight(screenHeight * 0.85);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private static Label createSectionHeader(String text) {
        // Bold title with a bottom border, stretched to full width so the rule spans the card.
        Label l = new Label(text);
        l.setStyle("-fx-font-weight:bold;-fx-text-fill:-bk-text;-fx-font-size:13px;-fx-padding:0 0 4 0;-fx-border-color:transparent transparent -bk-border transparent;-fx-border-width:0 0 1 0;");
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }

    private static Label styledLabel(String text, String style) {
        Label l = new Label(text);
        l.setStyle(style);
        return l;
    }

    /**
     * Keeps the label at least at its preferred width and on one line, so it is not squeezed in
     * the fixed label column of the return dialogs.
     */
    private static Label formLabel(String text) {
        Label l = new Label(text);
        l.setMinWidth(Region.USE_PREF_SIZE);
        l.setWrapText(false);
        return l;
    }

    private static String safeStr(String s) {
        return s != null ? s : "";
    }

    /**
     * Lenient parser. Null, blank or non-numeric text returns 0 instead of throwing, including the
     * exception from trim on null. " 3.5" gives 3.5.
     */
    private static double parseDbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same leniency for integers: "3.5" or "" gives 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Blocks until dismissed. Called from event filters, so the message is acknowledged before the
     * filter consumes the click.
     */
    private static void showError(String msg) {
        new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait();
    }

    // ─── Expense Dialog ──────────────────────────────────────────────────────

    public static void showExpenseDialog(Expense existing, Consumer<Expense> onSave) {
        // Expense form requiring a title and a positive amount. New expenses default to category
        // OTHER, status PENDING, method CASH and today's date. Category and payment lists come
        // from lookups, while status has three fixed choices. On OK the values are written into
        // existing or a new Expense and passed to onSave.
        Dialog<Expense> d = new Dialog<>();
        d.setTitle(existing == null ? "Add Expense" : "Edit Expense");

        TextField title = new TextField(existing != null ? existing.getTitle() : "");
        title.setPromptText("e.g. Shop Rent, Tea for customers...");
        title.setMinWidth(280);

        ComboBox<String> catCombo = new ComboBox<>();
        catCombo.getItems().setAll(LookupService.getInstance().getValues("lookup.expense_categories"));
        // The default or stored value is set even when it is not among the lookup items.
        catCombo.setValue(existing != null ? existing.getCategory() : "OTHER");
        catCombo.setMaxWidth(Double.MAX_VALUE);

        AmountField amount = new AmountField(
                existing != null ? com.bralaria.pos.util.CurrencyUtil.formatInput(existing.getAmount()) : "");
        amount.setPromptText("0");

        // A stored expense date is parsed as ISO text; a new expense opens on today.
        DatePicker datePicker = new DatePicker(existing != null && existing.getExpenseDate() != null
                ? LocalDate.parse(existing.getExpenseDate()) : LocalDate.now());
        DateFormatUtil.applyToDatePicker(datePicker);

        ComboBox<String> statusCombo = new ComboBox<>();
        statusCombo.getItems().setAll("PENDING", "PAID", "CANCELLED");
        statusCombo.setValue(existing != null ? existing.getStatus() : "PENDING");
        statusCombo.setMaxWidth(Double.MAX_VALUE);

        ComboBox<String> payCombo = new ComboBox<>();
        payCombo.getItems().setAll(LookupService.getInstance().getValues("lookup.expense_payment_methods"));
        payCombo.setValue(existing != null ? existing.getPaymentMethod() : "CASH");
        payCombo.setMaxWidth(Double.MAX_VALUE);

        TextArea notes = new TextArea(existing != null ? safeStr(existing.getNotes()) : "");
        notes.setPromptText("Optional notes...");
        notes.setPrefRowCount(2);
        notes.setWrapText(true);

        String sectionStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color:-bk-bg;");

        // ── Details Section ──
        GridPane detailGrid = new GridPane();
        detailGrid.setHgap(10);
        detailGrid.setVgap(8);
        detailGrid.getColumnConstraints().addAll(new ColumnConstraints(120), new ColumnConstraints(280) {
            {
                setHgrow(Priority.ALWAYS);
            }
        });
        int row = 0;
        detailGrid.add(styledLabel("Title *", lblStyle), 0, row);
        detailGrid.add(title, 1, row);
        row++;
        detailGrid.add(styledLabel("Category", lblStyle), 0, row);
        detailGrid.add(catCombo, 1, row);
        row++;
        detailGrid.add(styledLabel("Amount *", lblStyle), 0, row);
        detailGrid.add(amount, 1, row);
        row++;
        detailGrid.add(styledLabel("Date", lblStyle), 0, row);
        detailGrid.add(datePicker, 1, row);

        VBox detailSection = new VBox(8, createSectionHeader("Expense Details"), detailGrid);
        detailSection.setStyle(sectionStyle);

        // ── Payment Section ──
        GridPane payGrid = new GridPane();
        payGrid.setHgap(10);
        payGrid.setVgap(8);
        payGrid.getColumnConstraints().addAll(new ColumnConstraints(120), new ColumnConstraints(280) {
            {
                setHgrow(Priority.ALWAYS);
            }
        });
        row = 0;
        payGrid.add(styledLabel("Payment Method", lblStyle), 0, row);
        payGrid.add(payCombo, 1, row);
        row++;
        payGrid.add(styledLabel("Status", lblStyle), 0, row);
        payGrid.add(statusCombo, 1, row);
        row++;
        payGrid.add(styledLabel("Notes", lblStyle), 0, row);
        payGrid.add(notes, 1, row);

        VBox paySection = new VBox(8, createSectionHeader("Payment"), payGrid);
        paySection.setStyle(sectionStyle);

        content.getChildren().addAll(detailSection, paySection);

        ScrollPane expScroll = new ScrollPane(content);
        expScroll.setFitToWidth(true);
        expScroll.setStyle("-fx-background-color:-bk-bg;-fx-border-color:transparent;");
        d.getDialogPane().setContent(expScroll);
        d.getDialogPane().setStyle("-fx-background-color:-bk-bg;");
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        Button okBtn = (Button) d.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.setText(existing == null ? "Add Expense" : "Save Changes");
        okBtn.setStyle(
                "-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        configureDialogForScreen(d, expScroll);

        okBtn.addEventFilter(ActionEvent.ACTION, e -> {
            if (title.getText().isBlank()) {
                showError("Title is required.");
                e.consume();
                return;
            }
            // A blank or non-positive amount, as read by AmountField.getValue(), blocks OK.
            if (amount.getValue() <= 0) {
                showError("Amount must be greater than 0.");
                e.consume();
            }
        });
        d.setResultConverter(btn -> {
            if (btn != ButtonType.OK)
                return null;
            Expense e = existing != null ? existing : new Expense();
            e.setTitle(title.getText().trim());
            e.setCategory(catCombo.getValue());
            e.setAmount(amount.getValue());
            e.setStatus(statusCombo.getValue());
            e.setPaymentMethod(payCombo.getValue());
            // A cleared date picker saves today's date.
            e.setExpenseDate(datePicker.getValue() != null
                    ? datePicker.getValue().toString()
                    : LocalDate.now().toString());
            e.setNotes(notes.getText().trim());
            return e;
        });
        d.showAndWait().ifPresent(e -> {
            if (e != null)
                onSave.accept(e);
        });
    }

    /**
     * Edits the price and invoice fields of one stock movement through updatePurchaseOrderItem,
     * using its purchase-order item id. There is no event filter here: values are checked after
     * the dialog has closed. An invalid price shows a warning, nothing is saved, and the form is
     * not reopened.
     */
    public static void showEditInvoiceDetailDialog(StockMovementHistory item, PurchaseOrderDao poDao, Runnable onSave) {
        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;" +
            "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;" +
            "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        String lblStyle = "-fx-font-size:11px;-fx-font-weight:bold;-fx-text-fill:-bk-text-secondary;";
        // With no result converter and a ButtonType result, the dialog's result is the button that
        // was pressed.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Edit Invoice Details");
        dialog.setHeaderText(null);
        // Movement timestamps replace the ISO "T" separator with a space for display.
        Label info = new Label("Movement: " + item.getMovementType() + " — " +
            (item.getDate() != null ? item.getDate().replace("T", " ") : "") +
            "  |  Qty: " + String.format("%.2f", item.getQuantity()));
        info.setStyle("-fx-font-weight:bold;-fx-font-size:12px;-fx-text-fill:-bk-text;");
        info.setWrapText(true);
        GridPane grid = new GridPane(); grid.setHgap(10); grid.setVgap(10);
        // Stored prices open in Double's plain text form, such as "50.0".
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
                    // A blank or non-numeric price throws NumberFormatException and ends in the
                    // warning below. MRP and wholesale are null when blank.
                    double price = Double.parseDouble(priceField.getText().trim());
                    if (price <= 0) { new Alert(Alert.AlertType.WARNING, "Invoice/Buy Price must be > 0").showAndWait(); return; }
                    Double mrp = mrpField.getText().trim().isEmpty() ? null : Double.parseDouble(mrpField.getText().trim());
                    Double wholesale = wholesaleField.getText().trim().isEmpty() ? null : Double.parseDouble(wholesaleField.getText().trim());
                    String invoice = invoiceField.getText().trim();
                    String batch = batchField.getText().trim();
                    String mfg = mfgPicker.getValue() != null ? mfgPicker.getValue().toString() : null;
                    String expiry = expiryPicker.getValue() != null ? expiryPicker.getValue().toString() : null;
                    int userId = SessionManager.getInstance().getCurrentUser().getId();
                    poDao.updatePurchaseOrderItem(item.getPoiId(), price, mrp, wholesale,
                        invoice.isEmpty() ? null : invoice, mfg, expiry,
                        batch.isEmpty() ? null : batch, userId);
                    // onSave is optional here, unlike in the other dialogs.
                    if (onSave != null) onSave.run();
                } catch (NumberFormatException e) {
                    new Alert(Alert.AlertType.WARNING, "Invalid number format in price fields.").showAndWait();
                }
            }
        });
    }
    /**
     * Returns a quantity of one product to a supplier at a chosen rate. The return is processed
     * inside the OK filter after a YES confirmation. On success an information alert shows the
     * return number and onSave runs; on failure an error keeps the dialog open. The quantity may
     * not exceed the product's stock as loaded when the dialog opened.
     */
    public static void showReturnToSupplierDialog(Product product, List<Supplier> suppliers,
            PurchaseOrderService poService, Runnable onSave) {
        if (product == null) { showError("Select a product first."); return; }
        // Without suppliers there is nothing to return to, so the dialog is not opened.
        if (suppliers == null || suppliers.isEmpty()) { showError("No suppliers found. Please add a supplier first."); return; }
        String secStyle = "-fx-background-color:-bk-surface;-fx-background-radius:10;-fx-border-color:-bk-border;" +
            "-fx-border-radius:10;-fx-border-width:1;-fx-padding:14 16;" +
            "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Return to Supplier");
        dialog.setResizable(true);
        VBox content = new VBox(12);
        content.setPadding(new Insets(12));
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
        // The label column is fixed at exactly 130 pixels, and the field column takes the
        // remaining width.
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
            @Override public Supplier fromString(String v) {
                return suppliers.stream().filter(s -> s.getName().equalsIgnoreCase(v)).findFirst().orElse(null);
            }
        });
        // Typing filters the list; on focus loss the full list and last chosen supplier are restored
        final Supplier[] liveSupp = {null};
        final boolean[] restoringSupp = {false};
        // Same search pattern as the purchase-order supplier combo, but with no blank item and no
        // no-match warning. On focus loss the last chosen supplier replaces whatever was typed.
        supplierCombo.valueProperty().addListener((obs, old, val) -> { if (val != null) liveSupp[0] = val; });
        supplierCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            if (restoringSupp[0] || text == null) return;
            Supplier sel = supplierCombo.getValue();
            if (sel != null && sel.getName().equals(text)) return;
            Platform.runLater(() -> {
                if (restoringSupp[0]) return;
                supplierCombo.getItems().setAll(suppliers.stream()
                    .filter(s -> s.getName().toLowerCase().contains(text.toLowerCase())).toList());
                if (!supplierCombo.isShowing() && !text.isBlank()) supplierCombo.show();
            });
        });
        supplierCombo.focusedProperty().addListener((obs, was, now) -> {
            if (!now) { restoringSupp[0] = true; supplierCombo.getItems().setAll(suppliers);
                if (liveSupp[0] != null) { supplierCombo.setValue(liveSupp[0]);
                    supplierCombo.getEditor().setText(supplierCombo.getConverter().toString(liveSupp[0])); }
                restoringSupp[0] = false; }
        });
        grid.add(formLabel("Supplier *:"), 0, r); grid.add(supplierCombo, 1, r++);
        TextField qtyField = new TextField(); qtyField.setTextFormatter(InputValidator.numericFormatter());
        qtyField.setPromptText("Qty to return *"); qtyField.setMaxWidth(Double.MAX_VALUE);
        grid.add(formLabel("Return Qty *:"), 0, r); grid.add(qtyField, 1, r++);
        // The return rate defaults to the purchase price, or "0", which must be changed before OK.
        AmountField rateField = new AmountField(product.getPurchasePrice() > 0 ? CurrencyUtil.formatInput(product.getPurchasePrice()) : "0");
        rateField.setMaxWidth(Double.MAX_VALUE); grid.add(formLabel("Return Rate *:"), 0, r); grid.add(rateField, 1, r++);
        Label totalLabel = new Label("0"); totalLabel.setStyle("-fx-font-size:16px;-fx-font-weight:bold;-fx-text-fill:-bk-danger;");
        grid.add(formLabel("Total Amount:"), 0, r); grid.add(totalLabel, 1, r++);
        // Total is quantity times rate, recomputed when either changes: 4 at 250 shows 1000,
        // formatted by CurrencyUtil.
        Runnable updateTotal = () -> { double qty = parseDbl(qtyField.getText()); double rate = rateField.getValue(); totalLabel.setText(CurrencyUtil.formatMoney(qty * rate)); };
        qtyField.textProperty().addListener((obs, old, val) -> updateTotal.run());
        // The rate listener watches the AmountField's inner text field, so every keystroke updates
        // the total.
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
        okBtn.addEventFilter(javafx.event.ActionEvent.ACTION, e -> {
            // The supplier must have resolved to a value. Unknown text leaves it null and is
            // rejected.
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
            // Checked against the stock figure captured in product, not a fresh read.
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
            if (confirmResult.isEmpty() || confirmResult.get() != ButtonType.YES) {
                e.consume();
                return;
            }
            SupplierReturn ret = new SupplierReturn();
            ret.setSupplierId(supplier.getId());
            // An empty reason is stored as an empty string, and the notes are stored untrimmed.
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
            // A positive id means success. The return number is then read from ret, which relies
            // on the service setting it during processing.
            int id = poService.processInventoryReturn(ret, userId);
            if (id > 0) {
                new Alert(Alert.AlertType.INFORMATION,
                    "Return processed successfully!\n\nReturn #: " + ret.getReturnNumber() +
                    "\nTotal: " + CurrencyUtil.formatMoney(total),
                    ButtonType.OK).showAndWait();
                onSave.run();
            } else {
                showError("Failed to process return. Check logs for details.");
                // Consuming keeps the form open so the user can retry or cancel.
                e.consume();
            }
        });
        dialog.setResultConverter(btn -> null);
        dialog.showAndWait();
    }

    /**
     * Dialog for accepting a customer return.
     */
    public static void showAcceptCustomerReturnDialog(
            Product product,
            java.util.List<Customer> customers,
            SaleService saleService,
            Runnable onSave) {

        // Accepts goods back from a customer, or from a walk-in, at a refund rate. As with
        // supplier returns, processing happens in the OK filter after a confirmation. A null
        // customer means walk-in: the customer id is null, and the confirmation says no ledger
        // entry is made.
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
        // The null item gives a selectable blank entry for walk-ins.
        customerCombo.getItems().add(null); // blank for walk-in
        if (customers != null) customerCombo.getItems().addAll(customers);
        // The walk-in wording comes from configuration and is reused in the prompt, the hint and
        // the confirmation.
        String walkinLabel = AppConfig.getInstance().get("pos.walkin.label", "Walk-in");
        customerCombo.setPromptText(walkinLabel + " (no customer)");
        customerCombo.setMaxWidth(Double.MAX_VALUE);
        customerCombo.setConverter(new StringConverter<>() {
            @Override public String toString(Customer c) { return c == null ? "" : c.getName(); }
            @Override public Customer fromString(String s) {
                if (customers == null) return null;
                return customers.stream()
                    .filter(c -> c.getName().equalsIgnoreCase(s))
                    .findFirst().orElse(null);
            }
        });
        // Remember the last chosen customer and filter the list while typing
        Customer[] lastCust = {null};
        boolean[] restoringCust = {false};
        customerCombo.valueProperty().addListener((obs, o, n) -> { if (n != null) lastCust[0] = n; });
        // Filtering is deferred and skipped once focus has moved on. The filtered list has no
        // blank item; it comes back on focus loss.
        customerCombo.getEditor().textProperty().addListener((obs, old, text) -> {
            if (restoringCust[0] || text == null) return;
            Customer cur = customerCombo.getValue();
            if (cur != null && cur.getName().equals(text)) return;
            Platform.runLater(() -> {
                if (restoringCust[0] || !customerCombo.isFocused()) return;
                List<Customer> filtered = customers != null
                    ? customers.stream().filter(c -> c.getName().toLowerCase()
                        .contains(text.toLowerCase())).toList()
                    : List.of();
                customerCombo.getItems().setAll(filtered);
                if (!customerCombo.isShowing() && !text.isBlank()) customerCombo.show();
            });
        });
        // Restore the full list and editor text after focus lost
        customerCombo.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // Focus loss restores the blank item and the full list under the flag, and reinstates
            // a previously chosen customer with its name.
            if (!isFocused) {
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
        // The refund rate defaults to the selling price, or "0", which must be changed before OK.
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
        configureDialogForScreen(dialog, scroll);

        var btn = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
        btn.setText("Accept Return");
        btn.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);" +
            "-fx-text-fill:-bk-on-primary;-fx-font-weight:bold;-fx-font-size:13px;" +
            "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Validate before OK
        btn.addEventFilter(ActionEvent.ACTION, ev -> {
            double qty = parseDbl(qtyField.getText());
            if (qty <= 0) { showError("Return quantity must be greater than 0."); ev.consume(); return; }
            double rate = rateField.getValue();
            if (rate <= 0) { showError("Refund rate must be greater than 0."); ev.consume(); return; }

            Customer customer = customerCombo.getValue();
            double total = qty * rate;
            String custName = customer != null ? customer.getName() : walkinLabel;
            // The confirmation states whether a ledger entry follows, based only on whether a
            // customer is chosen.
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
            if (res.isEmpty() || res.get() != ButtonType.YES) { ev.consume(); return; }

            // Build SaleReturn object
            SaleReturn ret = new SaleReturn();
            // Integer.valueOf boxes the id so a walk-in can carry a null customer id.
            ret.setCustomerId(customer != null ? Integer.valueOf(customer.getId()) : null);
            ret.setReason(reasonCombo.getValue() != null ? reasonCombo.getValue() : "");
            ret.setNotes(notesArea.getText());

            SaleReturnItem item = new SaleReturnItem();
            item.setProductId(product.getId());
            item.setProductName(product.getNameEn());
            item.setUnit(product.getUnit());
            item.setQtyReturned(qty);
            item.setUnitPrice(rate);
            ret.setItems(List.of(item));

            int userId = SessionManager.getInstance().getCurrentUser().getId();
            // A positive id means success. The return number shown next is read from ret after
            // processing.
            int returnId = saleService.processInventoryReturn(ret, userId);

            if (returnId > 0) {
                new Alert(Alert.AlertType.INFORMATION,
                    "Return accepted successfully!\n\n" +
                    "Return #: " + ret.getReturnNumber() + "\n" +
                    "Refund: " + CurrencyUtil.formatMoney(total),
                    ButtonType.OK).showAndWait();
                onSave.run();
            } else {
                showError("Failed to process return. Check logs for details.");
                ev.consume();
            }
        });

        dialog.setResultConverter(bt -> null);
        dialog.showAndWait();
    }

    /**
     * Accepts colours with or without a leading "#", so "1A2B3C" is read as "#1A2B3C". Null, blank
     * or unparsable text falls back to the same default colour used for new categories.
     */
    private static Color parseHexColor(String hex) {
        try { if(hex==null||hex.isBlank()) return Color.web("#27AE60"); return Color.web(hex.startsWith("#")?hex:"#"+hex); }
        catch(Exception ex) { return Color.web("#27AE60"); }
    }

    /**
     * Formats a colour as uppercase #RRGGBB by scaling each channel to 0–255 and truncating.
     * Opacity is dropped.
     */
    private static String toHexString(Color c) {
        return String.format("#%02X%02X%02X",(int)(c.getRed()*255),(int)(c.getGreen()*255),(int)(c.getBlue()*255));
    }
}
