package com.bralaria.pos.ui.controllers;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleTaxLine;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.InputValidator;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.ShortcutAware;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Point-of-Sale screen.
 */
public class SalesController implements ShortcutAware {

    // ── Product entry panel ───────────────────────────────────────────────────
    @FXML private ComboBox<Product>     productCombo;
    @FXML private ComboBox<ProductUnit> unitCombo;
    @FXML private TextField             qtyField;
    @FXML private TextField             unitSellPriceField;  // editable price

    // ── Cart table ────────────────────────────────────────────────────────────
    @FXML private TableView<SaleItem>         cartTable;
    @FXML private TableColumn<SaleItem,String> cartColProduct;
    @FXML private TableColumn<SaleItem,String> cartColUnit;
    @FXML private TableColumn<SaleItem,Double> cartColQty;
    @FXML private TableColumn<SaleItem,Double> cartColPrice;
    @FXML private TableColumn<SaleItem,Double> cartColDisc;
    @FXML private TableColumn<SaleItem,Double> cartColSubtotal;
    @FXML private TableColumn<SaleItem,String> cartColRemove;

    // ── Totals ────────────────────────────────────────────────────────────────
    @FXML private Label valSubtotal;
    @FXML private Label valGrandTotal;

    // ── Sale-level discount combo ─────────────────────────────────────────────
    @FXML private ComboBox<String> discountCombo;

    // ── Advance sale checkbox ─────────────────────────────────────────────────
    @FXML private CheckBox chkAdvanceSale;

    // ── State ─────────────────────────────────────────────────────────────────
    private final ObservableList<SaleItem> cartItems = FXCollections.observableArrayList();
    private final TaxService taxService = new TaxService();
    private List<SaleTaxLine> currentTaxLines = Collections.emptyList();
    private List<Product> allProducts;

