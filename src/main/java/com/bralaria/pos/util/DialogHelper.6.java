package com.bralaria.pos.util;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.dao.PurchaseOrderDao;
import com.bralaria.pos.dao.WarehouseDao;
import com.bralaria.pos.model.Category;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.PurchaseOrder;
import com.bralaria.pos.model.PurchaseOrderItem;
import com.bralaria.pos.model.Warehouse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class DialogHelper {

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
        if (po.getItems() != null) {
            // Default received qty = ordered qty
            for (PurchaseOrderItem item : po.getItems()) {
                // Received qty is reset to ordered on the PO's own item objects, so any earlier
                // received value on these items is overwritten when the dialog opens.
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
        colReceive.setCellFactory(col -> new TableCell<>() {
            private final TextField qtyField = new TextField();
            { qtyField.setPrefWidth(55);
                qtyField.setTextFormatter(InputValidator.numericFormatter());
                qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                qtyField.textProperty().addListener((obs, oldVal, newVal) -> {
                    // Reused cells can fire listeners while detached or pointing past the end of
                    // the list, for example after a row is removed. Guarding here prevents an
                    // IndexOutOfBounds error.
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    try {
                        double val = newVal.trim().isEmpty() ? 0 : Double.parseDouble(newVal.trim());
                        // Only values in (0, ordered] are stored. Empty text parses to 0 and is
                        // flagged but not stored, so the item keeps its previous qty. With ordered
                        // = 10, "12" turns red and the qty stays at 10.
                        if (val > 0 && val <= item.getQtyOrdered()) {
                            item.setQtyReceived(val);
                            qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                        } else {
                            qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                        }
                    } catch (NumberFormatException ex) {
                        qtyField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                    }
                    // The total is recalculated on every keystroke, even invalid ones, because
                    // other fields in the row may already have changed the item.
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
                        // Zero, empty or negative MRP is stored as null, meaning no MRP. The field
                        // then shows blank.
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
                        // Discounts outside 0..100 return early. The item keeps its old discount,
                        // and the total is not recalculated for this keystroke.
                        if (d < 0 || d > 100) {
                            dField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;-fx-border-color:red;");
                            return;
                        } else {
                            // A discount of 0 is stored too. This unlocks the price field, since
                            // the lock checks for a discount > 0.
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
                        // A zero discount shows as blank, not "0.00".
                        dField.setText(item.getDiscountPct() > 0 ? String.format("%.2f", item.getDiscountPct()) : "");
                    }
                    setGraphic(dField);
                }
            }
        });

        // ── Warehouse column (per-warehouse quantity allocation) ──
        WarehouseDao whDao = new WarehouseDao();
        List<Warehouse> activeWarehouses = whDao.findActive();
        Map<Integer, Map<Integer, Double>> warehouseAllocs = new LinkedHashMap<>();
        // Initialize with warehouse 1 = all ordered qty
        if (po.getItems() != null) {
            for (PurchaseOrderItem it : po.getItems()) {
                // Every product starts fully allocated to warehouse id 1 with its ordered qty, not
                // its received qty. The map is keyed by productId, so two rows with the same
                // product share one allocation entry.
                warehouseAllocs.put(it.getProductId(), new LinkedHashMap<>(Map.of(1, it.getQtyOrdered())));
            }
        }

        TableColumn<PurchaseOrderItem, Void> colWarehouse = new TableColumn<>("Warehouse");
        colWarehouse.setPrefWidth(120);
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
                        // Picking a single warehouse replaces any split with one entry holding the
                        // current received qty. If the received qty is edited afterwards, this
                        // allocation is not updated to match.
                        warehouseAllocs.put(item.getProductId(), new LinkedHashMap<>(Map.of(sel.getId(), item.getQtyReceived())));
                    }
                });
                splitBtn.setOnAction(e -> {
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    // The row is refreshed after the allocation dialog returns, so the cell
                    // switches between combo and "Split (n)" from the updated map.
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
                    // More than one entry means the row was split. The combo is hidden and a count
                    // label is shown with the Split button, so the combo cannot silently overwrite
                    // the split.
                    if (alloc != null && alloc.size() > 1) {
                        Label splitLabel = new Label("Split (" + alloc.size() + ")");
                        splitLabel.setStyle("-fx-font-size:11px;-fx-text-fill:-bk-info;");
                        splitLabel.setMinWidth(Region.USE_PREF_SIZE);
                        splitBtn.setMinWidth(Region.USE_PREF_SIZE);
                        setGraphic(new HBox(4, splitLabel, splitBtn));
                    } else {
                        if (alloc != null && !alloc.isEmpty()) {
                            // A single-entry allocation shows its warehouse in the combo. If that
                            // id is not among the active warehouses, the combo keeps whatever
                            // value it had before.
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
        colPrice.setCellFactory(col -> new TableCell<>() {
            private final TextField priceField = new TextField();
            private boolean syncing = false;
            {
                priceField.setPrefWidth(95);
                priceField.setTextFormatter(InputValidator.numericFormatter());
                priceField.setStyle("-fx-alignment:CENTER-RIGHT;-fx-font-size:12px;");
                priceField.textProperty().addListener((obs, oldVal, newVal) -> {
                    // setText in updateItem fires this listener. The syncing flag stops a render
                    // from being taken as a user edit and writing the price back.
                    if (syncing) return; // skip updates from updateItem render
                    if (getIndex() < 0 || getIndex() >= getTableView().getItems().size()) return;
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    // When a discount is set, unit price is auto-derived from
                    // MRP × (1 − discount); the field is disabled (see updateItem)
                    // so this branch is just defense in depth.
                    if (item.getDiscountPct() > 0) return;
                    try {
                        double p = newVal.trim().isEmpty() ? 0 : Double.parseDouble(newVal.trim());
                        // Zero is accepted as a price. Zero-price rows show "—" as subtotal and
                        // need confirmation at receive time.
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
                    // Text is not pushed into a focused field, so a refresh while typing does not
                    // overwrite the user's partial input.
                    if (!priceField.isFocused()) {
                        PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                        syncing = true;
                        priceField.setText(item.getUnitPrice() > 0 ? CurrencyUtil.formatInput(item.getUnitPrice()) : "");
                        syncing = false;
                        // Lock the unit-price field whenever a discount is set —
                        // the price is derived from MRP × (1 − discount).
                        boolean lockedByDiscount = item.getDiscountPct() > 0;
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
                editBtn.setOnAction(e -> {
                    // This uses getIndex() without a range check, unlike the editable columns; the
                    // button is shown only for non-empty rows.
                    PurchaseOrderItem item = getTableView().getItems().get(getIndex());
                    // Show inline edit dialog
                    showReceiveItemEditDialog(item, invoiceField.getText(),
                        (result) -> {
                            // Apply invoice number
                            invoiceField.setText(result.invoiceNumber);
                            // Blank batch number and description are stored as null, not as empty
                            // strings.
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
                removeBtn.setOnAction(e -> {
                    // At least one row must stay, because receiving an empty PO is not allowed.
                    // The button is also disabled in updateItem, so this return is a second guard.
                    if (getTableView().getItems().size() <= 1) return; // must keep at least 1
                    // Removing the row drops it from the receive list only. Its warehouseAllocs
                    // entry stays but is never read, because allocations are copied only for rows
                    // still in the table.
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
                    // Disabled state is worked out per render. After a removal, the table refresh
                    // updates the last button.
                    removeBtn.setDisable(getTableView().getItems().size() <= 1);
                    setGraphic(removeBtn);
                }
            }
        });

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

        ButtonType receiveBtn = new ButtonType("Receive & Update Stock", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(receiveBtn, ButtonType.CANCEL);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(receiveBtn);
        okButton.setStyle("-fx-background-color:linear-gradient(to bottom,-bk-primary-solid,-bk-primary-solid);-fx-text-fill:-bk-on-primary;"
            + "-fx-font-weight:bold;-fx-font-size:13px;-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // ── Validation on Receive button ──
        okButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            // Validation runs in an event filter so that event.consume() keeps the dialog open.
            // The handler reads the live table items, so removed rows are never checked. Every
            // remaining row must have 0 < received ≤ ordered, and the first bad row stops the
            // check.
            List<PurchaseOrderItem> items = new ArrayList<>(itemsTable.getItems());
            for (PurchaseOrderItem item : items) {
                // This repeats the cell rule because a red-bordered field never writes to the
                // item. The item still holds its last valid qty, or the ordered qty set when the
                // dialog opened.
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
            // Zero-price rows are only confirmed, not rejected. Closing the alert or answering NO
            // consumes the event and leaves the dialog open for edits.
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
                // An empty Optional means the alert was dismissed without a button; that counts
                // the same as NO.
                if (pcResult.isEmpty() || pcResult.get() != ButtonType.YES) {
                    event.consume();
                    return;
                }
            }
        });

        // Only the receive button gives true. Cancel or closing the window gives null, so nothing
        // is saved.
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
                    Map<Integer, Double> alloc = warehouseAllocs.get(item.getProductId());
                    // A row with no allocation entry goes to receiveOrder with its warehouse
                    // allocations unchanged.
                    if (alloc != null && !alloc.isEmpty()) {
                        item.setWarehouseAllocations(alloc);
                    }
                }

                // Persist edited item prices before receiving
                poDao.updateItemPrices(po.getId(), receivedItems);

                // Then receive PO
                String invoiceNum = invoiceField.getText().trim();
                int userId = SessionManager.getInstance().getCurrentUser().getId();
                // A blank invoice number is sent as null, not as an empty string.
                poDao.receiveOrder(po.getId(), invoiceNum.isBlank() ? null : invoiceNum, userId, receivedItems);

                // The callback runs only after both DAO calls return, and only when the dialog was
                // confirmed.
                onReceived.run();
            }
        });
    }

}
