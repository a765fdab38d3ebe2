/*
 * Builds an editable JavaFX table of a product's units: a first row that mirrors the dialog's base
 * unit name and prices, followed by pack rows loaded from the product or added by the user.
 * Listeners on the three base widgets keep that first row current, and cell edit handlers write
 * straight into plain Row objects before the table is redrawn. currentUnits turns the rows into
 * ProductUnit objects without touching the database. persist checks the pack rows and then
 * inserts, updates and deactivates through ProductUnitDao, comparing against the ids captured at
 * construction, so it needs the id of the already saved product.
 */
package com.bralaria.pos.util;

import com.bralaria.pos.dao.ProductUnitDao;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * TableView editor for product packagings (e.g. Bag of 50kg, Case of 12).
 * Row 0 is the synthetic BASE unit whose name + price are read live from the
 * dialog's base fields; the editor table only edits the additional pack rows (1+).
 */
public class ProductUnitsEditor {

    /**
     * One mutable table line; edit handlers assign its fields directly, so nothing observes
     * changes and the table must be refreshed by hand.
     */
    private static class Row {
        Integer    id;            // null for new/unsaved rows
        String     unitName;
        /**
         * Defaults to 1.0, so a fresh pack means one base unit per pack until edited.
         */
        double     conversion = 1.0;
        double     sellingPrice;
        /**
         * Boxed so null can mean no wholesale price, which shows as an empty cell and persists as
         * null.
         */
        Double     wholesalePrice;
        String     barcode;
        /**
         * Set only on the synthetic first row; every edit handler, the Remove button and persist's
         * snapshot diff test it and leave that row alone.
         */
        boolean    base;
        int        sortOrder;
        /**
         * Read by currentUnits, while persist writes every pack back as active regardless of this
         * value.
         */
        boolean    active      = true;
    }

    private final ProductUnitDao                 dao   = new ProductUnitDao();
    /**
     * Backing list of the table; the base row is added first and can never be removed, so it stays
     * at index 0 while packs are appended after it.
     */
    private final ObservableList<Row>            rows = FXCollections.observableArrayList();
    private final TableView<Row>                 table = new TableView<>(rows);
    /**
     * Ids loaded from the product at construction, including the base unit's id; persist
     * deactivates any of them that no pack row still carries.
     */
    private final List<Integer>                  initialIds = new ArrayList<>();
    private final VBox container;

