/*
 * Prepares the program's database once per test run: it deletes any database files left in the
 * configured app data folder, then runs DatabaseManager's initialisation while a temporary log
 * handler copies each logged message into INIT_LOG. The synchronized init and the ready flag let
 * any test call it first; later calls return at once.
 */
package com.bralaria.pos;

import com.bralaria.pos.config.AppConfig;
import com.bralaria.pos.dao.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Starts the program's database once per test run, fresh, under the tests' user.home. */
public final class TestDb {

    /** What DatabaseManager logged while the database was first initialised. */
    public static final List<String> INIT_LOG = new ArrayList<>();
    private static boolean ready;

    private TestDb() { }

    public static synchronized void init() {
        if (ready) return;
        try {
            Path dir = AppConfig.getInstance().getAppDataPath();
            Files.createDirectories(dir);
            // The two side files go with the main file, so no leftover journal data reaches the
            // fresh database.
            for (String f : new String[] {"billkaro.db", "billkaro.db-wal", "billkaro.db-shm"}) {
                Files.deleteIfExists(dir.resolve(f));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Logger log = Logger.getLogger(DatabaseManager.class.getName());
        Handler h = new Handler() {
            @Override public void publish(LogRecord r) { INIT_LOG.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        log.addHandler(h);
        // The handler is removed in finally so later messages never reach INIT_LOG; if
        // initialisation throws, ready stays false and the next call starts over, deleting the
        // files again.
        try {
            DatabaseManager.getInstance().initialize();
        } finally {
            log.removeHandler(h);
        }
        ready = true;
    }
}
