/*
 * Loads the AI chat, secret portal and super-admin panel screens on the JavaFX thread against the
 * test database, and checks what their controllers put into the controls. Each test body goes
 * through onFx, which queues it with Platform.runLater and blocks the test thread until it ends,
 * rethrowing whatever it threw. load attaches each root to a throwaway Scene and applies CSS so
 * that lookup by id finds the controls. showSuperAdmin also signs an admin into the shared
 * AdminSession, picks a tab and shows a Stage. Tests that open the panel fire its logout button at
 * the end, ending that session before the next test.
 */
package com.bralaria.pos.ai;

import com.bralaria.pos.Screens;
import com.bralaria.pos.TestDb;
import com.bralaria.pos.ai.admin.AdminSession;
import com.bralaria.pos.ai.language.LanguageConfig;
import com.bralaria.pos.dao.AiSubscriptionDao;
import com.bralaria.pos.model.AiSubscription;
import com.bralaria.pos.model.AiAccessResult;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The AI screens load with every control and handler their controllers bind. */
class AiScreensTest {

    @BeforeAll
    static void startFx() {
        // The test database is set up before any screen loads, because the subscription table and
        // language boxes are read from it.
        TestDb.init();
        // Starts the JavaFX toolkit, which Platform.runLater in onFx needs.
        Screens.startFx();
    }

    @Test
    void aiScreensLoadAndTheUnlicensedChatShowsTheLockedOverlay() throws Exception {
        onFx(() -> {
            Parent chat = load("AiChat.fxml");
            Label locked = (Label) chat.lookup("#lockedMessage");
            // With no license for this chat, the overlay is expected visible, carrying the
            // NOT_LICENSED message and a disabled input field.
            assertTrue(chat.lookup("#lockedOverlay").isVisible());
            assertEquals(AiAccessResult.NOT_LICENSED.getMessage(), locked.getText());
            assertTrue(((TextField) chat.lookup("#inputField")).isDisabled());
            // Chat is the expected starting value of the format combo.
            assertEquals("Chat", ((ComboBox<?>) chat.lookup("#formatCombo")).getValue());

            Parent portal = load("SecretAiPortal.fxml");
            // Only a non-blank voice-model status is checked, not its wording.
            assertFalse(((Label) portal.lookup("#lblVoiceModelStatus")).getText().isBlank());

            // Login comes before load, so the panel finds a signed-in admin and its session label
            // carries that name.
            AdminSession.getInstance().login("test-admin");
            Parent admin = load("SuperAdminPanel.fxml");
            // A shown Stage gives logout a window to close, which the isShowing check below relies
            // on.
            Stage stage = new Stage();
            stage.setScene(admin.getScene());
            stage.show();
            assertTrue(((Label) admin.lookup("#sessionLabel")).getText().contains("test-admin"));
            // A non-null value shows that the panel selected a model on load.
            assertNotNull(((ComboBox<?>) admin.lookup("#modelCombo")).getValue());
            // Logout ends the session, stops the panel's session timer and closes the window.
            ((Button) admin.lookup("#logoutBtn")).fire();
            assertFalse(AdminSession.getInstance().isValid());
            assertFalse(stage.isShowing());
            return null;
        });
    }

