package com.bralaria.pos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Accumulates characters into barcode scans and reports an
 * {@link Outcome} when one finishes. A scan finishes on an Enter/Tab
 * suffix, or on an idle timeout.
 * <p>
 * A scan is only accepted when every limit has held: minimum length,
 * fast enough on average, and no long pause inside the burst.
 * <p>
 * Two distinct scanners may transmit at the same moment; their
 * characters then interleave. A different prefix appearing in the middle
 * of a buffer is never taken to mean "new scan" — instead the buffer is
 * marked as a collision and discarded whole.
 * <p>
 * Clock-free: the caller feeds millisecond timestamps, so the class is
 * deterministic.
 */
public final class ScannerBurstDetector {

    public enum Terminator { ENTER, TAB, IDLE }

    public static final class Settings {
        /** Scans shorter than this are rejected. */
        public int minLength = 4;
        /** Average gap (ms) per character the whole scan must stay under. */
        public long maxAvgGapMs = 45;
        /** Longest inter-character gap tolerated inside one scan. */
        public long burstGapMs = 80;
        /** A buffer idle this long is finished (no terminator needed). */
        public long idleFlushMs = 250;
        /**
         * Not read anywhere in this class.
         */
        public long duplicateTerminatorMs = 50;
        public boolean acceptEnter = true;
        public boolean acceptTab = true;
        /** Allow finishing scans by idle timeout. */
        public boolean acceptIdle = true;
        /** prefix char → human label. */
        public final Map<Character, String> prefixSources = new HashMap<>();
        /** Label used when no prefix matches (suffix-only scanners). */
        public String defaultSourceLabel = "Scanner";

        public Settings copy() {
            Settings s = new Settings();
            s.minLength = minLength;
            s.maxAvgGapMs = maxAvgGapMs;
            s.burstGapMs = burstGapMs;
            s.idleFlushMs = idleFlushMs;
            s.duplicateTerminatorMs = duplicateTerminatorMs;
            s.acceptEnter = acceptEnter;
            s.acceptTab = acceptTab;
            s.acceptIdle = acceptIdle;
            s.defaultSourceLabel = defaultSourceLabel;
            // The prefix map is copied into a fresh map, so later edits to the caller's map do not
            // reach a running detector.
            s.prefixSources.putAll(prefixSources);
            return s;
        }
    }

    public record Outcome(
            Outcome.Kind kind,
            String code,            // prefix/terminator stripped; "" on collision
            String source,          // resolved source label
            Character prefix,       // matched prefix char, null if none
            int charCount,
            double avgGapMs,
            long maxGapMs,
            long totalMs,
            Terminator terminator,
            String reason)          // populated for REJECTED / COLLISION
    {
        public enum Kind { ACCEPTED, REJECTED, COLLISION }

        public boolean accepted() { return kind == Kind.ACCEPTED; }

        public String describe() {
            return String.format(Locale.US,
                    "%s  chars=%d  avg=%.1fms  max=%dms  term=%s  source=%s%s",
                    code.isEmpty() ? "(empty)" : code,
                    charCount, avgGapMs, maxGapMs, terminator, source,
                    accepted() ? "" : "  → " + reason);
        }
    }

    private Settings settings;

    private final List<Long> times = new ArrayList<>();
    private final StringBuilder buf = new StringBuilder();
    private Character activePrefix;
    private boolean collided;
    /** Moment the most recent scan finished. */
    private long lastEmitAt = Long.MIN_VALUE;

    public ScannerBurstDetector(Settings settings) {
        // A copy is kept so that changes the caller makes to its Settings afterwards have no
        // effect until setSettings is called.
        this.settings = settings.copy();
    }

    public void setSettings(Settings s) { this.settings = s.copy(); }

    public Settings settings() { return settings.copy(); }

    public boolean hasPending() { return buf.length() > 0; }

    public int pendingLength() { return buf.length(); }

    /** Live idle time of the in-progress buffer, or -1 if empty. */
    public long idleMs(long now) {
        return times.isEmpty() ? -1 : now - times.get(times.size() - 1);
    }

    public void reset() {
        buf.setLength(0);
        times.clear();
        activePrefix = null;
        collided = false;
    }

