/*
 * Builds and shows a modal window where the user ticks products and prints their barcode labels on
 * sheet-sized presets. show turns each product into one or more rows through
 * InventoryController.resolveLabelTargets and wraps them in a FilteredList that the search box
 * drives. A shared Runnable recomputes the selected-row and label totals whenever any row's tick
 * or label count changes. On Print, each ticked row with a valid code and at least one copy adds
 * label markup from InventoryController.buildLabelDivs. BarcodeLabelLayout.buildPage then wraps
 * that markup into a page, which PrintEngine prints.
 */
package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.util.BarcodeGenerator;
import com.bralaria.pos.util.BarcodeLabelLayout;

import java.util.List;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Modal dialog for printing barcode labels for many products at once.
 *
 * <p>Rows are per label target (not just per product): each target returned by
 * {@code InventoryController.resolveLabelTargets} becomes its own row with its own
 * code and unit name. Products with no label target show one row with the product
 * name and a "no code" note; such rows are disabled because there's no encodable
 * value to render.
 */
public final class BulkBarcodeDialog {
    private BulkBarcodeDialog() {}

    /** Backing row — one per (product × label target). */
    static final class Row {
        /**
         * Several rows can share the same Product when it has more than one label target, so name,
         * category, stock and search fields repeat across those rows.
         */
        private final Product        product;
        /** The barcode value to encode; null if absent. */
        private final String         code;
        /** Unit name shown after the product name; may be null or blank. */
        private final String         unitName;
        /**
         * Rows start unticked with one copy, so nothing prints until the user ticks a row.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(false);
        private final IntegerProperty copies  = new SimpleIntegerProperty(1);

        Row(Product p, String code, String unitName) {
            this.product  = p;
            this.code     = code;
            this.unitName = unitName;
        }

        Product getProduct()  { return product; }
        String  getCode()     { return code; }
        String  getUnitName() { return unitName; }
        /**
         * A code must be non-null and pass BarcodeGenerator.isValid; a row whose code fails
         * validation still shows that code in the Code column but is greyed out, and select-all,
         * the count and Print all skip it.
         */
        boolean hasCode()     { return code != null && BarcodeGenerator.isValid(code); }

        boolean        isSelected()         { return selected.get(); }
        void           setSelected(boolean v){ selected.set(v); }
        BooleanProperty selectedProperty()  { return selected; }

        int            getCopies()          { return copies.get(); }
        void           setCopies(int v)     { copies.set(v); }
        IntegerProperty copiesProperty()    { return copies; }
    }

