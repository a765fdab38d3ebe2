package com.bralaria.pos.tools;

import com.bralaria.pos.config.AppConfig;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the tool as its own process, as a developer would, since it ends with System.exit. */
class TokenEncryptorTest {

    /** Exit code, stdout and stderr of one run. */
    private record Run(int exit, String out, String err) { }

    @Test
    void valueOnStdinComesOutAsEnc2ThatAppConfigReadsBack() throws Exception {
        // A per-run value, so a match cannot come from an earlier run.
        String plain = "sk-test-" + System.nanoTime();
        Run run = run(plain + "\n");
        assertEquals(0, run.exit(), run.err());

        // Only the encrypted value goes to stdout, on one line.
        String encrypted = run.out().strip();
        assertTrue(encrypted.startsWith("ENC2:"), run.out());
        assertEquals(1, run.out().strip().lines().count(), run.out());
        // The plaintext must not appear inside the output.
        assertFalse(encrypted.contains(plain), encrypted);

        AppConfig config = AppConfig.getInstance();
        config.set("test.token_encryptor", encrypted);
        // AppConfig in this JVM must decrypt what the child process produced.
        assertEquals(plain, config.getDecrypted("test.token_encryptor", null));

        // A fresh IV each time: the same value never encrypts to the same text twice.
        assertNotEquals(encrypted, run(plain + "\n").out().strip());
    }

    @Test
    void argumentsAndEmptyInputExitWithTwoAndPrintNothing() throws Exception {
        // Any argument is refused with exit 2 and no stdout, even when stdin holds a value.
        Run withArgument = run("ignored\n", "my-secret");
        assertEquals(2, withArgument.exit());
        assertEquals("", withArgument.out());

        Run emptyLine = run("\n");
        assertEquals(2, emptyLine.exit());
        assertEquals("", emptyLine.out());

        // The empty string closes stdin without sending a byte.
        Run closedInput = run("");
        assertEquals(2, closedInput.exit());
        assertEquals("", closedInput.out());
    }

    private static Run run(String stdin, String... args) throws IOException, InterruptedException {
        // Same JVM binary and class path as the test. This JVM's user.home is passed on so the
        // child resolves the same home directory as AppConfig here.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"),
                TokenEncryptor.class.getName()));
        command.addAll(List.of(args));
        // stderr stays separate so stdout holds only the encrypted value.
        Process process = new ProcessBuilder(command).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The tool may refuse and exit before reading its input; the closed pipe is expected.
        }
        // Both streams are small; read them before waiting so the child never blocks on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Waiting comes after both streams are drained. The timeout fails the test rather than
        // hanging it.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "TokenEncryptor did not finish");
        return new Run(process.exitValue(), out, err);
    }
}
