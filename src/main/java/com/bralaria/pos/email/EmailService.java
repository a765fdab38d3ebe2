package com.bralaria.pos.email;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.consent.ConsentManager;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.SaleDao;
import com.bralaria.pos.dao.SaleStats;
import com.bralaria.pos.dao.StockAlertDao;
import com.bralaria.pos.i18n.I18n;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.service.ReportService;
import com.bralaria.pos.util.CurrencyUtil;
import com.bralaria.pos.util.QtyUtil;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.SentDateTerm;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.util.MailConnectException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Outgoing mail of the shop: the scheduled daily, weekly and monthly reports, the low-stock
 * alerts, the test and password-reset mails, and the clean-up of the mailbox's Sent folder and of
 * the local offline queue.
 *
 * <p>Where the settings live: the SMTP account ({@code email_smtp_host}, {@code email_smtp_port},
 * {@code email_username}, encrypted {@code email_password}), the recipient, the report switches,
 * {@code email_daily_time}, {@code email.report.language} and the retention settings are in
 * AppConfig; {@code email_cc}, {@code stock_alert_to} and {@code stock_alert_cc} are in the
 * DatabaseManager settings table. Database resets and shop imports keep copies of all of these
 * keys in the settings table, so each key is read from the store that writes it first and from
 * the other one as a fallback.
 *
 * <p>SMTP settings brought from the portal by {@link EmailConfigSyncService}
 * ({@code portal_email_*}) win over the local ones while the portal marks them active.
 *
 * <p>Scheduled mail that cannot reach the server is written as an .eml file to
 * {@code mail-queue} in the app data folder and sent on the next pass of the scheduler. Mail sent
 * on request (test, password reset, forced stock check) is never queued: its failure is reported
 * to the caller.
 */
public class EmailService {

    private static final Logger LOG = Logger.getLogger(EmailService.class.getName());

    /** X-Mailer of every mail sent here; the Sent-folder clean-up deletes only mail carrying it. */
    private static final String MAILER = "BillKaro";
    private static final String QUEUE_DIR = "mail-queue";
    private static final long   PASS_INTERVAL_SEC = 60;
    private static final int    CONNECT_TIMEOUT_MS = 15_000;
    private static final int    IO_TIMEOUT_MS      = 30_000;
    private static final int    PROBE_TIMEOUT_MS   = 3_000;

    // Settings-table keys that remember what was already done, so a pass never repeats it.
    private static final String K_LAST_DAILY   = "email_last_daily_sent";
    private static final String K_LAST_WEEKLY  = "email_last_weekly_sent";
    private static final String K_LAST_MONTHLY = "email_last_monthly_sent";
    private static final String K_LAST_CLEANUP = "email_last_cleanup";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy");

    private static EmailService instance;

    private final ReportService  reports = new ReportService();
    private final SaleDao        saleDao = new SaleDao();
    private final StockAlertDao  alertDao = new StockAlertDao();

    private ScheduledExecutorService scheduler;

    private EmailService() {}

    public static synchronized EmailService getInstance() {
        // Lazy creation under the class lock, so concurrent first calls share one instance and one
        // scheduler.
        if (instance == null) instance = new EmailService();
        return instance;
    }

    /** Effective SMTP account. */
    private record Smtp(String host, int port, String user, String password, boolean startTls) {}

    // ═════════════════════════════════════════════════════════════════
    // Scheduler
    // ═════════════════════════════════════════════════════════════════

