package com.bralaria.pos.util;

import com.bralaria.pos.config.AppConfig;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

/**
 * Wires a {@link ScannerBurstDetector} into a JavaFX {@link Scene} as an
 * Event Filter, so the app knows when a completed burst came from a barcode
 * reader rather than a human.
 *
 * <p>Typed characters are fed to the detector but not consumed, so they
 * still reach the focused control. When a scan completes, the terminator
 * (Enter or Tab) is swallowed, the code is removed from the field it was
 * typed into, and the code is handed to a consumer.
 *
 * <p>No global hook: the Scene filter sees only keystrokes that reach this
 * window.
 */
public final class ScannerInputService {

    private static final Logger LOG = Logger.getLogger(ScannerInputService.class.getName());

    // --- Configuration keys -------------------------------------------- //
    public static final String KEY_ENABLED = "feature.barcode.enabled";
    public static final String KEY_MAX_AVG_GAP = "feature.barcode.max_avg_gap_ms";
    public static final String KEY_BURST_GAP = "feature.barcode.burst_gap_ms";
    public static final String KEY_MIN_LENGTH = "feature.barcode.min_length";
    public static final String KEY_IDLE_FLUSH = "feature.barcode.idle_flush_ms";
    public static final String KEY_SUFFIX_ENTER = "feature.barcode.suffix.enter";
    public static final String KEY_SUFFIX_TAB = "feature.barcode.suffix.tab";
    public static final String KEY_SUFFIX_IDLE = "feature.barcode.suffix.idle";
    /** Prefix → source-name map: {@code "A=Counter 1;0x02=Counter 2"}. */
    public static final String KEY_PREFIX_MAP = "feature.barcode.prefix.map";
    /** Source label for codes without a mapped prefix. */
    public static final String KEY_SOURCE_LABEL = "feature.barcode.source.default";

    /** Poll granularity for the no-suffix flush. */
    private static final Duration IDLE_TICK = Duration.millis(50);

    /** Installed services, one per scene and purpose. */
    private static final Map<Scene, Map<String, ScannerInputService>> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final ScannerBurstDetector detector;
    /**
     * These fields are volatile because install() can rebind them on an existing service while the
     * filters keep reading them.
     */
    private volatile BooleanSupplier active;
    private volatile Consumer<ScannerBurstDetector.Outcome> onScan;
    private volatile Consumer<ScannerBurstDetector.Outcome> onCollision = o -> { };
    private volatile Consumer<ScannerBurstDetector.Outcome> onDiagnostic = o -> { };

    private Timeline idleTimer;
    /**
     * The last text control that received a burst character — where the
     * scanned code ends up. Used to clean the code out of that field.
     */
    private WeakReference<TextInputControl> lastTarget;

    private ScannerInputService(ScannerBurstDetector detector,
                                BooleanSupplier active,
                                Consumer<ScannerBurstDetector.Outcome> onScan) {
        this.detector = detector;
        this.active = active;
        this.onScan = onScan;
    }

    /**
     * Installs scanner handling on the given scene.
     *
     * @param purpose stable identifier of the caller ("pos", "sales", …) —
     *                one service per scene+purpose, reused on reinstall
     * @param active  scanner input is only captured and delivered while this
     *                returns true
     * @return the service for this scene and purpose
     */
    public static ScannerInputService install(Scene scene,
                                              String purpose,
                                              BooleanSupplier active,
                                              Consumer<ScannerBurstDetector.Outcome> onScan) {
        Map<String, ScannerInputService> perScene =
                INSTALLED.computeIfAbsent(scene, s -> Collections.synchronizedMap(new HashMap<>()));
        ScannerInputService existing = perScene.get(purpose);
        // Reinstall resets the collision and diagnostic handlers to no-ops, so callers must set
        // them again after every install call.
        if (existing != null) {
            // Reinstall: rebind the filter state without stacking a second
            // filter on top of the old one.
            existing.active = active;
            existing.onScan = onScan;
            existing.onCollision = o -> { };
            existing.onDiagnostic = o -> { };
            existing.reloadSettings();
            return existing;
        }
        ScannerInputService svc = new ScannerInputService(
                new ScannerBurstDetector(settingsFromConfig()), active, onScan);
        svc.attach(scene);
        perScene.put(purpose, svc);
        return svc;
    }

    public static boolean isFeatureEnabled() {
        return "true".equals(AppConfig.getInstance().get(KEY_ENABLED, "false"));
    }

