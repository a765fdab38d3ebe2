/*
 * Drives EmailService against an in-process GreenMail SMTP server on a dynamic loopback port, with
 * one mailbox account the service logs into. Before each test, the local SMTP settings point at
 * that server, scheduled mail and the portal override are off, CC is cleared and the on-disk mail
 * queue is emptied. After all tests the account settings are blanked, so later test classes find
 * no mail setup. The tests cover the test mail with CC, portal settings taking precedence, the
 * password-reset mail, the forced stock-alert check, and the daily report's refusal, queueing and
 * later delivery.
 */
package com.bralaria.pos.email;

import com.bralaria.pos.TestDb;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.consent.ConsentManager;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.StockAlertDao;
import com.bralaria.pos.model.Expense;
import com.bralaria.pos.model.Product;
import com.bralaria.pos.model.ProductStockAlert;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.ExpenseService;
import com.bralaria.pos.service.ProductService;
import com.bralaria.pos.service.UserService;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** EmailService against a real SMTP server (GreenMail) on 127.0.0.1. */
class EmailServiceTest {

    /**
     * A single mailbox, used as both login and address. It is shared by the extension's server and
     * by the server started by hand in the daily-report test.
     */
    private static final GreenMailConfiguration ACCOUNT =
            GreenMailConfiguration.aConfig().withUser("shop@localhost", "shop@localhost", "secret");

    /**
     * dynamicPort swaps 3025 for a free port. The per-method lifecycle gives each test a fresh
     * server with an empty inbox, so received-message indexes start at 0.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL =
            new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                    .withConfiguration(ACCOUNT)
                    .withPerMethodLifecycle(true);

    /**
     * Obtained through getInstance, so settings written through cfg and db are the ones the
     * service is expected to see.
     */
    private final EmailService email = EmailService.getInstance();
    private final AppConfig cfg = AppConfig.getInstance();
    private final DatabaseManager db = DatabaseManager.getInstance();

    @BeforeAll
    static void db() { TestDb.init(); }

    /** Leaves no mail account behind for the tests that run after these. */
    @AfterAll
    static void forgetMailAccount() {
        AppConfig c = AppConfig.getInstance();
        // With the portal off, an empty host counts as not configured, as the first test shows.
        c.set("portal_email_active", "0");
        c.set("email_smtp_host", "");
        c.set("email_username", "");
        c.set("email_password", "");
    }

    @BeforeEach
    void localSmtpAtGreenMail() throws IOException {
        // The portal override is off, so the local settings written next are in effect.
        // email_enabled=false keeps scheduled mail off unless a test turns it on.
        cfg.set("portal_email_active", "0");
        smtpAt(MAIL.getSmtp().getPort());
        cfg.set("email_enabled", "false");
        cfg.set("email_recipient", "owner@localhost");
        // CC is a database setting rather than an AppConfig key, so it is cleared through
        // DatabaseManager.
        db.setSetting("email_cc", "");
        // Eml files left by an earlier test would otherwise be counted by queued().
        clearQueue();
    }

    private void smtpAt(int port) {
        cfg.set("email_smtp_host", "127.0.0.1");
        cfg.set("email_smtp_port", String.valueOf(port));
        cfg.set("email_username", "shop@localhost");
        // The password is written with setEncrypted, while the other keys use plain set.
        cfg.setEncrypted("email_password", "secret");
    }

