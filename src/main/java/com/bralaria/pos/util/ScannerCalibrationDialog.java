/*
 * Runs a modal calibration window that shows a rendered test barcode and captures scanner bursts
 * through its own ScannerBurstDetector, which is set to accept almost anything. It then reports
 * whether the currently configured thresholds would accept each capture. Key presses reach the
 * detector through a scene event filter, and a 50 ms timeline flushes captures that end without a
 * suffix. Both paths call report, which stores the capture in lastOutcome and enables Apply.
 * applySettings then widens the configured gap limits, enables the observed suffix, optionally
 * maps the observed prefix to a typed source name, and saves. Nothing is written to configuration
 * until Apply is pressed.
 */
package com.bralaria.pos.util;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.i18n.I18n;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Guided scanner calibration dialog.
 *
 * It shows a test barcode, listens through its OWN burst detector with
 * permissive settings (accepts anything scanner-shaped, then reports
 * the measured characteristics), judges the result against the currently
 * configured thresholds, and — on apply — writes the configuration keys
 * that would make such a burst accepted. The user confirms before anything
 * is saved.
 */
public final class ScannerCalibrationDialog {

    private static final Logger LOG = Logger.getLogger(ScannerCalibrationDialog.class.getName());

    /** Safety margin applied to the measured gaps when suggesting thresholds. */
    private static final double GAP_MARGIN = 1.6;
    /** Floor for the suggested inter-key gap. */
    private static final long MIN_SUGGESTED_GAP_MS = 25;

    /**
     * Declared before the labels and button because their initializers call i18n.get, and field
     * initializers run in declaration order.
     */
    private final I18n i18n = I18n.getInstance();
    private final Label verdict = new Label(i18n.get("scanner.calibrate.waiting"));
    private final Label details = new Label(" ");
    private final TextField sourceName = new TextField();
    private final Button apply = new Button(i18n.get("scanner.calibrate.apply"));

    /**
     * Most recent capture, replaced on every report. It is null until the first burst, which is
     * why applySettings checks it.
     */
    private ScannerBurstDetector.Outcome lastOutcome;
    /**
     * Kept as a field so the stage's onHidden handler can stop it when the window closes.
     */
    private Timeline idleTimer;

    /**
     * Instances come only from show, so every dialog starts with fresh labels, detector and timer.
     */
    private ScannerCalibrationDialog() { }

    public static void show(Window owner) {
        new ScannerCalibrationDialog().open(owner);
    }

    private void open(Window owner) {
        Stage stage = new Stage();
        // WINDOW_MODAL blocks only the owner window, and only when an owner is given. With a null
        // owner the stage has no owner to block.
        stage.initModality(Modality.WINDOW_MODAL);
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setTitle(i18n.get("scanner.calibrate.title"));

        // --- Test barcode ---
        Label intro = new Label(i18n.get("scanner.calibrate.intro"));
        intro.setWrapText(true);
        ImageView sample = new ImageView();
        String testCode = i18n.get("scanner.calibrate.testCode");
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(BarcodeGenerator.generate(testCode, 2, 70, true), "png", png);
            sample.setImage(new Image(new ByteArrayInputStream(png.toByteArray())));
        } catch (Exception ex) {
            LOG.warning("Could not render the calibration barcode: " + ex.getMessage());
        }

        verdict.setFont(Font.font(verdict.getFont().getFamily(), 14));
        verdict.setWrapText(true);
        details.setFont(Font.font("Monospaced", 12));
        details.setWrapText(true);

        // --- Persist section (enabled once a burst is captured) ---
        sourceName.setPromptText(i18n.get("scanner.calibrate.source"));
        sourceName.setPrefWidth(200);
        apply.setDisable(true);
        apply.setOnAction(e -> applySettings());
        Button close = new Button(i18n.get("scanner.calibrate.close"));
        close.setOnAction(e -> stage.close());

        HBox buttons = new HBox(8, sourceName, apply, close);
        HBox.setHgrow(sourceName, Priority.NEVER);

        VBox root = new VBox(12, intro, sample, verdict, details, buttons);
        root.setPadding(new Insets(18));
        root.setPrefWidth(560);
        Scene scene = new Scene(root);
        stage.setScene(scene);