    private void attach(Scene scene) {
        // TYPED: character → detector, NOT consumed.
        // PRESSED: Enter/Tab decide; consumed only when a scan completes.
        scene.addEventFilter(KeyEvent.KEY_TYPED, this::onKeyTyped);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onKeyPressed);

        idleTimer = new Timeline(new KeyFrame(IDLE_TICK, e -> pollIdle()));
        idleTimer.setCycleCount(Timeline.INDEFINITE);
        // Started/stopped on demand from the char handler — no timer running
        // between scans.
    }

    private void startIdleTimer() {
        if (idleTimer != null && idleTimer.getStatus() != Timeline.Status.RUNNING) {
            idleTimer.play();
        }
    }

    private void stopIdleTimer() {
        if (idleTimer != null && idleTimer.getStatus() == Timeline.Status.RUNNING) {
            idleTimer.stop();
        }
    }

    /** Tears down the idle timer. Call when the scene is discarded. */
    public void dispose() {
        stopIdleTimer();
        detector.reset();
    }

    /** Diagnostic sink: receives every classified burst. */
    public void setDiagnosticHandler(Consumer<ScannerBurstDetector.Outcome> handler) {
        this.onDiagnostic = handler == null ? (o -> { }) : handler;
    }

    /** Collision sink: a field-captured code must NOT trigger the scan. */
    public void setCollisionHandler(Consumer<ScannerBurstDetector.Outcome> handler) {
        this.onCollision = handler == null ? (o -> { }) : handler;
    }

    /** Re-reads the thresholds from configuration. */
    public void reloadSettings() {
        detector.setSettings(settingsFromConfig());
        detector.reset();
    }

    private void onKeyPressed(KeyEvent e) {
        try {
            handleKey(e);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Scanner input error — ignoring this keystroke", ex);
            detector.reset();
            stopIdleTimer();
        }
    }

    private void handleKey(KeyEvent e) {
        // An inactive screen discards any half-captured burst, so stray characters cannot join the
        // next scan.
        if (!active.getAsBoolean()) {
            detector.reset();   // no capturing for a hidden/inactive screen
            stopIdleTimer();
            return;
        }
        long now = System.currentTimeMillis();
        if (e.getCode() == KeyCode.ENTER) {
            finish(ScannerBurstDetector.Terminator.ENTER, e, now);
        } else if (e.getCode() == KeyCode.TAB) {
            finish(ScannerBurstDetector.Terminator.TAB, e, now);
        }
    }

    private void onKeyTyped(KeyEvent e) {
        try {
            if (!active.getAsBoolean()) {
                return;
            }
            String typed = e.getCharacter();
            if (typed == null || typed.length() != 1) {
                return;
            }
            char c = typed.charAt(0);
            if (c < 32 || c == 127) {
                return;   // control chars arrive via PRESSED, not TYPED
            }
            // Remember the receiving control so a scanned code can be
            // removed from it again.
            if (e.getTarget() instanceof TextInputControl tic) {
                lastTarget = new WeakReference<>(tic);
            }
            // A burst can also complete on a character, for example when the gap is exceeded. In
            // that case the KEY_TYPED event is passed to emit and consumed there.
            detector.onChar(c, System.currentTimeMillis()).ifPresent(out -> emit(out, e));
            if (detector.hasPending()) {
                startIdleTimer();
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Scanner input error — ignoring this keystroke", ex);
            detector.reset();
            stopIdleTimer();
        }
    }

    private void finish(ScannerBurstDetector.Terminator terminator, KeyEvent e, long now) {
        detector.onTerminator(terminator, now).ifPresent(out -> emit(out, e));
    }

    private void pollIdle() {
        if (!active.getAsBoolean()) {
            stopIdleTimer();
            return;
        }
        // An idle flush has no key event, so nothing is consumed and only the field text is
        // cleaned.
        detector.pollIdle(System.currentTimeMillis()).ifPresent(out -> emit(out, null));
        if (!detector.hasPending()) {
            stopIdleTimer();
        }
    }

    private void emit(ScannerBurstDetector.Outcome outcome, KeyEvent event) {
        // The diagnostic sink sees every outcome, including rejected ones, before any handling.
        onDiagnostic.accept(outcome);
        switch (outcome.kind()) {
            case ACCEPTED -> {
                stripFromFocusedField(outcome.code());
                if (event != null) {
                    event.consume();   // the scanner's Enter/Tab is not for any control
                }
                LOG.fine(() -> "Scan accepted: " + outcome.describe());
                onScan.accept(outcome);
            }
            case COLLISION -> {
                // Clean the code out of the field and report the collision.
                stripFromFocusedField(outcome.code());
                if (event != null) {
                    event.consume();   // its Enter/Tab must not activate a button
                }
                LOG.warning("Scanner collision: " + outcome.describe());
                onCollision.accept(outcome);
            }
            case REJECTED -> {
                // Not a scanner: leave the event untouched so the focused
                // control's default handler receives it exactly as usual.
                LOG.finer(() -> "Not a scan: " + outcome.describe());
            }
            default -> { }
        }
    }

    /**
     * Removes the scanned code from the end of the last text control that
     * received burst characters, if that field's text ends with it, and puts
     * the caret at the end.
     */
    private void stripFromFocusedField(String code) {
        TextInputControl field = lastTarget == null ? null : lastTarget.get();
        if (field == null || code == null || code.isEmpty()) {
            return;
        }
        String text = field.getText();
        if (text == null || !text.endsWith(code)) {
            return;
        }
        // Only a trailing match is removed. If the user moved the caret or edited mid-scan, the
        // text stays unchanged.
        field.setText(text.substring(0, text.length() - code.length()));
        field.positionCaret(field.getText().length());
    }

    // --- Settings ------------------------------------------------------ //

    /** Builds detector settings from the current configuration (safe defaults). */
    public static ScannerBurstDetector.Settings settingsFromConfig() {
        AppConfig cfg = AppConfig.getInstance();
        ScannerBurstDetector.Settings s = new ScannerBurstDetector.Settings();
        s.maxAvgGapMs = longValue(cfg.get(KEY_MAX_AVG_GAP, ""), s.maxAvgGapMs);
        s.burstGapMs = longValue(cfg.get(KEY_BURST_GAP, ""), s.burstGapMs);
        s.idleFlushMs = longValue(cfg.get(KEY_IDLE_FLUSH, ""), s.idleFlushMs);
        // The cast truncates large values silently. For example 4294967297 becomes 1.
        s.minLength = (int) longValue(cfg.get(KEY_MIN_LENGTH, ""), s.minLength);
        // Missing suffix keys default to enabled; "false" explicitly switches one off.
        s.acceptEnter = !"false".equals(cfg.get(KEY_SUFFIX_ENTER, "true"));
        s.acceptTab = !"false".equals(cfg.get(KEY_SUFFIX_TAB, "true"));
        s.acceptIdle = !"false".equals(cfg.get(KEY_SUFFIX_IDLE, "true"));
        s.defaultSourceLabel = cfg.get(KEY_SOURCE_LABEL, s.defaultSourceLabel);
        s.prefixSources.putAll(parsePrefixMap(cfg.get(KEY_PREFIX_MAP, "")));
        return s;
    }

    /**
     * Parses the prefix map: {@code "A=Counter 1;0x02=Counter 2"}. The key is
     * a single character or a numeric spelling (hex {@code "0x08"} or decimal
     * {@code "8"}). Unparsable entries are skipped with a warning — one bad
     * entry must not disable the others.
     */
    static java.util.Map<Character, String> parsePrefixMap(String raw) {
        java.util.Map<Character, String> map = new java.util.LinkedHashMap<>();
        if (raw == null || raw.isBlank()) {
            return map;
        }
        for (String entry : raw.split(";")) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int eq = trimmed.indexOf('=');
            // An eq of 0 means an empty key, and -1 means there is no '='. Both are skipped.
            // Labels may themselves contain '=' because only the first one splits.
            if (eq <= 0) {
                continue;
            }
            String keyPart = trimmed.substring(0, eq).trim();
            String label = trimmed.substring(eq + 1).trim();
            if (label.isEmpty()) {
                continue;
            }
            Character ch = parseChar(keyPart);
            if (ch == null) {
                continue;
            }
            map.put(ch, label);
        }
        return map;
    }

    private static Character parseChar(String spec) {
        try {
            // A single digit such as "8" is taken as the character '8', not code 8. Decimal codes
            // need two or more digits, for example "08".
            if (spec.length() == 1) {
                return spec.charAt(0);
            }
            if (spec.startsWith("0x") || spec.startsWith("0X")) {
                // The char cast keeps only the low 16 bits. For example "0x10041" becomes 0x0041
                // ('A').
                return (char) Integer.parseInt(spec.substring(2), 16);
            }
            return (char) Integer.parseInt(spec);
        } catch (NumberFormatException ex) {
            LOG.warning("Ignoring unparsable scanner prefix: " + spec);
            return null;
        }
    }

    private static long longValue(String raw, long fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ex) {
            LOG.warning("Ignoring invalid scanner setting '" + raw
                    + "', using " + fallback);
            return fallback;
        }
    }
}
