package com.bralaria.pos.ai.voice;

import com.bralaria.pos.ai.language.LanguageDetector;
import com.bralaria.pos.ai.language.LanguageMode;

/**
 * Text recognised from one voice recording.
 *
 * @param text the transcript, trimmed; never null
 */
public record TranscriptionResult(String text) {

    public TranscriptionResult {
        // A null text becomes "", so text is never null.
        text = text == null ? "" : text.strip();
    }

    /** True when nothing was recognised. */
    public boolean isEmpty() {
        return text.isBlank();
    }

    /** True when the transcript is in Urdu or Sindhi script, which is written right to left. */
    public boolean isRightToLeft() {
        // The script is detected anew on each call.
        LanguageMode mode = LanguageDetector.detect(text);
        return mode == LanguageMode.URDU_SCRIPT || mode == LanguageMode.SINDHI;
    }
}
