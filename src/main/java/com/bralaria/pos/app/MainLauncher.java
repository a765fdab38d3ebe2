package com.bralaria.pos.app;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import javax.swing.JOptionPane;

/**
 * Application launcher.
 *
 * <p>Prints the resolved data paths, makes sure only one instance runs at a
 * time and then hands over to {@link MainApp}.
 *
 * <p><b>Crash log location:</b> {@code crash.log} in the application data
 * directory ({@code %APPDATA%\BillKaro} on Windows). Contains the full stack
 * trace plus JVM and OS info.
 */
public class MainLauncher {

    /**
     * Held in static fields for the life of the process so the lock is never released early; the
     * channel is never closed here, so the lock only goes when the JVM exits.
     */
    private static FileChannel lockChannel;
    private static FileLock    lock;

    public static void main(String[] args) {
        try {
            // Print the resolved paths for user-facing support.
            Path appDataDir = getAppDataPath();
            System.err.println("[BillKaro] App data : " + appDataDir);
            System.err.println("[BillKaro] Logs     : " + appDataDir.resolve("logs"));
            System.err.println("[BillKaro] Database : " + appDataDir.resolve("billkaro.db"));

            // Single-instance guard using a file lock in the app data directory.
            Path lockFile = appDataDir.resolve("billkaro.lock");
            Files.createDirectories(lockFile.getParent());
            lockChannel = FileChannel.open(lockFile,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null at once instead of blocking when another process holds the
            // lock, which is what makes a second launch exit instead of waiting.
            lock = lockChannel.tryLock();

            if (lock == null) {
                System.err.println("BillKaro is already running.");
                JOptionPane.showMessageDialog(null,
                        "BillKaro is already running.\nCheck the taskbar or system tray.",
                        "BillKaro", JOptionPane.WARNING_MESSAGE);
                // Exit code 0, not 1: a second launch is an expected case, not a crash, and it
                // writes no crash log.
                System.exit(0);
                return;
            }

            // MainApp runs inside this try, so any Throwable it throws up to here ends in the
            // crash log and exit code 1.
            MainApp.main(args);
        } catch (Throwable t) {
            // Catches Throwable, not just Exception, so errors such as a missing class at start-up
            // are also logged before the exit.
            writeCrashLog(t);
            System.exit(1);
        }
    }

    /**
     * Append the crash context to {@code crash.log} in the application data
     * directory. Falls back to stderr if the file cannot be written.
     */
    private static void writeCrashLog(Throwable t) {
        try {
            Path dir = getAppDataPath();
            // Created here again because the crash may have happened before main created the
            // directory.
            Files.createDirectories(dir);

            Path crashFile = dir.resolve("crash.log");
            StringWriter sw = new StringWriter();
            sw.write("=== BillKaro CRASH — " + LocalDateTime.now() + " ===\n");
            sw.write("Java: " + System.getProperty("java.version")
                    + " — " + System.getProperty("java.vendor") + "\n");
            sw.write("OS:   " + System.getProperty("os.name")
                    + " " + System.getProperty("os.version") + "\n");
            sw.write("User: " + System.getProperty("user.name") + "\n");
            sw.write("Home: " + System.getProperty("user.home") + "\n");
            sw.write("APPDATA: " + System.getenv("APPDATA") + "\n");
            sw.write("App Data Path: " + dir + "\n\n");
            t.printStackTrace(new PrintWriter(sw));
            sw.write("\n\n");

            // APPEND keeps earlier crashes; the file grows on every crash and is never trimmed
            // here.
            Files.writeString(crashFile, sw.toString(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // Last resort — print to stderr so anyone running from terminal sees it.
            t.printStackTrace();
        }
    }

    /** Returns the platform-appropriate application data directory. */
    private static Path getAppDataPath() {
        // The default "" makes a missing os.name fall through to the dot-directory case instead of
        // throwing.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            // Try APPDATA first (standard on Windows).
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Paths.get(appData, "BillKaro");
            }

            // Fallback: LOCALAPPDATA parent / Roaming.
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isBlank()) {
                // Goes from LOCALAPPDATA to its parent and then to a sibling Roaming folder; if
                // LOCALAPPDATA has no parent, getParent returns null and this line throws.
                Path roaming = Paths.get(localAppData).getParent().resolve("Roaming");
                // The Roaming path is only used if it already exists; otherwise the USERPROFILE
                // fallback is tried.
                if (Files.isDirectory(roaming)) {
                    return roaming.resolve("BillKaro");
                }
            }

            // Fallback: construct from USERPROFILE.
            String userProfile = System.getenv("USERPROFILE");
            if (userProfile != null && !userProfile.isBlank()) {
                return Paths.get(userProfile, "AppData", "Roaming", "BillKaro");
            }

            // Last resort: user.home.
            return Paths.get(System.getProperty("user.home"),
                    "AppData", "Roaming", "BillKaro");
        } else if (os.contains("mac")) {
            return Paths.get(System.getProperty("user.home"),
                    "Library", "Application Support", "BillKaro");
        } else {
            // Other systems — use hidden dot-directory in home.
            return Paths.get(System.getProperty("user.home"), ".billkaro");
        }
    }
}
