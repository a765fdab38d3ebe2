/*
 * Exercises the error paths of voice input, using a loopback HTTP server to serve the model
 * download and a temporary model directory set through a system property. The model URL and
 * checksum live in the ai_product_config table, which setConfig writes as an upsert. tearDown
 * blanks both keys, stops the server and clears the property. The microphone test, and the last
 * step of the download test, are skipped where the Whisper runtime cannot load, and the microphone
 * test also where a microphone exists.
 */
package com.bralaria.pos.ai.voice;

import com.bralaria.pos.TestDb;
import com.bralaria.pos.dao.DatabaseManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Voice input where there is no microphone and no real model: its error paths. */
class VoiceInputTest {

    /** 2 MB of noise served as a "model" by a loopback server. */
    private static final byte[] FILE = new byte[2_000_000];
    private static HttpServer server;
    private static String fileUrl;

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.init();
        // Points the voice model directory property at a fresh temporary directory for this run.
        System.setProperty("billkaro.voice.modelDir",
            Files.createTempDirectory("whisper-test").toString());
        // The seed makes the noise the same on every run, although the test computes its digest at
        // run time anyway.
        new Random(7).nextBytes(FILE);
        // Port 0 lets the system choose a free port, which is read back to build fileUrl.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ggml-test.bin", ex -> {
            // Whole file every time, Range or not, as a server without Range support does.
            ex.sendResponseHeaders(200, FILE.length);
            try (var out = ex.getResponseBody()) { out.write(FILE); }
        });
        server.start();
        fileUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ggml-test.bin";
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Blanking both keys leaves the tests that follow with no model configured.
        setConfig("voice_model_url", "");
        setConfig("voice_model_sha256", "");
        if (server != null) server.stop(0);
        System.clearProperty("billkaro.voice.modelDir");
    }

    @Test
    void withoutAMicrophoneRecordingFailsWithNoMic() {
        // The no-mic path needs both a loadable runtime and no capture line for 16 kHz, 16-bit,
        // mono, signed, little-endian audio.
        assumeTrue(VoiceRuntime.getInstance().isAvailable(), "Whisper runtime loads here");
        DataLine.Info mic = new DataLine.Info(TargetDataLine.class,
            new AudioFormat(16000f, 16, 1, true, false));
        assumeFalse(AudioSystem.isLineSupported(mic), "this machine has a microphone");

        VoiceInputService svc = VoiceInputService.getInstance();
        assertThrows(VoiceInputService.NoMicException.class, () -> svc.startRecording(s -> { }));
        // Nothing was left recording.
        ExecutionException e = assertThrows(ExecutionException.class,
            () -> svc.stopRecording().get(5, TimeUnit.SECONDS));
        // stopRecording then fails its future with a VoiceException, since nothing is recording.
        assertInstanceOf(VoiceInputService.VoiceException.class, e.getCause());
    }

    @Test
    void modelDownloadIsRefusedWithoutUrlAndOnChecksumMismatch() throws Exception {
        VoiceInputService svc = VoiceInputService.getInstance();
        setConfig("voice_model_url", "");
        setConfig("voice_model_sha256", "");
        // With an empty URL the future fails with ModelNotConfiguredException, not with a download
        // error.
        ExecutionException noUrl = assertThrows(ExecutionException.class,
            () -> svc.ensureModel(null, new AtomicBoolean()).get(10, TimeUnit.SECONDS));
        assertInstanceOf(WhisperModelStore.ModelNotConfiguredException.class, noUrl.getCause());

        setConfig("voice_model_url", fileUrl);
        setConfig("voice_model_sha256", "0".repeat(64));
        // The download completes, but the configured checksum differs from the digest of the
        // bytes, so ensureModel fails and no file is left at modelPath.
        ExecutionException bad = assertThrows(ExecutionException.class,
            () -> svc.ensureModel(null, new AtomicBoolean()).get(30, TimeUnit.SECONDS));
        assertInstanceOf(WhisperModelStore.ChecksumMismatchException.class, bad.getCause());
        assertFalse(svc.isModelReady(), "a mismatching download is not used");
        assertFalse(Files.exists(WhisperModelStore.getInstance().modelPath()));

        // With the right checksum the same bytes are accepted (the leftover .part is dropped,
        // since this server ignores Range) ...
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(FILE));
        setConfig("voice_model_sha256", sha);
        // The same URL is fetched again, and the returned path must hold every one of the two
        // million bytes.
        Path model = svc.ensureModel(null, new AtomicBoolean()).get(30, TimeUnit.SECONDS);
        assertEquals(FILE.length, Files.size(model));
        assertTrue(svc.isModelReady());
        // ... but bytes that are not a Whisper model give an error, not a crash.
        assumeTrue(VoiceRuntime.getInstance().isAvailable(), "Whisper runtime loads here");
        VoiceInputService.VoiceException notModel = assertThrows(VoiceInputService.VoiceException.class,
            () -> VoiceRuntime.getInstance().transcribe(model, new float[16000]));
        assertTrue(notModel.getMessage().contains("Not a usable voice model"), notModel.getMessage());
        // Removes the cached download, so a later run starts with no model.
        WhisperModelStore.getInstance().deleteCached();
    }

    private static void setConfig(String key, String value) throws Exception {
        // ON CONFLICT ... DO UPDATE makes each call replace the value whether or not the key is
        // already there.
        try (PreparedStatement ps = DatabaseManager.getInstance().getConnection().prepareStatement(
                "INSERT INTO ai_product_config(config_key,config_value) VALUES(?,?) "
                    + "ON CONFLICT(config_key) DO UPDATE SET config_value=excluded.config_value")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }
}
