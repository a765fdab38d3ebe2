package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.SaleTaxDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.Customer;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductUnit;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleItem;
import com.bralaria.pos.model.SaleTaxLine;
import com.bralaria.pos.model.User;
import com.bralaria.pos.print.PrintEngine;
import com.bralaria.pos.service.CustomerService;
import com.bralaria.pos.service.SaleOrderService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.service.TaxService;
import com.bralaria.pos.util.AmountField;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.IconHelper;
import com.bralaria.pos.util.ShortcutAware;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Controller for the POS Sales screen.
 *
 * <h3>Checkout flow</h3>
 * <ol>
 *   <li>Cart items accumulate line items; the user enters an optional sale-level discount
 *       (percent or flat), selects a payment method and amount paid.</li>
 *   <li>On "Complete Sale": a {@link Sale} model is assembled and {@link SaleService#saveSale}
 *       saves it.</li>
 *   <li>A receipt modal renders an HTML preview in a {@link WebView}.</li>
 * </ol>
 */
public class SalesController implements ShortcutAware {

    /**
     * Static logger shared by every instance; completeSale only uses it to note that an
     * installment plan was created.
     */
    private static final Logger LOG = Logger.getLogger(SalesController.class.getName());

    // Header
    @FXML private ComboBox<Customer> customerCombo;
    @FXML private TextField qtyField;
    @FXML private TextField unitSellPriceField;
    @FXML private TextField amountPaidField;
    @FXML private ComboBox<String> discountCombo;
    @FXML private ComboBox<AmountField.Multiplier> amountMultiplierCombo;

    // Add product
    @FXML private ComboBox<Product> productCombo;

    // Payment method
    @FXML private ComboBox<String> paymentCombo;
    @FXML private ComboBox<String> channelCombo;
    @FXML private TextArea channelDetailArea;

    // Totals
    @FXML private Label valSubtotal;
    @FXML private Label valGrandTotal;
    @FXML private VBox taxLinesBox;
    @FXML private Label lblChange;
    @FXML private Label valChange;
    @FXML private Label lblProductInfo;

    // Buttons
    @FXML private Button btnCompleteSale;

    // Advance sale
    @FXML private CheckBox chkAdvanceSale;
    @FXML private CheckBox chkInstallmentPlan;
    private HBox sellDatePicker;

    // State
    private final ObservableList<SaleItem> cartItems = FXCollections.observableArrayList();
    /** Used by the "Add Quick Customer" flow to create and reload customers. */
    private final CustomerService customerService = new CustomerService();
    private final SaleService saleService = new SaleService();
    private final TaxService taxService = new TaxService();
    private final SaleTaxDao saleTaxDao = new SaleTaxDao();

    /** Tax lines displayed in the totals panel. */
    private List<SaleTaxLine> currentTaxLines = Collections.emptyList();

    private List<Product> allProducts;
    private List<Customer> allCustomers;

    // ── Tax breakdown display ────────────────────────────────────────────────

    /** Rebuilds the tax-breakdown panel from the supplied lines. Hides it when empty. */
    private void renderTaxLines(List<SaleTaxLine> lines) {
        // Old rows are removed on every call, so calling it repeatedly never stacks duplicate
        // rows.
        taxLinesBox.getChildren().clear();
        if (lines == null || lines.isEmpty()) {
            taxLinesBox.setVisible(false);
            // The box is unmanaged as well as hidden so it takes no layout space when there are no
            // taxes.
            taxLinesBox.setManaged(false);
            return;
        }
        taxLinesBox.setVisible(true);
        taxLinesBox.setManaged(true);
        for (SaleTaxLine ln : lines) {
            HBox row = new HBox(12);
            row.setAlignment(Pos.CENTER_LEFT);
            Label name = new Label(taxRowLabel(ln));
            name.getStyleClass().add("pos-total-label");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Label amt = new Label(CurrencyUtil.format(ln.getAmount()));
            amt.getStyleClass().add("pos-total-value");
            row.getChildren().addAll(name, spacer, amt);
            taxLinesBox.getChildren().add(row);
        }
    }

    private static String taxRowLabel(SaleTaxLine ln) {
        String name = ln.getTaxName() == null ? "Tax" : ln.getTaxName();
        // Fixed-amount taxes show only their name, because the rate hint applies only to
        // percentage taxes.
        if (!ln.isPercent()) return name;
        // Avoid doubling the % sign if the configured tax name already includes it
        // (e.g. "GST 17%"). Only append the rate hint when it isn't already present.
        if (name.contains("%")) return name;
        double v = ln.getRateValue();
        // Whole rates drop the decimals and others keep two. For example, 17.0 gives "GST (17%)"
        // and 2.5 gives "X (2.50%)".
        String fmt = (v == Math.floor(v))
                ? String.format("%.0f", v)
                : String.format("%.2f", v);
        return name + " (" + fmt + "%)";
    }

    /**
     * Parses user-entered sale discount input. Accepts a percentage overall value
     * with an optional trailing {@code %} sign. Anything without a {@code %} is
     * treated as a flat amount.
     *
     * @return a two-element array: {@code [discountPct, discountFlat]} where exactly
     *         one of them is positive (or both zero when input is empty/invalid).
     */
    private static double[] parseDiscountInput(String input) {
        if (input == null) return new double[]{0, 0};
        String s = input.trim();
        if (s.isEmpty()) return new double[]{0, 0};
        boolean isPct = s.endsWith("%");
        String num = isPct ? s.substring(0, s.length() - 1).trim() : s;
        try {
            double d = Double.parseDouble(num);
            // Zero, negative and unparsable values all mean no discount, so callers never receive
            // a negative discount.
            if (d <= 0) return new double[]{0, 0};
            return isPct ? new double[]{Math.min(d, 100), 0} : new double[]{0, d};
        } catch (NumberFormatException e) {
            return new double[]{0, 0};
        }
    }

    /**
     * Renders the per-line discount column. Flat amount wins; otherwise show percent.
     */
    private static String formatLineDiscount(SaleItem item) {
        // A flat discount is checked first and takes precedence. The 0.005 threshold treats
        // rounding noise as no discount.
        if (item.getDiscountFlat() > 0.005) {
            return String.format("%.0f", item.getDiscountFlat());
        }
        if (item.getDiscountPct() > 0.005) {
            double d = item.getDiscountPct();
            // Whole percentages print without decimals and others with one. For example, 10.0
            // gives "10%" and 7.5 gives "7.5%".
            return d == Math.floor(d)
                    ? String.format("%.0f%%", d) : String.format("%.1f%%", d);
        }
        return "";
    }

    /**
     * Resolves the effective selling price + optional MRP for a cart row and applies
     * the auto-discount rule:
     *
     * <ul>
     *   <li>Cashier-typed override → {@code unitPrice} left as typed, MRP cleared (no auto-discount).</li>
     *   <li>Pack-selected (non-base) → use {@link ProductUnit#getSellingPrice()} verbatim,
     *       MRP cleared.</li>
     *   <li>Base unit + auto-discount ON + product MRP set + MRP &gt; selling price →
     *       unitPrice = sellingPrice, mrpAtSale = MRP.</li>
     *   <li>Otherwise → unitPrice = sellingPrice, mrpAtSale cleared.</li>
     * </ul>
     */
    private void applyAutoDiscountIfApplicable(SaleItem item, boolean autoEnabled) {
        // A price typed by the cashier is kept as is; only the MRP is cleared so that no automatic
        // discount is shown against it.
        if (item.isCustomPriceOverride()) {
            item.setMrpAtSale(null);
            return;
        }
        Product p = item.getProduct();
        if (p == null) return;

        // A unit id that matches no unit of the product falls through to base pricing.
        ProductUnit pack = item.getUnitId() != null ? p.findUnitById(item.getUnitId()) : null;
        double sp;
        Double mrp;
        if (pack != null && !pack.isBase()) {
            sp = pack.getSellingPrice();
            mrp = null;     // pack prices don't carry their own MRP
        } else {
            sp = p.getSellingPrice();
            mrp = p.getMrp();
        }
        item.setUnitPrice(sp);
        // The MRP is recorded only when it is strictly above the selling price. An equal MRP gives
        // no discount.
        if (autoEnabled && mrp != null && mrp > sp) {
            item.setMrpAtSale(mrp);
        } else {
            item.setMrpAtSale(null);
        }
    }

    /**
     * Recalculates the change / credit balance label.
     *
     * <ul>
     *   <li>PARTIAL or CREDIT method and paid less than grand total → "Credit:" showing the outstanding amount.</li>
     *   <li>Otherwise → "Change:" showing overpayment, or 0.</li>
     * </ul>
     */
    @FXML
    private void calcChange() {
        double grandTotal = parseDisplayAmount(valGrandTotal.getText());
        double paid = getAmountPaid();
        String method = paymentCombo.getValue();
        I18n i18n = I18n.getInstance();

        // The 0.005 tolerance stops a rounding remainder from showing a credit when payment is
        // effectively complete. Credit is shown only for PARTIAL and CREDIT; other methods always
        // show change.
        if (paid + 0.005 < grandTotal && ("PARTIAL".equals(method) || "CREDIT".equals(method))) {
            // Underpayment on a credit-eligible method → show what's owed
            lblChange.setText(i18n.get("sales.creditLabel", "Credit:"));
            valChange.setText(CurrencyUtil.format(grandTotal - paid));
            valChange.setStyle("-fx-text-fill:#DC2626;");   // red — money owed
        } else {
            // Paid in full or overpaid → show change back
            lblChange.setText(i18n.get("sales.changeLabel", "Change:"));
            // Change never goes negative. An underpayment on CASH shows 0, not a deficit.
            valChange.setText(CurrencyUtil.format(Math.max(0, paid - grandTotal)));
            valChange.setStyle("");   // reset to CSS default
        }
    }

    // ── Amount multiplier ────────────────────────────────────────────────────

    /**
     * Multiplies the raw value already in amountPaidField by the selected factor.
     * Leaves the field as is when the value is 0 or the multiplier is X1.
     * Resets the multiplier to X1 after applying and always refreshes the change calculation.
     */
    private void applyAmountMultiplier() {
        AmountField.Multiplier m = amountMultiplierCombo.getValue();
        // A null or X1 multiplier skips scaling, but calcChange below still runs.
        if (m != null && m != AmountField.Multiplier.X1) {
            try {
                double raw = Double.parseDouble(amountPaidField.getText().trim().replace(",", ""));
                // The multiplier stays selected when the amount is 0 or does not parse, so it
                // applies on the next attempt.
                if (raw != 0) {
                    // The result is rounded to whole units. For example, 5 with a factor of 1000
                    // gives "5000".
                    amountPaidField.setText(String.format("%.0f", raw * m.getFactor()));
                    amountMultiplierCombo.setValue(AmountField.Multiplier.X1);
                }
            } catch (Exception ignored) {
            }
        }
        calcChange();
    }

    private double getAmountPaid() {
        try {
            // Thousands separators are stripped first. Empty or non-numeric input counts as zero
            // paid.
            return Double.parseDouble(amountPaidField.getText().trim().replace(",", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Strips the currency prefix and comma separators from a display amount string like "PKR 1,000". */
    private static double parseDisplayAmount(String text) {
        try {
            // Only the "PKR " prefix and commas are removed. Any other format, or a null label,
            // parses as 0.
            return Double.parseDouble(text.replace("PKR ", "").replace(",", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ── Complete Sale ────────────────────────────────────────────────────────

    /**
     * Assembles and persists a {@link Sale} from the current cart state, then:
     * <ol>
     *   <li>Calls {@link SaleService#saveSale} and stores the tax breakdown.</li>
     *   <li>Optionally auto-prints and offers an installment plan.</li>
     *   <li>Opens a receipt modal with a {@link WebView} showing the HTML preview.</li>
     * </ol>
     *
     * <h4>Payment rules</h4>
     * Without a real customer selected, only CASH is allowed. For PARTIAL the amount
     * paid must be greater than 0 and less than the grand total.
     */
    @FXML
    private void completeSale() {
        if (cartItems.isEmpty()) {
            showAlert("Cart is empty.");
            return;
        }

        // The grand total is read back from the display label, not recomputed here. Whatever last
        // set valGrandTotal decides the total that is validated, saved and used for change.
        double grandTotal = parseDisplayAmount(valGrandTotal.getText());
        double paid = getAmountPaid();
        String method = paymentCombo.getValue();
        Customer cust = customerCombo.getValue();

        // Walk-in customers cannot use credit
        if ((cust == null || cust.getId() <= 0) && !"CASH".equals(method)) {
            showAlert(walkinLabel() + " customers must pay by CASH. Select a customer to use CREDIT or PARTIAL.");
            return;
        }

        // A PARTIAL payment must leave a real balance. A paid amount of zero, or one equal to or
        // above the total, is refused because it is not partial.
        if ("PARTIAL".equals(method) && (paid <= 0 || paid >= grandTotal)) {
            showAlert("For partial payment, enter an amount greater than 0 and less than the total.");
            return;
        }

        // Build sale
        Sale sale = new Sale();
        if (cust != null && cust.getId() > 0) {
            // Real customer selected — use their FK and name
            sale.setCustomerId(cust.getId());
            sale.setCustomerName(cust.getName());
        } else {
            // Walk-in with a typed name — store the name but no FK
            String typed = customerCombo.getEditor().getText();
            if (typed != null && !typed.isBlank()) {
                sale.setCustomerName(typed.trim());
            }
        }

        // Compute taxes from the discounted cart subtotal
        double subtotal = cartItems.stream().mapToDouble(SaleItem::getSubtotal).sum();
        // Returns a pair of [percent, flat], and at most one of them is non-zero. "10%" becomes
        // [10, 0], "250" becomes [0, 250], and a percent above 100 is capped at 100.
        double[] sd = parseDiscountInput(discountCombo.getEditor().getText());
        // For tax computation the discount must be expressed as a flat amount on the subtotal
        double saleDiscAmount = subtotal * sd[0] / 100.0 + sd[1];
        // The result is clamped at zero so a flat discount larger than the subtotal never hands a
        // negative base to computeTaxes.
        double afterDisc = Math.max(0, subtotal - saleDiscAmount);
        List<SaleTaxLine> taxLines = taxService.computeTaxes(afterDisc);
        double taxAmount = TaxService.sumAmounts(taxLines);
        double taxPct    = TaxService.sumPercentRates(taxLines);

        sale.setSubtotal(subtotal);
        sale.setDiscountPct(sd[0]);
        sale.setDiscountFlat(sd[1]);
        sale.setTaxPct(taxPct);         // sum of all %-rate taxes
        sale.setTaxAmount(taxAmount);   // absolute amount from all tax lines
        sale.setGrandTotal(grandTotal);
        sale.setAmountPaid(paid);
        sale.setChangeReturned(Math.max(0, paid - grandTotal));
        sale.setPaymentMethod(method);
        // Channel is not recorded for credit-only sales (no money arrives at POS).
        if (!"CREDIT".equals(method)) {
            sale.setPaymentChannel(channelCombo.getValue());
            String detail = channelDetailArea.getText();
            sale.setPaymentChannelDetail(detail != null && !detail.isBlank() ? detail.trim() : null);
        }

        User currentUser = SessionManager.getInstance().getCurrentUser();
        // This assumes a user is logged in. A null current user throws here, before anything is
        // saved.
        sale.setServedBy(currentUser.getId());
        sale.setServedByName(currentUser.getUsername());

        sale.setSellDate(DateTimePickerHelper.getDateTime(sellDatePicker));
        // The items are copied so that clearCart emptying cartItems later does not empty the list
        // held by the saved sale.
        sale.setItems(new ArrayList<>(cartItems));

        int saleId = saleService.saveSale(sale);
        // An id of zero or less means the save failed. In that case no tax lines, order update,
        // printing or dialog happen, and the cart stays as it is.
        if (saleId > 0) {
            // Persist tax breakdown once the sale header exists
            saleTaxDao.insertAll(saleId, taxLines);

            // If this sale came from a pre-order, flip the order to SOLD + link to this sale
            int soId = SessionManager.getInstance().getPendingSaleOrderId();
            // The pending pre-order id is cleared only after the order is marked SOLD, so a failed
            // save keeps the link for the next attempt.
            if (soId > 0) {
                new SaleOrderService()
                    .updateStatus(soId, "SOLD", saleId);
                SessionManager.getInstance().clearPendingSaleOrderId();
            }

            // Auto-print before showing dialog if enabled and a default printer is configured
            AppConfig cfg = AppConfig.getInstance();
            if ("true".equals(cfg.get("printer.auto.after.sale", "false"))) {
                String printerName = cfg.get("printer.default.name", "");
                if (!printerName.isBlank()) {
                    int copies;
                    try { copies = Integer.parseInt(cfg.get("printer.copies", "1")); }
                    catch (Exception ex) { copies = 1; }
                    // A copies setting that is not numeric, zero or negative falls back to at
                    // least one copy.
                    copies = Math.max(1, copies);
                    // Any paper width setting other than exactly "58" is treated as 80 mm.
                    double widthMM = "58".equals(cfg.get("printer.paper.width", "80")) ? 58 : 80;
                    PrintEngine.silentPrintReceipt(
                            sale, printerName, copies, widthMM);
                }
            }

            // Installment plan — only when sale has a customer and balance > 0
            if (chkInstallmentPlan != null && chkInstallmentPlan.isSelected()
                    && ("PARTIAL".equals(method) || "CREDIT".equals(method))
                    && sale.getCustomerId() != null && sale.getCustomerId() > 0
                    && sale.getBalance() > 0.005) {

                // The balance is re-checked above with a 0.005 tolerance, so rounding dust on a
                // sale that is fully paid does not open a plan.
                double creditPortion = sale.getBalance();
                // Only PARTIAL has a down payment. A CREDIT sale collected nothing at the till.
                double downPayment   = "PARTIAL".equals(method) ? sale.getAmountPaid() : 0;

                InstallmentPlanDialog.show(sale, creditPortion, downPayment, plan -> {
                    if (plan != null)
                        LOG.info(() -> "Installment plan " + plan.getPlanNumber()
                                + " created for sale " + sale.getSaleNumber());
                });
            }

            // Show receipt & options before clearing cart
            showReceiptDialog(sale);
        } else {
            showAlert("Failed to save sale. Please try again.");
        }
    }

    /**
     * Shows a modal sale-completion dialog with a WebView receipt preview.
     */
    private void showReceiptDialog(Sale sale) {
        Stage dialog = new Stage();
        // The dialog is owned by the sales window, and APPLICATION_MODAL blocks the rest of the
        // app until it closes.
        dialog.initOwner(btnCompleteSale.getScene().getWindow());
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Sale Completed — " + sale.getSaleNumber());
        dialog.setResizable(true);
        dialog.setWidth(460);
        dialog.setHeight(640);
        dialog.setMaxWidth(520);
        dialog.setMaxHeight(780);

        WebView webView = new WebView();
        webView.setPrefSize(420, 500);
        webView.setMaxWidth(480);
        webView.getEngine().loadContent(PrintEngine.buildReceiptHtmlForPreview(sale));

        I18n i18n = I18n.getInstance();

        // Language toggle — English / Sindhi receipt preview
        final boolean[] sindhiMode = { false };
        CheckBox chkSindhi = new CheckBox("\u0633\u0646\u068c\u064a \u06fe \u0631\u0633\u064a\u062f \u0687\u0627\u067e\u064a\u0648");
        chkSindhi.setStyle("-fx-font-size:12px;-fx-text-fill:#8E44AD;-fx-font-weight:bold;");
        chkSindhi.selectedProperty().addListener((obs, oldVal, isSindhi) -> {
            sindhiMode[0] = isSindhi;
            webView.getEngine().loadContent(isSindhi
                    ? PrintEngine.buildSindhiReceiptHtmlForPreview(sale)
                    : PrintEngine.buildReceiptHtmlForPreview(sale));
        });

        // Print button
        Button btnPrint = new Button(i18n.get("sales.print", "Print"));
        IconHelper.setButtonIconWhite(btnPrint,
                "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
        btnPrint.setStyle("-fx-background-color:#1B4332;-fx-text-fill:white;-fx-font-size:13px;"
                + "-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        btnPrint.setOnAction(e -> {
            if (sindhiMode[0]) PrintEngine.printSindhiReceipt(sale, dialog);
            else               PrintEngine.printReceipt(sale, dialog);
        });

        // Export & Share dropdown
        MenuButton btnDownload = buildDownloadMenu(webView, sale.getSaleNumber(), dialog);

        // Done button — closes dialog and clears cart
        Button btnDone = new Button("Done");
        IconHelper.setButtonIcon(btnDone, "M9 16.2L4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4L9 16.2z");
        btnDone.setStyle("-fx-background-color:#ecf0f1;-fx-text-fill:#2c3e50;-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
        // Closing fires onHidden, which clears the cart as well, so the cart is cleared twice on
        // this path. clearCart must stay safe to repeat.
        btnDone.setOnAction(e -> {
            dialog.close();
            clearCart();
        });

        // Thermal quick-print button — visible only when a default printer is set
        HBox buttons = new HBox(10);
        // The printer is read once when the dialog opens. Changing the setting while the dialog is
        // open does not affect the thermal button.
        String savedPrinter = AppConfig.getInstance()
                .get("printer.default.name", "");
        if (!savedPrinter.isBlank()) {
            Button btnThermal = new Button(i18n.get("sales.thermalPrint", "Thermal Print"));
            IconHelper.setButtonIconWhite(btnThermal,
                    "M19 8H5c-1.7 0-3 1.3-3 3v6h4v4h12v-4h4v-6c0-1.7-1.3-3-3-3zm-3 11H8v-5h8v5zm3-7c-.6 0-1-.4-1-1s.4-1 1-1 1 .4 1 1-.4 1-1 1zm-1-9H6v4h12V3z");
            btnThermal.setStyle("-fx-background-color:#27ae60;-fx-text-fill:white;-fx-font-size:13px;"
                    + "-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
            btnThermal.setOnAction(e -> {
                AppConfig cfg = AppConfig.getInstance();
                int copies;
                try { copies = Integer.parseInt(cfg.get("printer.copies", "1")); }
                catch (Exception ex) { copies = 1; }
                copies = Math.max(1, copies);
                double widthMM = "58".equals(cfg.get("printer.paper.width", "80")) ? 58 : 80;
                if (sindhiMode[0])
                    PrintEngine.silentPrintSindhiReceipt(sale, savedPrinter, copies, widthMM);
                else
                    PrintEngine.silentPrintReceipt(sale, savedPrinter, copies, widthMM);
            });
            buttons.getChildren().add(btnThermal);
        }
        buttons.getChildren().addAll(btnPrint, btnDownload);
        // Shortcut to the customer's khata — only relevant when a real customer was selected
        if (sale.getCustomerId() != null && sale.getCustomerId() > 0) {
            Button btnViewKhata = new Button("View Khata");
            IconHelper.setButtonIconWhite(btnViewKhata,
                    "M18 2H6c-1.1 0-2 .9-2 2v16c0 1.1.9 2 2 2h12c1.1 0 2-.9 2-2V4c0-1.1-.9-2-2-2zM6 4h5v8l-2.5-1.5L6 12V4z");
            btnViewKhata.setStyle("-fx-background-color:#2980B9;-fx-text-fill:white;"
                    + "-fx-font-size:13px;-fx-padding:10 18;-fx-background-radius:6;-fx-cursor:hand;");
            btnViewKhata.setOnAction(e -> {
                dialog.close();
                clearCart();
                // Stash the customer for the customers screen to pick up, then
                // navigate there through the main layout controller.
                SessionManager sm = SessionManager.getInstance();
                // The customer id is stored in the session before navigating so the customers
                // screen can open that ledger.
                sm.setPendingCustomerForLedger(sale.getCustomerId());
                Object ctrl = sm.getMainLayoutController();
                // Navigation happens only when the registered controller is a
                // MainLayoutController; otherwise only the dialog closes.
                if (ctrl instanceof MainLayoutController mlc) mlc.showCustomers();
            });
            buttons.getChildren().add(btnViewKhata);
        }
        buttons.getChildren().add(btnDone);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(14, 18, 14, 18));
        buttons.setStyle("-fx-background-color:#f8f9fa;-fx-border-color:#dee2e6;-fx-border-width:1 0 0 0;");

        // Sindhi toggle row (left-aligned above buttons)
        HBox sindhiRow = new HBox(chkSindhi);
        sindhiRow.setAlignment(Pos.CENTER_LEFT);
        sindhiRow.setPadding(new Insets(4, 18, 0, 18));

        VBox root = new VBox(webView, sindhiRow, buttons);
        // Free the WebView engine when the dialog closes
        dialog.setOnHidden(e -> { webView.getEngine().load(null); clearCart(); });
        dialog.setScene(new Scene(root));
        dialog.show();
    }

    // ── Clear Cart ───────────────────────────────────────────────────────────

    @FXML
    private void clearCart() {
        cartItems.clear();
        customerCombo.setValue(null);
        productCombo.setValue(null);
        productCombo.getEditor().clear();
        // The full product list is restored, undoing any filtering from typing in the combo
        // editor.
        productCombo.getItems().setAll(allProducts);
        lblProductInfo.setVisible(false);
        lblProductInfo.setManaged(false);
        qtyField.clear();
        unitSellPriceField.clear();
        amountPaidField.clear();
        discountCombo.getEditor().clear();
        discountCombo.setValue(null);
        valSubtotal.setText("0");
        currentTaxLines = Collections.emptyList();
        renderTaxLines(currentTaxLines);
        valGrandTotal.setText("0");
        valChange.setText("0");
        DateTimePickerHelper.setNow(sellDatePicker);
        // The channel resets to "Cash", and applyPaymentMode then re-applies the rules for the
        // current payment method.
        channelCombo.setValue("Cash");
        channelDetailArea.clear();
        applyPaymentMode();
        if (chkAdvanceSale != null) chkAdvanceSale.setSelected(false);
        if (chkInstallmentPlan != null) chkInstallmentPlan.setSelected(false);
    }

    // ── Quick Customer ───────────────────────────────────────────────────────

    @FXML
    private void addQuickCustomer() {
        TextInputDialog d = new TextInputDialog();
        d.setTitle("Add Quick Customer");
        d.setHeaderText("Enter customer name:");
        d.showAndWait().ifPresent(name -> {
            if (!name.isBlank()) {
                Customer c = new Customer();
                c.setName(name.trim());
                c.setActive(true);
                customerService.save(c);
                // The list is reloaded after saving so the combo holds the new customer. Selecting
                // c afterwards relies on the saved object matching an entry for display.
                allCustomers = customerService.findActive();
                customerCombo.getItems().setAll(allCustomers);
                // Auto-select the newly created customer so the receipt will show their name
                customerCombo.setValue(c);
            }
        });
    }
}
