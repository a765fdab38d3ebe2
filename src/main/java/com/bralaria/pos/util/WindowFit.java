package com.bralaria.pos.util;

import com.bralaria.pos.app.MainApp;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Global guard that keeps windows on their screen.
 *
 * Hooks every {@link Stage} as it appears (and on later resizes) and
 * clamps its width/height to the visual bounds of the screen its center
 * is on, then moves it back inside those bounds. A window that is too
 * large gets a scrollable viewport around its content instead of a
 * clipped edge. The primary stage is left untouched.
 */
public final class WindowFit {

    private static final double MARGIN = 8;
    private static final String WRAPPED = "windowfit-scroll";
    private static boolean installed;

    private WindowFit() {}

    /**
     * Synchronized with the flag so repeated calls add no second listener, which would fit each
     * window several times.
     */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        // Windows already open before install are hooked here; the listener below only sees later
        // additions.
        for (Window w : Window.getWindows()) hook(w);
        Window.getWindows().addListener((ListChangeListener<Window>) c -> {
            while (c.next()) if (c.wasAdded()) c.getAddedSubList().forEach(WindowFit::hook);
        });
    }

    private static void hook(Window w) {
        // Only Stages are adjusted; popups and other window types are ignored.
        if (!(w instanceof Stage)) return;
        w.showingProperty().addListener((o, was, showing) -> {
            // Deferred so the fit runs after the window has its real size and position.
            if (showing) Platform.runLater(() -> fit(w));
        });
        w.heightProperty().addListener((o, a, b) -> { if (w.isShowing()) Platform.runLater(() -> fit(w)); });
        w.widthProperty().addListener((o, a, b) -> { if (w.isShowing()) Platform.runLater(() -> fit(w)); });
        // Fits a window that was already visible when hooked, since its showing listener will not
        // fire for that.
        if (w.isShowing()) Platform.runLater(() -> fit(w));
    }

    static void fit(Window w) {
        // The primary stage is never resized or moved.
        if (!w.isShowing() || w == MainApp.getPrimaryStage() || w.getScene() == null) return;
        Rectangle2D vb = screenOf(w).getVisualBounds();
        // Floors of 200 by 150 keep tiny screens from forcing a near-zero window. Example: an 800
        // px wide visual area gives maxW 784.
        double maxW = Math.max(200, vb.getWidth() - MARGIN * 2);
        double maxH = Math.max(150, vb.getHeight() - MARGIN * 2);
        // The 0.5 slack absorbs rounding, so a window already set to maxW is not treated as too
        // wide again when its resize listener fires.
        boolean tooWide = w.getWidth() > maxW + 0.5;
        boolean tooTall = w.getHeight() > maxH + 0.5;
        if (tooWide || tooTall) {
            addScrolling(w.getScene(), tooWide);
            if (w instanceof Stage st) {
                st.setResizable(true);
                // A minimum above the cap would stop setWidth or setHeight from shrinking the
                // window, so the minimum is lowered first.
                if (st.getMinWidth() > maxW) st.setMinWidth(maxW);
                if (st.getMinHeight() > maxH) st.setMinHeight(maxH);
            }
            if (tooWide) w.setWidth(maxW);
            if (tooTall) w.setHeight(maxH);
        }
        // Pushes the window inside the margins; if it is still wider than the area, the left
        // margin rule loses to the right edge.
        double x = Math.min(Math.max(w.getX(), vb.getMinX() + MARGIN), vb.getMaxX() - MARGIN - w.getWidth());
        double y = Math.min(Math.max(w.getY(), vb.getMinY() + MARGIN), vb.getMaxY() - MARGIN - w.getHeight());
        // Never placed left of or above the visual area, even when the clamp above would do so.
        if (Math.abs(x - w.getX()) > 0.5) w.setX(Math.max(vb.getMinX(), x));
        if (Math.abs(y - w.getY()) > 0.5) w.setY(Math.max(vb.getMinY(), y));
    }

    /**
     * Wrap the content in a viewport when it cannot fit. DialogPane
     * roots get wrapped *inside* the pane, so the header and the
     * button bar stay pinned while only the middle scrolls.
     */
    private static void addScrolling(Scene scene, boolean tooWide) {
        Parent root = scene.getRoot();
        if (root instanceof DialogPane dp) {
            Node body = dp.getContent();
            // Already wrapped or empty: only the min height is relaxed, so repeated fits never
            // nest viewports.
            if (body == null || body instanceof ScrollPane) { unpin(body); dp.setMinHeight(0); return; }
            dp.setContent(scroller(body, tooWide));
            dp.setMinHeight(0);
        } else if (!(root instanceof ScrollPane)) {
            // Non-dialog roots are replaced whole, unless they are already a ScrollPane.
            scene.setRoot(scroller(root, tooWide));
        }
    }

    private static void unpin(Node body) { if (body instanceof ScrollPane sp) sp.setMinHeight(0); }

    private static ScrollPane scroller(Node content, boolean tooWide) {
        ScrollPane sp = new ScrollPane(content);
        sp.getStyleClass().add(WRAPPED);
        // Content is fitted to the viewport width only when the window was not too wide; otherwise
        // a horizontal bar can appear.
        sp.setFitToWidth(!tooWide);
        sp.setFitToHeight(false);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setFocusTraversable(false);
        // A zero min height lets the viewport shrink below its content, which is what produces the
        // scrollbar.
        sp.setMinHeight(0);
        sp.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");
        return sp;
    }

    private static Screen screenOf(Window w) {
        double cx = w.getX() + w.getWidth() / 2;
        double cy = w.getY() + w.getHeight() / 2;
        // The screen holding the window centre is used; off every screen, the owner's screen is
        // tried, then the primary screen.
        List<Screen> at = Screen.getScreensForRectangle(cx, cy, 1, 1);
        if (!at.isEmpty()) return at.get(0);
        Window owner = (w instanceof Stage st) ? st.getOwner() : null;
        if (owner != null) {
            List<Screen> o = Screen.getScreensForRectangle(
                    owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
            if (!o.isEmpty()) return o.get(0);
        }
        return Screen.getPrimary();
    }
}
