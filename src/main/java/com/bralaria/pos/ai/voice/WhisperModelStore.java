package com.bralaria.pos.ai.voice;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Downloads and caches a single shared Whisper-compatible model file.
 * Call {@link #ensureModel} to get a verified model path, downloading it
 * if nothing usable is cached.
 *
 * Security controls:
 *   - SHA-256 mandatory before atomic rename into place.
 *   - Model file lives under the app-data directory.
 *   - Download resumable via HTTP Range so a flaky connection doesn't
 *     have to restart the file from zero.
 */
public final class WhisperModelStore {

    private static final Logger LOG = Logger.getLogger(WhisperModelStore.class.getName());

    /** Reserve slack on top of the expected file size so the disk never
     *  ends up at 0 free bytes after the download. */
    private static final long DISK_HEADROOM_BYTES = 50L * 1024 * 1024;

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    public record Progress(long downloadedBytes, long totalBytes) {
        public double fraction() {
            return totalBytes > 0 ? Math.min(1.0, (double) downloadedBytes / totalBytes) : 0;
        }
    }

    public static class ModelException extends Exception {
        public ModelException(String msg) { super(msg); }
        public ModelException(String msg, Throwable cause) { super(msg, cause); }
    }
    public static class ModelNotConfiguredException extends ModelException {
        public ModelNotConfiguredException() {
            super("voice_model_url is not configured");
        }
    }
    public static class ChecksumMismatchException extends ModelException {
        public ChecksumMismatchException(String expected, String actual) {
            super("Model SHA mismatch — expected " + expected + " got " + actual);
        }
    }
    public static class CancelledException extends ModelException {
        public CancelledException() { super("Model download cancelled"); }
    }
    public static class InsufficientDiskException extends ModelException {
        public InsufficientDiskException(long need, long free) {
            super("Need " + (need / 1024 / 1024) + " MB, only " + (free / 1024 / 1024) + " MB free");
        }
    }

    private static WhisperModelStore instance;
    private final HttpClient http;

    private WhisperModelStore() {
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public static synchronized WhisperModelStore getInstance() {
        if (instance == null) instance = new WhisperModelStore();
        return instance;
    }

    /** App-data location of the cached model. */
    public Path modelPath() {
        return modelDir().resolve(modelFileName());
    }

    /** Returns true if {@link #findReadyModel()} finds a usable model. */
    public boolean isModelReady() {
        return findReadyModel().isPresent();
    }

    /** Returns the path of a valid model to load, or empty if nothing
     *  usable is on disk.
     *
     *  <p><b>Permissive mode</b> ({@code voice_model_sha_required=0}):
     *  the configured-name model is accepted even without a matching SHA;
     *  if it is not found, falls back to ANY .bin sitting in the model
     *  directory (the largest one wins).
     *
     *  <p><b>Strict mode</b> (any other value, including missing): only
     *  the exact configured file passes, and its sidecar or its freshly
     *  computed hash must match the declared SHA. Anything else returns
     *  empty (voice off). */
    public java.util.Optional<Path> findReadyModel() {
        // Both settings are read again on every call, so config changes take effect without a
        // restart. If the database is unavailable the SHA becomes empty and strict mode applies.
        String expectedSha = nullToEmpty(readConfig("voice_model_sha256")).trim();
        // Default to strict (1) when config is missing — fail closed.
        boolean shaRequired = !"0".equals(readConfig("voice_model_sha_required"));

        // ── 1. Configured-name match ───────────────────────────────────
        Path expected = modelPath();
        if (Files.exists(expected)) {
            // Fast path: sidecar already confirmed
            try {
                String cached = readSidecarSha(expected);
                // The sidecar is accepted only when it equals the configured SHA; a stale sidecar
                // left from an older SHA drops to the re-hash below.
                if (!cached.isEmpty() && cached.equalsIgnoreCase(expectedSha)) {
                    return java.util.Optional.of(expected);
                }
            } catch (IOException ignore) { /* fall through */ }
            // Slow path: re-hash on the fly against config SHA.
            if (!expectedSha.isEmpty()) {
                try {
                    String actual = computeFileSha256(expected);
                    if (expectedSha.equalsIgnoreCase(actual)) {
                        writeSidecarSha(expected, actual); // stamp for next time
                        LOG.info("Manually-placed model verified at " + expected);
                        return java.util.Optional.of(expected);
                    }
                    // In permissive mode a mismatching file is still returned, but no sidecar is
                    // written, so a later switch to strict mode re-hashes it and refuses it.
                    if (!shaRequired) {
                        // Permissive: accept the file despite the mismatch.
                        return java.util.Optional.of(expected);
                    }
                    LOG.warning("Model SHA mismatch at " + expected
                            + " — refusing in strict mode");
                } catch (IOException ioe) {
                    LOG.fine("SHA-on-demand failed: " + ioe.getMessage());
                }
            } else if (!shaRequired) {
                // No SHA configured, but the file exists + permissive mode.
                return java.util.Optional.of(expected);
            }
        }

        // ── 2. Permissive fallback: any .bin in the dir ────────────────
        if (!shaRequired) {
            // The fallback also runs when the configured file exists but its hash could not be
            // computed, as long as permissive mode is on.
            Path discovered = discoverAnyBin();
            if (discovered != null) {
                LOG.info("Using discovered model (permissive mode): " + discovered);
                return java.util.Optional.of(discovered);
            }
        }

        return java.util.Optional.empty();
    }

    /**
     * Copy a user-supplied model binary into the model directory,
     * verifying its SHA against the config-declared expected hash.
     *
     * <p>When {@code voice_model_url} is configured the file is stored
     * under the URL-derived name ({@link #modelPath()}); otherwise it
     * keeps the source file's name.
     *
     * <p>Strict (default): SHA must match. Refuses if
     * {@code voice_model_sha256} is empty.
     *
     * <p>Permissive: the file is accepted if no SHA is configured or if
     * the SHA mismatches; the sidecar is only written on a match.
     *
     * @param source the .bin file the user picked in the file chooser
     * @return the destination path on success
     * @throws ModelException if the source is unreadable, the SHA
     *     mismatches under strict mode, or the copy fails
     */
    public Path importFromFile(Path source) throws ModelException {
        if (source == null || !Files.isRegularFile(source)) {
            throw new ModelException("Import source is not a regular file: " + source);
        }
        String urlName = modelFileName();
        String srcName = source.getFileName().toString();
        // Prefer the URL-derived name to keep parity with the
        // downloader behaviour — but if voice_model_url isn't set,
        // use the user's chosen filename.
        boolean haveUrl = readConfig("voice_model_url") != null
                && !readConfig("voice_model_url").isBlank();
        // With no URL configured, modelPath() falls back to "ggml-model.bin", so a file imported
        // under its own name is found later only through the permissive .bin scan.
        String targetName = haveUrl ? urlName : srcName;
        Path dest = modelDir().resolve(targetName);
        // The copy goes to the same .part name the downloader uses, so an import replaces any
        // half-finished download of that model.
        Path part = dest.resolveSibling(targetName + ".part");
        try {
            Files.createDirectories(modelDir());
            // Copy → .part, then verify, then atomic rename → final.
            Files.copy(source, part, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            quietDelete(part);
            throw new ModelException("Could not copy model file", e);
        }

        String expectedSha = nullToEmpty(readConfig("voice_model_sha256")).trim();
        boolean shaRequired = !"0".equals(readConfig("voice_model_sha_required"));
        if (!expectedSha.isEmpty()) {
            String actual;
            try { actual = computeFileSha256(part); }
            catch (IOException e) {
                quietDelete(part);
                throw new ModelException("Could not hash imported file", e);
            }
            if (!expectedSha.equalsIgnoreCase(actual)) {
                if (shaRequired) {
                    quietDelete(part);
                    throw new ChecksumMismatchException(expectedSha, actual);
                }
                // Permissive mode + mismatch → accept the file but
                // DON'T stamp the sidecar (and drop any old one), so strict mode rejects it.
                quietDelete(dest.resolveSibling(targetName + ".sha256"));
            } else {
                // SHA matches → stamp sidecar so the fast-path lookup
                // doesn't re-hash the file every time.
                try { writeSidecarSha(dest, actual); } catch (IOException ignore) {}
            }
        } else if (shaRequired) {
            quietDelete(part);
            throw new ModelException(
                "Cannot verify import: no SHA configured and strict mode is on. "
                + "Ask portal admin to publish the expected SHA, or switch to permissive mode.");
        }

        try {
            // ATOMIC_MOVE requires part and dest to be on the same file store, which holds because
            // both sit in modelDir().
            Files.move(part, dest,
                       java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                       java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ModelException("Could not finalise imported model", e);
        }
        LOG.info("Imported voice model from " + source + " → " + dest);
        return dest;
    }

    private java.nio.file.Path discoverAnyBin() {
        Path dir = modelDir();
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> stream = Files.list(dir)) {
            List<Path> candidates = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".bin"))
                    // Reject files too small to plausibly be a whisper model
                    // (sub-megabyte files are usually test stubs or aborted
                    // downloads).
                    .filter(p -> safeSize(p) > 1_000_000L)
                    .sorted(Comparator.comparingLong(WhisperModelStore::safeSize).reversed())
                    .toList();
            // Prefer the largest candidate.
            return candidates.isEmpty() ? null : candidates.get(0);
        } catch (IOException e) {
            LOG.fine("discoverAnyBin failed: " + e.getMessage());
            return null;
        }
    }

    private static String computeFileSha256(Path file) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Ensure the model is present and verified on disk; download if missing.
     *
     * @param progress   optional callback invoked (roughly) every 256 KB
     *                   downloaded, and once more when the download finishes.
     * @param cancelToken flip to true to abort the download at the next chunk.
     * @return the model path
     */
    public Path ensureModel(Consumer<Progress> progress, AtomicBoolean cancelToken)
            throws ModelException {
        Optional<Path> ready = findReadyModel();
        if (ready.isPresent()) {
            return ready.get();
        }

        String url = readConfig("voice_model_url");
        String expectedSha = readConfig("voice_model_sha256");
        long   expectedSize = parseLongOrDefault(readConfig("voice_model_size"), -1L);

        // The URL and SHA checks come after findReadyModel, so a model that is already valid works
        // even when download config is missing.
        if (url == null || url.isBlank())
            throw new ModelNotConfiguredException();
        if (expectedSha == null || expectedSha.isBlank())
            throw new ModelException("voice_model_sha256 missing — refusing to download an unverified model");

        try {
            Files.createDirectories(modelDir());
        } catch (IOException e) {
            throw new ModelException("Could not create model directory", e);
        }

        // Pessimistic disk-space check before committing to a download.
        if (expectedSize > 0) {
            try {
                long free = Files.getFileStore(modelDir()).getUsableSpace();
                if (free < expectedSize + DISK_HEADROOM_BYTES) {
                    throw new InsufficientDiskException(expectedSize + DISK_HEADROOM_BYTES, free);
                }
            } catch (IOException ignore) { /* best effort */ }
        }

        Path model = modelPath();
        Path part  = model.resolveSibling(model.getFileName() + ".part");

        // A leftover .part from an earlier run is treated as a prefix to resume; its size becomes
        // the Range start, e.g. 40 MB on disk sends "bytes=41943040-".
        long resumeFrom = Files.exists(part) ? safeSize(part) : 0;
        HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(30))
                .GET();
        // The Range request is open-ended, "bytes=N-", so the server sends everything from offset
        // N.
        if (resumeFrom > 0) rb.header("Range", "bytes=" + resumeFrom + "-");

        HttpResponse<InputStream> resp;
        try { resp = http.send(rb.build(), HttpResponse.BodyHandlers.ofInputStream()); }
        catch (Exception e) { throw new ModelException("Download request failed", e); }

        int status = resp.statusCode();
        boolean resumed = (status == 206);
        // Redirects are followed by the client, so the status checked here is the final one.
        if (status != 200 && status != 206) {
            throw new ModelException("Download HTTP " + status);
        }
        // A 200 reply to a ranged request carries the whole file, so the old prefix must be
        // dropped or the bytes would be appended twice and the hash would never match.
        if (resumeFrom > 0 && !resumed) {
            // Server doesn't support Range — restart from zero.
            try { Files.deleteIfExists(part); } catch (IOException ignore) {}
            // Resetting this also makes the output stream open without APPEND and skips re-hashing
            // the prefix below, which keeps file and digest in step.
            resumeFrom = 0;
        }

        long totalBytes = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
        // On a 206 the Content-Length covers only the remaining bytes, so the prefix is added
        // back: 40 MB resumed plus 100 MB sent gives 140 MB total. When the header is absent the
        // configured size is used, and if neither is known the total stays -1 and fraction()
        // reports 0.
        if (totalBytes > 0) totalBytes += resumeFrom;
        else if (expectedSize > 0) totalBytes = expectedSize;

        MessageDigest sha;
        try { sha = MessageDigest.getInstance("SHA-256"); }
        catch (Exception e) { throw new ModelException("SHA-256 not available", e); }

        // Re-hash the partial file we're resuming from (so the eventual SHA
        // covers the whole model, not just the new bytes).
        if (resumeFrom > 0) {
            // The digest is fed the prefix first and then the new bytes in arrival order, so the
            // final hash equals a hash of the whole file on disk.
            try (InputStream in = Files.newInputStream(part)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
            } catch (IOException e) {
                throw new ModelException("Failed to re-hash resumed prefix", e);
            }
        }

        long downloaded = resumeFrom;
        // CREATE with WRITE and no TRUNCATE_EXISTING means writing starts at offset 0 without
        // shortening an existing file; this path is reached only after a 200, when the .part was
        // deleted or never existed.
        try (InputStream in = resp.body();
             OutputStream out = Files.newOutputStream(part,
                     resumeFrom > 0 ? StandardOpenOption.APPEND : StandardOpenOption.CREATE,
                     StandardOpenOption.WRITE)) {
            byte[] buf = new byte[65536];
            int n;
            long lastReported = -1;
            while ((n = in.read(buf)) > 0) {
                // Cancel is checked only after a chunk has been read, so a stalled read cannot be
                // interrupted by the token. The .part is kept, so the next call resumes from it.
                if (cancelToken != null && cancelToken.get()) throw new CancelledException();
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
                downloaded += n;
                // Throttle progress callbacks to ~256 KB steps.
                if (progress != null && (downloaded - lastReported) >= 262144) {
                    progress.accept(new Progress(downloaded, totalBytes));
                    lastReported = downloaded;
                }
            }
            // The final report is always sent, so listeners see the end count even when the last
            // step was under 256 KB.
            if (progress != null) progress.accept(new Progress(downloaded, totalBytes));
        } catch (CancelledException ce) {
            throw ce;
        } catch (IOException e) {
            throw new ModelException("Download stream error", e);
        }

        String actualSha = HexFormat.of().formatHex(sha.digest());
        // On a mismatch the .part is deleted, so the next call starts the download from zero.
        if (!expectedSha.equalsIgnoreCase(actualSha)) {
            // SHA mismatch must NOT promote to final.
            quietDelete(part);
            throw new ChecksumMismatchException(expectedSha, actualSha);
        }

        try {
            // Rename happens only after the hash check, so modelPath() never holds unverified
            // downloaded bytes. The sidecar is written after the rename; if it fails, the model
            // still sits in place and the next findReadyModel re-hashes it.
            Files.move(part, model, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Stamp the sidecar so findReadyModel's fast path can skip
            // re-hashing the file.
            writeSidecarSha(model, actualSha);
        } catch (IOException e) {
            throw new ModelException("Failed to finalise model file", e);
        }

        LOG.info("Whisper model verified and cached: " + model);
        return model;
    }

    /**
     * Removes the cached model file, its SHA sidecar and any partial
     * download. Safe to call when no model is present.
     */
    public void deleteCached() {
        try {
            Path m = modelPath();
            Files.deleteIfExists(m);
            // The .sha256 and .part names must match the suffixes used by readSidecarSha,
            // writeSidecarSha, ensureModel and importFromFile.
            Files.deleteIfExists(m.resolveSibling(m.getFileName() + ".sha256"));
            Files.deleteIfExists(m.resolveSibling(m.getFileName() + ".part"));
        } catch (IOException e) {
            LOG.fine("Could not delete cached model: " + e.getMessage());
        }
    }

    // ── internals ─────────────────────────────────────────────────────────────

    private Path modelDir() {
        // Optional override of the model directory via system property.
        String override = System.getProperty("billkaro.voice.modelDir");
        // A non-blank override replaces the app-data location for every path, including imports,
        // downloads, the fallback scan and deletion.
        if (override != null && !override.isBlank()) {
            return Path.of(override);
        }
        return AppConfig.getInstance().getAppDataPath().resolve("whisper");
    }

    private String modelFileName() {
        // Derive the filename from the URL path: strip the query string
        // and use everything AFTER the last slash.
        String url = readConfig("voice_model_url");
        if (url != null && !url.isBlank()) {
            int q = url.indexOf('?');
            String clean = q >= 0 ? url.substring(0, q) : url;
            int slash = clean.lastIndexOf('/');
            if (slash >= 0 && slash < clean.length() - 1) {
                String name = clean.substring(slash + 1);
                if (!name.isBlank()) return name;
            }
        }
        return "ggml-model.bin";
    }

    private String readSidecarSha(Path model) throws IOException {
        Path sidecar = model.resolveSibling(model.getFileName() + ".sha256");
        if (!Files.exists(sidecar)) return "";
        return Files.readString(sidecar).trim();
    }

    private void writeSidecarSha(Path model, String sha) throws IOException {
        Files.writeString(model.resolveSibling(model.getFileName() + ".sha256"), sha);
    }

    private static long safeSize(Path p) {
        try { return Files.size(p); } catch (IOException e) { return 0; }
    }

    private static void quietDelete(Path p) {
        if (p == null) return;
        try { Files.deleteIfExists(p); } catch (IOException ignore) {}
    }

    private static long parseLongOrDefault(String s, long def) {
        if (s == null || s.isBlank()) return def;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException nfe) { return def; }
    }

    private static String readConfig(String key) {
        try {
            Connection conn = DatabaseManager.getInstance().getConnection();
            // A null result here means "not set", and callers read it as an empty SHA, strict
            // mode, or an absent URL.
            if (conn == null) return null;
            try (PreparedStatement ps = conn.prepareStatement(
                     "SELECT config_value FROM ai_product_config WHERE config_key=?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString("config_value") : null;
                }
            }
        } catch (Exception e) {
            LOG.fine("Could not read config " + key + ": " + e.getMessage());
        }
        return null;
    }
}
