package com.bralaria.pos.ai;

import com.bralaria.pos.Screens;
import com.bralaria.pos.TestDb;
import com.bralaria.pos.ai.admin.AdminSession;
import com.bralaria.pos.model.AiAccessResult;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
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
        TestDb.init();
        Screens.startFx();
    }

    @Test
    void aiScreensLoadAndTheUnlicensedChatShowsTheLockedOverlay() throws Exception {
        onFx(() -> {
            Parent chat = load("AiChat.fxml");
            Label locked = (Label) chat.lookup("#lockedMessage");
            assertTrue(chat.lookup("#lockedOverlay").isVisible());
            assertEquals(AiAccessResult.NOT_LICENSED.getMessage(), locked.getText());
            assertTrue(((TextField) chat.lookup("#inputField")).isDisabled());
            assertEquals("Chat", ((ComboBox<?>) chat.lookup("#formatCombo")).getValue());

            Parent portal = load("SecretAiPortal.fxml");
            assertFalse(((Label) portal.lookup("#lblVoiceModelStatus")).getText().isBlank());

            AdminSession.getInstance().login("test-admin");
            Parent admin = load("SuperAdminPanel.fxml");
            Stage stage = new Stage();
            stage.setScene(admin.getScene());
            stage.show();
            assertTrue(((Label) admin.lookup("#sessionLabel")).getText().contains("test-admin"));
            assertNotNull(((ComboBox<?>) admin.lookup("#modelCombo")).getValue());
            // Logout ends the session, stops the panel's session timer and closes the window.
            ((Button) admin.lookup("#logoutBtn")).fire();
            assertFalse(AdminSession.getInstance().isValid());
            assertFalse(stage.isShowing());
            return null;
        });
    }

    private static Parent load(String fxml) throws Exception {
        Parent root = new FXMLLoader(AiScreensTest.class.getResource("/com/bralaria/pos/ui/fxml/" + fxml)).load();
        // lookup() needs the CSS/skin pass that a scene gives.
        new javafx.scene.Scene(root);
        root.applyCss();
        return root;
    }

    private static void onFx(java.util.concurrent.Callable<Void> work) throws Exception {
        CompletableFuture<Void> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(work.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        try {
            f.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception ex) throw ex;
            if (e.getCause() instanceof Error err) throw err;
            throw e;
        }
    }
}