    @Test
    void superAdminToggleKeepsTheQuotaResetDate() throws Exception {
        // An active BASIC subscription with a fixed reset date, so the toggle can be checked to
        // change the active flag and nothing else.
        AiSubscription sub = new AiSubscription();
        sub.setShopId("TOGGLE01");
        sub.setAiTier(AiSubscription.AiTier.BASIC);
        sub.setMonthlyQuota(100);
        sub.setQuotaResetDate("2099-01-01");
        sub.setActive(true);
        new AiSubscriptionDao().save(sub);
        onFx(() -> {
            Parent admin = showSuperAdmin();
            // The newest subscription is the table's first row; its actions cell holds Toggle first.
            TableCell<?, ?> actions = (TableCell<?, ?>) admin.lookupAll(".table-cell").stream()
                    .filter(n -> n instanceof TableCell<?, ?> c && c.getIndex() == 0 && c.getGraphic() instanceof HBox)
                    .findFirst().orElseThrow();
            ((Button) ((HBox) actions.getGraphic()).getChildren().get(0)).fire();
            // Reads the row back through the DAO, so the toggle is checked as saved and not only
            // as displayed.
            AiSubscription saved = new AiSubscriptionDao().findByShopId("TOGGLE01");
            assertFalse(saved.isActive());
            // The reset date saved above must come through the toggle unchanged.
            assertEquals("2099-01-01", saved.getQuotaResetDate());
            ((Button) admin.lookup("#logoutBtn")).fire();
            return null;
        });
    }

    @Test
    void freshSuperAdminLanguageBoxesMatchTheChatsLanguageConfig() throws Exception {
        onFx(() -> {
            Parent admin = showSuperAdmin();
            // The config is read from the database after the panel loads, and each check box must
            // match the flag the chat would use.
            LanguageConfig cfg = LanguageConfig.loadFromDb();
            assertEquals(cfg.isRomanUrduEnabled(), ((CheckBox) admin.lookup("#romanUrduCheck")).isSelected());
            assertEquals(cfg.isUrduScriptEnabled(), ((CheckBox) admin.lookup("#urduScriptCheck")).isSelected());
            assertEquals(cfg.isSindhiEnabled(), ((CheckBox) admin.lookup("#sindhiCheck")).isSelected());
            assertEquals(cfg.isRomanSindhiEnabled(), ((CheckBox) admin.lookup("#romanSindhiCheck")).isSelected());
            assertEquals(cfg.isEnglishEnabled(), ((CheckBox) admin.lookup("#englishCheck")).isSelected());
            assertEquals(cfg.isEmojiEnabled(), ((CheckBox) admin.lookup("#emojiEnabledCheck")).isSelected());
            ((Button) admin.lookup("#logoutBtn")).fire();
            return null;
        });
    }

    /** The super-admin panel shown for a signed-in admin, on its Subscriptions tab. */
    private static Parent showSuperAdmin() throws Exception {
        // Login has to come before load, as in the first test.
        AdminSession.getInstance().login("test-admin");
        Parent admin = load("SuperAdminPanel.fxml");
        ((javafx.scene.control.TabPane) admin.lookup("#tabPane")).getSelectionModel().select(2);
        Stage stage = new Stage();
        stage.setScene(admin.getScene());
        stage.show();
        // layout() right after show makes the table create its cells, which the toggle test then
        // finds with lookupAll.
        admin.layout();
        return admin;
    }

    private static Parent load(String fxml) throws Exception {
        // Every screen is loaded from the same fxml resource folder; a misspelt name leaves the
        // loader with no location and fails here.
        Parent root = new FXMLLoader(AiScreensTest.class.getResource("/com/bralaria/pos/ui/fxml/" + fxml)).load();
        // lookup() needs the CSS/skin pass that a scene gives.
        new javafx.scene.Scene(root);
        root.applyCss();
        return root;
    }

    private static void onFx(java.util.concurrent.Callable<Void> work) throws Exception {
        // The future carries either the work's result or whatever it threw back to the waiting
        // test thread.
        CompletableFuture<Void> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught so that assertion failures, which are Errors, also reach the
            // test instead of ending on the FX thread.
            try { f.complete(work.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        try {
            // The 60-second cap turns a hung FX task into a TimeoutException rather than a stuck
            // build.
            f.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps the cause, so the test reports the original exception or assertion failure
            // rather than the ExecutionException around it.
            if (e.getCause() instanceof Exception ex) throw ex;
            if (e.getCause() instanceof Error err) throw err;
            throw e;
        }
    }
}
