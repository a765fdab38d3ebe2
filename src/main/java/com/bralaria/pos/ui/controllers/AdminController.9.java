package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.util.BarcodeLabelLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * Controller for the admin screen. Each setting control loads its current value from AppConfig and
 * then writes changes back as they happen, so there is no separate save button.
 */
public class AdminController {

    // ── Ledger Labels ────────────────────────────────────────────────────────
    @FXML private ColorPicker ledgerColorDr;
    @FXML private ColorPicker ledgerColorCr;
    @FXML private ColorPicker ledgerColorSuppCr;
    @FXML private ColorPicker ledgerColorSuppDr;
    @FXML private ColorPicker ledgerColorBal;
    @FXML private Label ledgerSaved;

    /**
     * The map is keyed by the unprefixed label key, such as "cust.dr.en", and holds the matching
     * text field.
     */
    private final Map<String, TextField> ledgerFields = new LinkedHashMap<>();

    /**
     * This restores every ledger label in each language, plus the five ledger colours, to fixed
     * defaults. It overwrites whatever the user has saved.
     */
    @FXML private void resetLedgerLabels() {
        var i18n = I18n.getInstance();
        Map<String, String> defaults = Map.ofEntries(
            Map.entry("cust.dr.en",  i18n.get("admin.ledger.default.custDr",  "Add to Khata")),
            Map.entry("cust.dr.sd",  "\u06aa\u0627\u0679\u064a \u0645\u06be \u0648\u062c\u0647\u0648"),
            Map.entry("cust.dr.ur",  "\u06a9\u06be\u0627\u062a\u06d2 \u0645\u06cc\u06ba \u0688\u0627\u0644\u06cc\u06ba"),
            Map.entry("cust.cr.en",  i18n.get("admin.ledger.default.custCr",  "Receive Payment")),
            Map.entry("cust.cr.sd",  "\u0627\u062f\u0627\u064a\u064a\u06af\u064a \u0648\u0635\u0648\u0644 \u06aa\u0631\u064a\u0648"),
            Map.entry("cust.cr.ur",  "\u0627\u062f\u0627\u0626\u06cc\u06af\u06cc \u0648\u0635\u0648\u0644 \u06a9\u0631\u06cc\u06ba"),
            Map.entry("supp.cr.en",  i18n.get("admin.ledger.default.suppCr",  "Record Purchase")),
            Map.entry("supp.cr.sd",  "\u062e\u0631\u064a\u062f\u0627\u0631\u064a \u062f\u0627\u062e\u0644 \u06aa\u0631\u064a\u0648"),
            Map.entry("supp.cr.ur",  "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u062f\u0631\u062c \u06a9\u0631\u06cc\u06ba"),
            Map.entry("supp.dr.en",  i18n.get("admin.ledger.default.suppDr",  "Make Payment")),
            Map.entry("supp.dr.sd",  "\u0627\u062f\u0627\u064a\u064a\u06af\u064a \u06aa\u0631\u064a\u0648"),
            Map.entry("supp.dr.ur",  "\u0627\u062f\u0627\u0626\u06cc\u06af\u06cc \u06a9\u0631\u06cc\u06ba"),
            Map.entry("term.dr.en",  i18n.get("admin.ledger.default.termDr",  "DR")),
            Map.entry("term.dr.sd",  "\u0688\u064a \u0622\u0631"),
            Map.entry("term.dr.ur",  "\u0688\u06cc \u0622\u0631"),
            Map.entry("term.cr.en",  i18n.get("admin.ledger.default.termCr",  "CR")),
            Map.entry("term.cr.sd",  "\u0633\u064a \u0622\u0631"),
            Map.entry("term.cr.ur",  "\u0633\u06cc \u0622\u0631"),
            Map.entry("term.bal.en", i18n.get("admin.ledger.default.termBal", "Balance")),
            Map.entry("term.bal.sd", "\u0628\u064a\u0644\u0646\u0633"),
            Map.entry("term.bal.ur", "\u0628\u06cc\u0644\u0646\u0633"));
        var cfg = AppConfig.getInstance();
        // Config keys are the map keys with a "ledger." prefix, while ledgerFields is keyed
        // without it. A key with no matching text field is still written to config. Map.ofEntries
        // has no defined iteration order, but each key is handled independently.
        for (var e : defaults.entrySet()) {
            cfg.set("ledger." + e.getKey(), e.getValue());
            TextField tf = ledgerFields.get(e.getKey());
            if (tf != null) tf.setText(e.getValue());
        }
        cfg.set("ledger.color.dr",       "#E74C3C"); cfg.set("ledger.color.cr",      "#27AE60");
        cfg.set("ledger.color.supp.cr",  "#E67E22"); cfg.set("ledger.color.supp.dr", "#27AE60");
        cfg.set("ledger.color.bal",      "#2980B9");
        // All label and colour defaults are set first and then written in a single save.
        cfg.save();
        // The pickers are updated only after the save, so their shown values match what was
        // stored.
        ledgerColorDr.setValue(hexToColor("#E74C3C"));       ledgerColorCr.setValue(hexToColor("#27AE60"));
        ledgerColorSuppCr.setValue(hexToColor("#E67E22"));   ledgerColorSuppDr.setValue(hexToColor("#27AE60"));
        ledgerColorBal.setValue(hexToColor("#2980B9"));
        ledgerSaved.setText("Ledger labels reset to defaults.");
        ledgerSaved.setStyle("-fx-text-fill:#27ae60;");
    }

