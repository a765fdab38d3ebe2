package com.bralaria.pos.ai.voice;

import io.github.givimad.whisperjni.WhisperContext;
import io.github.givimad.whisperjni.WhisperFullParams;
import io.github.givimad.whisperjni.WhisperJNI;
import io.github.givimad.whisperjni.WhisperSamplingStrategy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * The local Whisper speech-to-text runtime (whisper.cpp through whisper-jni, whose jar carries
 * the native libraries for Windows, macOS and Linux on x86 and Arm).
 *
 * <p>The native library is loaded once, on the first {@link #isAvailable()} call. A platform the
 * jar has no library for, or a library that fails to load, leaves voice input off for the rest of
 * the process. The model context is kept loaded between transcriptions and reloaded only when the
 * model file changes.</p>
 */
public final class VoiceRuntime {

    private static final Logger LOG = Logger.getLogger(VoiceRuntime.class.getName());

    private static VoiceRuntime instance;

    /** Null until the native library has been tried. */
    private Boolean available;
    private WhisperJNI whisper;
    private WhisperContext context;
    private Path contextModel;

    private VoiceRuntime() { }

    public static synchronized VoiceRuntime getInstance() {
        if (instance == null) instance = new VoiceRuntime();
        return instance;
    }

    /** True when the native Whisper library loaded on this machine. */
    public synchronized boolean isAvailable() {
        // The result, including false, is cached. A failed load is never retried.
        if (available == null) {
            try {
                WhisperJNI.loadLibrary(msg -> LOG.fine(msg));
                whisper = new WhisperJNI();
                available = true;
                LOG.info("Voice runtime loaded: " + whisper.getSystemInfo());
            } catch (Throwable t) {
                // UnsatisfiedLinkError and NoClassDefFoundError are caught too: either one means
                // there is no usable runtime here, which is not an application failure.
                LOG.info("Voice runtime not available: " + t);
                available = false;
            }
        }
        return available;
    }

    /**
     * Transcribes 16 kHz mono samples in the range -1..1 with the given model. The spoken
     * language is detected by the model. Synchronized: one transcription runs at a time.
     *
     * @return the recognised text, segments joined
     */
    synchronized String transcribe(Path model, float[] samples) throws VoiceInputService.VoiceException {
        if (!isAvailable()) throw new VoiceInputService.RuntimeUnavailableException();
        // The old context is closed before the new model loads. A failed load leaves no context,
        // so the next call tries again.
        if (context == null || !model.equals(contextModel)) {
            if (context != null) {
                context.close();
                context = null;
                contextModel = null;
            }
            try {
                context = whisper.init(model);
            } catch (IOException e) {
                throw new VoiceInputService.VoiceException("Could not load voice model: " + e.getMessage(), e);
            }
            // whisper.cpp gives no context, rather than an exception, for a file that is not a
            // model.
            if (context == null) {
                throw new VoiceInputService.VoiceException("Not a usable voice model: " + model.getFileName());
            }
            contextModel = model;
        }

        WhisperFullParams params = new WhisperFullParams(WhisperSamplingStrategy.GREEDY);
        params.language = "auto";
        // Clamped to 1..4 threads: 2 cores give 2 and 16 cores give 4.
        params.nThreads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        params.printProgress = false;
        params.printRealtime = false;
        params.printTimestamps = false;
        params.suppressBlank = true;

        int rc = whisper.full(context, params, samples, samples.length);
        if (rc != 0) {
            throw new VoiceInputService.VoiceException("Transcription failed (whisper code " + rc + ")");
        }
        StringBuilder sb = new StringBuilder();
        int segments = whisper.fullNSegments(context);
        for (int i = 0; i < segments; i++) {
            // Segment texts are joined with no separator.
            sb.append(whisper.fullGetSegmentText(context, i));
        }
        return sb.toString();
    }
}