    @Test
    void testMailGoesToRecipientAndCcAndPortalSettingsWinAndMissingSmtpIsReported() throws Exception {
        db.setSetting("email_cc", "partner@localhost");
        email.sendTestDirect();
        // Two messages arrive from one send because the SMTP server stores one copy per recipient,
        // TO and CC.
        assertTrue(MAIL.waitForIncomingEmail(5000, 2));
        MimeMessage m = MAIL.getReceivedMessages()[0];
        assertTrue(m.getSubject().contains("Test Email"), m.getSubject());
        // TO comes from email_recipient, set before each test. CC comes from the email_cc database
        // setting.
        assertEquals("owner@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("partner@localhost", m.getRecipients(Message.RecipientType.CC)[0].toString());
        assertEquals(2, MAIL.getReceivedMessages().length, "one copy for the recipient, one for the CC");

        // Local settings point nowhere; the active portal settings reach the server.
        cfg.set("email_smtp_port", String.valueOf(freePort()));
        cfg.set("portal_email_active", "1");
        cfg.set("portal_email_smtp_host", "127.0.0.1");
        cfg.set("portal_email_smtp_port", String.valueOf(MAIL.getSmtp().getPort()));
        cfg.set("portal_email_smtp_username", "shop@localhost");
        cfg.setEncrypted("portal_email_smtp_password", "secret");
        // STARTTLS is off for the portal account because the local test server speaks plain SMTP.
        cfg.set("portal_email_use_starttls", "0");
        assertTrue(email.isPortalManaged());
        email.sendDirectEmail("someone@localhost", "Via portal", "<p>hi</p>");
        // A count of 3 means the two earlier copies plus this one. A send through the local
        // settings would have hit the free port, where nothing listens.
        assertTrue(MAIL.waitForIncomingEmail(5000, 3));

        cfg.set("portal_email_active", "0");
        cfg.set("email_smtp_host", "");
        assertFalse(email.isPortalManaged());
        // With the portal off and no local host, nothing is configured. The forced stock check
        // reports -1 instead of sending, and the test mail fails with MessagingException.
        assertFalse(email.isSmtpConfigured());
        assertEquals(-1, email.checkStockAlertsForce());
        assertThrows(MessagingException.class, email::sendTestDirect);
    }

    @Test
    void forgotPasswordMailDeliversANewPasswordThatLogsIn() throws Exception {
        UserService users = new UserService();
        User u = new User();
        u.setUsername("clerk_mail");
        u.setFullName("Clerk");
        u.setEmail("clerk@localhost");
        u.setRole("OPERATOR");
        u.setActive(true);
        u.setPasswordHash("old-pass-1");
        // The user is saved with an email address so the reset can be sent to it.
        users.saveUser(u);

        // What the login screen's "Forgot password" does once the address is known.
        assertNotNull(users.findByEmail("Clerk@Localhost"));
        assertTrue(email.isSmtpConfigured());
        // resetPassword returns the new plain password, which is mailed. The mixed-case lookup
        // just before shows that findByEmail ignores case.
        String newPassword = users.resetPassword("clerk@localhost");
        email.sendDirectEmail("clerk@localhost", "Password Reset",
                "<p>Your new password is: <b style='font-size:16px;'>" + newPassword + "</b></p>");

        assertTrue(MAIL.waitForIncomingEmail(5000, 1));
        MimeMessage m = MAIL.getReceivedMessages()[0];
        assertEquals("clerk@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
        // The regex takes the text inside the first bold tag, where the body placed the password.
        // Logging in with it shows the mailed value is the stored one and that the old password no
        // longer works.
        Matcher pw = Pattern.compile("<b[^>]*>([^<]+)</b>").matcher((String) m.getContent());
        assertTrue(pw.find());
        assertNotNull(users.authenticate("clerk_mail", pw.group(1)));
        assertNull(users.authenticate("clerk_mail", "old-pass-1"));
    }

    @Test
    void forcedStockCheckMailsEveryProductUnderItsAlertLevel() throws Exception {
        // Alerts left by other tests would add products to the mail and change the expected count
        // of 2.
        clearAlerts();
        db.setSetting("stock_alert_to", "store@localhost");
        // Stock 2 under level 5 and stock 1 under level 3 are due. Stock 50 over 5 is not, and the
        // inactive rule is skipped even at zero stock.
        alert("Mail DAP 50kg", 2, 5, true);
        alert("Mail Urea 50kg", 1, 3, true);
        alert("Mail Seeds", 50, 5, true);        // above its level
        alert("Mail Spray", 0, 5, false);        // rule switched off

        // The forced check returns the number of products reported, 2 here, and sends them in one
        // mail to the stock_alert_to address.
        assertEquals(2, email.checkStockAlertsForce());
        assertTrue(MAIL.waitForIncomingEmail(5000, 1));
        MimeMessage m = MAIL.getReceivedMessages()[0];
        assertEquals("store@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
        String body = (String) m.getContent();
        assertTrue(body.contains("Mail DAP 50kg") && body.contains("Mail Urea 50kg"), body);
        assertFalse(body.contains("Mail Seeds") || body.contains("Mail Spray"), body);
        // Both reported alerts must carry a last-notified time. The prefixes "Mail D" and "Mail U"
        // pick out just those two.
        assertTrue(new StockAlertDao().findAll().stream()
                .filter(a -> a.getProductName().startsWith("Mail D") || a.getProductName().startsWith("Mail U"))
                .allMatch(a -> a.getLastNotifiedAt() != null));
    }

    @Test
    void dailyReportRefusedStaysDueAndIsQueuedWhileTheServerIsDownAndSentOnTheNextPass() throws Exception {
        // Alerts left by the previous test are removed before the passes below.
        clearAlerts();
        cfg.set("email_enabled", "true");
        cfg.set("email_daily_enabled", "true");
        // A send time of 00:00 lets a pass at any time of day find the report due.
        cfg.set("email_daily_time", "00:00");
        // The consent values are saved first, so the finally block can restore them after this
        // test grants them.
        String[] consent = {cfg.get("consent.terms.accepted"), cfg.get("consent.terms.version"),
                cfg.get("consent.email.reports")};
        cfg.set("consent.terms.accepted", "true");
        cfg.set("consent.terms.version", ConsentManager.TERMS_VERSION);
        cfg.set("consent.email.reports", "true");
        // Removing the last-sent marker makes today's report due again, even if an earlier run
        // sent it.
        db.deleteSetting("email_last_daily_sent");
        Expense e = new Expense();
        e.setTitle("Courier");
        e.setCategory("Email-Test");
        e.setAmount(777);
        e.setStatus("PAID");
        e.setExpenseDate(LocalDate.now().toString());
        // A paid expense of 777 under a unique category, so the report body can be checked for
        // both values.
        new ExpenseService().save(e, 1);

        // The server refuses the login: nothing is queued and the day stays due.
        cfg.setEncrypted("email_password", "wrong");
        email.runPass(LocalDateTime.now());
        assertNull(db.getSetting("email_last_daily_sent"));
        assertEquals(0, queued().size());

        // freePort binds port 0, reads the port the OS chose and closes the socket, so nothing
        // listens there until the server below starts.
        int port = freePort();
        smtpAt(port);
        // With no listener the send cannot connect, and the report is written to the queue folder
        // as one eml file instead of being dropped.
        email.runPass(LocalDateTime.now());
        assertEquals(1, queued().size(), "report queued while no server listens");

        // A second GreenMail bound to that same port, started by hand because the extension's
        // server sits on another port.
        GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.withConfiguration(ACCOUNT);
        server.start();
        try {
            // This pass reaches the server: one daily report arrives and the queue ends empty.
            email.runPass(LocalDateTime.now());
            assertTrue(server.waitForIncomingEmail(5000, 1));
            MimeMessage m = server.getReceivedMessages()[0];
            assertTrue(m.getSubject().contains("Daily Report"), m.getSubject());
            String body = (String) m.getContent();
            assertTrue(body.contains("Email-Test") && body.contains("777"), body);
            assertEquals(0, queued().size());
            // Already sent today: another pass sends nothing more.
            email.runPass(LocalDateTime.now());
            assertEquals(1, server.getReceivedMessages().length);
        } finally {
            // The finally block stops the server and restores email_enabled and the consent values
            // even when an assertion fails, so later tests do not inherit them.
            server.stop();
            cfg.set("email_enabled", "false");
            cfg.set("consent.terms.accepted", consent[0]);
            cfg.set("consent.terms.version", consent[1]);
            cfg.set("consent.email.reports", consent[2]);
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private void alert(String name, double stock, double level, boolean active) {
        // Creates a product with the given stock, then an alert rule for it with the given
        // threshold and active flag.
        Product p = new Product();
        p.setNameEn(name);
        p.setUnit("bag");
        p.setActive(true);
        p.setSellingPrice(100);
        p.setStockQty(stock);
        int pid = new ProductService().saveProduct(p);
        ProductStockAlert a = new ProductStockAlert();
        a.setProductId(pid);
        a.setThreshold(level);
        a.setActive(active);
        new StockAlertDao().save(a);
    }

    private static void clearAlerts() {
        StockAlertDao dao = new StockAlertDao();
        // Deletes every alert rule in the database, not only those this class created.
        dao.findAll().forEach(a -> dao.delete(a.getId()));
    }

    private static Path queueDir() {
        // Queued mails live in a mail-queue folder under the app data path.
        return AppConfig.getInstance().getAppDataPath().resolve("mail-queue");
    }

    private static List<Path> queued() throws IOException {
        // A queue folder that does not exist yet counts as empty.
        if (!Files.isDirectory(queueDir())) return List.of();
        try (Stream<Path> s = Files.list(queueDir())) {
            // Only files ending in .eml count as queued mail.
            return s.filter(p -> p.toString().endsWith(".eml")).toList();
        }
    }

    private static void clearQueue() throws IOException {
        if (!Files.isDirectory(queueDir())) return;
        try (Stream<Path> s = Files.list(queueDir())) {
            // The listing is collected into a list before deleting. Every file is removed,
            // whatever its extension.
            for (Path p : s.toList()) Files.delete(p);
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 asks the OS for a free port, and closing the socket frees it again. The
        // port is briefly unused and could be taken by another process.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }
}
