/*
 * Turns an assistant reply into a report file. parse cuts the JSON object out of the reply and
 * normalises it into a Report, padding headers and defaulting the title. generateFromJson checks
 * the format first and parses second, so a bad request fails before any folder or file is made. It
 * then builds a file name from the cleaned title and a timestamp and hands the Report to the PDF
 * exporter or the POI workbook writer. Opening the finished file is best effort; the path is
 * returned either way.
 */
package com.bralaria.pos.ai;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.util.PdfTableExporter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a report the AI assistant returned as JSON to a PDF or Excel file.
 *
 * <p>The assistant is asked (see AiChatController) for
 * {@code {"title":"…", "columns":["…"], "rows":[["…"]], "summary":"…"}}. Text around the JSON
 * object, such as a Markdown code fence, is ignored. Files go to the {@code reports} folder in the
 * app-data directory and are opened with the system viewer where there is a desktop.</p>
 */
public final class AiReportGenerator {

    private static final Logger LOG = Logger.getLogger(AiReportGenerator.class.getName());
    /**
     * FILE_TS has no separators that file systems reject and goes into file names; SHOWN_TS is the
     * readable form used in the PDF subtitle.
     */
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final DateTimeFormatter SHOWN_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Characters per summary line in the PDF, which draws each line without wrapping. */
    private static final int PDF_LINE_CHARS = 120;

    private AiReportGenerator() { }

    /** A parsed report: title, column names, rows of cell text and a summary. */
    record Report(String title, List<String> columns, List<List<String>> rows, String summary) { }

    /**
     * Writes the report in {@code jsonResponse} as {@code format} ("PDF" or "Excel").
     *
     * @return the written file
     * @throws IllegalArgumentException if the format is unknown or the response holds no report
     * @throws IOException if the file cannot be written
     */
    public static File generateFromJson(String format, String jsonResponse) throws IOException {
        boolean pdf = "PDF".equalsIgnoreCase(format);
        if (!pdf && !"Excel".equalsIgnoreCase(format)) {
            throw new IllegalArgumentException("Unknown report format: " + format);
        }
        Report report = parse(jsonResponse);

        Path dir = AppConfig.getInstance().getAppDataPath().resolve("reports");
        // Does nothing when the folder already exists.
        Files.createDirectories(dir);
        // A title such as "Top 5 items!" gives "AI_Top_5_items_" followed by the timestamp.
        String base = "AI_" + fileSafe(report.title()) + "_" + LocalDateTime.now().format(FILE_TS);
        File file = dir.resolve(base + (pdf ? ".pdf" : ".xlsx")).toFile();

        if (pdf) writePdf(report, file);
        else writeExcel(report, file);
        LOG.info("AI report written: " + file);
        // Runs after the file is complete. A viewer that cannot open it does not fail the call.
        openWithSystemViewer(file);
        return file;
    }

