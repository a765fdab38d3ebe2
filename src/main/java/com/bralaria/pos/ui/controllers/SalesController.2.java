package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.service.LookupService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.util.AmountField;
import com.bralaria.pos.util.QtyUtil;
import com.bralaria.pos.util.ShortcutAware;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * Point-of-Sale screen that manages the sales transaction.
 *
 * <p>
 * Payment modes are Cash, Credit or Partial, with an amount-paid multiplier.
 *
 * <p>
 * Access control is enforced via {@link SessionManager#hasPermission(String)}.
 */
public class SalesController implements ShortcutAware {
    // ── FXML: entry and payment ───────────────────────────────────────────
    @FXML
    private ComboBox<Customer> customerCombo;
    @FXML
    private TextField unitSellPriceField;
    @FXML
    private TextField amountPaidField;

    @FXML
    private ComboBox<ProductUnit> unitCombo;
    @FXML
    private ComboBox<AmountField.Multiplier> amountMultiplierCombo;

    @FXML
    private ComboBox<Product> productCombo;
    @FXML
    private ComboBox<String> paymentCombo;
    @FXML
    private ComboBox<String> channelCombo;
    @FXML
    private TextArea channelDetailArea;
    @FXML
    private Label lblChannel;
    @FXML
    private Label valGrandTotal;

    // ── FXML: stock / expiry indicator ───────────────────────────────────
    @FXML
    private Label lblProductInfo;
    @FXML
    private CheckBox chkInstallmentPlan;

    // ── Service ───────────────────────────────────────────────────────────
    private final ProductService productService = new ProductService();

    // ── Lookup data ───────────────────────────────────────────────────────
    private List<Product> allProducts;
    private List<Customer> allCustomers;

    // ── Data setup ────────────────────────────────────────────────────────
    private void setupCustomerCombo() {
        if (allCustomers == null) allCustomers = new ArrayList<>();
        customerCombo.setEditable(true);
        customerCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Customer c) {
                return c == null ? "" :
                        c.getName() + (c.getPhone() != null && !c.getPhone().isEmpty() ? " (" + c.getPhone() + ")" : "");
            }

            @Override
            public Customer fromString(String s) {
                if (s == null || s.isBlank()) return null;
                // Matches either the full display string or the bare name, ignoring case; the
                // first match wins when names repeat.
                return allCustomers.stream()
                        .filter(c -> toString(c).equalsIgnoreCase(s) || c.getName().equalsIgnoreCase(s))
                        .findFirst().orElse(null);
            }
        });
        // The leading null item is the walk-in choice and shows as an empty string via the
        // converter; every rebuild of the item list re-adds it first.
        customerCombo.getItems().add(null); // "Walk-in Customer" option
        customerCombo.getItems().addAll(allCustomers);

        // Filter list while typing (mirrors setupProductCombo)
        Customer[] lastConfirmedCust = {null};
        // One-element arrays let the lambdas below share mutable state; the flag is true only
        // while the focus handler rebuilds items, so the text listener ignores the resulting
        // edits.
        boolean[] restoringCust = {false};

        customerCombo.valueProperty().addListener((obs, ov, nv) -> {
            // Only non-null values are remembered, so choosing the walk-in entry never clears the
            // customer restored on focus loss.
            if (nv != null) lastConfirmedCust[0] = nv;
        });

        customerCombo.getEditor().textProperty().addListener((obs, ov, nv) -> {
            if (restoringCust[0]) return;
            Customer selected = customerCombo.getValue();
            // Skips filtering when the text is just the selected customer's display string, so
            // picking an item does not narrow the list to that one entry.
            if (selected != null && customerCombo.getConverter().toString(selected).equals(nv))
                return;
            String lower = nv == null ? "" : nv.toLowerCase();
            // An empty editor shows every customer. The phone is matched against the raw typed
            // text, not the lowercased one.
            List<Customer> filtered = lower.isEmpty() ? allCustomers :
                    allCustomers.stream()
                            .filter(c -> c.getName().toLowerCase().contains(lower)
                                    || (c.getPhone() != null && c.getPhone().contains(nv)))
                            .toList();
            // Deferred to the next pulse because changing the item list from inside the editor's
            // text listener can reset the editor text mid-edit; the flag and focus checks drop
            // updates that arrive after a restore or after focus has left.
            Platform.runLater(() -> {
                if (restoringCust[0] || !customerCombo.isFocused()) return;
                customerCombo.getItems().setAll(filtered);
                // The popup opens only for a non-empty query that has matches, so clearing the
                // field does not pop the list open.
                if (!filtered.isEmpty() && !lower.isEmpty()) customerCombo.show();
            });
        });

        // Restore confirmed customer on focus loss
        customerCombo.focusedProperty().addListener((obs, wasF, isF) -> {
            // On focus loss the full list is restored under the restoring flag so the editor text
            // reset does not re-trigger filtering; the last confirmed customer is put back even if
            // the user typed something else.
            if (!isF && lastConfirmedCust[0] != null) {
                restoringCust[0] = true;
                customerCombo.getItems().clear();
                customerCombo.getItems().add(null);
                customerCombo.getItems().addAll(allCustomers);
                customerCombo.setValue(lastConfirmedCust[0]);
                customerCombo.getEditor().setText(customerCombo.getConverter().toString(lastConfirmedCust[0]));
                restoringCust[0] = false;
            } else if (!isF) {
                restoringCust[0] = true;
                customerCombo.getItems().clear();
                customerCombo.getItems().add(null);
                customerCombo.getItems().addAll(allCustomers);
                restoringCust[0] = false;
            }
        });

        // Walk-in (null) allows CASH only — a selected customer also allows CREDIT and PARTIAL
        customerCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Walk-in allows CASH only; for a customer the previous choice is kept, so switching
            // customers does not reset CREDIT or PARTIAL.
            if (newVal == null) {
                paymentCombo.getItems().setAll("CASH");
                paymentCombo.setValue("CASH");
            } else {
                String current = paymentCombo.getValue();
                paymentCombo.getItems().setAll("CASH", "CREDIT", "PARTIAL");
                paymentCombo.setValue(current != null ? current : "CASH");
            }
            // Re-checked here because the installment checkbox depends on the customer as well as
            // the payment mode.
            applyInstallmentCheckboxVisibility();
        });
    }

    private void setupProductCombo() {
        if (allProducts == null) allProducts = new ArrayList<>();
        productCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(Product p) {
                return p == null ? "" : p.getNameEn() + " [" + p.getUnit() + "]";
            }

            @Override
            public Product fromString(String s) {
                if (s == null || s.isBlank()) return null;
                return allProducts.stream()
                        .filter(p -> toString(p).equalsIgnoreCase(s))
                        .findFirst().orElse(null);
            }
        });
        productCombo.getItems().setAll(allProducts);

        // ── Dynamic search filter ─────────────────────────────────────────
        // Mirrors the customerCombo filter so both work consistently.
        Product[] lastConfirmedProd = {null};
        boolean[] restoringProd = {false};

        productCombo.valueProperty().addListener((obs, ov, nv) -> {
            if (nv != null) lastConfirmedProd[0] = nv;
        });

        productCombo.getEditor().textProperty().addListener((obs, ov, nv) -> {
            if (restoringProd[0]) return;
            Product selected = productCombo.getValue();
            // Same guard as the customer filter: the selected product's display text must not
            // re-filter the list.
            if (selected != null && productCombo.getConverter().toString(selected).equals(nv))
                return; // user picked — don't overwrite
            String lower = nv == null ? "" : nv.toLowerCase();
            List<Product> filtered = lower.isEmpty() ? allProducts :
                    allProducts.stream()
                            // null-safe only on sku/productCode
                            .filter(p -> p.getNameEn().toLowerCase().contains(lower)
                                    || (p.getSku() != null && p.getSku().toLowerCase().contains(lower))
                                    || (p.getProductCode() != null && p.getProductCode().toLowerCase().contains(lower)))
                            .toList();
            Platform.runLater(() -> {
                if (restoringProd[0] || !productCombo.isFocused()) return;
                productCombo.getItems().setAll(filtered);
                if (!filtered.isEmpty() && !lower.isEmpty()) productCombo.show();
            });
        });

        productCombo.focusedProperty().addListener((obs, wasF, isF) -> {
            if (!isF && lastConfirmedProd[0] != null) {
                restoringProd[0] = true;
                // Unlike the customer list, there is no null entry, so the product list is reset
                // straight to all products.
                productCombo.getItems().setAll(allProducts);
                productCombo.setValue(lastConfirmedProd[0]);
                productCombo.getEditor().setText(productCombo.getConverter().toString(lastConfirmedProd[0]));
                restoringProd[0] = false;
            } else if (!isF) {
                restoringProd[0] = true;
                productCombo.getItems().setAll(allProducts);
                restoringProd[0] = false;
            }
        });

        // ── Auto-populate unit price + unit combo + stock label on product select ──
        productCombo.valueProperty().addListener((obs, old, p) -> {
            // The unit combo is filled before the price is read so a multi-unit product is priced
            // from its base unit rather than the product's own price.
            updateProductInfo(p);
            populateUnitCombo(p);
            if (p != null) {
                ProductUnit chosen = unitCombo.getValue();
                double price = chosen != null ? chosen.getSellingPrice() : p.getSellingPrice();
                // Prices are shown with no decimals, for example 149.6 becomes "150".
                unitSellPriceField.setText(String.format("%.0f", price));
            } else {
                unitSellPriceField.clear();
            }
        });

        // unit combo listener — update price whenever unit changes
        unitCombo.valueProperty().addListener((obs, old, u) -> {
            Product p = productCombo.getValue();
            // A unit change with no product selected, or a cleared unit, leaves the price field as
            // it is.
            if (p == null) return;
            if (u != null) {
                unitSellPriceField.setText(String.format("%.0f", u.getSellingPrice()));
            }
        });

        // Unit combo converter — display unit name
        unitCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ProductUnit u) { return u == null ? "" : u.getUnitName(); }
            @Override
            public ProductUnit fromString(String s) { return null; }
        });

    }

    /**
     * Populates the unit combo when a product is selected.
     * Shown only when multi-unit is enabled in AppConfig and the selected product
     * has multiple units; otherwise cleared and hidden.
     */
    private void populateUnitCombo(Product p) {
        boolean enabled = AppConfig.getInstance().isMultiUnitEnabled();
        // Hidden and unmanaged so the empty combo takes no layout space.
        if (p == null || !enabled || !p.hasMultipleUnits()) {
            // nothing selected, feature off or single unit → hide and clear
            unitCombo.getItems().clear();
            unitCombo.setValue(null);
            unitCombo.setVisible(false);
            unitCombo.setManaged(false);
            return;
        }
        unitCombo.getItems().setAll(p.getUnits());
        // The base unit is preselected so the price listener has a unit to read.
        unitCombo.setValue(p.getBaseUnit());
        unitCombo.setVisible(true);
        unitCombo.setManaged(true);
    }

    /**
     * Shows a live summary above the product picker: on-hand stock and an
     * expiry banner.
     *
     * <ul>
     *   <li>Red EXPIRED banner if any on-hand qty is already past expiry.</li>
     *   <li>Amber banner for near-expiry qty — sell these first.</li>
     *   <li>Green banner otherwise.</li>
     * </ul>
     *
     * <p>Hidden when no product is selected, or when there is nothing to show.</p>
     */
    private void updateProductInfo(Product p) {
        if (p == null) {
            lblProductInfo.setVisible(false);
            lblProductInfo.setManaged(false);
            return;
        }
        AppConfig cfg = AppConfig.getInstance();
        boolean showStock = cfg.isPosShowStockEnabled();
        boolean showExpiry = cfg.isPosShowExpiryEnabled();
        // With both displays turned off no service lookup is made.
        if (!showStock && !showExpiry) {
            lblProductInfo.setVisible(false);
            lblProductInfo.setManaged(false);
            return;
        }

        StringBuilder sb = new StringBuilder();
        if (showStock) {
            sb.append("Stock: ")
              .append(QtyUtil.format(p.getStockQty()))
              .append(" ").append(p.getUnit());
        }

        String bgColor = "#F0FFF4";
        String borderColor = "#27AE60";
        String textColor = "#155724";

        if (showExpiry) {
            // [0] = expired qty, [1] = near-expiry qty
            double[] expiryInfo = productService.getExpiryStockBreakdown(p.getId());
            // Expired takes priority: the amber near-expiry banner shows only when expired qty is
            // zero or less.
            double expiredQty = expiryInfo[0];
            double nearExpiryQty = expiryInfo[1];

            if (expiredQty > 0) {
                if (sb.length() > 0) sb.append("   |   ");
                sb.append("EXPIRED: ~").append(QtyUtil.format(expiredQty))
                  .append(" ").append(p.getUnit());
                if (p.getExpiryDate() != null) sb.append(" (exp: ").append(p.getExpiryDate()).append(")");
                bgColor = "#FFF5F5"; borderColor = "#E74C3C"; textColor = "#C0392B";  // red
            } else if (nearExpiryQty > 0) {
                if (sb.length() > 0) sb.append("   |   ");
                sb.append("Near Expiry: ~").append(QtyUtil.format(nearExpiryQty))
                  .append(" ").append(p.getUnit());
                if (p.getExpiryDate() != null) sb.append(" (exp: ").append(p.getExpiryDate()).append(")");
                sb.append(" — sell first!");
                bgColor = "#FFF8F0"; borderColor = "#E67E22"; textColor = "#D35400";  // amber
            }
            // else: nothing expired/near-expiry — keep green default
        }

        // Reached only when stock is off and there is no expired or near-expiry qty, since the
        // green case has no text of its own.
        if (sb.length() == 0) {
            lblProductInfo.setVisible(false);
            lblProductInfo.setManaged(false);
            return;
        }
        lblProductInfo.setText(sb.toString());
        lblProductInfo.setStyle("-fx-font-size:12px;-fx-padding:5 12;-fx-background-radius:6;"
                + "-fx-background-color:" + bgColor + ";"
                + "-fx-border-color:" + borderColor + ";"
                + "-fx-border-radius:6;-fx-border-width:1;"
                + "-fx-text-fill:" + textColor + ";-fx-font-weight:bold;");
        lblProductInfo.setVisible(true);
        lblProductInfo.setManaged(true);
    }

    // ── Payment ──────────────────────────────────────────────────────────
    private void setupPaymentCombo() {
        // Default: CASH only — CREDIT/PARTIAL added dynamically when customer is selected.
        // (setupCustomerCombo() sets the customer listener that manages the payment options.)
        paymentCombo.getItems().setAll("CASH");
        paymentCombo.setValue("CASH");
        paymentCombo.setOnAction(e -> applyPaymentMode());

        // Payment channel, from the lookup values.
        channelCombo.getItems().setAll(
                LookupService.getInstance().getValues("lookup.payment_channels"));
        // Assumes "Cash" is among the lookup channel values; applyChannelMode treats only that
        // exact value as needing no detail.
        channelCombo.setValue("Cash");
        channelCombo.setOnAction(e -> applyChannelMode());

        // Amount-paid multiplier.
        amountMultiplierCombo.getItems().setAll(AmountField.Multiplier.values());
        amountMultiplierCombo.setValue(AmountField.Multiplier.X1);
        amountMultiplierCombo.setOnAction(e -> applyAmountMultiplier());

        // CASH mode: amount paid locked until PARTIAL is chosen
        amountPaidField.setDisable(true);
        amountMultiplierCombo.setDisable(true);
        amountPaidField.setText("0");
    }

    private void applyPaymentMode() {
        String method = paymentCombo.getValue();
        // Read before any branch because CASH fills the amount paid with the full grand total.
        double grandTotal = parseDisplayAmount(valGrandTotal.getText());

        if ("PARTIAL".equals(method)) {
            amountPaidField.setDisable(false);
            amountMultiplierCombo.setDisable(false);
            amountPaidField.requestFocus();
        } else {
            amountPaidField.setDisable(true);
            amountMultiplierCombo.setDisable(true);
            amountMultiplierCombo.setValue(AmountField.Multiplier.X1);
            // CASH pays the whole total; CREDIT pays nothing, shown as "0".
            amountPaidField.setText("CASH".equals(method)
                    ? String.format("%.0f", grandTotal) : "0");
        }

        // The channel row and its detail box are hidden for a CREDIT sale.
        boolean showChannel = !"CREDIT".equals(method);
        lblChannel.setVisible(showChannel);
        lblChannel.setManaged(showChannel);
        channelCombo.setVisible(showChannel);
        channelCombo.setManaged(showChannel);
        if (!showChannel) {
            // Reset so the channel does not linger if the user switches back to CASH or PARTIAL.
            channelCombo.setValue("Cash"); // reset so it doesn't linger if the user switches back to CASH/PARTIAL
            channelDetailArea.clear();
            channelDetailArea.setVisible(false);
            channelDetailArea.setManaged(false);
        } else {
            applyChannelMode(); // re-show detailArea only if a bank channel is still selected
        }

        // Installment checkbox is only meaningful for a PARTIAL/CREDIT sale with
        // a registered customer. Re-evaluate on payment-mode change too.
        applyInstallmentCheckboxVisibility();

        // Run last so change is computed from the amount paid set above.
        calcChange();
    }

    /**
     * The single reconciliation point for the installment-plan checkbox.
     * Visible only when installments are enabled in AppConfig and the user holds
     * feature.manage_installments; also requires a PARTIAL/CREDIT payment
     * mode and a registered customer.
     * Called from both {@link #setupCustomerCombo} and {@link #applyPaymentMode} so
     * the two conditions can never fall out of sync.
     */
    private void applyInstallmentCheckboxVisibility() {
        // Can be called from listeners before FXML injection, so a null checkbox is ignored.
        if (chkInstallmentPlan == null) return; // FXML not loaded yet
        String method = paymentCombo.getValue();
        Customer cust = customerCombo.getValue();
        // An id of zero or less counts as not a registered customer.
        boolean show = AppConfig.getInstance().isInstallmentsEnabled()
                && ("PARTIAL".equals(method) || "CREDIT".equals(method))
                && cust != null && cust.getId() > 0
                && SessionManager.getInstance().hasPermission("feature.manage_installments");
        if (!show) {
            // Unticked when hidden so a stale selection is not kept for a sale that cannot take
            // installments.
            chkInstallmentPlan.setSelected(false);
        }
        chkInstallmentPlan.setVisible(show);
        chkInstallmentPlan.setManaged(show);
    }

    private void applyChannelMode() {
        String channel = channelCombo.getValue();
        // A null channel also hides the detail area.
        boolean showDetail = channel != null && !"Cash".equals(channel);
        channelDetailArea.setVisible(showDetail);
        channelDetailArea.setManaged(showDetail);
    }
}
