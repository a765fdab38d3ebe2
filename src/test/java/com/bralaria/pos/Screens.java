package com.bralaria.pos;

import com.bralaria.pos.app.SessionManager;
import com.bralaria.pos.model.User;
import com.bralaria.pos.service.UserService;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import org.testfx.api.FxToolkit;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Opens the program's screens in tests the way the program does after login. */
public final class Screens {

    /**
     * Static helpers only; never instantiated.
     */
    private Screens() { }

    /**
     * Starts JavaFX once for the whole test run, through TestFX (tests never call
     * Platform.startup), and keeps it running when a test closes its last window.
     */
    public static void startFx() {
        try {
            // onFx calls this before every task. JavaFX itself is started and owned by TestFX.
            FxToolkit.registerPrimaryStage();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Without this, JavaFX would exit when a test closes its last window, and later runLater
        // tasks would never run, making onFx time out.
        Platform.setImplicitExit(false);
    }

    /** Database ready and the seeded admin signed in, as LoginController leaves them. */
    public static User signInAdmin() {
        TestDb.init();
        // Relies on the seeded admin account and its password.
        User admin = new UserService().authenticate("admin", "admin123");
        SessionManager.getInstance().setCurrentUser(admin);
        return admin;
    }

    /** Loads {@code /com/bralaria/pos/ui/fxml/<fxml>} into {@code stage} on the FX thread; returns its controller. */
    public static <T> T show(Stage stage, String fxml) {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Screens.class.getResource("/com/bralaria/pos/ui/fxml/" + fxml));
            Parent root = loader.load();
            Scene scene = new Scene(root, 1280, 800);
            scene.getStylesheets().add(Screens.class.getResource("/css/main.css").toExternalForm());
            stage.setScene(scene);
            stage.show();
            return loader.getController();
        });
    }

    /** Runs {@code work} on the FX thread and waits for its result. */
    public static <T> T onFx(FxWork<T> work) {
        startFx();
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Catching Throwable moves any failure on the FX thread into the future, so it reaches
            // the test thread instead of being lost.
            try { f.complete(work.run()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        try {
            // The 30 s limit makes a hung FX thread fail the test rather than block it.
            return f.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // An ExecutionException is unwrapped to the work's own exception. A timeout has no
            // cause and is wrapped as it is.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    @FunctionalInterface
    public interface FxWork<T> { T run() throws Exception; }
}
