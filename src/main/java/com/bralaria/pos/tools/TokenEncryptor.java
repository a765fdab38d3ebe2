package com.bralaria.pos.tools;

import com.bralaria.pos.config.AppConfig;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * <strong>Internal developer tool</strong> — encrypts a plain value via
 * {@link AppConfig#encryptedValue(String)} so the output can be embedded
 * as a constant in {@link AppConfig}.
 *
 * <h3>Usage</h3>
 * Run the tool with NO arguments and type/paste the value at the prompt.
 * The encrypted value is written to stdout; all prompts and hints go to
 * stderr.
 *
 * <h3>Why no argv support</h3>
 * The plain value is a credential. Accepting it as a command-line
 * argument leaks it into shell history and the {@code ps} process listing.
 * The interactive prompt uses {@link System#console()} when available so
 * input is masked in the terminal; the value is read into a {@code char[]}
 * and wiped via {@link Arrays#fill(char[], char)} right after it is copied.
 *
 * <h3>Non-TTY fallback</h3>
 * If {@link System#console()} returns null (IDE runs without a PTY, piped
 * input), the tool falls back to reading one line from {@code System.in}
 * with a {@link BufferedReader}; that input is not masked.
 */
public final class TokenEncryptor {

    private TokenEncryptor() { /* public main only — never instantiate */ }

    public static void main(String[] args) {
        // Refuse to run with arguments so the secret never lands in shell history / ps.
        if (args.length > 0) {
            System.err.println("Refusing to read the value from argv (leaks into shell history / ps).");
            System.err.println("Run without arguments and paste at the prompt instead.");
            System.exit(2);
        }

        char[] chars = readPlainValue();
        // Null means stdin closed or failed; an empty array means Enter on an empty line. Both
        // exit with code 2.
        if (chars == null || chars.length == 0) {
            System.err.println("Empty input — nothing to encrypt.");
            System.exit(2);
        }
        // The String copy cannot be wiped; only the char[] is cleared below.
        String plain = new String(chars);
        // Wipe the char[] immediately so the secret isn't reachable via heap
        // dumps any longer than necessary.
        Arrays.fill(chars, '\0');

        String encrypted = AppConfig.encryptedValue(plain);
        // Drop our reference to the plain String as well.
        plain = null;
        // A null result is treated as an encryption failure and exits with code 1, unlike the
        // input errors.
        if (encrypted == null) {
            System.err.println("Encryption failed — the JVM rejected AES-GCM. This should never happen on JRE 21.");
            System.exit(1);
        }

        // Everything except the encrypted value goes to stderr, so piping stdout captures only
        // that one line.
        System.err.println();
        System.err.println("Encrypted value (paste verbatim as the AppConfig constant):");
        System.err.println();
        // Encrypted value goes to STDOUT so it can be piped directly into the clipboard.
        System.out.println(encrypted);
        System.err.println();
        System.err.println("Tip: pipe this command's stdout straight to your clipboard:");
        System.err.println("  macOS:     | pbcopy");
        System.err.println("  Windows:   | clip");
        System.err.println("  Linux/X:   | xclip -selection clipboard");
    }

    /**
     * Read the plain value with masked input. Falls back to plain stdin
     * when {@link System#console()} is unavailable (IDE runs without
     * a TTY, or piped input).
     */
    private static char[] readPlainValue() {
        Console console = System.console();
        if (console != null) {
            // password-style prompt: no echo.
            return console.readPassword("Plain value to encrypt (input hidden, Enter to submit): ");
        }

        // No TTY — fall back to reading a single line from plain stdin.
        try {
            // Decodes as UTF-8 explicitly rather than with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.err.println("[no TTY detected — input will not be masked]");
            String line = br.readLine();
            // readLine drops the line terminator, so a trailing newline is never encrypted.
            return line == null ? null : line.toCharArray();
        } catch (Exception e) {
            System.err.println("Failed to read stdin: " + e.getMessage());
            return null;
        }
    }
}
