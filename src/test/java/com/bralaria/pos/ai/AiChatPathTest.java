package com.bralaria.pos.ai;

import com.bralaria.pos.TestDb;
import com.bralaria.pos.ai.language.LanguageMode;
import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.AiSubscriptionDao;
import com.bralaria.pos.dao.DatabaseManager;
import com.bralaria.pos.dao.ProductDao;
import com.bralaria.pos.licensing.LicenseManager;
import com.bralaria.pos.model.AiSubscription;
import com.bralaria.pos.model.ChatMessage;
import com.bralaria.pos.stubs.AiApiStub;
import com.bralaria.pos.stubs.PortalStub;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The AI chat path behind the access check: AI config synced from the portal stand-in, questions
 * sent with the shop context to the API stand-in, replies stored in the conversation, usage
 * reported back to the portal, and reports written from a JSON reply.
 */
class AiChatPathTest {

    /** The till's shop code (SHOP0001 unless set), which the syncs send to the portal. */
    private static String shop;
    /**
     * The key the portal serves and the API stub accepts; apiErrorsComeBackAsErrorMessages swaps
     * in another one to provoke an authentication error.
     */
    private static final String KEY = "test-key";

    private static AiApiStub api;
    private static PortalStub portal;
    private static String savedPortalUrl;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(System.getenv("BILLKARO_API_KEY") == null, "an API key in the environment overrides the synced one");
        TestDb.init();
        shop = AppConfig.getInstance().getMysqlShopCode();
        // Port 0 lets each stub bind a free port; url() gives the address that goes into the
        // served config and the setting.
        api = AiApiStub.start(0, KEY);
        portal = PortalStub.start(0, null);
        portal.serve("ai", shop, """
            {"providers":[{"api_key":"%s","api_base_url":"%s","auth_header":"x-api-key"}],
             "subscription":{"model_id":"model-from-portal","ai_tier":"PRO","is_active":1,
                             "monthly_quota":50,"queries_used":0,"max_tokens":512},
             "context":{"language_mode":"ENGLISH","personality_level":"FRIENDLY","emoji_enabled":0,
                        "image_analysis":1}}""".formatted(KEY, api.url()));
        // Read before being overwritten so stop can put the setting back.
        savedPortalUrl = AppConfig.getInstance().get(AiConfigSyncService.PORTAL_URL_KEY, "");
        AppConfig.getInstance().set(AiConfigSyncService.PORTAL_URL_KEY, portal.url());
        // A failed sync here fails every test in the class, since all of them rely on the synced
        // config.
        assertTrue(AiConfigSyncService.getInstance().doSync(), "sync from the portal stand-in");
    }

    @AfterAll
    static void stop() {
        if (savedPortalUrl != null) AppConfig.getInstance().set(AiConfigSyncService.PORTAL_URL_KEY, savedPortalUrl);
        if (api != null) api.close();
        if (portal != null) portal.close();
    }

    @Test
    void syncStoresTheAiConfigButTheUnlicensedInstallStaysLocked() {
        // The served api_key and api_base_url are stored under portal_api_key and
        // portal_model_url.
        assertEquals(KEY, config("portal_api_key"));
        assertEquals(api.url(), config("portal_model_url"));
        assertEquals("model-from-portal", config("portal_model_id"));
        assertEquals("1", config("image_analysis_enabled"));
        assertTrue(ClaudeService.getInstance().isConfigured());
        // A synced config and a subscription row do not open the chat without a licence.
        AiSubscription sub = subscription();
        assertTrue(sub.getId() > 0);
        assertFalse(LicenseManager.getInstance().checkAiAccess().isGranted());
    }

    @Test
    void questionWithShopContextGetsAReplyThatLandsInTheConversation() throws Exception {
        AiSubscriptionDao dao = new AiSubscriptionDao();
        AiSubscription sub = subscription();
        assertTrue(dao.consumeQuery(shop, 1));
        // consumeQuery adds exactly one to the stored counter, from whatever earlier runs left.
        assertEquals(sub.getQueriesUsed() + 1, dao.findByShopId(shop).getQueriesUsed());

        ConversationManager cm = ConversationManager.getInstance();
        // The manager is shared, so the session is cleared first; otherwise the first reply would
        // not report zero earlier messages.
        String key = ConversationManager.sessionKey(shop, 41);
        cm.clearSession(key);
        int products = new ProductDao().findActive().size();

        String first = ask(cm, key, "How is stock today?");
        // The stub's reply echoes the question, the product count and the number of earlier
        // messages, so these checks show what was actually sent.
        assertTrue(first.contains("You asked: \"How is stock today?\""), first);
        assertTrue(first.contains("lists " + products + " active products"), first);
        assertTrue(first.contains("Earlier messages: 0."), first);
        String sent = api.lastRequestBody();
        assertTrue(sent.contains("CURRENT SHOP DATA SNAPSHOT"), "the shop context goes along");
        assertTrue(sent.contains("\"model\":\"model-from-portal\"") && sent.contains("\"max_tokens\":512"), sent);

        String second = ask(cm, key, "And yesterday?");
        // After one turn the session holds the question and reply, so the second request carries
        // two earlier messages and the history ends with four entries, the last being this reply.
        assertTrue(second.contains("Earlier messages: 2."), "the history is sent: " + second);
        List<ChatMessage> history = cm.getHistory(key);
        assertEquals(4, history.size());
        assertEquals(ChatMessage.Role.ASSISTANT, history.get(3).getRole());
        assertEquals(second, history.get(3).getContent());

        // Usage is reported on another thread, so the portal is polled every 50 ms for up to ten
        // seconds before checking for exactly one call costing 2.
        AiConfigSyncService.getInstance().incrementUsageAsync(2);
        long until = System.currentTimeMillis() + 10_000;
        while (portal.usageCalls(shop) == 0 && System.currentTimeMillis() < until) Thread.sleep(50);
        assertEquals(1, portal.usageCalls(shop));
        assertEquals(2, portal.usageCost(shop));
    }

    @Test
    void imageQuestionsCarryTheImage() throws Exception {
        // A blank 40×20 PNG in a temporary file is enough; its content does not matter.
        File png = File.createTempFile("crop", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        String reply = ClaudeService.getInstance().sendMessageWithImage(
                "system", List.of(), "What is wrong with this leaf?", png)
            .get(30, TimeUnit.SECONDS);
        assertTrue(reply.contains("What is wrong with this leaf?") && reply.contains("Images received: 1."), reply);
        assertTrue(api.lastRequestBody().contains("\"media_type\":\"image/png\""));
    }

    @Test
    void apiErrorsComeBackAsErrorMessages() throws Exception {
        int before = api.requestCount();
        // The key is written straight to the config table; finally puts the right one back so the
        // other tests still authenticate.
        setConfig("portal_api_key", "wrong-key");
        try {
            String reply = ClaudeService.getInstance().sendMessage("system", List.of(), "hi")
                .get(30, TimeUnit.SECONDS);
            assertTrue(reply.startsWith("[Authentication error"), reply);
            // The count shows the failing request was sent once and not retried.
            assertEquals(before + 1, api.requestCount());
        } finally {
            setConfig("portal_api_key", KEY);
        }

        // Nothing listens on port 1 of this machine.
        setConfig("portal_model_url", "http://127.0.0.1:1/v1/messages");
        try {
            String reply = ClaudeService.getInstance().sendMessage("system", List.of(), "hi")
                .get(30, TimeUnit.SECONDS);
            assertTrue(reply.startsWith("[Network error"), reply);
        } finally {
            setConfig("portal_model_url", api.url());
        }
    }

    @Test
    void reportRepliesAreWrittenAsPdfAndExcel() throws Exception {
        String question = "Stock report";
        // The prompt asks for the JSON table form that AiReportGenerator reads.
        String reply = ClaudeService.getInstance().sendMessage(
                ContextBuilder.build("ADMIN"), List.of(),
                question + "\n\n[IMPORTANT: Return your response as JSON with this structure: "
                    + "{\"title\":\"Report Title\", \"columns\":[\"Col1\",\"Col2\"], "
                    + "\"rows\":[[\"val1\",\"val2\"]], \"summary\":\"Brief summary\"}]")
            .get(30, TimeUnit.SECONDS);
        // Error replies start with "[", as in apiErrorsComeBackAsErrorMessages, so this checks the
        // request succeeded.
        assertFalse(reply.startsWith("["), reply);

        // The PDF is built from the JSON inside a fenced json block and the Excel file from the
        // bare reply, so both input forms are covered.
        File pdf = AiReportGenerator.generateFromJson("PDF", "```json\n" + reply + "\n```");
        assertTrue(pdf.getName().endsWith(".pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));

        File xlsx = AiReportGenerator.generateFromJson("Excel", reply);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
            var sheet = wb.getSheetAt(0);
            // The expected title cell is "Report: " followed by the question.
            assertEquals("Report: " + question, sheet.getRow(0).getCell(0).getStringCellValue());
            // Title, summary, a blank row, then the header and the first data row.
            assertEquals("Item", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals(question, sheet.getRow(4).getCell(1).getStringCellValue());
        }

        // Both a reply with no JSON and an unknown format name are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> AiReportGenerator.generateFromJson("PDF", "Sorry, no data today."));
        assertThrows(IllegalArgumentException.class,
            () -> AiReportGenerator.generateFromJson("Word", reply));
    }

    /** One chat turn as the chat screen does it. */
    private static String ask(ConversationManager cm, String key, String text) throws Exception {
        // The history is read before the question is added, so it holds only earlier turns while
        // the question goes separately as the message text.
        List<ChatMessage> apiHistory = cm.getApiHistory(key);
        cm.addMessage(key, new ChatMessage(ChatMessage.Role.USER, text));
        ClaudeService claude = ClaudeService.getInstance();
        String prompt = ContextBuilder.build("ADMIN", LanguageMode.ENGLISH, claude.getLanguageConfig());
        String reply = claude.sendMessage(prompt, apiHistory, text).get(30, TimeUnit.SECONDS);
        // Storing the reply makes it part of the next turn's history.
        cm.addMessage(key, new ChatMessage(ChatMessage.Role.ASSISTANT, reply));
        return reply;
    }

    /**
     * Returns the shop's subscription row, first saving an active PRO row with a quota of 50 if
     * there is none; it reads back after saving so the returned row carries its database id.
     */
    private static AiSubscription subscription() {
        AiSubscriptionDao dao = new AiSubscriptionDao();
        AiSubscription sub = dao.findByShopId(shop);
        if (sub == null) {
            sub = new AiSubscription();
            sub.setShopId(shop);
            sub.setAiTier(AiSubscription.AiTier.PRO);
            sub.setMonthlyQuota(50);
            sub.setActive(true);
            dao.save(sub);
        }
        return dao.findByShopId(shop);
    }

    /**
     * Reads one value from ai_product_config; null when the key has no row.
     */
    private static String config(String key) {
        try (PreparedStatement ps = DatabaseManager.getInstance().getConnection().prepareStatement(
                "SELECT config_value FROM ai_product_config WHERE config_key=?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inserts the key or overwrites its value, so it works whether or not the sync wrote the row.
     */
    static void setConfig(String key, String value) {
        try (PreparedStatement ps = DatabaseManager.getInstance().getConnection().prepareStatement(
                "INSERT INTO ai_product_config(config_key,config_value) VALUES(?,?) "
                    + "ON CONFLICT(config_key) DO UPDATE SET config_value=excluded.config_value")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