    private void setupCartTable() {
        cartTable.setItems(cartItems);

        // Product — show name; flag advance items with a badge
        cartColProduct.setCellValueFactory(new PropertyValueFactory<>("productName"));
        cartColProduct.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                if (!empty && v != null) {
                    // The row is looked up by index because the cell value carries only the name
                    // string; the advance flag lives on the SaleItem.
                    SaleItem item = getTableView().getItems().get(getIndex());
                    if (item.isAdvance()) {
                        setText(v + " [ADV]");
                        setStyle("-fx-text-fill:#e67e22;-fx-font-weight:bold;");
                    } else {
                        setText(v);
                        setStyle("");
                    }
                } else { setText(null); setStyle(""); }
            }
        });

        // Unit
        cartColUnit.setCellValueFactory(new PropertyValueFactory<>("unit"));

        // Qty — inline cell-editable TextField (numeric-only)
        cartColQty.setCellValueFactory(new PropertyValueFactory<>("qty"));
        cartColQty.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setGraphic(null); setText(null); return; }

                // A fresh TextField is built on every updateItem, so edits not yet applied are
                // lost when the row is re-rendered; apply runs on Enter and on focus loss to catch
                // both exits.
                TextField tf = new TextField(String.format("%.2f", v));
                tf.setTextFormatter(InputValidator.numericFormatter());
                tf.setPrefWidth(70);
                tf.setStyle("-fx-font-size:12px;");

                Runnable apply = () -> {
                    int idx = getIndex();
                    // The cell may have been reused or the row removed by the time focus leaves,
                    // so the index is checked again before use.
                    if (idx < 0 || idx >= getTableView().getItems().size()) return;
                    try {
                        double newQty = Double.parseDouble(tf.getText().trim());
                        // Zero or negative quantities are refused and the field reverts to the
                        // value the cell was rendered with, not the item's current quantity.
                        if (newQty <= 0) { tf.setText(String.format("%.2f", v)); return; }
                        SaleItem item = getTableView().getItems().get(idx);
                        // Changes under half a cent are treated as no edit; this also stops the
                        // focus-loss listener from recalculating after Enter has already applied
                        // the same value.
                        if (Math.abs(newQty - item.getQty()) < 0.005) return;  // no change
                        item.setQty(newQty);
                        recalcTotals();
                        cartTable.refresh();
                    } catch (NumberFormatException ex) {
                        tf.setText(String.format("%.2f", v));
                    }
                };
                tf.setOnAction(e -> apply.run());
                tf.focusedProperty().addListener((obs, was, is) -> { if (!is) apply.run(); });
                setGraphic(tf); setText(null);
            }
        });

        // Unit price — inline editable (numeric formatter)
        cartColPrice.setCellValueFactory(new PropertyValueFactory<>("unitPrice"));
        cartColPrice.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setGraphic(null); setText(null); return; }
                int idx = getIndex();
                if (idx < 0 || idx >= getTableView().getItems().size()) {
                    setGraphic(null); setText(null); return;
                }
                SaleItem item = getTableView().getItems().get(idx);
                double displayRate = item.getDisplayRate();

                // Shown with no decimals, so a rate like 12.50 displays as 13; applying that
                // rounded text unchanged is caught by the tolerance check below only if the rate
                // was already whole.
                TextField tf = new TextField(String.format("%.0f", displayRate));
                tf.setTextFormatter(InputValidator.numericFormatter());
                tf.setPrefWidth(90);
                tf.setStyle("-fx-font-size:12px;");

                Runnable apply = () -> {
                    int i = getIndex();
                    if (i < 0 || i >= getTableView().getItems().size()) return;
                    try {
                        double newPrice = Double.parseDouble(tf.getText().trim());
                        // Zero is allowed here, unlike quantity, so a line can be given away free;
                        // negatives revert the field.
                        if (newPrice < 0) { tf.setText(String.format("%.0f", displayRate)); return; }
                        SaleItem si = getTableView().getItems().get(i);
                        // Compared against the display rate rather than the unit price, since that
                        // is what the field was filled from.
                        if (Math.abs(newPrice - si.getDisplayRate()) < 0.005) return;  // no change
                        si.setUnitPrice(newPrice);
                        // Clearing the MRP and setting the override flag mark the line as a
                        // manually priced line.
                        si.setMrpAtSale(null);
                        si.setCustomPriceOverride(true);
                        recalcTotals();
                        cartTable.refresh();
                    } catch (NumberFormatException ex) {
                        tf.setText(String.format("%.0f", displayRate));
                    }
                };
                tf.setOnAction(e -> apply.run());
                tf.focusedProperty().addListener((obs, was, is) -> { if (!is) apply.run(); });
                setGraphic(tf); setText(null);
            }
        });

        // Discount — combined %/flat string in one TextField
        cartColDisc.setCellValueFactory(new PropertyValueFactory<>("discountPct"));
        cartColDisc.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                if (empty) { setGraphic(null); setText(null); return; }
                int idx = getIndex();
                if (idx < 0 || idx >= getTableView().getItems().size()) {
                    setGraphic(null); setText(null); return;
                }
                SaleItem item = getTableView().getItems().get(idx);
                String display = formatLineDiscount(item);
                TextField tf = new TextField(display);
                tf.setPrefWidth(60);
                tf.setStyle("-fx-font-size:12px;");

                Runnable apply = () -> {
                    int i = getIndex();
                    if (i < 0 || i >= getTableView().getItems().size()) return;
                    SaleItem si = getTableView().getItems().get(i);
                    // The result holds percent in slot 0 and flat amount in slot 1, the same
                    // layout used for the sale-level discount in recalcTotals.
                    double[] pf = parseDiscountInput(tf.getText());
                    // Skip when the discount is unchanged
                    if (Math.abs(pf[0] - si.getDiscountPct()) < 0.005
                            && Math.abs(pf[1] - si.getDiscountFlat()) < 0.005) return;
                    si.setDiscountPct(pf[0]);
                    si.setDiscountFlat(pf[1]);
                    recalcTotals();
                    cartTable.refresh();
                };
                tf.setOnAction(e -> apply.run());
                tf.focusedProperty().addListener((obs, was, is) -> { if (!is) apply.run(); });
                setGraphic(tf); setText(null);
            }
        });

        // Subtotal — warning icon + tooltip when the line is sold below cost
        cartColSubtotal.setCellValueFactory(new PropertyValueFactory<>("subtotal"));
        cartColSubtotal.setCellFactory(col -> new TableCell<>() {
            private final Region warnIcon =
                    IconHelper.colored("M1 21h22L12 2 1 21zm12-3h-2v-2h2v2zm0-4h-2v-4h2v4z", 14, "#e67e22");
            private final Tooltip lossTip = new Tooltip();
            {
                lossTip.setShowDelay(Duration.millis(250));
                lossTip.setStyle("-fx-font-size:12px;");
                setGraphicTextGap(6);
                setContentDisplay(ContentDisplay.RIGHT);
            }
            @Override protected void updateItem(Double v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setText(null); setGraphic(null); setStyle(""); setTooltip(null); return; }
                setText(CurrencyUtil.format(v));
                // Unlike the editable columns, this cell reads the row without a bounds check and
                // relies on updateItem being called only for filled rows.
                SaleItem item = getTableView().getItems().get(getIndex());
                // A purchase price of zero means unknown cost, so no loss warning is shown.
                // Example: cost 80, price 75, qty 4 gives loss 5 per unit and total 20.
                if (item.getPurchasePrice() > 0 && item.getUnitPrice() < item.getPurchasePrice()) {
                    double cost = item.getPurchasePrice();
                    double price = item.getUnitPrice();
                    double lossPerUnit = cost - price;
                    double totalLoss = lossPerUnit * item.getQty();
                    I18n i18n = I18n.getInstance();
                    lossTip.setText(
                        i18n.get("pos.cart.belowCost.title", "Selling below cost") + "\n"
                        + i18n.get("pos.cart.belowCost.line1", "Cost: {0}  ·  Price: {1}")
                              .replace("{0}", CurrencyUtil.format(cost))
                              .replace("{1}", CurrencyUtil.format(price)) + "\n"
                        + i18n.get("pos.cart.belowCost.line2", "Loss/unit: {0}  ·  Total loss: {1}")
                              .replace("{0}", CurrencyUtil.format(lossPerUnit))
                              .replace("{1}", CurrencyUtil.format(totalLoss)));
                    setStyle("-fx-text-fill:#E74C3C;-fx-font-weight:bold;");
                    setGraphic(warnIcon);
                    setTooltip(lossTip);
                } else {
                    setStyle(""); setGraphic(null); setTooltip(null);
                }
            }
        });

        // Remove button
        cartColRemove.setCellFactory(col -> new TableCell<>() {
            private final Button btn = new Button();
            {
                IconHelper.setButtonIconColored(btn,
                    "M19 6.4L17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z",
                    "#e74c3c");
                btn.setStyle("-fx-background-color:transparent;-fx-cursor:hand;");
                btn.setTooltip(LedgerHelper.tip("tip.sales.remove", "Remove item from cart"));
                btn.setOnAction(e -> {
                    // The item is removed by identity from the backing list; the table and
                    // cartItems are the same list since setItems was given cartItems.
                    cartItems.remove(getTableView().getItems().get(getIndex()));
                    recalcTotals();
                });
            }
            @Override protected void updateItem(String s,boolean empty){
                super.updateItem(s,empty); setGraphic(empty?null:btn);
            }
        });
    }

    // ── Add to cart ───────────────────────────────────────────────────────────

    @FXML
    private void addToCart() {
        Product p = productCombo.getValue();
        if (p == null) { showAlert("Select a product first."); return; }

        double qty;
        // Blank or unparsable quantity falls back to 1, so pressing add with an empty field adds a
        // single unit.
        try { qty = Double.parseDouble(qtyField.getText().trim()); }
        catch (Exception e) { qty = 1; }
        if (qty <= 0) { showAlert("Quantity must be > 0."); return; }

        // Determine selected unit
        boolean multiEnabled = AppConfig.getInstance().isMultiUnitEnabled();
        // The combo's unit is used only when multi-unit is on and the product has several units;
        // otherwise the base unit applies even if the combo still holds a value.
        ProductUnit chosenUnit = (multiEnabled && p.hasMultipleUnits() && unitCombo.getValue() != null)
                ? unitCombo.getValue()
                : p.getBaseUnit();

        double conversion   = chosenUnit.getConversionToBase();
        String unitName     = chosenUnit.getUnitName();
        double basePrice    = chosenUnit.getSellingPrice();

        // ── Stock validation: Under Stock Sale vs. Advance Sale ───────────────
        //   Under Stock Sale (negative stock sale enabled) → stock goes negative
        //   Advance Sale     (pos.advance.sale.enabled)    → item recorded as advance
        // If neither applies, block the sale on insufficient stock.
        double qty_in_base  = qty * conversion;
        boolean isAdvance   = false;
        boolean isBelowStock = false;
        boolean advanceEnabled  = "true".equals(AppConfig.getInstance()
                .get("pos.advance.sale.enabled", "false"));
        boolean negativeEnabled = AppConfig.getInstance().isNegativeStockSaleEnabled();
        boolean posAdvanceChecked = chkAdvanceSale != null && chkAdvanceSale.isSelected();
        // An advance needs the feature enabled and either the checkbox or the product's own flag;
        // with that intent no dialog is shown.
        boolean explicitAdvanceIntent = advanceEnabled && (posAdvanceChecked || p.isAllowAdvanceSale());

        // Sales within stock take none of the branches below and leave both flags false.
        if (qty_in_base > p.getStockQty()) {
            if (explicitAdvanceIntent) {
                // Advance requested via checkbox or product setting — record as advance.
                isAdvance = true;
            } else if (!negativeEnabled) {
                showAlert(formatInsufficientStock(p, conversion, unitName));
                return;
            } else {
                // Otherwise ask the operator per sale.
                UnderStockChoice choice = askUnderStockChoice(p, qty, unitName, conversion, advanceEnabled);
                if (choice == UnderStockChoice.CANCEL) return;
                if (choice == UnderStockChoice.ADVANCE) isAdvance = true;
                else                                    isBelowStock = true;
            }
        }

        // Read editable unit-sell-price field
        double customPrice = 0;
        String priceText = unitSellPriceField.getText() == null ? "" : unitSellPriceField.getText().trim();
        if (!priceText.isEmpty()) {
            try { customPrice = Double.parseDouble(priceText); }
            catch (Exception e) { customPrice = 0; }
        }
        // A price within half a cent of the unit's selling price, zero, or unparsable counts as no
        // override.
        boolean priceOverridden = customPrice > 0 && Math.abs(customPrice - basePrice) > 0.005;

        // ── Below-selling-price confirmation ─────────────────────────────────
        // If the operator typed a rate lower than the configured selling price,
        // require an explicit acknowledgement before adding to the cart.
        if (priceOverridden && customPrice < basePrice - 0.005) {
            if (!confirmBelowSellingPrice(p, customPrice, basePrice, unitName)) return;
        }

        // Merge into existing cart line — match by product + unit
        for (SaleItem item : cartItems) {
            // Base units, whose id is zero or less, are stored with a null unit id, so the
            // comparison maps them to null to match lines added that way.
            if (item.getProductId() == p.getId() && Objects.equals(item.getUnitId(),
                    chosenUnit.getId() > 0 ? chosenUnit.getId() : null)) {
                // The stock check uses the merged quantity, so two adds that each fit can still
                // exceed stock together.
                double newPackQty = item.getQty() + qty;
                double newBaseQty = newPackQty * conversion;
                // Lines already marked advance or below stock, or made so by this add, skip the
                // re-check so the operator is not asked twice.
                if (!isAdvance && !isBelowStock && !item.isAdvance() && !item.isSoldBelowStock()
                        && newBaseQty > p.getStockQty()) {
                    if (explicitAdvanceIntent) {
                        item.setAdvance(true);
                    } else if (!negativeEnabled) {
                        showAlert(formatInsufficientStock(p, conversion, unitName)
                                + " (already in cart: " + fmtQty(item.getQty()) + " " + unitName + ")");
                        return;
                    } else {
                        UnderStockChoice choice = askUnderStockChoice(p, newPackQty, unitName, conversion, advanceEnabled);
                        if (choice == UnderStockChoice.CANCEL) return;
                        if (choice == UnderStockChoice.ADVANCE) item.setAdvance(true);
                        else                                    item.setSoldBelowStock(true);
                    }
                }
                item.setQty(newPackQty);
                // Flags decided for the new quantity carry over to the merged line; they are only
                // ever set, never cleared, by a merge.
                if (isAdvance) item.setAdvance(true);
                if (isBelowStock) item.setSoldBelowStock(true);
                // An override replaces the whole line's price, including the quantity added
                // earlier at the old price.
                if (priceOverridden) {
                    item.setUnitPrice(customPrice);
                    item.setCustomPriceOverride(true);
                }
                cartTable.refresh();
                recalcTotals();
                resetProductEntry();
                return;
            }
        }

        SaleItem item = new SaleItem(p, qty);
        item.setUnit(unitName);
        item.setUnitPrice(basePrice);
        if (chosenUnit.getId() > 0) item.setUnitId(chosenUnit.getId());
        item.setConversionFactor(conversion);
        // recalc runs before the custom price is set; recalcTotals later recomputes the subtotal
        // from the final price.
        item.recalc();
        if (priceOverridden) {
            item.setUnitPrice(customPrice);
            item.setCustomPriceOverride(true);
        }
        if (isAdvance)    item.setAdvance(true);
        if (isBelowStock) item.setSoldBelowStock(true);
        cartItems.add(item);
        recalcTotals();
        resetProductEntry();
    }

    /** Builds a user-facing message showing stock in both pack and base units. */
    private String formatInsufficientStock(Product p, double conversion, String unitName) {
        String base = "Insufficient stock. Available: " + fmtQty(p.getStockQty()) + " " + p.getUnit();
        // The pack figure is added only when a unit holds more than one base unit; the small
        // margin absorbs floating-point error around 1.
        if (conversion > 1.0001) {
            double inPacks = p.getStockQty() / conversion;
            base += " (= " + fmtQty(inPacks) + " " + unitName + ")";
        }
        return base;
    }

    /** The three branches taken when the user requests more than is on hand. */
    private enum UnderStockChoice { CANCEL, BELOW_STOCK, ADVANCE }

    // ── Under-stock confirmation dialog ─────────────────────────────────────────
    private UnderStockChoice askUnderStockChoice(Product p, double packQty, String unitName,
                                                double conversion, boolean advanceAvailable) {
        I18n i18n = I18n.getInstance();
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.setTitle(i18n.get("sales.understock.title", "Insufficient Stock"));
        String header = p.getNameEn() + "  ·  " + i18n.get("sales.understock.header",
                "Requested {0} {1}, available {2} {3}")
                .replace("{0}", fmtQty(packQty))
                .replace("{1}", unitName)
                .replace("{2}", fmtQty(p.getStockQty()))
                .replace("{3}", p.getUnit());
        a.setHeaderText(header);
        a.setContentText(i18n.get("sales.understock.body",
                "Stock will go below zero if you continue. Choose how to record this sale:"));

        ButtonType belowBtn = new ButtonType(
                i18n.get("sales.understock.below", "Continue — Sell Below Stock"));
        ButtonType advanceBtn = new ButtonType(
                i18n.get("sales.understock.advance", "Continue as Advance Sale"));
        ButtonType cancelBtn = new ButtonType(
                i18n.get("common.cancel", "Cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        // The advance choice is offered only when advance sales are enabled; closing the dialog
        // counts as cancel.
        if (advanceAvailable) a.getButtonTypes().setAll(belowBtn, advanceBtn, cancelBtn);
        else                  a.getButtonTypes().setAll(belowBtn, cancelBtn);

        Optional<ButtonType> r = a.showAndWait();
        if (r.isEmpty() || r.get() == cancelBtn) return UnderStockChoice.CANCEL;
        if (r.get() == advanceBtn) return UnderStockChoice.ADVANCE;
        return UnderStockChoice.BELOW_STOCK;
    }

    /** Returns true when the user confirms adding the item at a rate below the configured selling price. */
    private boolean confirmBelowSellingPrice(Product p, double customPrice, double basePrice, String unitName) {
        I18n i18n = I18n.getInstance();
        double diff = basePrice - customPrice;
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.setTitle(i18n.get("sales.belowPrice.title", "Selling Below Price"));
        a.setHeaderText(p.getNameEn() + "  ·  " + i18n.get("sales.belowPrice.header",
                "Entered rate {0} is below selling price {1} per {2} (loss of {3} per unit).")
                .replace("{0}", CurrencyUtil.format(customPrice))
                .replace("{1}", CurrencyUtil.format(basePrice))
                .replace("{2}", unitName)
                .replace("{3}", CurrencyUtil.format(diff)));
        a.setContentText(i18n.get("sales.belowPrice.body",
                "Continue with this rate, or cancel to fix it?"));

        ButtonType continueBtn = new ButtonType(
                i18n.get("sales.belowPrice.continue", "Continue"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType(
                i18n.get("common.cancel", "Cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        a.getButtonTypes().setAll(continueBtn, cancelBtn);
        // Continue is the default button; Cancel is not.
        Button cBtn = (Button) a.getDialogPane().lookupButton(continueBtn);
        // Lookups can return null, so the default-button changes are guarded.
        if (cBtn != null) cBtn.setDefaultButton(true);
        Button xBtn = (Button) a.getDialogPane().lookupButton(cancelBtn);
        if (xBtn != null) xBtn.setDefaultButton(false);

        Optional<ButtonType> r = a.showAndWait();
        return r.isPresent() && r.get() == continueBtn;
    }

    private void resetProductEntry() {
        qtyField.clear();
        unitSellPriceField.clear();
        productCombo.setValue(null);
        productCombo.getEditor().clear();
        // The product list is restored in full, undoing any filtering done through the editable
        // combo.
        productCombo.getItems().setAll(allProducts);
        unitCombo.getItems().clear();
        unitCombo.setValue(null);
        unitCombo.setVisible(false); unitCombo.setManaged(false);
    }

    // ── Totals ────────────────────────────────────────────────────────────────

    @FXML
    private void recalcTotals() {
        boolean autoEnabled = "true".equals(AppConfig.getInstance()
            .get("pos.autoDiscount.enabled", "false"));
        for (SaleItem item : cartItems) {
            // The auto discount is applied before the subtotal so that any discount it sets is
            // counted in this pass.
            applyAutoDiscountIfApplicable(item, autoEnabled);
            // Recompute subtotal so manual edits take effect
            double base = item.getQty() * item.getUnitPrice();
            // The percent is taken on the gross line amount and the flat amount added on top.
            // Example: 2 × 50 = 100, 10% plus 5 flat gives 15, so subtotal 85.
            double disc = base * item.getDiscountPct() / 100 + item.getDiscountFlat();
            // Each line is rounded to two decimals before summing, so the sale subtotal is a sum
            // of rounded lines.
            item.setSubtotal(Math.round((base - disc) * 100.0) / 100.0);
        }
        double subtotal  = cartItems.stream().mapToDouble(SaleItem::getSubtotal).sum();
        // Sale-level discount parsed from the editable combo (percent and flat parts)
        double[] sd = parseDiscountInput(discountCombo.getEditor().getText());
        double saleDiscAmount = subtotal * sd[0] / 100.0 + sd[1];
        // A sale discount larger than the subtotal is clamped so the taxable amount never goes
        // below zero.
        double afterDisc = Math.max(0.0, subtotal - saleDiscAmount);
        // Tax is computed on the post-discount amount.
        currentTaxLines = taxService.computeTaxes(afterDisc);
        renderTaxLines(currentTaxLines);
        double taxAmount = TaxService.sumAmounts(currentTaxLines);
        // Example: subtotal 200 with 10% sale discount gives 180; taxes are computed on 180 and
        // added to it.
        double grandTotal = afterDisc + taxAmount;

        valSubtotal.setText(CurrencyUtil.format(subtotal));
        valGrandTotal.setText(CurrencyUtil.format(grandTotal));

        applyPaymentMode();
        cartTable.refresh();
    }
}