    /**
     * Starts the background pass that runs every minute: it sends the offline queue, the reports
     * that are due and the stock alerts, and runs the automatic Sent-folder clean-up. Calling it
     * again while running does nothing.
     */
    public synchronized void startScheduler() {
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "email-scheduler");
            // A daemon thread, so the scheduler never keeps the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, so passes never overlap; a slow SMTP server only pushes the next pass back.
        // The first pass runs one interval after start.
        scheduler.scheduleWithFixedDelay(this::safePass, PASS_INTERVAL_SEC, PASS_INTERVAL_SEC, TimeUnit.SECONDS);
        LOG.info("Email scheduler started (every " + PASS_INTERVAL_SEC + " s).");
    }

    public synchronized void stopScheduler() {
        if (scheduler == null) return;
        // Interrupts a running pass and waits at most two seconds. The field is cleared either
        // way, so startScheduler can build a new executor.
        scheduler.shutdownNow();
        try { scheduler.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        scheduler = null;
        LOG.info("Email scheduler stopped.");
    }

    private void safePass() {
        // An exception escaping a scheduled task would cancel every later run.
        try { runPass(LocalDateTime.now()); }
        catch (Exception e) { LOG.log(Level.WARNING, "Email pass failed", e); }
    }

    /**
     * One scheduler pass at {@code now}: the offline queue first, then the reports that are due,
     * the stock alerts not yet mailed today and, once a day, the automatic clean-up. Nothing runs
     * while SMTP is not configured.
     */
    void runPass(LocalDateTime now) {
        // Without SMTP even the offline queue waits. Its files stay untouched until an account is
        // configured.
        if (!isSmtpConfigured()) return;
        // The queue goes first, so mail held back from earlier passes leaves before this pass's
        // new mail.
        flushQueue();
        LocalDate today = now.toLocalDate();
        sendDueReports(now);
        // Automatic alerts follow the master email switch; the rules' own active flags and the
        // stock_alert_* recipients decide what is sent and to whom.
        if (isOn("email_enabled")) checkStockAlerts(false);
        autoCleanup(today);
    }

    // ═════════════════════════════════════════════════════════════════
    // SMTP settings
    // ═════════════════════════════════════════════════════════════════

    /** True while SMTP settings synced from the portal are active; they then win over the local ones. */
    public boolean isPortalManaged() {
        // Portal settings need both the active flag "1" and a non-blank host. A flag without a
        // host leaves the local settings in force.
        AppConfig cfg = AppConfig.getInstance();
        return "1".equals(cfg.get("portal_email_active", "0"))
                && !cfg.get("portal_email_smtp_host", "").isBlank();
    }

    /** True when the effective SMTP account has a host, a username and a password. */
    public boolean isSmtpConfigured() {
        Smtp s = smtp();
        return !s.host().isBlank() && !s.user().isBlank() && !s.password().isBlank();
    }

    private Smtp smtp() {
        AppConfig cfg = AppConfig.getInstance();
        if (isPortalManaged()) {
            // STARTTLS is on unless the portal value is exactly "0", so a missing or malformed
            // flag keeps it on.
            return new Smtp(cfg.get("portal_email_smtp_host", "").trim(),
                    port(cfg.get("portal_email_smtp_port", "587")),
                    cfg.get("portal_email_smtp_username", "").trim(),
                    cfg.getDecrypted("portal_email_smtp_password", ""),
                    !"0".equals(cfg.get("portal_email_use_starttls", "1").trim()));
        }
        // Local accounts always ask for STARTTLS; port 465 uses TLS from the start either way (see
        // session).
        return new Smtp(setting("email_smtp_host", ""), port(setting("email_smtp_port", "587")),
                setting("email_username", ""), cfg.getDecrypted("email_password", ""), true);
    }

    private static int port(String v) {
        // Any unparsable port, including an empty string, becomes 587.
        try { return Integer.parseInt(v.trim()); } catch (Exception e) { return 587; }
    }

    private Session session(Smtp s) {
        Properties p = new Properties();
        p.put("mail.transport.protocol", "smtp");
        p.put("mail.smtp.host", s.host());
        p.put("mail.smtp.port", String.valueOf(s.port()));
        p.put("mail.smtp.auth", "true");
        // 465 speaks TLS from the first byte; other ports upgrade with STARTTLS when offered.
        if (s.port() == 465) p.put("mail.smtp.ssl.enable", "true");
        else if (s.startTls()) p.put("mail.smtp.starttls.enable", "true");
        p.put("mail.smtp.connectiontimeout", String.valueOf(CONNECT_TIMEOUT_MS));
        p.put("mail.smtp.timeout", String.valueOf(IO_TIMEOUT_MS));
        p.put("mail.smtp.writetimeout", String.valueOf(IO_TIMEOUT_MS));
        return Session.getInstance(p);
    }

    /** AppConfig first, then the settings table; a blank value counts as unset. */
    private static String setting(String key, String def) {
        String v = AppConfig.getInstance().get(key, "");
        if (v.isBlank()) v = dbSetting(key);
        // The value is trimmed, and a blank in both stores returns def, which is not trimmed.
        return v == null || v.isBlank() ? def : v.trim();
    }

    /** The settings table first, then AppConfig. */
    private static String dbFirst(String key) {
        String v = dbSetting(key);
        if (v == null || v.isBlank()) v = AppConfig.getInstance().get(key, "");
        return v.trim();
    }

    private static String dbSetting(String key) {
        // getSetting already returns null on any SQL error; this also covers a database that was
        // never opened.
        try { return DatabaseManager.getInstance().getSetting(key); }
        catch (Exception e) { return null; }
    }

    private static boolean isOn(String key) {
        // Only the exact text "true" counts; "TRUE", "1" or "yes" leave the switch off.
        return "true".equals(setting(key, "false"));
    }

    // ═════════════════════════════════════════════════════════════════
    // Sending
    // ═════════════════════════════════════════════════════════════════

    /**
     * Sends one HTML mail to {@code to} at once, without CC and without queueing.
     *
     * @throws MessagingException when SMTP is not configured or the server refuses or cannot be
     *                            reached
     */
    public void sendDirectEmail(String to, String subject, String html) throws MessagingException {
        Smtp s = requireSmtp();
        send(s, compose(s, to, null, subject, html));
        LOG.info("Email sent to " + to + ": " + subject);
    }

    /**
     * Sends a test mail to {@code email_recipient} with {@code email_cc} in copy, at once.
     *
     * @throws MessagingException when SMTP or the recipient is not configured, or sending fails
     */
    public void sendTestDirect() throws MessagingException {
        Smtp s = requireSmtp();
        String to = setting("email_recipient", "");
        String shop = AppConfig.getInstance().getShopName();
        String html = "<div style='font-family:Arial,sans-serif;padding:20px;'>"
                + "<h2>" + esc(shop) + " — Test Email</h2>"
                + "<p>Email delivery from " + esc(AppConfig.getInstance().getAppName()) + " works.</p>"
                + "<p style='color:#888;font-size:12px;'>Sent " + esc(LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm"))) + " through " + esc(s.host())
                + (isPortalManaged() ? " (portal-managed)" : "") + "</p></div>";
        send(s, compose(s, to, dbFirst("email_cc"), shop + " — Test Email", html));
        LOG.info("Test email sent to " + to);
    }

    private Smtp requireSmtp() throws MessagingException {
        if (!isSmtpConfigured()) throw new MessagingException("SMTP not configured");
        return smtp();
    }

    private MimeMessage compose(Smtp s, String to, String cc, String subject, String html)
            throws MessagingException {
        // Checked before building the message, so a missing recipient fails the same way whether
        // the mail is sent or queued.
        if (to == null || to.isBlank()) throw new MessagingException("No recipient configured");
        MimeMessage m = new MimeMessage(session(s));
        m.setFrom(from(s));
        m.setRecipients(Message.RecipientType.TO, addresses(to));
        if (cc != null && !cc.isBlank()) m.setRecipients(Message.RecipientType.CC, addresses(cc));
        m.setSubject(subject, "UTF-8");
        m.setContent(html, "text/html; charset=UTF-8");
        m.setSentDate(new Date());
        // cleanupSentFolder deletes only mail carrying this header, so mail built without it is
        // never cleaned up.
        m.setHeader("X-Mailer", MAILER);
        return m;
    }

    /** Recipient lists may be separated by commas or semicolons. */
    private static Address[] addresses(String list) throws MessagingException {
        // Non-strict parsing, so "a@x; b@x" yields two addresses.
        return InternetAddress.parse(list.replace(';', ','), false);
    }

    private static InternetAddress from(Smtp s) throws MessagingException {
        // The SMTP login is normally the mailbox address; otherwise the shop's address is used.
        String addr = s.user().contains("@") ? s.user() : AppConfig.getInstance().getShopEmail();
        try {
            return new InternetAddress(addr, AppConfig.getInstance().getShopName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new InternetAddress(addr);
        }
    }

    private static void send(Smtp s, MimeMessage m) throws MessagingException {
        Transport.send(m, s.user(), s.password());
    }

    /**
     * Sends scheduled mail; when the server cannot be reached it goes to the offline queue.
     * True when the mail was sent or queued.
     */
    private boolean sendOrQueue(Smtp s, MimeMessage m) {
        try {
            send(s, m);
            return true;
        } catch (MessagingException e) {
            if (unreachable(e)) return queue(m);
            LOG.warning("Scheduled email failed: " + e.getMessage());
            return false;
        }
    }

    /** True when the failure is that the server could not be reached at all. */
    static boolean unreachable(Throwable e) {
        // Follows the cause chain until it ends. A cause that points back to itself ends the walk,
        // so the loop cannot spin forever on such an exception.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof MailConnectException || t instanceof ConnectException
                    || t instanceof UnknownHostException || t instanceof NoRouteToHostException
                    || t instanceof SocketTimeoutException) return true;
        }
        return false;
    }

    // ═════════════════════════════════════════════════════════════════
    // Offline queue
    // ═════════════════════════════════════════════════════════════════

    private static Path queueDir() {
        return AppConfig.getInstance().getAppDataPath().resolve(QUEUE_DIR);
    }

    private boolean queue(MimeMessage m) {
        try {
            Path dir = queueDir();
            Files.createDirectories(dir);
            // The millisecond prefix keeps the files in sending order; written under a temporary
            // name first so a pass never picks up half a file.
            String name = System.currentTimeMillis() + "-" + UUID.randomUUID();
            Path tmp = dir.resolve(name + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) { m.writeTo(out); }
            // The rename gives the file its .eml ending only after it is fully written. A pass
            // that lists the folder meanwhile sees either nothing or the whole mail.
            Files.move(tmp, dir.resolve(name + ".eml"), StandardCopyOption.ATOMIC_MOVE);
            LOG.info("Mail server unreachable — email queued: " + m.getSubject());
            return true;
        } catch (IOException | MessagingException e) {
            LOG.warning("Could not queue email: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends the queued mails, oldest first, and deletes each one sent. Stops at the first one the
     * server cannot take for want of a connection; a mail refused for another reason is renamed
     * to .failed and no longer retried.
     */
    private void flushQueue() {
        Path dir = queueDir();
        if (!Files.isDirectory(dir)) return;
        List<Path> files;
        try (Stream<Path> st = Files.list(dir)) {
            // Names sort as text, so the millisecond prefix gives oldest-first order only while
            // every prefix has the same number of digits. Files without the .eml ending, such as
            // .tmp and .failed, are never sent.
            files = st.filter(p -> p.getFileName().toString().endsWith(".eml")).sorted().toList();
        } catch (IOException e) {
            LOG.warning("Cannot read email queue: " + e.getMessage());
            return;
        }
        if (files.isEmpty()) return;
        Smtp s = smtp();
        Session session = session(s);
        for (Path f : files) {
            try {
                MimeMessage m;
                try (InputStream in = Files.newInputStream(f)) { m = new MimeMessage(session, in); }
                try {
                    send(s, m);
                    // Deleted only after a successful send. If the delete itself fails, the file
                    // stays and the mail goes out again on the next pass.
                    Files.delete(f);
                    LOG.info("Queued email sent: " + m.getSubject());
                } catch (MessagingException e) {
                    // Returns rather than continues: once the server is unreachable, the later
                    // files would fail the same way. They stay in place as .eml files and keep
                    // their order for the next pass.
                    if (unreachable(e)) return;   // still offline: the next pass tries again
                    LOG.warning("Queued email refused, set aside: " + f.getFileName() + " — " + e.getMessage());
                    // The .failed suffix takes the file out of the .eml filter above, so it is
                    // never retried. It is still counted by cleanupLocalQueue, which deletes it
                    // once it is old enough.
                    Files.move(f, f.resolveSibling(f.getFileName() + ".failed"), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException | MessagingException e) {
                // A file that cannot be read or parsed is skipped but keeps its .eml name, so
                // every later pass tries it again.
                LOG.warning("Cannot process queued email " + f.getFileName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Deletes queued mail (waiting or set aside) older than {@code days} days from the local
     * queue. Returns the number of files removed.
     */
    public int cleanupLocalQueue(int days) {
        Path dir = queueDir();
        // Zero or negative days delete nothing. Otherwise every regular file counts, including
        // leftover .tmp files and .failed ones.
        if (days <= 0 || !Files.isDirectory(dir)) return 0;
        // An exact instant days back, unlike the Sent-folder clean-up, which starts at local
        // midnight.
        Instant cutoff = Instant.now().minus(days, ChronoUnit.DAYS);
        int removed = 0;
        try (Stream<Path> st = Files.list(dir)) {
            for (Path f : st.filter(Files::isRegularFile).toList()) {
                try {
                    if (Files.getLastModifiedTime(f).toInstant().isBefore(cutoff)) {
                        Files.delete(f);
                        removed++;
                    }
                } catch (IOException e) {
                    LOG.warning("Cannot delete queued email " + f.getFileName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            LOG.warning("Cannot read email queue: " + e.getMessage());
        }
        return removed;
    }

    // ═════════════════════════════════════════════════════════════════
    // Reports
    // ═════════════════════════════════════════════════════════════════

    /**
     * Sends the reports due at {@code now}: when email and report consent are on and the daily
     * time has passed, the daily report (today), the weekly one on Sundays (Monday to Sunday) and
     * the monthly one on the month's last day (the whole month), each once.
     */
    private void sendDueReports(LocalDateTime now) {
        if (!isOn("email_enabled") || !ConsentManager.getInstance().canSendEmailReports()) return;
        String to = setting("email_recipient", "");
        // Weekly and monthly reports also wait for the daily time. With no recipient, no report is
        // sent and nothing is recorded.
        if (to.isBlank() || now.toLocalTime().isBefore(dailyTime())) return;
        LocalDate today = now.toLocalDate();
        // Both sides are ISO dates (yyyy-MM-dd), so a plain string compare means "already sent
        // today".
        if (isOn("email_daily_enabled") && !today.toString().equals(dbSetting(K_LAST_DAILY))) {
            // The day is recorded only when the report was sent or queued. A failed report is
            // tried again on every pass until it succeeds or the day ends.
            if (sendReport("Daily Report", today, today, to))
                DatabaseManager.getInstance().setSetting(K_LAST_DAILY, today.toString());
        }
        if (isOn("email_weekly_enabled") && today.getDayOfWeek() == DayOfWeek.SUNDAY
                && !today.toString().equals(dbSetting(K_LAST_WEEKLY))) {
            // The pass runs only on a Sunday, so six days back is the Monday of the same week,
            // giving seven days in all.
            if (sendReport("Weekly Report", today.minusDays(6), today, to))
                DatabaseManager.getInstance().setSetting(K_LAST_WEEKLY, today.toString());
        }
        // The first seven characters of the ISO date are year and month. The monthly report is
        // therefore recorded once per calendar month.
        String month = today.toString().substring(0, 7);
        if (isOn("email_monthly_enabled") && today.equals(today.with(TemporalAdjusters.lastDayOfMonth()))
                && !month.equals(dbSetting(K_LAST_MONTHLY))) {
            if (sendReport("Monthly Report", today.withDayOfMonth(1), today, to))
                DatabaseManager.getInstance().setSetting(K_LAST_MONTHLY, month);
        }
    }

    private static LocalTime dailyTime() {
        // "H:mm" accepts both "9:30" and "09:30". A value in any other form falls back to 18:00
        // rather than stopping the reports.
        try { return LocalTime.parse(setting("email_daily_time", "18:00"), DateTimeFormatter.ofPattern("H:mm")); }
        catch (Exception e) { return LocalTime.of(18, 0); }
    }

    private boolean sendReport(String title, LocalDate from, LocalDate to, String recipient) {
        Smtp s = smtp();
        String period = from.equals(to) ? from.format(DAY) : from.format(DAY) + " – " + to.format(DAY);
        String subject = AppConfig.getInstance().getShopName() + " — " + title + " (" + period + ")";
        try {
            return sendOrQueue(s, compose(s, recipient, dbFirst("email_cc"), subject, reportHtml(title, from, to)));
        } catch (MessagingException e) {
            LOG.warning(title + " email not sent: " + e.getMessage());
            return false;
        }
    }

    /** Report body for [from, to] from the figures the DAOs compute. */
    private String reportHtml(String title, LocalDate from, LocalDate to) {
        String f = from.toString();
        String t = to.toString();
        String lang = AppConfig.getInstance().get("email.report.language", "en");

        SaleStats st = saleDao.aggregateFiltered(f, t, 0, 0, null, null, null, null, null, null, 0, null);
        double[] pl = reports.getProductProfitSummary(f, t);   // products, revenue, cogs, profit
        List<Object[]> expenseRows = reports.getExpenseCategoryBreakdown(f, t);
        double expenses = 0;
        for (Object[] r : expenseRows) expenses += (Double) r[1];

        StringBuilder h = new StringBuilder();
        // Sindhi and Urdu reports are laid out right to left. A title such as "Daily Report" looks
        // up the key "email.report.title.daily_report" and falls back to the English title.
        h.append("<div dir='").append("sd".equals(lang) || "ur".equals(lang) ? "rtl" : "ltr")
         .append("' style='font-family:Arial,sans-serif;padding:16px;color:#1A202C;'>")
         .append("<h2 style='margin:0 0 4px 0;'>").append(esc(AppConfig.getInstance().getShopName()))
         .append(" — ").append(esc(label("title." + title.toLowerCase().replace(' ', '_'), title, lang))).append("</h2>")
         .append("<p style='color:#718096;margin:0 0 16px 0;'>")
         .append(esc(from.equals(to) ? from.format(DAY) : from.format(DAY) + " – " + to.format(DAY))).append("</p>");

        section(h, label("sales", "Sales", lang));
        row(h, label("sales.count", "Number of sales", lang), String.valueOf(st.count));
        row(h, label("sales.total", "Total sales", lang), money(st.totalSales));
        row(h, label("sales.returned", "Returned", lang), money(st.totalReturned));
        row(h, label("sales.net", "Net sales", lang), money(st.netSales));
        row(h, label("sales.cash", "Cash collected", lang), money(st.cashCollected));
        // Credit due adds fully unpaid credit and the unpaid part of partial payments. For
        // example, 2,000 + 500 shows 2,500.
        row(h, label("sales.credit", "Credit (udhaar) sales due", lang), money(st.creditOutstanding + st.partialDue));
        h.append("</table>");

        section(h, label("profit", "Profit", lang));
        row(h, label("profit.revenue", "Product revenue", lang), money(pl[1]));
        row(h, label("profit.cogs", "Cost of goods", lang), money(pl[2]));
        row(h, label("profit.gross", "Gross profit", lang), money(pl[3]));
        row(h, label("expenses.total", "Expenses", lang), money(expenses));
        // Net is gross profit minus all expenses of the period. For example, 5,000 − 1,200 =
        // 3,800; a negative result is shown as it is.
        row(h, label("profit.net", "Net after expenses", lang), money(pl[3] - expenses));
        h.append("</table>");

        if (!expenseRows.isEmpty()) {
            section(h, label("expenses", "Expenses by category", lang));
            for (Object[] r : expenseRows) row(h, String.valueOf(r[0]), money((Double) r[1]));
            h.append("</table>");
        }

        section(h, label("khata", "Khata (customer credit)", lang));
        row(h, label("khata.given", "Udhaar given", lang), money(reports.getUdhaarInPeriod(f, t)));
        row(h, label("khata.collected", "Collected", lang), money(reports.getCollectedInPeriod(f, t)));
        // The outstanding total and the low-stock count below are current figures, not limited to
        // the report period.
        row(h, label("khata.outstanding", "Total outstanding", lang), money(reports.getTotalOutstanding()));
        h.append("</table>");

        List<Object[]> top = reports.getTopProducts(f, t, 5);
        if (!top.isEmpty()) {
            section(h, label("top", "Top products", lang));
            for (Object[] r : top) row(h, String.valueOf(r[0]), money((Double) r[1]));
            h.append("</table>");
        }

        int low = reports.countLowStock();
        if (low > 0) {
            h.append("<p style='color:#C0392B;'>").append(esc(label("lowstock", "Products at or below reorder level", lang)))
             .append(": <b>").append(low).append("</b></p>");
        }
        h.append("<p style='color:#888;font-size:12px;'>— ").append(esc(AppConfig.getInstance().getAppName())).append("</p></div>");
        return h.toString();
    }

    private static String label(String key, String fallback, String lang) {
        return I18n.getInstance().getForLang("email.report." + key, fallback, lang);
    }

    private static void section(StringBuilder h, String title) {
        h.append("<h3 style='margin:16px 0 6px 0;border-bottom:1px solid #E2E8F0;'>").append(esc(title))
         .append("</h3><table style='border-collapse:collapse;min-width:320px;'>");
    }

    private static void row(StringBuilder h, String name, String value) {
        h.append("<tr><td style='padding:3px 16px 3px 0;'>").append(esc(name))
         .append("</td><td style='padding:3px 0;text-align:right;font-weight:bold;'>").append(esc(value))
         .append("</td></tr>");
    }

    private static String money(double v) { return CurrencyUtil.formatMoney(v); }

    private static String esc(String s) {
        if (s == null) return "";
        // "&" is escaped first, so the entities added by the later replacements are not escaped
        // twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ═════════════════════════════════════════════════════════════════
    // Stock alerts
    // ═════════════════════════════════════════════════════════════════

    /**
     * Mails every active stock alert whose product is at or under its alert level now, whether or
     * not it was mailed before. Returns the number of alerts mailed, 0 when none is due or sending
     * failed, and -1 when SMTP is not configured.
     */
    public int checkStockAlertsForce() {
        if (!isSmtpConfigured()) return -1;
        return checkStockAlerts(true);
    }

    /**
     * Sends one mail per recipient listing its due alerts: the alert's own address, else
     * {@code stock_alert_to}, else {@code email_recipient}; {@code stock_alert_cc} in copy.
     * Scheduled checks skip alerts already mailed today and queue mail the server cannot take.
     * Returns the number of alerts in the mails sent (queued ones included).
     */
    private int checkStockAlerts(boolean force) {
        String today = LocalDate.now().toString();
        String globalTo = dbFirst("stock_alert_to");
        // An empty stock_alert_to in both stores falls back to the report recipient. Alerts with
        // their own address ignore both.
        if (globalTo.isBlank()) globalTo = setting("email_recipient", "");
        Map<String, List<ProductStockAlert>> byRecipient = new LinkedHashMap<>();
        for (ProductStockAlert a : alertDao.findAll()) {
            if (!a.isActive() || !a.isTriggered()) continue;
            // Scheduled checks compare the ISO date prefix of last_notified_at, which markNotified
            // writes as local "yyyy-MM-dd HH:MM:SS". A forced check ignores it.
            if (!force && a.getLastNotifiedAt() != null && a.getLastNotifiedAt().startsWith(today)) continue;
            // The trimmed address is the grouping key, so alerts for the same address share one
            // mail. Addresses that differ only in case or separators get separate mails.
            String to = a.getAlertEmail() != null && !a.getAlertEmail().isBlank() ? a.getAlertEmail().trim() : globalTo;
            if (to.isBlank()) {
                LOG.fine("Stock alert without recipient: " + a.getProductName());
                continue;
            }
            byRecipient.computeIfAbsent(to, k -> new ArrayList<>()).add(a);
        }
        // Nothing matched, so no SMTP session is built and nothing is marked.
        if (byRecipient.isEmpty()) return 0;

        Smtp s = smtp();
        String cc = dbFirst("stock_alert_cc");
        int sent = 0;
        for (Map.Entry<String, List<ProductStockAlert>> e : byRecipient.entrySet()) {
            List<ProductStockAlert> list = e.getValue();
            String subject = AppConfig.getInstance().getShopName() + " — Low Stock Alert ("
                    + list.size() + " product" + (list.size() == 1 ? "" : "s") + ")";
            try {
                MimeMessage m = compose(s, e.getKey(), cc, subject, stockAlertHtml(list));
                // A forced check never queues: a failure reaches the catch below, and the alerts
                // stay unmarked.
                if (force) {
                    send(s, m);
                } else {
                    sendOrQueue(s, m);
                }
                sent += list.size();
            } catch (MessagingException ex) {
                LOG.warning("Stock alert email to " + e.getKey() + " failed: " + ex.getMessage());
                // A forced check reports the failure; a scheduled one still marks the alerts so a
                // refusing server is not retried every minute.
                if (force) continue;
            }
            // Reached after a send, a queueing or a refused scheduled mail. Forced checks reach it
            // only after a successful send.
            markNotified(list);
        }
        return sent;
    }

    private String stockAlertHtml(List<ProductStockAlert> list) {
        StringBuilder h = new StringBuilder("<div style='font-family:Arial,sans-serif;padding:16px;'>")
                .append("<h2 style='color:#C0392B;'>Low Stock Alert</h2>")
                .append("<p>These products are at or below their alert level:</p>")
                .append("<table style='border-collapse:collapse;'><tr style='background:#F7FAFC;'>")
                .append("<th style='padding:4px 12px;text-align:left;'>Product</th>")
                .append("<th style='padding:4px 12px;text-align:left;'>Unit</th>")
                .append("<th style='padding:4px 12px;text-align:right;'>In stock</th>")
                .append("<th style='padding:4px 12px;text-align:right;'>Alert level</th></tr>");
        for (ProductStockAlert a : list) {
            h.append("<tr><td style='padding:4px 12px;'>").append(esc(a.getProductName()))
             .append("</td><td style='padding:4px 12px;'>").append(esc(a.getProductUnit()))
             .append("</td><td style='padding:4px 12px;text-align:right;color:#C0392B;font-weight:bold;'>")
             .append(esc(QtyUtil.format(a.getCurrentStock())))
             .append("</td><td style='padding:4px 12px;text-align:right;'>")
             .append(esc(QtyUtil.format(a.getThreshold()))).append("</td></tr>");
        }
        return h.append("</table><p style='color:#888;font-size:12px;'>— ")
                .append(esc(AppConfig.getInstance().getAppName())).append("</p></div>").toString();
    }

    private void markNotified(List<ProductStockAlert> list) {
        Connection conn = DatabaseManager.getInstance().getConnection();
        // The timestamp comes from the database's local clock, the same clock as the today prefix
        // used in checkStockAlerts.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE product_stock_alerts SET last_notified_at=datetime('now','localtime') WHERE id=?")) {
            for (ProductStockAlert a : list) {
                ps.setInt(1, a.getId());
                ps.executeUpdate();
            }
        } catch (Exception e) {
            LOG.warning("Cannot record stock alert notification: " + e.getMessage());
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // Clean-up
    // ═════════════════════════════════════════════════════════════════

    /** Once a day, when automatic clean-up is on and the portal does not manage the mailbox. */
    private void autoCleanup(LocalDate today) {
        if (!isOn("email_retention_auto") || isPortalManaged()) return;
        if (today.toString().equals(dbSetting(K_LAST_CLEANUP))) return;
        // The day is recorded before the clean-up runs. A clean-up that fails, or a retention
        // value that is not a number, is not tried again until the next day.
        DatabaseManager.getInstance().setSetting(K_LAST_CLEANUP, today.toString());
        int days;
        try { days = Integer.parseInt(setting("email_retention_days", "30")); }
        catch (NumberFormatException e) { return; }
        if (days <= 0) return;
        try {
            LOG.info("Automatic Sent-folder clean-up: " + cleanupSentFolder(days) + " email(s) deleted.");
        } catch (MessagingException e) {
            LOG.warning("Automatic Sent-folder clean-up failed: " + e.getMessage());
        }
        // The local queue uses the same retention days. It runs even when the Sent-folder clean-up
        // above has failed.
        cleanupLocalQueue(days);
    }

    /**
     * Permanently deletes, from the Sent folder of the SMTP account's mailbox (IMAP over TLS on
     * port 993; an "smtp." host becomes "imap."), the mails this program sent more than
     * {@code days} days ago. Other mail in the folder is left alone. Returns the number deleted.
     *
     * @throws MessagingException when SMTP is not configured or the mailbox cannot be opened
     */
    public int cleanupSentFolder(int days) throws MessagingException {
        Smtp s = requireSmtp();
        // The SMTP check comes first, so an unconfigured account throws even for days 0.
        if (days <= 0) return 0;
        // Only a leading "smtp." of exactly five characters is replaced with "imap."; any other
        // host is used as it is for IMAP.
        String host = s.host().toLowerCase().startsWith("smtp.") ? "imap." + s.host().substring(5) : s.host();
        Properties p = new Properties();
        p.put("mail.imaps.connectiontimeout", String.valueOf(CONNECT_TIMEOUT_MS));
        p.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        Store store = Session.getInstance(p).getStore("imaps");
        store.connect(host, 993, s.user(), s.password());
        try {
            Folder sent = sentFolder(store);
            if (sent == null) {
                LOG.info("No Sent folder found on " + host);
                return 0;
            }
            sent.open(Folder.READ_WRITE);
            // The cutoff is local midnight at the start of the day that lies days back. With days
            // 30, only mail dated before that midnight matches, whatever the time of day now.
            Date cutoff = Date.from(LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
            Message[] old = sent.search(new SentDateTerm(ComparisonTerm.LT, cutoff));
            FetchProfile fp = new FetchProfile();
            fp.add("X-Mailer");
            // Fetches the X-Mailer header of all matches in one request instead of one round trip
            // per message.
            sent.fetch(old, fp);
            List<Message> ours = new ArrayList<>();
            for (Message m : old) {
                String[] mailer = m.getHeader("X-Mailer");
                // Only the first X-Mailer header counts, trimmed and matched exactly. Mail sent by
                // other clients from the same mailbox is never deleted.
                if (mailer != null && mailer.length > 0 && MAILER.equals(mailer[0].trim())) ours.add(m);
            }
            if (!ours.isEmpty()) {
                sent.setFlags(ours.toArray(new Message[0]), new Flags(Flags.Flag.DELETED), true);
            }
            // Closing with true expunges the messages flagged above, so the deletion is permanent
            // and skips any trash folder.
            sent.close(true);   // expunge
            return ours.size();
        } finally {
            // Runs on every exit, including the early return when no Sent folder is found.
            store.close();
        }
    }

    /** The folder flagged \Sent (RFC 6154), else one with a usual Sent name. */
    private static Folder sentFolder(Store store) throws MessagingException {
        Folder[] all = store.getDefaultFolder().list("*");
        for (Folder f : all) {
            // The \Sent special-use attribute wins over any name match. Folders that are not IMAP
            // folders are judged by name only.
            if (f instanceof IMAPFolder imap) {
                for (String attr : imap.getAttributes()) {
                    if ("\\Sent".equalsIgnoreCase(attr)) return f;
                }
            }
        }
        // Names are tried in this order, so with several candidates the earlier name wins,
        // whatever the server's listing order.
        for (String name : new String[] {"[Gmail]/Sent Mail", "Sent", "Sent Items", "Sent Messages", "INBOX.Sent"}) {
            for (Folder f : all) {
                if (f.getFullName().equalsIgnoreCase(name)) return f;
            }
        }
        return null;
    }

    // ═════════════════════════════════════════════════════════════════
    // Connectivity
    // ═════════════════════════════════════════════════════════════════

    /**
     * True when the effective SMTP server, or else the portal, accepts a TCP connection within
     * three seconds. Only hosts from the settings are probed.
     */
    public static boolean isOnline() {
        Smtp s = getInstance().smtp();
        // The SMTP host is probed first; the portal is probed only when SMTP is blank or does not
        // answer.
        if (!s.host().isBlank() && reachable(s.host(), s.port())) return true;
        try {
            URI portal = URI.create(AppConfig.getInstance().getAiPortalUrl().trim());
            // A URL without a host, for example a blank setting, counts as offline without any
            // probe.
            if (portal.getHost() == null) return false;
            // With no explicit port, http uses 80 and every other scheme, including none, uses
            // 443.
            int port = portal.getPort() > 0 ? portal.getPort() : "http".equalsIgnoreCase(portal.getScheme()) ? 80 : 443;
            return reachable(portal.getHost(), port);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean reachable(String host, int port) {
        try (Socket socket = new Socket()) {
            // Each probe blocks its caller for at most three seconds per host, so isOnline can
            // take up to six.
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