    // ── Product Config ───────────────────────────────────────────────────────
    @FXML private Label productConfigSaved;
    @FXML private CheckBox advanceSaleToggle;
    @FXML private CheckBox negativeStockToggle;
    @FXML private CheckBox posShowStockToggle;
    @FXML private CheckBox posShowExpiryToggle;
    @FXML private CheckBox autoDiscountToggle;
    @FXML private CheckBox installmentsToggle;
    @FXML private CheckBox multiUnitToggle;
    @FXML private CheckBox vendorSkuToggle;
    @FXML private CheckBox skuAutofillToggle;
    @FXML private CheckBox barcodeToggle;
    @FXML private ComboBox<BarcodeLabelLayout.LabelPreset> barcodeLabelSizeCombo;
    @FXML private TextField barcodeLabelShopName;
    @FXML private CheckBox barcodeLabelShowShopName;
    @FXML private HBox barcodeLabelShopNameRow;
    @FXML private CheckBox barcodeBulkToggle;

    private void setupProductConfigTab() {
        var cfg = AppConfig.getInstance();

        // Each control is set from config before its listener is attached. Loading the screen
        // therefore never triggers a write or a status message. Controls missing from the FXML are
        // null and skipped.
        if (advanceSaleToggle != null) {
            // Only the exact string "true" counts as on. A missing key, or any other text, reads
            // as off.
            advanceSaleToggle.setSelected("true".equals(cfg.get("pos.advance.sale.enabled", "false")));
            advanceSaleToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("pos.advance.sale.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText("Advance Sale " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#8e44ad;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (negativeStockToggle != null) {
            // These toggles use AppConfig's typed accessors, and there is no cfg.save() call here,
            // unlike the string-key toggles.
            negativeStockToggle.setSelected(cfg.isNegativeStockSaleEnabled());
            negativeStockToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setNegativeStockSaleEnabled(n);
                productConfigSaved.setText("Negative Stock Sale " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#c0392b;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (posShowStockToggle != null) {
            posShowStockToggle.setSelected(cfg.isPosShowStockEnabled());
            posShowStockToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setPosShowStockEnabled(n);
                productConfigSaved.setText("POS stock display " + (n ? "enabled" : "hidden") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (posShowExpiryToggle != null) {
            posShowExpiryToggle.setSelected(cfg.isPosShowExpiryEnabled());
            posShowExpiryToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setPosShowExpiryEnabled(n);
                productConfigSaved.setText("POS expiry display " + (n ? "enabled" : "hidden") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (autoDiscountToggle != null) {
            autoDiscountToggle.setSelected("true".equals(cfg.get("pos.autoDiscount.enabled", "false")));
            autoDiscountToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("pos.autoDiscount.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText("Auto Discount " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (skuAutofillToggle != null) {
            // Unlike the other flags, SKU autofill defaults to on when the key is absent.
            skuAutofillToggle.setSelected("true".equals(cfg.get("feature.product.sku.autofill", "true")));
            skuAutofillToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.product.sku.autofill", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText("SKU autofill " + (n ? "enabled" : "disabled") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (barcodeToggle != null) {
            barcodeToggle.setSelected("true".equals(cfg.get("feature.barcode.enabled", "false")));
            // Bulk printing can only be toggled while the barcode addon is on.
            if (barcodeBulkToggle != null) {
                // The disabled state is bound, not set. Bulk printing stays greyed out whenever
                // the barcode addon is off, and calling setDisable on it elsewhere would fail
                // while the binding holds.
                barcodeBulkToggle.disableProperty().bind(
                    barcodeToggle.selectedProperty().not());
            }
            barcodeToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.barcode.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText(
                    "Barcode addon " + (n ? "enabled — restart screens to see new fields" : "disabled") + ".");
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
                // This rebuilds the Label Printer card at once, so it reflects the new addon state
                // without reopening the screen.
                setupLabelPrinterCard();   // refresh the Label Printer card
            });
        }
        if (barcodeBulkToggle != null) {
            barcodeBulkToggle.setSelected("true".equals(cfg.get("feature.barcode.bulk.enabled", "false")));
            barcodeBulkToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.barcode.bulk.enabled", n ? "true" : "false");
                cfg.save();
                productConfigSaved.setText(
                    "Bulk barcode printing " + (n ? "enabled — reopen Inventory to see the button" : "disabled") + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (installmentsToggle != null) {
            installmentsToggle.setSelected(cfg.isInstallmentsEnabled());
            installmentsToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setInstallmentsEnabled(n);
                productConfigSaved.setText("Installment plans " + (n
                    ? "enabled — log out and back in (or restart) to see the Installments nav item."
                    : "disabled."));
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (multiUnitToggle != null) {
            multiUnitToggle.setSelected(cfg.isMultiUnitEnabled());
            multiUnitToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setMultiUnitEnabled(n);
                productConfigSaved.setText("Multi-unit sales "
                    + (n ? "enabled — open a product to configure packs." : "disabled."));
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (vendorSkuToggle != null) {
            vendorSkuToggle.setSelected(cfg.isVendorSkuEnabled());
            vendorSkuToggle.selectedProperty().addListener((obs, o, n) -> {
                cfg.setVendorSkuEnabled(n);
                productConfigSaved.setText("Vendor SKU "
                    + (n ? "enabled — reopen Inventory to see the field and column." : "disabled."));
                productConfigSaved.setStyle(n ? "-fx-text-fill:#2980b9;" : "-fx-text-fill:#95a5a6;");
            });
        }
        if (barcodeLabelSizeCombo != null) {
            var presets = BarcodeLabelLayout.PRESETS;
            barcodeLabelSizeCombo.getItems().setAll(presets);
            barcodeLabelSizeCombo.setConverter(new StringConverter<>() {
                public String toString(BarcodeLabelLayout.LabelPreset p) {
                    return p == null ? "" : p.displayName();
                }
                // Typed text never maps back to a preset, so only list selection changes the
                // value.
                public BarcodeLabelLayout.LabelPreset fromString(String s) { return null; }
            });

            String currentId = cfg.get("feature.barcode.label.size", "A4_50x30");
            // The value is set before the listener is added, so restoring the saved preset does
            // not save it again. If no preset matches, the null is ignored by the listener.
            barcodeLabelSizeCombo.setValue(BarcodeLabelLayout.findById(currentId));

            barcodeLabelSizeCombo.valueProperty().addListener((obs, o, n) -> {
                // A null selection, such as a cleared combo, leaves the stored size unchanged.
                if (n == null) return;
                cfg.set("feature.barcode.label.size", n.id());
                cfg.save();
                productConfigSaved.setText("Label size set to " + n.displayName() + ".");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (barcodeLabelShowShopName != null) {
            boolean show = "true".equals(cfg.get("feature.barcode.label.show.shopname", "true"));
            barcodeLabelShowShopName.setSelected(show);
            if (barcodeLabelShopNameRow != null) {
                // Visible and managed change together, so a hidden shop-name row also gives up its
                // layout space.
                barcodeLabelShopNameRow.setVisible(show);
                barcodeLabelShopNameRow.setManaged(show);
            }
            barcodeLabelShowShopName.selectedProperty().addListener((obs, o, n) -> {
                cfg.set("feature.barcode.label.show.shopname", n ? "true" : "false");
                cfg.save();
                if (barcodeLabelShopNameRow != null) {
                    barcodeLabelShopNameRow.setVisible(n);
                    barcodeLabelShopNameRow.setManaged(n);
                }
                productConfigSaved.setText(n ? "Shop name will be printed on labels." : "Shop name hidden on labels.");
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }
        if (barcodeLabelShopName != null) {
            barcodeLabelShopName.setText(cfg.get("feature.barcode.label.shopname", ""));
            barcodeLabelShopName.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                // The value is saved once, on focus loss, rather than on every keystroke. It is
                // trimmed first, and a blank value is stored as an empty string, which the status
                // message treats as using the branding name.
                if (isFocused) return;   // save only when focus is lost
                String val = barcodeLabelShopName.getText() == null ? "" : barcodeLabelShopName.getText().trim();
                cfg.set("feature.barcode.label.shopname", val);
                cfg.save();
                productConfigSaved.setText(val.isEmpty()
                    ? "Label shop name reset — branding name will be used."
                    : "Label shop name set to: " + val);
                productConfigSaved.setStyle("-fx-text-fill:#2980b9;");
            });
        }

        // Brands / Units management
        brandColNum.setCellValueFactory(d -> new SimpleStringProperty(
                String.valueOf(brandsTable.getItems().indexOf(d.getValue()) + 1)));
        brandColName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue()));
        brandColActions.setCellFactory(col -> new TableCell<>() {
                private final Button edit = new Button("Edit");
                private final Button del  = new Button("Delete");
                { edit.setStyle("-fx-font-size:11px;-fx-padding:3 8;");
                  del.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-text-fill:#e74c3c;");
                  // The row is looked up through getIndex() when the button is clicked, not when
                  // the cell is built. Cells are reused for other rows as the table scrolls, so a
                  // captured item would go stale.
                  edit.setOnAction(e -> editBrand(getTableView().getItems().get(getIndex())));
                  del.setOnAction(e -> deleteBrand(getTableView().getItems().get(getIndex()))); }
                @Override protected void updateItem(String s, boolean empty) {
                    super.updateItem(s, empty);
                    // The same two buttons are placed in a new HBox on each update, and empty rows
                    // get no graphic, so blank rows show no Edit or Delete.
                    setGraphic(empty ? null : new HBox(4, edit, del));
                }
            });

        // The row number is the item's position found by indexOf, plus one, so it costs a list
        // scan per cell. Equal strings would all show the first match's number, which is why
        // addBrand rejects duplicates. The brand column is numbered the same way.
        unitColNum.setCellValueFactory(d -> new SimpleStringProperty(
                String.valueOf(unitsTable.getItems().indexOf(d.getValue()) + 1)));
        unitColName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue()));
        unitColActions.setCellFactory(col -> new TableCell<>() {
                private final Button edit = new Button("Edit");
                private final Button del  = new Button("Delete");
                { edit.setStyle("-fx-font-size:11px;-fx-padding:3 8;");
                  del.setStyle("-fx-font-size:11px;-fx-padding:3 8;-fx-text-fill:#e74c3c;");
                  edit.setOnAction(e -> editUnit(getTableView().getItems().get(getIndex())));
                  del.setOnAction(e -> deleteUnit(getTableView().getItems().get(getIndex()))); }
                @Override protected void updateItem(String s, boolean empty) {
                    super.updateItem(s, empty);
                    setGraphic(empty ? null : new HBox(4, edit, del));
                }
            });

        loadBrandsAndUnits();
    }

    // ── Brands / Units table helpers ─────────────────────────────────────────
    @FXML private TableView<String> brandsTable;
    @FXML private TableView<String> unitsTable;
    @FXML private TableColumn<String, String> brandColNum;
    @FXML private TableColumn<String, String> brandColName;
    @FXML private TableColumn<String, String> brandColActions;
    @FXML private TableColumn<String, String> unitColNum;
    @FXML private TableColumn<String, String> unitColName;
    @FXML private TableColumn<String, String> unitColActions;

    /**
     * Clearing before addAll replaces the table contents, so reloading never duplicates rows.
     */
    private void loadBrandsAndUnits() {
        var lookup = LookupService.getInstance();
        brandsTable.getItems().clear();
        brandsTable.getItems().addAll(lookup.getValues("lookup.product_brands"));
        unitsTable.getItems().clear();
        unitsTable.getItems().addAll(lookup.getValues("lookup.product_units"));
    }

    private void saveBrandsConfig() {
        // The items are copied into a new list before being handed to the lookup service.
        LookupService.getInstance().setValues("lookup.product_brands",
                new ArrayList<>(brandsTable.getItems()));
    }

    private void saveUnitsConfig() {
        LookupService.getInstance().setValues("lookup.product_units",
                new ArrayList<>(unitsTable.getItems()));
    }

    @FXML private void addBrand() {
        var d = new TextInputDialog();
        d.setTitle("Add Brand");
        d.setHeaderText("Enter brand or company name:");
        d.setContentText("Name:");
        d.showAndWait().ifPresent(name -> {
            String n = name.trim();
            if (n.isEmpty()) return;
            // Names are trimmed and compared case-insensitively, so " acme" is rejected if "ACME"
            // exists. Blank input is dropped silently.
            if (brandsTable.getItems().stream().anyMatch(b -> b.equalsIgnoreCase(n))) {
                productConfigSaved.setText("Brand already exists."); productConfigSaved.setStyle("-fx-text-fill:#e74c3c;"); return;
            }
            // The row is added before saving, because saveBrandsConfig persists exactly what the
            // table holds.
            brandsTable.getItems().add(n);
            saveBrandsConfig();
            productConfigSaved.setText("Brand added: " + n);
            productConfigSaved.setStyle("-fx-text-fill:#27ae60;");
        });
    }

}
