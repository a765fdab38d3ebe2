package com.bralaria.pos.ai.voice;

import com.bralaria.pos.dao.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Voice input for the AI chat: records the microphone and turns the recording into text with
 * the local Whisper runtime ({@link VoiceRuntime}) and the model kept by
 * {@link WhisperModelStore}. Nothing leaves the machine.
 *
 * <p>One recording at a time: {@link #startRecording} opens the microphone,
 * {@link #stopRecording} closes it and transcribes, {@link #cancelRecording} closes it and drops
 * the audio. A recording stops capturing by itself after {@code voice_max_seconds} (portal
 * setting, default 30); the audio up to that point is kept.</p>
 */
public final class VoiceInputService {

    private static final Logger LOG = Logger.getLogger(VoiceInputService.class.getName());

    /** Whisper works on 16 kHz mono samples. */
    private static final float WHISPER_RATE = 16000f;
    /** Capture rates tried in order; anything other than 16 kHz is resampled. */
    private static final float[] CAPTURE_RATES = {WHISPER_RATE, 48000f, 44100f};
    private static final int DEFAULT_MAX_SECONDS = 30;
    /** Clips shorter than this, or quieter than SILENCE_RMS, count as empty. */
    private static final double MIN_SECONDS = 0.5;
    /**
     * The RMS is measured on the -1..1 samples after conversion.
     */
    private static final double SILENCE_RMS = 0.005;
    private static final long TRANSCRIBE_TIMEOUT_SECONDS = 90;

    // ── Errors ───────────────────────────────────────────────────────────────

    /** Any voice input failure; the subclasses are the ones the chat screen tells apart. */
    public static class VoiceException extends Exception {
        public VoiceException(String msg) { super(msg); }
        public VoiceException(String msg, Throwable cause) { super(msg, cause); }
    }
    /** No microphone, or none that can record. */
    public static class NoMicException extends VoiceException {
        public NoMicException(String msg) { super(msg); }
    }
    /** The native Whisper runtime does not run on this machine. */
    public static class RuntimeUnavailableException extends VoiceException {
        public RuntimeUnavailableException() { super("Voice runtime is not available on this device"); }
    }
    /** The recording was too short or silent. */
    public static class EmptyAudioException extends VoiceException {
        public EmptyAudioException() { super("No speech recorded"); }
    }
    /** Transcription did not finish in time. */
    public static class TranscriptionTimeoutException extends VoiceException {
        public TranscriptionTimeoutException(long seconds) {
            super("Transcription took longer than " + seconds + " s");
        }
    }

    /**
     * Guarded by the synchronized getInstance().
     */
    private static VoiceInputService instance;

    /** Transcriptions run here, one after another, off the caller's thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "voice-transcribe");
        t.setDaemon(true);
        return t;
    });

    private final Object lock = new Object();
    private Recording current;

    private VoiceInputService() { }

    public static synchronized VoiceInputService getInstance() {
        if (instance == null) instance = new VoiceInputService();
        return instance;
    }

    // ── Model ────────────────────────────────────────────────────────────────

    /** True when a verified model is on disk. */
    public boolean isModelReady() {
        return WhisperModelStore.getInstance().isModelReady();
    }

    /**
     * Makes sure the model is on disk, downloading it on a background thread if needed. The
     * future fails with the {@link WhisperModelStore.ModelException} subclass that stopped it
     * (for example {@link WhisperModelStore.CancelledException} after the token was set).
     */
    public CompletableFuture<Path> ensureModel(Consumer<WhisperModelStore.Progress> progress,
                                               AtomicBoolean cancelToken) {
        CompletableFuture<Path> result = new CompletableFuture<>();
        // Each call starts its own thread.
        Thread t = new Thread(() -> {
            try {
                result.complete(WhisperModelStore.getInstance().ensureModel(progress, cancelToken));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, "voice-model-download");
        t.setDaemon(true);
        t.start();
        return result;
    }

    // ── Recording ────────────────────────────────────────────────────────────

    /**
     * Opens the microphone and starts recording.
     *
     * @param onSecond called from the capture thread with the elapsed whole seconds
     * @throws RuntimeUnavailableException if Whisper cannot run here
     * @throws NoMicException if no microphone can be opened
     * @throws VoiceException if a recording is already running
     */
    public void startRecording(IntConsumer onSecond) throws VoiceException {
        // Checked outside the lock. The first call loads the native library, which can be slow.
        if (!VoiceRuntime.getInstance().isAvailable()) throw new RuntimeUnavailableException();
        synchronized (lock) {
            if (current != null) throw new VoiceException("A recording is already running");
            // Opening inside the lock stops two callers from both getting a line.
            TargetDataLine line = openMicrophone();
            current = new Recording(line, readMaxSeconds(), onSecond);
            try {
                current.start();
            } catch (RuntimeException e) {
                // A failed start frees the microphone, so the next try is not "already running".
                line.close();
                current = null;
                throw new VoiceException("Could not start recording: " + e.getMessage(), e);
            }
        }
        LOG.info("Voice recording started");
    }

    /**
     * Stops the recording and transcribes it. The future fails with {@link EmptyAudioException}
     * for a short or silent clip, {@link TranscriptionTimeoutException} when Whisper takes too
     * long, and {@link VoiceException} when nothing is recording or no model is installed.
     */
    public CompletableFuture<TranscriptionResult> stopRecording() {
        Recording rec;
        synchronized (lock) {
            // Clearing current under the lock means a second stop or a cancel sees nothing. A new
            // recording may start while this one transcribes.
            rec = current;
            current = null;
        }
        if (rec == null) {
            return CompletableFuture.failedFuture(new VoiceException("No recording is running"));
        }
        CompletableFuture<TranscriptionResult> result = new CompletableFuture<>();
        worker.execute(() -> {
            try {
                result.complete(transcribe(rec.finish()));
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // The timeout ends only the returned future. The job already on the worker runs on, and
        // later transcriptions wait behind it.
        return result.orTimeout(TRANSCRIBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .exceptionallyCompose(err -> {
                // Unwrapping lets callers test for the VoiceException subclasses directly.
                Throwable cause = err instanceof CompletionException && err.getCause() != null
                    ? err.getCause() : err;
                return CompletableFuture.failedFuture(cause instanceof TimeoutException
                    ? new TranscriptionTimeoutException(TRANSCRIBE_TIMEOUT_SECONDS) : cause);
            });
    }

    /** Stops the recording, if any, and drops its audio. */
    public void cancelRecording() {
        Recording rec;
        synchronized (lock) {
            rec = current;
            current = null;
        }
        if (rec != null) {
            // finish() waits up to 2 s for the capture thread on the calling thread.
            rec.finish();
            LOG.info("Voice recording cancelled");
        }
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private TranscriptionResult transcribe(float[] samples) throws VoiceException {
        // The length is counted after resampling, so 16000 * 0.5 = 8000 samples means half a
        // second at any capture rate.
        if (samples.length < WHISPER_RATE * MIN_SECONDS || rms(samples) < SILENCE_RMS) {
            throw new EmptyAudioException();
        }
        Path model = WhisperModelStore.getInstance().findReadyModel()
            .orElseThrow(() -> new VoiceException("Voice model is not installed"));
        String text = VoiceRuntime.getInstance().transcribe(model, samples);
        // Whisper marks a clip with no speech this way instead of returning nothing.
        return new TranscriptionResult(text.replace("[BLANK_AUDIO]", ""));
    }

    /** Opens the first capture format the sound system accepts: 16 kHz, else 48 or 44.1 kHz. */
    private static TargetDataLine openMicrophone() throws NoMicException {
        String reason = "no capture line";
        for (float rate : CAPTURE_RATES) {
            // 16-bit signed little-endian mono, the layout toWhisperSamples() expects.
            AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            try {
                if (!AudioSystem.isLineSupported(info)) continue;
                TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
                line.open(format);
                return line;
            } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
                // Only the last failure's message is kept for the error.
                reason = e.getMessage();
            }
        }
        throw new NoMicException("Microphone not available: " + reason);
    }

    private static double rms(float[] samples) {
        double sum = 0;
        for (float s : samples) sum += s * s;
        // An empty clip counts as silent.
        return samples.length == 0 ? 0 : Math.sqrt(sum / samples.length);
    }

    /** 16-bit little-endian mono PCM at {@code rate} to 16 kHz floats in -1..1. */
    static float[] toWhisperSamples(byte[] pcm, float rate) {
        // An odd trailing byte is ignored.
        int n = pcm.length / 2;
        float[] in = new float[n];
        for (int i = 0; i < n; i++) {
            // The low byte is masked and the high byte keeps its sign. Bytes 0x00,0x80 give
            // -32768, which is -1.0. Bytes 0xFF,0x7F give 32767, about 0.99997.
            in[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)) / 32768f;
        }
        if (rate == WHISPER_RATE) return in;
        // Linear interpolation is enough for speech going into Whisper.
        double step = rate / WHISPER_RATE;
        int outLen = (int) (n / step);
        float[] out = new float[outLen];
        for (int i = 0; i < outLen; i++) {
            double pos = i * step;
            int j = (int) pos;
            double frac = pos - j;
            float a = in[j];
            // At the end of the input the last sample is repeated.
            float b = j + 1 < n ? in[j + 1] : a;
            out[i] = (float) (a + (b - a) * frac);
        }
        return out;
    }

    private static int readMaxSeconds() {
        try {
            Connection conn = DatabaseManager.getInstance().getConnection();
            if (conn != null) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT config_value FROM ai_product_config WHERE config_key=?")) {
                    ps.setString(1, "voice_max_seconds");
                    try (ResultSet rs = ps.executeQuery()) {
                        // A non-number falls through to the catch. Zero or a negative value falls
                        // back to the default too.
                        if (rs.next() && rs.getString(1) != null && !rs.getString(1).isBlank()) {
                            int v = Integer.parseInt(rs.getString(1).trim());
                            if (v > 0) return v;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.fine("voice_max_seconds unreadable: " + e.getMessage());
        }
        return DEFAULT_MAX_SECONDS;
    }

    /** One microphone capture: a thread reads the line into memory until stopped or full. */
    private static final class Recording {
        private final TargetDataLine line;
        private final float rate;
        private final long maxBytes;
        private final IntConsumer onSecond;
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        private final Thread reader;
        private volatile boolean stopped;

        Recording(TargetDataLine line, int maxSeconds, IntConsumer onSecond) {
            this.line = line;
            this.rate = line.getFormat().getSampleRate();
            // Two bytes per sample. At 48 kHz and 30 s that is 48000 * 2 * 30 = 2,880,000 bytes.
            this.maxBytes = (long) (rate * 2) * maxSeconds;
            this.onSecond = onSecond;
            this.reader = new Thread(this::capture, "voice-capture");
            this.reader.setDaemon(true);
        }

        void start() {
            line.start();
            reader.start();
        }

        private void capture() {
            // A tenth of a second per read, so a stop is noticed quickly.
            byte[] buf = new byte[(int) (rate / 10) * 2];
            int lastSecond = 0;
            while (!stopped) {
                int n = line.read(buf, 0, buf.length);
                // A read that returns nothing ends the capture, as when finish() has stopped and
                // closed the line.
                if (n <= 0) break;
                synchronized (pcm) {
                    // The last write is clamped to the room left, so pcm never grows past
                    // maxBytes. A full buffer ends the capture, but the recording stays current
                    // until it is stopped or cancelled.
                    long room = maxBytes - pcm.size();
                    pcm.write(buf, 0, (int) Math.min(n, room));
                    if (pcm.size() >= maxBytes) break;
                }
                // The callback runs on the capture thread. Its exceptions are swallowed so a
                // failing listener cannot end the capture.
                int second = (int) (pcm.size() / (rate * 2));
                if (second != lastSecond && onSecond != null) {
                    lastSecond = second;
                    try { onSecond.accept(second); } catch (RuntimeException ignored) { }
                }
            }
            line.stop();
        }

        /** Closes the microphone and returns the audio as Whisper samples. */
        float[] finish() {
            // The flag is set before the line closes, so the loop exits after its pending read
            // returns.
            stopped = true;
            line.stop();
            line.close();
            try {
                // After 2 s, the bytes captured so far are used.
                reader.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The pcm lock pairs with the capture thread's writes.
            synchronized (pcm) {
                return toWhisperSamples(pcm.toByteArray(), rate);
            }
        }
    }
}
