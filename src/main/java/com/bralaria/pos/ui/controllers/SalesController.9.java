package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.InstallmentPlan;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.model.SaleReturn;
import com.bralaria.pos.model.SaleReturnItem;
import com.bralaria.pos.service.InstallmentService;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.ShortcutAware;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

/**
 * Controller for Sales History, Returns, Exchanges, Void Sale.
 */
public class SalesController implements ShortcutAware {

    /**
     * Class-wide logger; used by the installment cascade so its failures are recorded without
     * reaching the cashier.
     */
    private static final Logger LOG = Logger.getLogger(SalesController.class.getName());

    private final SaleService saleService = new SaleService();

    private void voidSale(Sale s) {
        // Status check comes first and is null-safe: a sale whose status is null or anything other
        // than COMPLETED stops here before any service call.
        if (!"COMPLETED".equals(s.getStatus())) {
            showAlert("Only completed sales can be voided.");
            return;
        }
        // Voiding is blocked when returns or exchanges have happened on this sale.
        if (s.getTotalReturned() > 0.005) {
            showAlert("This sale has returns. Reverse the returns first — void is unavailable.");
            return;
        }
        if (s.getTotalExchanged() > 0.005) {
            showAlert("This sale has exchanges. Void is unavailable.");
            return;
        }

        // Load the full sale and its items before opening the dialog.
        Sale full = saleService.findById(s.getId());
        if (full == null) {
            showAlert("Could not load sale details.");
            return;
        }
        List<com.bralaria.pos.model.SaleItem> items =
                saleService.findItems(full.getId());
        // A sale with no items is refused outright, so the stock-restore line in the dialog never
        // reads "0 items".
        if (items == null || items.isEmpty()) {
            showAlert("No items found in sale.");
            return;
        }
        // Advance items: void is allowed only when ALL advance items are still
        // PENDING (none picked up).
        if (full.isHasAdvanceItems()) {
            int pending = full.getPendingAdvanceCount();
            long advanceTotal = items.stream()
                    .filter(com.bralaria.pos.model.SaleItem::isAdvance)
                    .count();
            if (advanceTotal > 0 && pending < advanceTotal) {
                showAlert("Some advance items have already been fulfilled. "
                        + "Void is unavailable.");
                return;
            }
        }

        // Confirmation dialog: header, what gets reversed, what happens to the
        // customer ledger (if any), and a mandatory reason field.
        String walkin = walkinLabel();
        // Sales without a customer show the walk-in label instead of a null name.
        String custDisplay = full.getCustomerName() != null
                ? full.getCustomerName() : walkin;
        // A customer id of 0 marks a walk-in sale; every ledger branch below tests custId > 0.
        int custId = full.getCustomerId() != null ? full.getCustomerId() : 0;

        javafx.scene.control.Dialog<String> dialog = new javafx.scene.control.Dialog<>();
        dialog.setTitle("Void Sale — " + full.getSaleNumber());
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().addAll(
                javafx.scene.control.ButtonType.OK,
                javafx.scene.control.ButtonType.CANCEL);
        javafx.scene.control.Button okBtn =
                (javafx.scene.control.Button) dialog.getDialogPane()
                        .lookupButton(javafx.scene.control.ButtonType.OK);
        // Only the OK button is relabelled and styled red; its result is still ButtonType.OK,
        // which the result converter relies on.
        okBtn.setText("Void Sale");
        okBtn.setStyle(
                "-fx-background-color:linear-gradient(to bottom,#E74C3C,#C0392B);"
                + "-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;"
                + "-fx-padding:8 24;-fx-background-radius:8;-fx-cursor:hand;");

        // Summary block — sale + customer at a glance.
        javafx.scene.control.Label header =
                new javafx.scene.control.Label(
                        "Sale: " + full.getSaleNumber() + "  |  Customer: " + custDisplay
                        + "  |  Total: " + com.bralaria.pos.util.CurrencyUtil
                                                .format(full.getGrandTotal()));
        header.setStyle("-fx-font-size:13px;-fx-text-fill:#1A202C;-fx-font-weight:bold;");

        // What gets reversed — written for a non-technical cashier reading at speed.
        int itemCount = items.size();
        // Cash actually kept by the shop is the amount paid minus change, floored at 0; e.g. paid
        // 1000, change 150 gives 850, and if change ever exceeds paid the figure is 0 rather than
        // negative.
        double cashReceived = Math.max(0, full.getAmountPaid() - full.getChangeReturned());
        StringBuilder impact = new StringBuilder();
        impact.append("• Restore ").append(itemCount)
              .append(itemCount == 1 ? " item" : " items").append(" to stock.\n");
        // With a customer, the full grand total is reversed on the Khata and any cash kept is
        // recorded as a separate refund-due entry, so both lines can appear together.
        if (custId > 0) {
            impact.append("• Reverse ")
                  .append(com.bralaria.pos.util.CurrencyUtil.format(full.getGrandTotal()))
                  .append(" from ").append(custDisplay).append("'s Khata (CR entry).\n");
            // Same half-cent tolerance as the return checks, so a fully-on-credit sale shows no
            // refund line.
            if (cashReceived > 0.005) {
                impact.append("• Record ")
                      .append(com.bralaria.pos.util.CurrencyUtil.format(cashReceived))
                      .append(" refund-due to ").append(custDisplay)
                      .append(" (DR entry).\n");
            }
        } else {
            impact.append("• No customer ledger to reverse (walk-in sale).\n");
            if (cashReceived > 0.005) {
                impact.append("• You will need to refund ")
                      .append(com.bralaria.pos.util.CurrencyUtil.format(cashReceived))
                      .append(" in cash manually.\n");
            }
        }
        impact.append("• Sale status will change to VOIDED. The sale record is kept for audit.");
        javafx.scene.control.Label impactLabel =
                new javafx.scene.control.Label(impact.toString());
        impactLabel.setStyle("-fx-font-size:12px;-fx-text-fill:#34495e;");
        impactLabel.setWrapText(true);

        // Reason — mandatory.
        javafx.scene.control.Label reasonHeader =
                new javafx.scene.control.Label(
                        "Reason for void (required, min 5 characters):");
        reasonHeader.setStyle(
                "-fx-font-size:12px;-fx-text-fill:#2c3e50;-fx-font-weight:bold;");
        javafx.scene.control.TextArea reasonArea =
                new javafx.scene.control.TextArea();
        reasonArea.setPromptText(
                "e.g. Customer changed mind, wrong items billed, duplicate entry...");
        reasonArea.setPrefRowCount(3);
        reasonArea.setWrapText(true);

        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(10,
                header, new javafx.scene.control.Separator(), impactLabel,
                reasonHeader, reasonArea);
        content.setPadding(new javafx.geometry.Insets(14, 16, 8, 16));
        content.setPrefWidth(520);
        dialog.getDialogPane().setContent(content);

        // OK disabled until a real reason is typed.
        okBtn.setDisable(true);
        // Trimming means five spaces do not count as a reason.
        reasonArea.textProperty().addListener((obs, oldV, newV) ->
                okBtn.setDisable(newV == null || newV.trim().length() < 5));

        // Cancel or closing the dialog yields null, which makes showAndWait return an empty
        // Optional so nothing runs; OK returns the trimmed reason that passed the 5-character
        // check.
        dialog.setResultConverter(bt ->
                bt == javafx.scene.control.ButtonType.OK ? reasonArea.getText().trim() : null);

        dialog.showAndWait().ifPresent(reason -> {
            // The user id is read on the FX thread before the worker starts, so the void is
            // attributed to whoever confirmed it.
            int userId = SessionManager.getInstance().getCurrentUser().getId();
            // The database work runs off the FX thread so the UI stays responsive; every UI update
            // from it goes back through Platform.runLater.
            Thread t = new Thread(() -> {
                try {
                    // Void first, then best-effort cascade to installment plans.
                    saleService.voidSale(full.getId(), reason, userId);
                    // Runs only after voidSale returns normally, so a failed void never cancels
                    // plans; cascade errors are swallowed inside and never reach the catch blocks
                    // here.
                    cascadeVoidToInstallmentPlans(full, reason, userId);
                    Platform.runLater(() -> {
                        showInfo("Sale " + full.getSaleNumber() + " voided.");
                        filterHistory();
                    });
                } catch (com.bralaria.pos.exception.AppException ae) {
                    Platform.runLater(() -> showAlert(ae.getUserMessage()));
                } catch (Exception ex) {
                    Platform.runLater(() -> showAlert(
                            "Could not void sale. Please try again."));
                }
            }, "void-sale-" + full.getId());
            // Daemon so a pending void thread does not keep the JVM alive when the application
            // exits.
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * Cancels any ACTIVE installment plan tied to this sale. Failures are logged,
     * not thrown. No-op if installments are disabled.
     */
    private void cascadeVoidToInstallmentPlans(Sale sale, String voidReason, int userId) {
        try {
            // A sale with no positive id cannot have plans, so the lookup is skipped.
            if (sale == null || sale.getId() <= 0) return;
            if (!AppConfig.getInstance().isInstallmentsEnabled()) return;
            InstallmentService svc = new InstallmentService();
            java.util.List<InstallmentPlan> plans = svc.findBySale(sale.getId());
            if (plans == null || plans.isEmpty()) return;
            for (InstallmentPlan plan : plans) {
                // Only ACTIVE plans are cancelled; plans in any other status are left untouched.
                if ("ACTIVE".equals(plan.getStatus())) {
                    svc.cancelPlanSystem(plan.getId(),
                            "Sale voided: " + (voidReason != null ? voidReason : ""),
                            userId);
                    LOG.info(() -> "Auto-cancelled installment plan " + plan.getPlanNumber()
                            + " after sale " + sale.getSaleNumber() + " was voided");
                }
            }
        } catch (Exception ex) {
            // Logged at WARNING and not rethrown: the sale is already voided at this point, so a
            // plan that failed to cancel must not turn the void into a reported failure.
            LOG.log(Level.WARNING,
                    "Could not cascade void to installment plans for sale " + sale.getId(), ex);
        }
    }

    private void showReturnInfo(Sale s) {
        List<SaleReturn> returns = saleService.findReturnsBySaleId(s.getId());
        // The whole dialog is skipped when there are no returns, so it never opens empty.
        if (returns.isEmpty()) {
            showInfo("No returns found for this sale.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (SaleReturn r : returns) {
            sb.append("Return: ").append(r.getReturnNumber())
                    .append("  |  Date: ").append(r.getReturnDate())
                    .append("  |  Refund: ").append(CurrencyUtil.format(r.getTotalRefund()))
                    .append("  |  Reason: ").append(r.getReason() != null ? r.getReason() : "—")
                    .append("\n");
            for (SaleReturnItem item : r.getItems()) {
                sb.append("   • ").append(item.getProductName())
                        .append(" x ").append(fmtQty(item.getQtyReturned()))
                        .append(" ").append(item.getUnit() != null ? item.getUnit() : "")
                        .append(" = ").append(CurrencyUtil.format(item.getSubtotal()))
                        .append("\n");
            }
            sb.append("\n");
        }
        // The footer uses the sale's stored returned total, not a sum of the refunds listed above.
        sb.append("Total Returned: ").append(CurrencyUtil.format(s.getTotalReturned()));

        String riSecStyle = "-fx-background-color:white;-fx-background-radius:10;"
                + "-fx-border-color:#E8ECF0;-fx-border-radius:10;-fx-border-width:1;"
                + "-fx-padding:14 16;"
                + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.04),6,0,0,2);";
        Dialog<Void> riDialog = new Dialog<>();
        riDialog.setTitle("Return Details — " + s.getSaleNumber());
        riDialog.setHeaderText(null);
        riDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        Label riHeader = new Label("Returns for " + s.getSaleNumber());
        riHeader.setStyle("-fx-font-weight:bold;-fx-font-size:14px;-fx-text-fill:#1A202C;");
        riHeader.setMaxWidth(Double.MAX_VALUE);

        TextArea ta = new TextArea(sb.toString());
        ta.setEditable(false); ta.setWrapText(true); ta.setPrefHeight(300);

        Label riSecHeader = new Label("Return History");
        riSecHeader.setStyle("-fx-font-weight:bold;-fx-font-size:13px;-fx-text-fill:#1A202C;"
                + "-fx-border-color:transparent transparent #E2E8F0 transparent;"
                + "-fx-border-width:0 0 1 0;-fx-padding:0 0 4 0;");
        riSecHeader.setMaxWidth(Double.MAX_VALUE);

        VBox riSection = new VBox(8, riSecHeader, ta);
        riSection.setStyle(riSecStyle);

        VBox riContent = new VBox(12, riHeader, riSection);
        riContent.setPadding(new Insets(12));
        riContent.setStyle("-fx-background-color:#F0F4F8;");

        // Wrapped in a scroll pane so a sale with many returns stays reachable inside the
        // fixed-width dialog.
        ScrollPane riScroll = new ScrollPane(riContent);
        riScroll.setFitToWidth(true);
        riScroll.setStyle("-fx-background-color:#F0F4F8;-fx-border-color:transparent;");
        riDialog.getDialogPane().setContent(riScroll);
        riDialog.getDialogPane().setPrefWidth(520);
        riDialog.getDialogPane().setStyle("-fx-background-color:#F0F4F8;");
        riDialog.showAndWait();
    }

}