    /**
     * @param existing the Product being edited (null for new add). Used to
     *                 prefill pack rows from the DB.
     * @param baseUnitField combo whose editor text is the base unit name source
     * @param baseSellingField base selling price field
     * @param baseWholesaleField base wholesale price field
     */
    public ProductUnitsEditor(Product existing,
                              ComboBox<String> baseUnitField,
                              AmountField   baseSellingField,
                              AmountField   baseWholesaleField) {
        // Synthetic BASE row backed by live widget reads
        Row baseRow = new Row();
        baseRow.base = true;
        baseRow.conversion = 1.0;
        // A null or blank combo text falls back to "pcs"; otherwise the trimmed text is used.
        baseRow.unitName  = baseUnitField.getEditor().getText() != null && !baseUnitField.getEditor().getText().isBlank()
                ? baseUnitField.getEditor().getText().trim() : "pcs";
        // A blank selling field counts as 0, while a blank wholesale field below becomes null
        // rather than 0.
        baseRow.sellingPrice   = baseSellingField.isBlank() ? 0 : baseSellingField.getValue();
        baseRow.wholesalePrice = baseWholesaleField.isBlank() ? null : baseWholesaleField.getValue();
        rows.add(baseRow);

        // Prefill packs from existing product
        if (existing != null && existing.getUnits() != null) {
            for (ProductUnit u : existing.getUnits()) {
                // The stored base unit contributes only its id; its name and prices keep coming
                // from the dialog widgets.
                if (u.isBase()) {
                    baseRow.id = u.getId();
                    initialIds.add(u.getId());
                    continue;
                }
                Row r = new Row();
                r.id             = u.getId();
                r.unitName       = u.getUnitName();
                r.conversion     = u.getConversionToBase();
                r.sellingPrice   = u.getSellingPrice();
                r.wholesalePrice = u.getWholesalePrice();
                r.barcode        = u.getBarcode();
                r.sortOrder      = u.getSortOrder();
                r.active         = u.isActive();
                rows.add(r);
                // Recorded so persist can later tell which loaded packs were removed in the table.
                initialIds.add(u.getId());
            }
        }

        // Wire base row live updates from the dialog widgets
        baseUnitField.getEditor().textProperty().addListener((obs, oldV, newV) -> {
            // Each listener needs table.refresh() because Row fields are plain fields, so the
            // table would otherwise keep showing stale base values.
            baseRow.unitName = (newV == null || newV.isBlank()) ? "pcs" : newV.trim();
            table.refresh();
        });
        baseSellingField.getTextField().textProperty().addListener((obs, oldV, newV) -> {
            // Reads the parsed value from the AmountField rather than the raw newV text.
            baseRow.sellingPrice = baseSellingField.isBlank() ? 0 : baseSellingField.getValue();
            table.refresh();
        });
        baseWholesaleField.getTextField().textProperty().addListener((obs, oldV, newV) -> {
            baseRow.wholesalePrice = baseWholesaleField.isBlank() ? null : baseWholesaleField.getValue();
            table.refresh();
        });

        configureTable();

        Button addBtn = new Button("+ Add Pack");
        addBtn.setStyle("-fx-background-color:linear-gradient(to bottom,#3498DB,#2980B9);-fx-text-fill:white;"
                + "-fx-font-weight:bold;-fx-padding:6 14;-fx-background-radius:6;-fx-cursor:hand;");
        // New rows start with an empty name, so they are skipped by currentUnits until named and
        // block persist until then.
        addBtn.setOnAction(e -> addBlankPackRow());

        Label hint = new Label("Each pack has its own absolute price. Conversion = how many base units make 1 pack "
                + "(e.g. Bag of 50 kg → 50).");
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill:#7F8C8D;-fx-font-size:11px;");

        HBox actionBar = new HBox(8, addBtn);
        actionBar.setPadding(new Insets(4, 0, 0, 0));

        container = new VBox(6, hint, table, actionBar);
        table.setMinHeight(140);
        table.setPrefHeight(160);
        VBox.setVgrow(table, Priority.ALWAYS);
    }

    public Node getNode() { return container; }

    /** The units as the table shows them now, base first; unsaved packs have id 0. */
    public List<ProductUnit> currentUnits() {
        List<ProductUnit> out = new ArrayList<>();
        for (Row r : rows) {
            if (r.unitName == null || r.unitName.isBlank()) continue;
            ProductUnit u = new ProductUnit();
            if (r.id != null) u.setId(r.id);
            u.setUnitName(r.unitName.trim());
            u.setConversionToBase(r.conversion);
            u.setSellingPrice(r.sellingPrice);
            u.setWholesalePrice(r.wholesalePrice);
            u.setBarcode(r.barcode);
            u.setBase(r.base);
            u.setSortOrder(r.sortOrder);
            u.setActive(r.active);
            out.add(u);
        }
        return out;
    }

    private void addBlankPackRow() {
        Row r = new Row();
        r.unitName = "";
        r.conversion = 1.0;
        // Provisional order only, e.g. base plus two packs gives 3; persist renumbers packs from 1
        // in table order.
        r.sortOrder = rows.size();
        // Pre-fill a unique barcode; the user can clear or edit it afterwards.
        r.barcode = dao.generateUniquePackBarcode();
        rows.add(r);
        // Selects the new row so the user can see where to type its details.
        table.getSelectionModel().select(r);
    }