    /**
     * Blocks until the window closes, because it ends with showAndWait. The products list must be
     * non-null since it is iterated and checked for emptiness.
     */
    public static void show(Stage owner, List<Product> products) {
        // ── 1. Only sheet (non-continuous-roll) presets for bulk-print ───────────
        List<BarcodeLabelLayout.LabelPreset> a4Presets = BarcodeLabelLayout.PRESETS.stream()
                .filter(p -> !p.continuousRoll())
                .toList();

        // A saved id that is missing or names a continuous-roll preset matches nothing here, so
        // the first sheet preset is used; at least one non-roll preset must exist or get(0)
        // throws.
        AppConfig cfg = AppConfig.getInstance();
        String savedId = cfg.get("feature.barcode.label.size", "A4_50x30");
        BarcodeLabelLayout.LabelPreset defaultPreset = a4Presets.stream()
                .filter(p -> p.id().equals(savedId))
                .findFirst()
                .orElse(a4Presets.get(0));

        // ── 2. Build observable list — one Row per (product × label target) ──────
        ObservableList<Row> allRows = FXCollections.observableArrayList();
        // A product with two targets yields two rows sharing one Product; a product with none
        // yields one row whose code and unit are null.
        for (Product p : products) {
            List<InventoryController.UnitLabelTarget> targets =
                    InventoryController.resolveLabelTargets(p);
            if (targets.isEmpty()) {
                // No label target — show a single row without a code.
                allRows.add(new Row(p, null, null));
                continue;
            }
            for (InventoryController.UnitLabelTarget t : targets) {
                allRows.add(new Row(p, t.code(), t.unitName()));
            }
        }
        // Starts by accepting every row; the search listener replaces the predicate on each
        // keystroke.
        FilteredList<Row> filtered = new FilteredList<>(allRows, r -> true);

        Stage stage = new Stage();
        stage.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the application while this one
        // is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Bulk Print Barcode Labels");

        // ── Top bar: search + select-all + count ──────────────────────────────────
        TextField  search    = new TextField();
        search.setPromptText("Search by name, code, SKU…");
        search.setPrefWidth(280);

        Button selectAll = new Button("Select All Visible");
        Button clear     = new Button("Clear");
        Label  countLabel = new Label("0 products / 0 labels selected");
        countLabel.setStyle("-fx-font-weight:bold; -fx-text-fill:#2980b9;");

        Region topSpacer = new Region();
        HBox.setHgrow(topSpacer, Priority.ALWAYS);
        HBox topBar = new HBox(8, search, selectAll, clear, topSpacer, countLabel);
        topBar.setAlignment(Pos.CENTER_LEFT);

        // ── Table ─────────────────────────────────────────────────────────────────
        TableView<Row> table = new TableView<>(filtered);
        table.setEditable(true);
        // The placeholder text is chosen once, so an empty input list keeps the "no products"
        // message and an empty search result shows the "no match" one.
        table.setPlaceholder(new Label(products.isEmpty()
                ? "No products in the current Inventory view."
                : "No products match the search."));

        TableColumn<Row, Boolean> colSel = new TableColumn<>("");
        colSel.setPrefWidth(40);
        colSel.setEditable(true);
        // The cell value is the row's own BooleanProperty, so CheckBoxTableCell writes ticks
        // straight into the row; this only works because both the table and this column are
        // editable.
        colSel.setCellValueFactory(d -> d.getValue().selectedProperty());
        colSel.setCellFactory(CheckBoxTableCell.forTableColumn(colSel));

        TableColumn<Row, String> colCode = new TableColumn<>("Code");
        colCode.setPrefWidth(110);
        // Only the displayed text becomes "(no code)"; the row itself keeps a null code.
        colCode.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getCode() == null ? "(no code)" : d.getValue().getCode()));

        TableColumn<Row, String> colName = new TableColumn<>("Product");
        colName.setPrefWidth(240);
        colName.setCellValueFactory(d -> {
            Product p = d.getValue().getProduct();
            // A null English name is shown as empty; the unit is appended after an em dash only
            // when it is non-blank, e.g. "Shirt — Box".
            String base = p.getNameEn() == null ? "" : p.getNameEn();
            String unit = d.getValue().getUnitName();
            return new SimpleStringProperty(
                    (unit == null || unit.isBlank()) ? base : base + " — " + unit);
        });

        TableColumn<Row, String> colCat = new TableColumn<>("Category");
        colCat.setPrefWidth(120);
        colCat.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getProduct().getCategoryName() == null ? ""
                        : d.getValue().getProduct().getCategoryName()));

        TableColumn<Row, String> colStock = new TableColumn<>("Stock");
        colStock.setPrefWidth(70);
        colStock.setCellValueFactory(d -> new SimpleStringProperty(
                fmtStock(d.getValue().getProduct().getStockQty())));

        TableColumn<Row, Row> colCopies = new TableColumn<>("Labels");
        colCopies.setPrefWidth(110);
        // The cell receives the whole Row rather than a value, so the spinner cell can read and
        // write that row's copy count.
        colCopies.setCellValueFactory(d -> new ReadOnlyObjectWrapper<>(d.getValue()));
        colCopies.setCellFactory(c -> new TableCell<>() {
            // The range allows 0 to 100 labels; a row left at 0 is skipped by both the count and
            // Print.
            private final Spinner<Integer> spinner = new Spinner<>(0, 100, 1);
            private ChangeListener<Integer> listener;
            private Row bound;
            {
                spinner.setEditable(true);
                spinner.setPrefWidth(85);
            }
            @Override protected void updateItem(Row row, boolean empty) {
                super.updateItem(row, empty);
                // Cells are reused for other rows as the table scrolls, so the old listener is
                // removed first; otherwise spinner changes would keep writing into the previously
                // shown row.
                if (listener != null) {
                    spinner.valueProperty().removeListener(listener);
                    listener = null;
                }
                bound = null;
                // Rows without a valid code get no spinner at all.
                if (empty || row == null || !row.hasCode()) {
                    setGraphic(null);
                    return;
                }
                bound = row;
                var vf = (SpinnerValueFactory.IntegerSpinnerValueFactory) spinner.getValueFactory();
                // The row's count is loaded before the new listener is attached, so this sync does
                // not trigger a write back.
                vf.setValue(row.getCopies());
                listener = (obs, oldV, newV) -> {
                    // The bound check drops events that arrive after the cell has moved on to
                    // another row, and null spinner values are ignored.
                    if (bound == row && newV != null) row.setCopies(newV);
                };
                spinner.valueProperty().addListener(listener);
                setGraphic(spinner);
            }
        });

        table.getColumns().addAll(colSel, colCode, colName, colCat, colStock, colCopies);

        // Grey-out rows without encodable code so admins notice them.
        table.setRowFactory(tv -> new TableRow<>() {
            @Override protected void updateItem(Row row, boolean empty) {
                super.updateItem(row, empty);
                // TableRow instances are recycled, so empty rows must clear any greyed style and
                // disabled state left from an earlier row.
                if (empty || row == null) {
                    setStyle("");
                    setDisable(false);
                    return;
                }
                if (!row.hasCode()) {
                    setStyle("-fx-background-color:#fafafa;");
                    setDisable(true);    // also disables inline spinner editing
                } else {
                    setStyle("");
                    setDisable(false);
                }
            }
        });

        // ── Search filter ─────────────────────────────────────────────────────────
        search.textProperty().addListener((obs, oldV, newV) -> {
            // The query is trimmed and lower-cased once per change. It is then matched against the
            // English name, the row's code, SKU, product code and product barcode; for example,
            // input "  AB " matches a SKU "xab1". A blank query shows every row.
            String q = newV == null ? "" : newV.trim().toLowerCase();
            filtered.setPredicate(item -> {
                if (q.isEmpty()) return true;
                Product p = item.getProduct();
                return containsCI(p.getNameEn(), q)
                    || containsCI(item.getCode(), q)
                    || containsCI(p.getSku(), q)
                    || containsCI(p.getProductCode(), q)
                    || containsCI(p.getBarcode(), q);
            });
        });

        // ── Global select / clear ────────────────────────────────────────────────
        selectAll.setOnAction(e -> {
            // Only rows currently visible through the filter and holding a valid code are ticked,
            // whereas Clear unticks every row, including hidden ones.
            for (Row item : filtered) if (item.hasCode()) item.setSelected(true);
        });
        clear.setOnAction(e -> { for (Row item : allRows) item.setSelected(false); });

        // ── Live count ───────────────────────────────────────────────────────────
        Runnable refreshCount = () -> {
            // Counts rows, not distinct products: two ticked rows with 3 and 2 copies give "2
            // products / 5 labels selected", even if both rows belong to the same product.
            int prodCount = 0, labelCount = 0;
            for (Row item : allRows) {
                if (item.isSelected() && item.hasCode() && item.getCopies() > 0) {
                    prodCount++;
                    labelCount += item.getCopies();
                }
            }
            countLabel.setText(prodCount + " products / " + labelCount + " labels selected");
        };
        // allRows is never changed after it is built, so attaching listeners once here covers
        // every row for the dialog's lifetime.
        for (Row r : allRows) {
            r.selectedProperty().addListener((obs, oldV, newV) -> refreshCount.run());
            r.copiesProperty().addListener((obs, oldV, newV) -> refreshCount.run());
        }

        // ── Bottom bar: preset, shop-name, cancel/print ──────────────────────────
        Label presetLbl = new Label("Sheet size:");
        ComboBox<BarcodeLabelLayout.LabelPreset> presetCombo = new ComboBox<>();
        presetCombo.getItems().setAll(a4Presets);
        presetCombo.setConverter(new StringConverter<>() {
            @Override public String toString(BarcodeLabelLayout.LabelPreset p) {
                return p == null ? "" : p.displayName();
            }
            @Override public BarcodeLabelLayout.LabelPreset fromString(String s) { return null; }
        });
        presetCombo.setValue(defaultPreset);
        presetCombo.setPrefWidth(280);

        CheckBox chkShowShopName = new CheckBox("Print shop name on labels");
        // Only the exact string "true" ticks the box; a missing key defaults to ticked.
        chkShowShopName.setSelected(
                "true".equals(cfg.get("feature.barcode.label.show.shopname", "true")));

        Button btnCancel = new Button("Cancel");
        btnCancel.setOnAction(e -> stage.close());

        Button btnPrint = new Button("Print");
        btnPrint.setStyle("-fx-background-color:#2980b9; -fx-text-fill:white; "
                + "-fx-font-weight:bold; -fx-padding:8 22; -fx-background-radius:4;");
        btnPrint.setOnAction(e -> {
            // Rows are taken from allRows rather than the filtered view, so rows ticked and then
            // hidden by a search still print.
            List<Row> selected = allRows.stream()
                    .filter(item -> item.isSelected() && item.hasCode()
                                    && item.getCopies() > 0)
                    .toList();
            if (selected.isEmpty()) {
                new Alert(Alert.AlertType.INFORMATION,
                        "Select at least one product with quantity ≥ 1.").showAndWait();
                return;
            }
            // A non-blank label-specific shop name, trimmed, takes precedence; otherwise the
            // general shop name from the config is used.
            String labelShopName = cfg.get("feature.barcode.label.shopname", "");
            String shopName = (labelShopName != null && !labelShopName.isBlank())
                    ? labelShopName.trim() : cfg.getShopName();
            boolean showShopName = chkShowShopName.isSelected();

            StringBuilder divs = new StringBuilder();
            // Markup is concatenated in allRows order, and each row contributes its own copy count
            // and unit name.
            for (Row item : selected) {
                divs.append(InventoryController.buildLabelDivs(
                        item.getProduct(), item.getCode(), item.getCopies(),
                        showShopName, shopName, item.getUnitName()));
            }
            // The page uses whichever sheet preset is selected at click time, and the dialog stays
            // open after printing.
            String html = BarcodeLabelLayout.buildPage(presetCombo.getValue(), divs.toString());
            PrintEngine.printHtml(html, stage);
        });

        Region bottomSpacer = new Region();
        HBox.setHgrow(bottomSpacer, Priority.ALWAYS);
        HBox bottomBar = new HBox(10, presetLbl, presetCombo, chkShowShopName,
                bottomSpacer, btnCancel, btnPrint);
        bottomBar.setAlignment(Pos.CENTER_LEFT);

        // ── Layout ───────────────────────────────────────────────────────────────
        VBox root = new VBox(10, topBar, table, bottomBar);
        VBox.setVgrow(table, Priority.ALWAYS);
        root.setPadding(new Insets(14));

        Scene scene = new Scene(root, 860, 580);
        stage.setScene(scene);
        stage.setMinWidth(720);
        stage.setMinHeight(420);
        // Syncs the count label with the rows' state before the window appears, since the
        // listeners only fire on later changes.
        refreshCount.run();
        stage.showAndWait();
    }

    private static String fmtStock(double v) {
        // Whole numbers print without decimals and others with two, e.g. 12.0 gives "12" and 2.5
        // gives "2.50"; Locale.US keeps the decimal separator a dot.
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.format(Locale.US, "%.2f", v);
    }

    private static boolean containsCI(String s, String q) {
        // A null field never matches; q is expected to be already lower-cased by the caller.
        return s != null && s.toLowerCase().contains(q);
    }
}
