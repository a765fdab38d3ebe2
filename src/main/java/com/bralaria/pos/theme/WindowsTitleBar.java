package com.bralaria.pos.theme;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Windows title-bar dark mode via {@code DwmSetWindowAttribute} with
 * {@code DWMWA_USE_IMMERSIVE_DARK_MODE}, called through JNA. The native window handle is
 * obtained by reflection on JavaFX internals. If anything fails, the feature is disabled and
 * the standard title bar is kept.
 */
final class WindowsTitleBar {

    private static final Logger LOG = Logger.getLogger(WindowsTitleBar.class.getName());
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE = 20;
    /** Older attribute value (19), tried when 20 is rejected. */
    private static final int DWMWA_USE_IMMERSIVE_DARK_MODE_BEFORE_20H1 = 19;
    private static final int SWP_NOSIZE = 0x0001, SWP_NOMOVE = 0x0002, SWP_NOZORDER = 0x0004,
            SWP_NOACTIVATE = 0x0010, SWP_FRAMECHANGED = 0x0020;

    /** DwmAPI/User32 — {@code SetWindowPos} returns BOOL, so JNA maps it to {@code boolean}. */
    private interface Dwm extends Library {
        int DwmSetWindowAttribute(Pointer hwnd, int attribute, IntByReference value, int size);
    }
    private interface User32 extends Library {
        boolean SetWindowPos(Pointer hWnd, Pointer hWndInsertAfter, int x, int y, int cx, int cy, int flags);
    }

    /**
     * Off from the start on platforms where supported() is false, so apply() returns at once
     * there.
     */
    private static volatile boolean disabled = !supported();
    private static Dwm dwm;
    private static User32 user32;

    private WindowsTitleBar() {
    }

    /** @return true on Windows, unless the Monocle glass platform is in use. */
    static boolean supported() {
        return System.getProperty("os.name", "").toLowerCase().contains("win")
                && !"Monocle".equalsIgnoreCase(System.getProperty("glass.platform", ""));
    }

    /**
     * Toggle the Windows title bar to match {@code dark}. Only acts on showing stages; never throws
     * (a failed native call disables the feature for the rest of the run).
     */
    static void apply(Window window, boolean dark) {
        // Non-Stage windows, such as popups, and hidden windows are skipped; hook() calls this
        // again once a window is showing.
        if (disabled || !(window instanceof Stage) || !window.isShowing()) return;
        try {
            long handle = nativeHandle(window);
            if (handle == 0L) return; // not realized yet
            if (dwm == null) {
                // The native libraries are loaded once, on first use. A load failure is caught
                // below and disables the feature.
                dwm = Native.load("dwmapi", Dwm.class);
                user32 = Native.load("user32", User32.class);
            }
            Pointer hwnd = new Pointer(handle);
            IntByReference value = new IntByReference(dark ? 1 : 0);
            // A non-zero HRESULT means attribute 20 was rejected, so 19 is tried. The result of
            // the second call is not checked.
            if (dwm.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, value, Integer.BYTES) != 0) {
                dwm.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_BEFORE_20H1, value, Integer.BYTES);
            }
            // Force a frame change so the title bar repaints immediately.
            user32.SetWindowPos(hwnd, null, 0, 0, 0, 0,
                    SWP_NOSIZE | SWP_NOMOVE | SWP_NOZORDER | SWP_NOACTIVATE | SWP_FRAMECHANGED);
        } catch (Throwable t) {
            // Disabling is permanent for the run, so a single reflective or native failure stops
            // every later attempt.
            disabled = true;
            // Fall back to the standard title bar.
            LOG.log(Level.INFO, "Dark title bar unavailable; keeping the standard one: " + t);
        }
    }

    /**
     * Resolves the HWND through Glass internals: {@code WindowHelper.getPeer(window)}
     * &rarr; {@code getPlatformWindow()} &rarr; {@code getNativeWindow()}, reached by reflection with
     * {@code setAccessible}. Returns 0 if the peer or platform window is not available yet.
     */
    private static long nativeHandle(Window window) throws ReflectiveOperationException {
        Class<?> helper = Class.forName("com.sun.javafx.stage.WindowHelper");
        Object peer = helper.getMethod("getPeer", Window.class).invoke(null, window);
        if (peer == null) {
            return 0L;
        }
        Method platformWindow = findMethod(peer.getClass(), "getPlatformWindow");
        Object glassWindow = platformWindow.invoke(peer);
        if (glassWindow == null) {
            return 0L;
        }
        Method nativeWindow = findMethod(glassWindow.getClass(), "getNativeWindow");
        // The cast expects getNativeWindow to return a long; any other type throws, which apply()
        // catches.
        return (Long) nativeWindow.invoke(glassWindow);
    }

    /** Finds a declared no-arg method on the type or a superclass and makes it accessible. */
    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        // Walks up superclasses because the method may be declared on a platform-specific parent
        // class.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                // walk up the superclass chain
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