    // ── Table configuration ───────────────────────────────────────────────────
    private void configureTable() {
        table.setEditable(true);
        // Extra width goes to the last column, which holds the Remove button.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<Row, String> nameCol = new TableColumn<>("Unit");
        // A fresh property is built on each read, so typed edits reach the Row only through the
        // commit handler.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().unitName));
        nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
        nameCol.setOnEditCommit(ev -> {
            // Edits to the base row are dropped; its name changes only through the combo listener.
            if (ev.getRowValue().base) return;
            ev.getRowValue().unitName = ev.getNewValue() == null ? "" : ev.getNewValue().trim();
        });
        nameCol.setPrefWidth(110);
        nameCol.setEditable(true);

        TableColumn<Row, String> convCol = new TableColumn<>("× base");
        convCol.setCellValueFactory(c -> new SimpleStringProperty(formatNum(c.getValue().conversion)));
        convCol.setCellFactory(TextFieldTableCell.forTableColumn());
        convCol.setOnEditCommit(ev -> {
            if (ev.getRowValue().base) return;
            // Unparsable or null input throws, is caught, and keeps the old number, e.g. typing
            // "abc" over 50 leaves 50; the refresh then redraws 50.
            try { ev.getRowValue().conversion = Double.parseDouble(ev.getNewValue().trim()); }
            catch (Exception ignored) {}
            // Redraws the cell so rejected input is replaced by the stored value.
            table.refresh();
        });
        convCol.setPrefWidth(75);

        TableColumn<Row, String> sellCol = new TableColumn<>("Sell Price");
        sellCol.setCellValueFactory(c -> new SimpleStringProperty(formatNum(c.getValue().sellingPrice)));
        sellCol.setCellFactory(TextFieldTableCell.forTableColumn());
        sellCol.setOnEditCommit(ev -> {
            if (ev.getRowValue().base) return;
            try { ev.getRowValue().sellingPrice = Double.parseDouble(ev.getNewValue().trim()); }
            catch (Exception ignored) {}
            table.refresh();
        });
        sellCol.setPrefWidth(100);

        TableColumn<Row, String> wsCol = new TableColumn<>("Wholesale");
        wsCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().wholesalePrice == null ? "" : formatNum(c.getValue().wholesalePrice)));
        wsCol.setCellFactory(TextFieldTableCell.forTableColumn());
        wsCol.setOnEditCommit(ev -> {
            if (ev.getRowValue().base) return;
            String v = ev.getNewValue() == null ? "" : ev.getNewValue().trim();
            // Clearing the cell removes the wholesale price; bad numbers keep the previous value.
            if (v.isEmpty()) ev.getRowValue().wholesalePrice = null;
            else { try { ev.getRowValue().wholesalePrice = Double.parseDouble(v); } catch (Exception ignored) {} }
            table.refresh();
        });
        wsCol.setPrefWidth(100);

        TableColumn<Row, String> barcodeCol = new TableColumn<>("Barcode");
        barcodeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().barcode == null ? "" : c.getValue().barcode));
        barcodeCol.setCellFactory(TextFieldTableCell.forTableColumn());
        barcodeCol.setOnEditCommit(ev -> {
            if (ev.getRowValue().base) return;
            String v = ev.getNewValue() == null ? "" : ev.getNewValue().trim();
            // An emptied barcode is stored as null rather than an empty string.
            ev.getRowValue().barcode = v.isEmpty() ? null : v;
        });
        barcodeCol.setPrefWidth(140);

        TableColumn<Row, Void> removeCol = new TableColumn<>("");
        // Cells are reused across rows, so the button looks up its row by the cell's current index
        // each time it is pressed.
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button btn = new Button("Remove");
            {
                btn.setStyle("-fx-background-color:#E74C3C;-fx-text-fill:white;-fx-font-size:10px;-fx-padding:2 8;-fx-background-radius:4;-fx-cursor:hand;");
                btn.setOnAction(e -> {
                    Row r = getTableView().getItems().get(getIndex());
                    if (r.base) return;
                    rows.remove(r);
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                // Empty or out-of-range cells, such as those below the last row, show nothing.
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null); return;
                }
                Row r = getTableView().getItems().get(getIndex());
                // The base row shows a plain "base" label instead of a Remove button.
                setGraphic(r.base ? new Label("base") : btn);
            }
        });
        removeCol.setPrefWidth(70);

        table.getColumns().setAll(List.of(nameCol, convCol, sellCol, wsCol, barcodeCol, removeCol));

        // Style the base row so the user understands it can't be deleted
        table.setRowFactory(tv -> new TableRow<>() {
            @Override protected void updateItem(Row r, boolean empty) {
                super.updateItem(r, empty);
                // Rows are recycled, so the style is reset whenever a cell shows no item or a
                // pack.
                if (r == null || empty) { setStyle(""); return; }
                if (r.base) setStyle("-fx-background-color:#F8F9FA;-fx-font-style:italic;");
                else        setStyle("");
            }
        });
    }

    private String formatNum(double d) {
        // Whole values drop the decimal part: 50.0 shows as "50", while 2.5 shows as "2.5";
        // infinities skip the cast and print as "Infinity".
        if (d == Math.floor(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        return String.valueOf(d);
    }

    // ── Save / reconcile ──────────────────────────────────────────────────────

    /**
     * Persist changes against the given product id. Diffs current rows vs
     * the initial DB snapshot — inserts new ids, updates existing, and
     * soft-deletes anything removed in the UI. Skips the base row.
     * Does nothing if a pack row has a blank or duplicate name or a
     * non-positive conversion.
     */
    public void persist(int productId) {
        // A full validation pass runs first, so any invalid pack stops the method before a single
        // database write happens.
        Set<String> seen = new HashSet<>();
        for (Row r : rows) {
            if (r.base) continue;
            if (r.unitName == null || r.unitName.isBlank()) return;
            // Names are compared in lower case, so "Bag" and "bag" count as duplicates.
            String key = r.unitName.toLowerCase();
            if (!seen.add(key)) return;
            if (r.conversion <= 0) return;
        }
        Set<Integer> keptIds = new HashSet<>();
        // Packs are numbered 1, 2, 3 in table order; the base row takes no slot.
        int sortIdx = 1;
        for (Row r : rows) {
            if (r.base) continue;
            // A null id means the row has never been saved, so it is inserted; rows with an id are
            // updated in place.
            if (r.id == null) {
                // New pack
                ProductUnit u = new ProductUnit();
                u.setProductId(productId);
                u.setUnitName(r.unitName.trim());
                u.setConversionToBase(r.conversion);
                u.setSellingPrice(r.sellingPrice);
                u.setWholesalePrice(r.wholesalePrice);
                u.setBarcode(r.barcode);
                u.setBase(false);
                u.setSortOrder(sortIdx++);
                u.setActive(true);
                dao.insert(u);
                // Only a positive id set by the insert is recorded.
                if (u.getId() > 0) keptIds.add(u.getId());
            } else {
                // Existing pack — update
                ProductUnit u = new ProductUnit();
                u.setId(r.id);
                u.setProductId(productId);
                u.setUnitName(r.unitName.trim());
                u.setConversionToBase(r.conversion);
                u.setSellingPrice(r.sellingPrice);
                u.setWholesalePrice(r.wholesalePrice);
                u.setBarcode(r.barcode);
                u.setBase(false);
                u.setSortOrder(sortIdx++);
                u.setActive(true);
                dao.update(u);
                // Marks this loaded id as still present so the clean-up pass below keeps it.
                keptIds.add(r.id);
            }
        }
        // Soft-delete any pack id that was loaded initially but isn't kept now
        for (Integer oldId : initialIds) {
            if (oldId == null || keptIds.contains(oldId)) continue;
            // Skip base
            boolean isBase = rows.stream().anyMatch(rr -> rr.base && oldId.equals(rr.id));
            if (isBase) continue;
            // Deactivation keeps the database record instead of deleting it.
            dao.deactivate(oldId);
        }
    }
}