    /** Reads the report JSON out of the assistant's reply. */
    static Report parse(String response) {
        if (response == null) throw new IllegalArgumentException("The AI returned no report");
        // Taking the first '{' and the last '}' keeps nested objects whole and skips a fence
        // around the JSON. For example, "```json {…} ```" yields just "{…}".
        int start = response.indexOf('{');
        int end = response.lastIndexOf('}');
        if (start < 0 || end <= start) {
            throw new IllegalArgumentException("The AI reply holds no report data");
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(response.substring(start, end + 1)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The AI reply is not valid report JSON", e);
        }

        List<String> columns = new ArrayList<>();
        // A missing or non-array "columns" is treated as no headers, not as an error.
        JsonArray cols = root.has("columns") && root.get("columns").isJsonArray()
            ? root.getAsJsonArray("columns") : new JsonArray();
        for (JsonElement c : cols) columns.add(text(c));

        List<List<String>> rows = new ArrayList<>();
        JsonArray rs = root.has("rows") && root.get("rows").isJsonArray()
            ? root.getAsJsonArray("rows") : new JsonArray();
        int width = columns.size();
        for (JsonElement r : rs) {
            List<String> row = new ArrayList<>();
            if (r.isJsonArray()) {
                for (JsonElement cell : r.getAsJsonArray()) row.add(text(cell));
            } else {
                // A bare value in "rows" becomes a one-cell row.
                row.add(text(r));
            }
            // width ends as the widest row or the header count, whichever is larger. With two
            // headers and a three-cell row, width is 3 and "Column 3" is added below.
            width = Math.max(width, row.size());
            rows.add(row);
        }
        // Reached only when there are no headers and every row is absent or empty.
        if (width == 0) throw new IllegalArgumentException("The AI report has no columns or rows");
        // Rows wider than the header get numbered extra columns, so no value is dropped.
        for (int i = columns.size(); i < width; i++) columns.add("Column " + (i + 1));

        // A non-string title or summary comes back as its JSON text, and JSON null as "".
        String title = root.has("title") ? text(root.get("title")) : "";
        if (title.isBlank()) title = "AI Report";
        String summary = root.has("summary") ? text(root.get("summary")) : "";
        return new Report(title, columns, rows, summary);
    }

    private static void writePdf(Report report, File file) throws IOException {
        AppConfig cfg = AppConfig.getInstance();
        PdfTableExporter pdf = new PdfTableExporter()
            .shopHeader(cfg.getShopName(), cfg.getShopAddress(), cfg.getShopPhone())
            .title(report.title())
            .subtitle("Generated by the AI assistant on " + LocalDateTime.now().format(SHOWN_TS));
        // The summary is pre-split into lines of at most PDF_LINE_CHARS characters. The only
        // exception is a single word longer than that, which stays on its own line.
        if (!report.summary().isBlank()) pdf.summary(wrap(report.summary(), PDF_LINE_CHARS));
        pdf.columns(report.columns().toArray(new String[0]));
        for (List<String> row : report.rows()) pdf.addRow(row.toArray(new String[0]));
        pdf.export(file);
    }

    private static void writeExcel(Report report, File file) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Report");
            Font bold = wb.createFont();
            bold.setBold(true);
            CellStyle boldStyle = wb.createCellStyle();
            boldStyle.setFont(bold);

            int r = 0;
            // Sheet layout is title, optional summary, one blank row, then the header. The header
            // lands on row 3 with a summary and on row 2 without.
            Cell titleCell = sheet.createRow(r++).createCell(0);
            titleCell.setCellValue(report.title());
            titleCell.setCellStyle(boldStyle);
            if (!report.summary().isBlank()) {
                sheet.createRow(r++).createCell(0).setCellValue(report.summary());
            }
            r++;

            Row header = sheet.createRow(r++);
            for (int i = 0; i < report.columns().size(); i++) {
                Cell c = header.createCell(i);
                c.setCellValue(report.columns().get(i));
                c.setCellStyle(boldStyle);
            }
            for (List<String> values : report.rows()) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < values.size(); i++) {
                    String v = values.get(i);
                    // Values that match asNumber are stored as numeric cells. All other values,
                    // including blanks, stay as text.
                    Double number = asNumber(v);
                    if (number != null) row.createCell(i).setCellValue(number);
                    else row.createCell(i).setCellValue(v);
                }
            }
            // columns.size() equals the widest row after parse, so every filled column is sized.
            for (int i = 0; i < report.columns().size(); i++) sheet.autoSizeColumn(i);

            // The stream closes before the workbook, which closes when the outer try ends.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                wb.write(out);
            }
        }
    }

    /** Plain numbers become numeric cells so they can be summed; "0300…" phone numbers stay text. */
    private static Double asNumber(String v) {
        // Accepts an optional minus sign, digits with no leading zero unless the whole part is 0,
        // and an optional decimal part. So "12.50" becomes 12.5, while "0300…", "1,200", "+5" and
        // "1e3" stay text.
        if (v == null || !v.matches("-?(0|[1-9]\\d*)(\\.\\d+)?")) return null;
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        // Strings come back unquoted and numbers as their text. Arrays and objects come back as
        // compact JSON.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String[] wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        // Each line break starts a new paragraph. A blank paragraph adds no line, because
        // splitting it yields one empty word.
        for (String para : text.split("\\R")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.trim().split("\\s+")) {
                // Flushes when a space plus the word would pass the width. At width 10, "aaaa bbbb
                // cccc" gives "aaaa bbbb" (9 characters), then "cccc", since 9 + 1 + 4 = 14.
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            if (line.length() > 0) lines.add(line.toString());
        }
        return lines.toArray(new String[0]);
    }

    private static String fileSafe(String title) {
        // Each run of characters outside A–Z, a–z and 0–9 becomes one underscore, and edge
        // underscores are cut. For example, " Sales / Stock!" becomes "Sales_Stock". A title in
        // Urdu script reduces to nothing and falls back to "Report".
        String s = title.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (s.isEmpty()) s = "Report";
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    private static void openWithSystemViewer(File file) {
        // The headless check comes first, so Desktop is never touched where no display exists.
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            return;
        }
        try {
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            // Logged only at FINE level, since the report is already saved and its path is
            // returned.
            LOG.fine("Could not open report " + file + ": " + e.getMessage());
        }
    }
}