    /**
     * Feed one typed character.
     * @param c   the character (includes prefix chars)
     * @param now timestamp in ms
     */
    public Optional<Outcome> onChar(char c, long now) {
        // Ignore non-printable chars that are not configured prefixes.
        if ((c < 0x20 || c > 0x7E) && !settings.prefixSources.containsKey(c)) {
            return Optional.empty();
        }

        if (settings.prefixSources.containsKey(c)) {
            // A different prefix arriving while a prefixed buffer is still open means two scanners
            // are interleaving, so the partial data is thrown away rather than treated as a new
            // scan.
            if (buf.length() > 0 && activePrefix != null
                    && !activePrefix.equals(c)) {
                // Two scanners talking at once — discard and mark collision.
                Outcome collision = new Outcome(Outcome.Kind.COLLISION, "",
                        settings.prefixSources.get(activePrefix),
                        activePrefix, buf.length(), 0, 0, 0,
                        Terminator.IDLE,
                        "two scanners transmitted at the same time — rescan");
                reset();
                activePrefix = c;
                // The new prefix and the collided flag are kept, so the remainder of that scan is
                // also reported as a COLLISION when it finishes.
                collided = true;
                return Optional.of(collision);
            }
            // A prefix on an empty buffer, or a repeat of the same prefix, starts a fresh scan;
            // any unprefixed characters collected so far are dropped.
            reset();
            activePrefix = c;
            return Optional.empty();
        }

        // Long gap mid-buffer: restart the buffer at this character,
        // keeping the active prefix.
        long gap = times.isEmpty() ? 0 : now - times.get(times.size() - 1);
        // After the restart the earlier characters are gone, so finish only ever sees gaps up to
        // burstGapMs, and its maxGap check cannot fire for buffers built here.
        if (!times.isEmpty() && gap > settings.burstGapMs) {
            Character keepPrefix = activePrefix;
            reset();
            activePrefix = keepPrefix;
        }
        buf.append(c);
        times.add(now);
        return Optional.empty();
    }

    /** Call on an Enter/Tab suffix. */
    public Optional<Outcome> onTerminator(Terminator terminator, long now) {
        if (buf.length() == 0) return Optional.empty();
        if (terminator == Terminator.ENTER && !settings.acceptEnter) {
            // The buffer is still finished and cleared, so a scan ending in a disabled suffix is
            // reported as REJECTED rather than left pending.
            return Optional.of(finish(terminator, now, "Enter suffix disabled"));
        }
        if (terminator == Terminator.TAB && !settings.acceptTab) {
            return Optional.of(finish(terminator, now, "Tab suffix disabled"));
        }
        return Optional.of(finish(terminator, now, null));
    }

    /** Poll from a timer: finishes a buffer that has gone quiet. Leaves the
     *  buffer untouched while quiet is not yet due. */
    public Optional<Outcome> pollIdle(long now) {
        if (buf.length() == 0 || !settings.acceptIdle) return Optional.empty();
        if (idleMs(now) < settings.idleFlushMs) return Optional.empty();
        return Optional.of(finish(Terminator.IDLE, now, null));
    }

    private Outcome finish(Terminator terminator, long now, String forcedReason) {
        String code = buf.toString();
        int count = code.length();
        // Timing uses only character timestamps; the terminator time is excluded. For example, 10
        // characters spanning 270 ms give an average of 270 / 9 = 30 ms.
        long total = times.isEmpty() ? 0 : times.get(times.size() - 1) - times.get(0);
        long maxGap = 0;
        for (int i = 1; i < times.size(); i++) {
            maxGap = Math.max(maxGap, times.get(i) - times.get(i - 1));
        }
        // Dividing by max(1, count - 1) avoids division by zero for a one-character buffer, where
        // the total is 0.
        double avg = (double) total / Math.max(1, count - 1);

        String source = activePrefix != null
                ? settings.prefixSources.getOrDefault(activePrefix, settings.defaultSourceLabel)
                : settings.defaultSourceLabel;
        Character prefix = activePrefix;
        boolean wasCollision = collided;
        reset();
        lastEmitAt = now;

        String reason = forcedReason;
        if (reason == null) {
            // Checks run in order and only the first failing limit is reported; a forced reason
            // (disabled suffix) takes priority over all of them.
            if (wasCollision) reason = "two scanners transmitted at the same time — rescan";
            else if (count < settings.minLength) reason = "only " + count
                    + " characters, minimum is " + settings.minLength;
            else if (avg >= settings.maxAvgGapMs) reason = String.format(Locale.US,
                    "typed too slowly (%.0f ms per character, limit %d ms)",
                    avg, settings.maxAvgGapMs);
            else if (maxGap > settings.burstGapMs) reason = "a " + maxGap
                    + " ms pause split the barcode";
        }
        Outcome.Kind kind = wasCollision ? Outcome.Kind.COLLISION
                : reason == null ? Outcome.Kind.ACCEPTED : Outcome.Kind.REJECTED;
        return new Outcome(kind, code, source, prefix, count, avg, maxGap,
                total, terminator, reason == null ? "" : reason);
    }
}
