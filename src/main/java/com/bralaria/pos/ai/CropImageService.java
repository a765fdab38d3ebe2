package com.bralaria.pos.ai;

import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Image processing and validation utility for Claude vision API.
 *
 * <p><strong>Supported formats:</strong> JPEG, PNG, GIF, WebP (sent to API as-is),
 * BMP, TIFF (converted to PNG). Maximum image dimension is 1568px — images
 * exceeding this are proportionally scaled down.</p>
 */
public final class CropImageService {

    private static final Logger LOG = Logger.getLogger(CropImageService.class.getName());

    /** Maximum dimension (width or height) before resizing. */
    private static final int MAX_DIMENSION = 1568;

    /** Extensions that the Claude API accepts natively. */
    private static final Set<String> API_NATIVE_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "webp", "gif");

    /** Extensions we accept but convert to PNG for the API. */
    private static final Set<String> CONVERTIBLE_EXTENSIONS = Set.of(
            "bmp", "tif", "tiff");

    /** All supported extensions. */
    private static final Set<String> SUPPORTED_EXTENSIONS;
    static {
        // Union of the native and convertible sets; both must list lowercase extensions, since
        // callers lowercase names before lookup.
        var all = new java.util.HashSet<>(API_NATIVE_EXTENSIONS);
        all.addAll(CONVERTIBLE_EXTENSIONS);
        SUPPORTED_EXTENSIONS = Set.copyOf(all);
    }

    private CropImageService() {
        // Utility class
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Encoding
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Encode an image file to Base64 string.
     *
     * @param imageFile the image file
     * @return Base64-encoded string of the file content
     * @throws IOException if reading or encoding fails
     */
    public static String encodeImageToBase64(File imageFile) throws IOException {
        byte[] bytes = Files.readAllBytes(imageFile.toPath());
        // Reads the entire file into memory; callers should resize first so the payload stays
        // within MAX_DIMENSION-sized images.
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Detect the MIME media type for the Claude API.
     *
     * <p>Sniffs magic bytes first — robust against mislabelled files (e.g.
     * a PNG saved with a {@code .jpg} extension). Falls back to extension
     * mapping if the header is unrecognised. Defaults to {@code image/jpeg}.</p>
     */
    public static String detectMediaType(File imageFile) {
        // Header bytes win over the name, so a PNG named photo.jpg is reported as image/png.
        String sniffed = sniffMediaType(imageFile);
        if (sniffed != null) return sniffed;

        String name = imageFile.getName().toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".gif")) return "image/gif";
        // Matches resizeIfNeeded, which always rewrites BMP/TIFF to PNG; if that conversion
        // changes, this must change with it.
        if (name.endsWith(".bmp") || name.endsWith(".tif") || name.endsWith(".tiff")) {
            // BMP/TIFF get converted to PNG by resizeIfNeeded before
            // hitting the API, so report what the API will actually see.
            return "image/png";
        }
        // Any unrecognised header and unknown extension, including a file with no extension, is
        // labelled JPEG.
        return "image/jpeg";
    }

    /**
     * Sniffs the first 12 bytes for a known image magic header. Returns null
     * if the header doesn't match any supported format (caller falls back to
     * extension).
     */
    private static String sniffMediaType(File imageFile) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(imageFile)) {
            byte[] head = in.readNBytes(12);
            // Fewer than 4 bytes cannot match any header here; WebP needs all 12 and is checked
            // separately.
            if (head.length < 4) return null;
            // JPEG: FF D8 FF
            if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF)
                return "image/jpeg";
            // PNG: 89 50 4E 47
            if ((head[0] & 0xFF) == 0x89 && head[1] == 0x50 && head[2] == 0x4E && head[3] == 0x47)
                return "image/png";
            // GIF87a / GIF89a: 47 49 46 38
            if (head[0] == 0x47 && head[1] == 0x49 && head[2] == 0x46 && head[3] == 0x38)
                return "image/gif";
            // WebP: 'RIFF' (4 bytes) + length + 'WEBP'
            if (head.length >= 12
                    && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                    && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P')
                return "image/webp";
        } catch (IOException e) {
            LOG.fine("Magic-byte sniff failed for " + imageFile.getName() + ": " + e.getMessage());
        }
        return null;  // caller will fall back to extension
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Validation
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Check if the given file has a supported image extension.
     *
     * @param file the file to check
     * @return true if the file extension is supported
     */
    public static boolean isSupportedImage(File file) {
        // Checks only that the file exists and the extension is listed; the content is not
        // inspected.
        if (file == null || !file.exists()) return false;
        String name = file.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot < 0) return false;
        return SUPPORTED_EXTENSIONS.contains(name.substring(dot + 1));
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Resize
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Resize an image if it exceeds {@value #MAX_DIMENSION}px on either axis,
     * and convert BMP/TIFF sources to PNG.
     * Returns the original file unchanged if neither is needed.
     *
     * @param imageFile the source image file
     * @return a File to use for encoding (original or resized temp)
     * @throws IOException if reading or writing fails
     */
    public static File resizeIfNeeded(File imageFile) throws IOException {
        BufferedImage img;
        try {
            img = javax.imageio.ImageIO.read(imageFile);
        } catch (IOException e) {
            // Some JPEG variants (notably CMYK JPEGs) make javax.imageio throw
            // from inside its reader. Treat decode failure as "skip resize" and
            // ship the original bytes to the API.
            LOG.warning("ImageIO failed to decode " + imageFile.getName()
                    + " (" + e.getMessage() + ") — sending original to API");
            return imageFile;
        }
        if (img == null) {
            LOG.warning("ImageIO returned null for " + imageFile.getName()
                    + " (likely CMYK JPEG or unsupported variant) — sending original to API");
            return imageFile;
        }

        int w = img.getWidth();
        int h = img.getHeight();

        // Skip convert/resize only when the file would be sent to the API
        // as-is: the source needs no conversion AND the longest edge is
        // already within the cap.
        String srcExt = getExtension(imageFile.getName());
        boolean needsConvert = CONVERTIBLE_EXTENSIONS.contains(srcExt);
        // A 1568x1000 JPEG returns the original file; a 1569x1000 JPEG or any BMP goes on to be
        // redrawn.
        if (!needsConvert && w <= MAX_DIMENSION && h <= MAX_DIMENSION) {
            return imageFile;
        }

        // Compute new dimensions
        int newW = w, newH = h;
        if (w > MAX_DIMENSION || h > MAX_DIMENSION) {
            // The smaller ratio keeps aspect: 3136x2000 gives scale 0.5 and 1568x1000. Truncation
            // can round an edge down by one pixel.
            double scale = Math.min((double) MAX_DIMENSION / w, (double) MAX_DIMENSION / h);
            newW = (int) (w * scale);
            newH = (int) (h * scale);
        }

        // TYPE_INT_RGB drops alpha, so transparent PNG, GIF or WebP areas are flattened when
        // resized.
        BufferedImage resized = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resized.createGraphics();
        g.drawImage(img, 0, 0, newW, newH, null);
        g.dispose();

        // Write to temp file — PNG for converted sources, otherwise the source format
        String outExt = needsConvert ? "png" : srcExt;
        // Temp files live until JVM exit; long sessions with many images accumulate them until
        // then.
        File temp = File.createTempFile("billkaro_img_", "." + outExt);
        temp.deleteOnExit();
        // ImageIO needs the "jpeg" format name for the normalised "jpg" extension; a format with
        // no ImageIO writer is encoded as PNG instead, which detectMediaType recognises by header.
        if (!javax.imageio.ImageIO.write(resized, outExt.equals("jpg") ? "jpeg" : outExt, temp)) {
            javax.imageio.ImageIO.write(resized, "png", temp);
        }

        if (needsConvert) {
            LOG.info("Image converted from " + srcExt + " to png"
                    + (newW != w ? " and resized to " + newW + "x" + newH : ""));
        } else {
            LOG.info("Image resized from " + w + "x" + h + " to " + newW + "x" + newH);
        }
        return temp;
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Helpers
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Build a Claude API image content block (JsonObject).
     */
    public static JsonObject buildImageContentBlock(String base64, String mediaType) {
        JsonObject source = new JsonObject();
        source.addProperty("type", "base64");
        source.addProperty("media_type", mediaType);
        source.addProperty("data", base64);

        JsonObject block = new JsonObject();
        block.addProperty("type", "image");
        block.add("source", source);
        return block;
    }

    private static String getExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // A name with no dot is treated as JPEG, matching the fallback in detectMediaType.
        if (dot < 0) return "jpg";
        String ext = filename.substring(dot + 1).toLowerCase();
        // "jpeg" folds to "jpg" so the extension maps the same way as detectMediaType and the
        // writer name above.
        return ext.equals("jpeg") ? "jpg" : ext;
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Thumbnails — for on-disk persistence in chat history
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Write a downscaled JPEG thumbnail of {@code source} to {@code destDir},
     * keyed by a fresh UUID.
     *
     * <p>The image is decoded and scaled so its longest edge is at most
     * {@code maxSize}; smaller images keep their size.</p>
     *
     * <p>If {@code source} is unreadable or a non-image, this method falls
     * back to copying the bytes verbatim under the generated name.</p>
     *
     * @param source       file the user picked
     * @param maxSize      longest-edge target (must be positive)
     * @param destDir      target directory — created if missing
     * @return             path of the thumbnail file
     * @throws IOException if directory creation or file write fails
     */
    public static Path writeThumbnail(File source, int maxSize, Path destDir)
            throws IOException {
        Files.createDirectories(destDir);

        // Fresh UUID per call — keeps two thumbnails of the same source file
        // from racing on the same on-disk path.
        Path dest = destDir.resolve(java.util.UUID.randomUUID() + ".jpg");

        BufferedImage img = null;
        try {
            img = javax.imageio.ImageIO.read(source);
        } catch (IOException e) {
            LOG.fine("Thumbnail decode failed (" + e.getMessage() + ") — copying source");
        }
        if (img == null) {
            // Non-image (or codec-broken) input — keep the original bytes.
            Files.copy(source.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
            return dest;
        }

        int w = img.getWidth();
        int h = img.getHeight();
        // Capped at 1.0 so small images are never enlarged: 400x300 with maxSize 200 gives scale
        // 0.5 and 200x150.
        double scale = Math.min(1.0, (double) maxSize / Math.max(w, h));
        // The floor of 1 keeps a very thin image such as 5000x2 from scaling to a zero-height
        // buffer, which would throw.
        int newW = Math.max(1, (int) Math.round(w * scale));
        int newH = Math.max(1, (int) Math.round(h * scale));

        BufferedImage thumb = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        // Bilinear interpolation with speed-oriented rendering is enough for
        // small thumbnails.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g.drawImage(img, 0, 0, newW, newH, null);
        g.dispose();

        // Atomic write — temp file + rename, so a crash mid-encode can't
        // leave a truncated thumb.
        Path tmp = destDir.resolve(dest.getFileName() + ".part");
        javax.imageio.ImageIO.write(thumb, "jpg", tmp.toFile());
        // ATOMIC_MOVE throws if the filesystem cannot rename atomically; the .part file sits in
        // destDir so the move stays on one filesystem.
        Files.move(tmp, dest,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        return dest;
    }
}
