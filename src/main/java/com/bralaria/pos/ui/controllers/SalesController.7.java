package com.bralaria.pos.ui.controllers;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.model.Sale;
import com.bralaria.pos.service.SaleService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.DateTimePickerHelper;
import com.bralaria.pos.util.LedgerHelper;
import com.bralaria.pos.util.PdfTableExporter;
import com.bralaria.pos.util.ShortcutAware;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.print.PrinterJob;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SalesController implements ShortcutAware {

    private static final Logger LOG = Logger.getLogger(SalesController.class.getName());

    // Sale History
    @FXML private TableView<Sale> historyTable;
    @FXML private DatePicker fromDate;
    @FXML private DatePicker toDate;
    @FXML private Button btnPrevPage;
    @FXML private Button btnNextPage;
    @FXML private Label lblPageInfo;
    @FXML private Label lblTotalRecords;

    private String historyFrom;
    private String historyTo;

    // History search filters
    private TextField saleNumFilter;
    private TextField customerFilter;
    private ComboBox<String> paymentFilter;
    private ComboBox<String> statusFilter;
    private ComboBox<String> channelFilter;

    private List<Sale> allHistorySales = new ArrayList<>();
    private final SaleService saleService = new SaleService();
    /**
     * Filters the loaded history sales in memory by sale number, customer, payment, channel and
     * status, then shows the result as one unpaged set.
     */
    private void applyHistorySearch() {
        String saleTerm = saleNumFilter != null ? saleNumFilter.getText().trim().toLowerCase() : "";
        String custTerm = customerFilter != null ? customerFilter.getText().trim().toLowerCase() : "";
        // A missing combo box or a null selection counts the same as "All"; the null checks
        // further down skip filtering for a null value.
        String payVal = paymentFilter != null ? paymentFilter.getValue() : "All";
        String statVal = statusFilter != null ? statusFilter.getValue() : "All";
        String chanVal = channelFilter != null ? channelFilter.getValue() : "All";

        // Filters narrow the list in sequence, and each stage builds a new immutable list, so
        // allHistorySales itself is never changed. When every filter is empty or "All", the full
        // list passes through as-is.
        List<Sale> filtered = allHistorySales;
        if (!saleTerm.isEmpty()) filtered = filtered.stream()
                .filter(s -> s.getSaleNumber() != null && s.getSaleNumber().toLowerCase().contains(saleTerm))
                .toList();
        if (!custTerm.isEmpty()) filtered = filtered.stream()
                .filter(s -> {
                    // Sales with no customer name match as "walk-in", so typing "walk" finds
                    // walk-in sales. This is a fixed string and may differ from the label
                    // walkinLabel() shows in exports.
                    String name = s.getCustomerName() != null ? s.getCustomerName().toLowerCase() : "walk-in";
                    return name.contains(custTerm);
                })
                .toList();
        if (payVal != null && !"All".equals(payVal))
            filtered = filtered.stream()
                    .filter(s -> payVal.equalsIgnoreCase(s.getPaymentMethod()))
                    .toList();
        // Payment Channel filter — only meaningful when Cash is selected
        if (chanVal != null && !"All".equals(chanVal) && "CASH".equalsIgnoreCase(payVal)) {
            filtered = filtered.stream()
                    .filter(s -> {
                        String ch = s.getPaymentChannel();
                        // A null or blank channel counts as "Cash", so selecting the Cash channel
                        // also matches sales with no channel recorded.
                        String effective = (ch == null || ch.isBlank()) ? "Cash" : ch;
                        return chanVal.equalsIgnoreCase(effective);
                    })
                    .toList();
        }
        if (statVal != null && !"All".equals(statVal))
            filtered = filtered.stream()
                    .filter(s -> {
                        String st = s.getStatus();
                        // Each status option maps to a stored status plus an extra test. "Partial
                        // Return" and "COMPLETED" split completed sales on a half-cent tolerance
                        // of the returned total, so a sale with a returned amount of 0.004 still
                        // counts as fully completed. "COMPLETED" only matches the upper-case
                        // option value; any unlisted option falls through to true and filters
                        // nothing.
                        return switch (statVal) {
                            case "Returned"       -> "RETURNED".equals(st);
                            case "Voided"         -> "VOIDED".equals(st);
                            case "Partial Return" -> "COMPLETED".equals(st) && s.getTotalReturned() > 0.005;
                            case "COMPLETED"      -> "COMPLETED".equals(st) && s.getTotalReturned() < 0.005;
                            case "Below Stock"    -> "COMPLETED".equals(st) && s.isSoldBelowStock();
                            case "Advance Sale"   -> "COMPLETED".equals(st) && s.isHasAdvanceItems();
                            default               -> true;
                        };
                    })
                    .toList();

        // Search results replace the table contents and turn off paging, because the result is no
        // longer a server page; the page buttons stay disabled until paging loads again.
        historyTable.getItems().setAll(filtered);
        lblPageInfo.setText("Search results");
        lblTotalRecords.setText(filtered.size() + " records");
        btnPrevPage.setDisable(true);
        btnNextPage.setDisable(true);
        refreshStats();
    }

    @FXML private void printSaleHistory() {
        if (historyTable.getItems().isEmpty()) { showInfo("No sales to print."); return; }
        // The HTML comes from a fresh query with the current filters, not from the table rows, so
        // in-memory search filters do not apply to the printout.
        String html = buildSalesHtml();
        // The WebView is created and used on the FX thread. It is kept off-screen and serves only
        // as a print renderer; printing waits until the content finishes loading, because printing
        // earlier would give a blank or partial page.
        Platform.runLater(() -> {
            WebView wv = new WebView();
            WebEngine we = wv.getEngine();
            we.loadContent(html);
            boolean[] done = {false};
            we.getLoadWorker().stateProperty().addListener((obs, old, val) -> {
                if (done[0]) return;
                // The done flag stops a second state change from printing twice. Loading null
                // afterwards releases the page content held by the WebView.
                if (val == Worker.State.FAILED) { done[0] = true; we.load(null); LOG.warning("WebView load failed for print"); return; }
                if (val == Worker.State.SUCCEEDED) {
                    done[0] = true;
                    PrinterJob job = PrinterJob.createPrinterJob();
                    Stage owner = (Stage) historyTable.getScene().getWindow();
                    // A null job means no printer is available, and a cancelled dialog skips
                    // printing; in both cases the page is still unloaded.
                    if (job != null && job.showPrintDialog(owner)) { we.print(job); job.endJob(); }
                    we.load(null);
                }
            });
        });
    }

    @FXML private void exportPdf() {
        if (!SessionManager.getInstance().hasPermission("feature.export_sales")) {
            new Alert(Alert.AlertType.WARNING,
                "You do not have permission to export data.").showAndWait();
            return;
        }
        if (historyTable.getItems().isEmpty()) { showInfo("No sales to export."); return; }
        // A date picker left unset becomes the literal "all". That value is used in the file name
        // and subtitle, and it is replaced by the stored history range when querying.
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "all";
        String to   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : "all";
        String dateCol   = getHistoryDateColumn();
        int    catId     = getSelectedCategoryId();
        int    prodId    = getSelectedProductId();
        String custType  = getSelectedCustType();

        // Fetch all matching records
        List<Sale> allFiltered = saleService.findFilteredAll
            (from.equals("all") ? historyFrom : from,
             to.equals("all")   ? historyTo   : to,
             catId, prodId, custType, dateCol, effectiveServedBy());

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Sales Report as PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fc.setInitialFileName("Sales_" + from + "_to_" + to + ".pdf");
        Stage owner = (Stage) historyTable.getScene().getWindow();
        File file = fc.showSaveDialog(owner);
        // Cancelling the save dialog ends the export silently.
        if (file == null) return;

        AppConfig cfg = AppConfig.getInstance();
        double total = allFiltered.stream().mapToDouble(Sale::getGrandTotal).sum();
        double paid  = allFiltered.stream().mapToDouble(Sale::getAmountPaid).sum();

        PdfTableExporter pdf = new PdfTableExporter()
            .shopHeader(cfg.getShopName(), cfg.get("shop.address", ""), cfg.get("shop.phone", ""))
            .title("Sales Report")
            .subtitle("Period: " + from + " to " + to + " | " + allFiltered.size() + " records");
        pdf.addStatRow("Total Sales", CurrencyUtil.format(total),
                       "Total Paid",  CurrencyUtil.format(paid));
        pdf.addStatRow("Records", String.valueOf(allFiltered.size()),
                       "Avg Sale", CurrencyUtil.format(allFiltered.isEmpty() ? 0 : total / allFiltered.size()));
        pdf.beginSection("Sales",
            new String[]{"Sale #","Date","Customer","Total","Paid","Payment","Channel","Status"},
            new float[]{75, 62, 110, 55, 55, 48, 60, 60});
        for (Sale s : allFiltered) {
            pdf.addRow(s.getSaleNumber(),
                       s.getEffectiveDate() != null ? s.getEffectiveDate() : "",
                       s.getCustomerName() != null ? s.getCustomerName() : walkinLabel(),
                       CurrencyUtil.format(s.getGrandTotal()),
                       CurrencyUtil.format(s.getAmountPaid()),
                       s.getPaymentMethod(),
                       s.getPaymentChannel() != null ? s.getPaymentChannel() : "Cash",
                       s.getStatus());
        }
        // The file is written in the background. The success and error callbacks report the
        // result, so this method returns before the file exists.
        pdf.exportAsync(file,
            () -> showInfo("PDF saved: " + file.getName() + " (" + allFiltered.size() + " records)"),
            err -> showAlert("PDF export failed: " + err));
    }

    @FXML private void exportExcel() {
        if (!SessionManager.getInstance().hasPermission("feature.export_sales")) {
            new Alert(Alert.AlertType.WARNING,
                "You do not have permission to export data.").showAndWait();
            return;
        }
        if (historyTable.getItems().isEmpty()) { showInfo("No sales to export."); return; }
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "all";
        String to   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : "all";
        String dateCol   = getHistoryDateColumn();
        int    catId     = getSelectedCategoryId();
        int    prodId    = getSelectedProductId();
        String custType  = getSelectedCustType();

        // Fetch all matching records
        List<Sale> allFiltered = saleService.findFilteredAll
            (from.equals("all") ? historyFrom : from,
             to.equals("all")   ? historyTo   : to,
             catId, prodId, custType, dateCol, effectiveServedBy());

        FileChooser fc = new FileChooser();
        fc.setTitle("Save Sales as Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
        fc.setInitialFileName("Sales_" + from + "_to_" + to + ".xlsx");
        Stage owner = (Stage) historyTable.getScene().getWindow();
        File file = fc.showSaveDialog(owner);
        if (file == null) return;

        try (Workbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Sales");
            CellStyle hdrStyle = wb.createCellStyle();
            Font hdrFont = wb.createFont();
            hdrFont.setBold(true); hdrFont.setColor(IndexedColors.WHITE.getIndex());
            hdrStyle.setFont(hdrFont);
            hdrStyle.setFillForegroundColor(IndexedColors.DARK_GREEN.getIndex());
            hdrStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            // Header order sets the cell indexes 0 to 10 used below; adding or moving a column
            // means changing both places.
            String[] headers = {"Sale #","Date","Customer","Qty","Unit","Total","Paid","Payment","Channel","Channel Detail","Status"};
            Row hdr = sheet.createRow(0);
            for (int i=0; i<headers.length; i++) {
                Cell c = hdr.createCell(i); c.setCellValue(headers[i]); c.setCellStyle(hdrStyle);
            }

            // Row 0 holds the headers, so data starts at row 1, and the totals row lands right
            // after the last sale.
            int row=1; double grandTotal=0;
            for (Sale s : allFiltered) {
                Row r = sheet.createRow(row++);
                r.createCell(0).setCellValue(s.getSaleNumber());
                r.createCell(1).setCellValue(s.getSaleDate() != null ? s.getSaleDate().toString() : "");
                r.createCell(2).setCellValue(s.getCustomerName() != null ? s.getCustomerName() : walkinLabel());
                r.createCell(3).setCellValue(s.getTotalQty());
                r.createCell(4).setCellValue(s.getUnitsSummary() != null ? s.getUnitsSummary() : "");
                r.createCell(5).setCellValue(s.getGrandTotal());
                r.createCell(6).setCellValue(s.getAmountPaid());
                r.createCell(7).setCellValue(s.getPaymentMethod());
                r.createCell(8).setCellValue(s.getPaymentChannel() != null ? s.getPaymentChannel() : "Cash");
                r.createCell(9).setCellValue(s.getPaymentChannelDetail() != null ? s.getPaymentChannelDetail() : "");
                r.createCell(10).setCellValue(s.getStatus());
                grandTotal += s.getGrandTotal();
            }
            // Totals row
            Row sum = sheet.createRow(row);
            Cell lbl = sum.createCell(4); lbl.setCellValue("TOTAL"); lbl.setCellStyle(hdrStyle);
            Cell tot = sum.createCell(5); tot.setCellValue(grandTotal); tot.setCellStyle(hdrStyle);

            // Columns are auto-sized after every row is written, so the widths fit the data.
            for (int i=0; i<headers.length; i++) sheet.autoSizeColumn(i);
            // The file is written only after the workbook is complete. An error at any step goes
            // to the catch block, which means a failed write can leave a partial file on disk.
            try (FileOutputStream fos = new FileOutputStream(file)) { wb.write(fos); }
            showInfo("Excel saved: " + file.getName());
        } catch (Exception e) {
            LOG.warning("Excel export error: " + e.getMessage());
            showAlert("Export failed: " + e.getMessage());
        }
    }

    private String buildSalesHtml() {
        AppConfig cfg = AppConfig.getInstance();
        // Unset dates become empty strings here, not "all". An empty value both selects the stored
        // history range and hides the period line when both dates are unset.
        String from = DateTimePickerHelper.getDate(fromDate) != null ? fromDate.getValue().toString() : "";
        String to   = DateTimePickerHelper.getDate(toDate)   != null ? toDate.getValue().toString()   : "";
        // Apply same filters as the displayed table
        String dateCol  = getHistoryDateColumn();
        int    catId    = getSelectedCategoryId();
        int    prodId   = getSelectedProductId();
        String custType = getSelectedCustType();
        List<Sale> items = saleService.findFilteredAll
            (from.isEmpty() ? historyFrom : from,
             to.isEmpty()   ? historyTo   : to,
             catId, prodId, custType, dateCol, effectiveServedBy());
        double total = items.stream().mapToDouble(Sale::getGrandTotal).sum();
        double paid  = items.stream().mapToDouble(Sale::getAmountPaid).sum();
        long   count = items.size();

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><style>");
        sb.append("body{font-family:Arial,Helvetica,sans-serif;font-size:12px;margin:12px;color:#000;}");
        sb.append(".header{text-align:center;border-bottom:3px solid #000;padding-bottom:10px;margin-bottom:12px;}");
        sb.append(".shop-name{font-size:20px;font-weight:bold;color:#000;letter-spacing:1px;}");
        sb.append(".shop-info{font-size:10px;color:#333;margin-top:2px;}");
        sb.append(".report-title{font-size:15px;font-weight:bold;color:#000;margin-top:6px;text-transform:uppercase;letter-spacing:2px;}");
        sb.append(".period{font-size:11px;color:#333;margin-top:2px;}");
        sb.append(".summary{display:flex;gap:10px;margin:12px 0;}");
        sb.append(".sum-card{flex:1;text-align:center;padding:10px 6px;border:2px solid #000;border-radius:4px;}");
        sb.append(".sum-val{font-size:18px;font-weight:bold;color:#000;}");
        sb.append(".sum-lbl{font-size:9px;font-weight:bold;color:#333;text-transform:uppercase;letter-spacing:1px;margin-top:2px;}");
        sb.append("table{width:100%;border-collapse:collapse;margin-top:10px;border:2px solid #000;}");
        sb.append("th{background:#000;color:#fff;padding:7px 5px;text-align:left;font-size:11px;font-weight:bold;border:1px solid #000;}");
        sb.append("td{padding:5px;border:1px solid #999;font-size:11px;color:#000;}");
        sb.append("tr:nth-child(even){background:#e8e8e8;}");
        sb.append("tr:nth-child(odd){background:#fff;}");
        sb.append(".td-right{text-align:right;font-weight:bold;}");
        sb.append(".badge{display:inline-block;padding:1px 6px;border-radius:3px;font-size:10px;font-weight:bold;}");
        sb.append(".badge-cash{background:#000;color:#fff;}");
        sb.append(".badge-credit{background:#fff;color:#000;border:2px solid #000;}");
        sb.append(".badge-partial{background:#888;color:#fff;}");
        sb.append(".badge-voided{background:#fff;color:#000;border:2px dashed #000;text-decoration:line-through;}");
        sb.append(".total-row{background:#000 !important;color:#fff;font-weight:bold;}");
        sb.append(".total-row td{border:1px solid #000;color:#fff;font-weight:bold;}");
        sb.append(".footer{text-align:center;border-top:2px solid #000;margin-top:14px;padding-top:8px;font-size:9px;color:#333;}");
        sb.append("</style></head><body>");

        // Header
        sb.append("<div class='header'>");
        // Shop details, sale numbers, customer names, methods, channels and statuses pass through
        // LedgerHelper.esc before being written into HTML. Dates and formatted amounts are
        // appended as they are.
        sb.append("<div class='shop-name'>").append(LedgerHelper.esc(cfg.getShopName())).append("</div>");
        sb.append("<div class='shop-info'>").append(LedgerHelper.esc(cfg.getShopAddress())).append(" &bull; ")
          .append(LedgerHelper.esc(cfg.getShopPhone())).append("</div>");
        sb.append("<div class='report-title'>Sales Report</div>");
        if (!from.isEmpty() || !to.isEmpty())
            sb.append("<div class='period'>Period: ").append(from).append(" to ").append(to).append("</div>");
        sb.append("</div>");

        // Summary cards
        sb.append("<div class='summary'>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(count).append("</div><div class='sum-lbl'>Total Sales</div></div>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(total)).append("</div><div class='sum-lbl'>Total Sale</div></div>");
        sb.append("<div class='sum-card'><div class='sum-val'>").append(CurrencyUtil.format(paid)).append("</div><div class='sum-lbl'>Collected</div></div>");
        sb.append("</div>");

        // Table
        sb.append("<table><thead><tr>");
        sb.append("<th>#</th><th>Sale #</th><th>Date</th><th>Customer</th>");
        sb.append("<th style='text-align:right'>Total</th><th style='text-align:right'>Paid</th>");
        sb.append("<th>Payment</th><th>Channel</th><th>Status</th>");
        sb.append("</tr></thead><tbody>");

        int idx = 1;
        for (Sale s : items) {
            String method = s.getPaymentMethod() != null ? s.getPaymentMethod() : "";
            String status = s.getStatus() != null ? s.getStatus() : "";
            // Returned sales get the same struck-through voided badge as voided sales, whatever
            // their payment method.
            boolean voided = "VOIDED".equals(status) || "RETURNED".equals(status);
            // The badge class is added after the base "badge" class, so an unknown method gets
            // only the base style.
            String badgeClass = voided ? "badge-voided" : switch (method) {
                case "CASH"    -> "badge-cash";
                case "CREDIT"  -> "badge-credit";
                case "PARTIAL" -> "badge-partial";
                default        -> "badge";
            };
            sb.append("<tr>");
            sb.append("<td>").append(idx++).append("</td>");
            sb.append("<td><b>").append(LedgerHelper.esc(s.getSaleNumber())).append("</b></td>");
            sb.append("<td>").append(s.getSaleDate() != null ? s.getSaleDate().toString() : "").append("</td>");
            sb.append("<td>").append(LedgerHelper.esc(s.getCustomerName() != null ? s.getCustomerName() : walkinLabel())).append("</td>");
            sb.append("<td class='td-right'>").append(CurrencyUtil.format(s.getGrandTotal())).append("</td>");
            sb.append("<td class='td-right'>").append(CurrencyUtil.format(s.getAmountPaid())).append("</td>");
            sb.append("<td><span class='badge ").append(badgeClass).append("'>")
              .append(LedgerHelper.esc(method)).append("</span></td>");
            sb.append("<td>").append(LedgerHelper.esc(s.getPaymentChannel() != null ? s.getPaymentChannel() : "Cash")).append("</td>");
            sb.append("<td>").append(voided ? "<s>" + LedgerHelper.esc(status) + "</s>" : LedgerHelper.esc(status)).append("</td>");
            sb.append("</tr>");
        }
        // Totals row
        sb.append("<tr class='total-row'>");
        // The label spans the four leading columns (#, Sale #, Date, Customer), so the totals sit
        // under Total and Paid; the last three columns are filled with one empty cell.
        sb.append("<td colspan='4' style='text-align:right;'>TOTAL (").append(count).append(" sales)</td>");
        sb.append("<td class='td-right'>").append(CurrencyUtil.format(total)).append("</td>");
        sb.append("<td class='td-right'>").append(CurrencyUtil.format(paid)).append("</td>");
        sb.append("<td colspan='3'></td>");
        sb.append("</tr>");
        sb.append("</tbody></table>");

        sb.append("<div class='footer'>BillKaro By Example Soft &bull; WA: +00 000 0000000 &bull; Generated: ").append(LocalDate.now()).append("</div>");
        sb.append("</body></html>");
        return sb.toString();
    }
}