        // --- Diagnostic detector: accepts anything scanner-shaped (Enter,
        // Tab AND no-suffix captures), idle gap kept deliberately wide so a
        // slowly-emitting scanner is not cut off mid-capture. ---
        ScannerBurstDetector.Settings permissive = new ScannerBurstDetector.Settings();
        permissive.minLength = 1;
        // Effectively removes the average-gap limit, so slow typists and slow scanners alike
        // produce a measurement instead of a rejection.
        permissive.maxAvgGapMs = Long.MAX_VALUE / 4;
        permissive.burstGapMs = 400;
        permissive.idleFlushMs = 250;
        permissive.acceptEnter = true;
        permissive.acceptTab = true;
        permissive.acceptIdle = true;
        // Keep the configured prefix map so known prefixes are reported.
        permissive.prefixSources.putAll(
                ScannerInputService.settingsFromConfig().prefixSources);
        ScannerBurstDetector detector = new ScannerBurstDetector(permissive);

        // Enter and Tab are consumed only when they complete a capture. Otherwise they keep their
        // normal effect, such as moving focus or firing the focused button.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            long now = System.currentTimeMillis();
            if (e.getCode() == KeyCode.ENTER) {
                detector.onTerminator(ScannerBurstDetector.Terminator.ENTER, now)
                        .ifPresent(o -> { report(o); e.consume(); });
                return;
            }
            if (e.getCode() == KeyCode.TAB) {
                detector.onTerminator(ScannerBurstDetector.Terminator.TAB, now)
                        .ifPresent(o -> { report(o); e.consume(); });
                return;
            }
            String text = e.getText();
            if (text != null && text.length() == 1) {
                detector.onChar(text.charAt(0), now);
                e.consume();   // calibration captures are never inserted anywhere
            }
        });
        // Runs every 50 ms for as long as the dialog is open, so captures without a suffix are
        // reported once the detector's idle flush of 250 ms has passed.
        idleTimer = new Timeline(new KeyFrame(Duration.millis(50),
                e -> detector.pollIdle(System.currentTimeMillis()).ifPresent(this::report)));
        idleTimer.setCycleCount(Timeline.INDEFINITE);
        idleTimer.play();
        stage.setOnHidden(e -> { if (idleTimer != null) idleTimer.stop(); });
        stage.show();
    }

    /**
     * Re-reads the configuration on every capture, so the verdict reflects settings as they are
     * now, including ones saved by an earlier Apply.
     */
    private void report(ScannerBurstDetector.Outcome measured) {
        lastOutcome = measured;
        ScannerBurstDetector.Settings configured = ScannerInputService.settingsFromConfig();
        String rejection = judgeAgainst(measured, configured);

        if (rejection == null) {
            verdict.setText(i18n.get("scanner.calibrate.accepted"));
            verdict.setStyle("-fx-text-fill: -bk-success; -fx-font-weight: bold;");
        } else {
            // Placeholders are filled with plain string replace, so a translation only needs to
            // contain the literal {0}.
            verdict.setText(i18n.get("scanner.calibrate.rejected", "Rejected — {0}")
                    .replace("{0}", rejection));
            verdict.setStyle("-fx-text-fill: -bk-danger; -fx-font-weight: bold;");
        }
        // The average is rounded with Locale.US, so 12.4 ms shows as "12". The prefix part is
        // appended outside the localized template.
        details.setText(i18n.get("scanner.calibrate.details",
                "Characters: {0}   Average gap: {1} ms   Longest gap: {2} ms   Ending: {3}")
                .replace("{0}", String.valueOf(measured.charCount()))
                .replace("{1}", String.format(java.util.Locale.US, "%.0f", measured.avgGapMs()))
                .replace("{2}", String.valueOf(measured.maxGapMs()))
                .replace("{3}", measured.terminator().name())
                + (measured.prefix() == null ? ""
                        : "   Prefix: " + describePrefix(measured.prefix().charValue())));
        apply.setDisable(false);
        // Pre-fills the source name from the detector's reported source only when the field is
        // empty, so a name the user typed is kept across further scans.
        if (measured.prefix() != null && sourceName.getText().isBlank()) {
            sourceName.setText(measured.source());
        }
    }

    /** Returns null when the capture passes the current thresholds. */
    private static String judgeAgainst(ScannerBurstDetector.Outcome m,
                                       ScannerBurstDetector.Settings s) {
        // Checks run in a fixed order and only the first failure is reported. Example: a
        // 3-character Tab capture with minLength 4 reports the length, not the Tab setting.
        if (m.charCount() < s.minLength) {
            return "only " + m.charCount() + " characters";
        }
        if (m.terminator() == ScannerBurstDetector.Terminator.ENTER && !s.acceptEnter) {
            return "Enter suffix is switched off";
        }
        if (m.terminator() == ScannerBurstDetector.Terminator.TAB && !s.acceptTab) {
            return "Tab suffix is switched off";
        }
        if (m.terminator() == ScannerBurstDetector.Terminator.IDLE && !s.acceptIdle) {
            return "this scanner sends no suffix, and no-suffix scanning is switched off";
        }
        // The average limit is exclusive (>=) while the longest-pause limit is inclusive (>). An
        // average exactly equal to maxAvgGapMs is rejected, but a pause exactly equal to
        // burstGapMs passes.
        if (m.avgGapMs() >= s.maxAvgGapMs) {
            return String.format(java.util.Locale.US,
                    "types at %.0f ms per character, limit is %d ms", m.avgGapMs(), s.maxAvgGapMs);
        }
        if (m.maxGapMs() > s.burstGapMs) {
            return "a " + m.maxGapMs() + " ms pause exceeds the " + s.burstGapMs + " ms limit";
        }
        return null;
    }

    /** Writes the keys that would make the captured burst acceptable, with headroom. */
    private void applySettings() {
        if (lastOutcome == null) {
            verdict.setText(i18n.get("scanner.calibrate.nothing"));
            return;
        }
        AppConfig cfg = AppConfig.getInstance();
        ScannerBurstDetector.Settings current = ScannerInputService.settingsFromConfig();

        // Example: an average of 12 ms times 1.6 gives 19.2, which rounds to 19 and is then raised
        // to the 25 ms floor.
        long suggestedAvg = Math.max(MIN_SUGGESTED_GAP_MS,
                Math.round(lastOutcome.avgGapMs() * GAP_MARGIN));
        // Never lowers an existing limit. With 40 configured and 25 suggested, 40 is written.
        long newAvg = Math.max(current.maxAvgGapMs, suggestedAvg);
        cfg.set(ScannerInputService.KEY_MAX_AVG_GAP, String.valueOf(newAvg));

        // Twenty ms of headroom above the longest pause: a 60 ms pause gives 80 unless the current
        // limit is higher.
        long suggestedBurst = Math.max(current.burstGapMs, lastOutcome.maxGapMs() + 20);
        cfg.set(ScannerInputService.KEY_BURST_GAP, String.valueOf(suggestedBurst));

        // Only enables the observed suffix. Other suffix keys are left as they are.
        switch (lastOutcome.terminator()) {
            case ENTER -> cfg.set(ScannerInputService.KEY_SUFFIX_ENTER, "true");
            case TAB -> cfg.set(ScannerInputService.KEY_SUFFIX_TAB, "true");
            case IDLE -> cfg.set(ScannerInputService.KEY_SUFFIX_IDLE, "true");
            default -> { }
        }
        // Prefix mapping — opt-in by naming it: a detected prefix without a
        // source label stays unmapped.
        String name = sourceName.getText() == null ? "" : sourceName.getText().trim();
        // The prefix is written only when both a prefix was detected and a non-blank name was
        // entered.
        if (lastOutcome.prefix() != null && !name.isEmpty()) {
            cfg.set(ScannerInputService.KEY_PREFIX_MAP, mergePrefixMap(
                    cfg.get(ScannerInputService.KEY_PREFIX_MAP, ""),
                    lastOutcome.prefix(), name));
        }
        // A single save after all keys are set, so no partial calibration is persisted if an
        // earlier step throws.
        cfg.save();
        LOG.info("Scanner calibration applied: avgGap=" + newAvg
                + "ms burstGap=" + suggestedBurst
                + "ms terminator=" + lastOutcome.terminator()
                + (lastOutcome.prefix() == null ? ""
                        : " prefix=" + describePrefix(lastOutcome.prefix().charValue())));

        verdict.setText(i18n.get("scanner.calibrate.applied"));
        verdict.setStyle("-fx-text-fill: -bk-success; -fx-font-weight: bold;");
        // Stays disabled until the next capture, because report re-enables it.
        apply.setDisable(true);
    }

    /** Returns the map spec with {@code prefix=source} added or replaced. */
    static String mergePrefixMap(String existing, char prefix, String source) {
        // parsePrefixMap returns an insertion-ordered map, and put replaces an existing key in
        // place. Example: "A=Counter 1" merged with 0x02 and "Counter 2" gives "A=Counter
        // 1;0x02=Counter 2".
        java.util.LinkedHashMap<Character, String> map = new java.util.LinkedHashMap<>(
                ScannerInputService.parsePrefixMap(existing));
        map.put(prefix, source);
        StringBuilder sb = new StringBuilder();
        map.forEach((ch, name) -> {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(describePrefix(ch)).append('=').append(name);
        });
        return sb.toString();
    }

    /** A readable spelling of a prefix character ("0x08" for control codes). */
    static String describePrefix(char c) {
        // Characters from 32 upward print as themselves, except DEL. DEL and lower control codes
        // print as two-digit hex, for example 8 gives "0x08", which parseChar reads back.
        return c >= 32 && c != 0x7F ? String.valueOf(c) : String.format("0x%02X", (int) c);
    }
}
