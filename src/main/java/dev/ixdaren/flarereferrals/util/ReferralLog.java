/*
 * Appends tagged, timestamped lines to logs/referrals.log on one background thread. start must run
 * before log does anything and may run again to change settings while keeping the same thread.
 * stop gives queued lines a short time to finish and discards the thread, after which log does
 * nothing until the next start.
 */
package dev.ixdaren.flarereferrals.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * The referral log: tagged lines with date, time AND server, appended to {@code logs/referrals.log} in the
 * plugin's data folder. Written ASYNC so it never blocks the main thread.
 */
public final class ReferralLog {

    /**
     * Volatile because log reads these from any thread while start and stop, locked on the class,
     * replace them.
     */
    private static volatile ExecutorService writer;
    private static volatile File file;
    private static volatile boolean enabled;
    private static volatile String server = "";

    private ReferralLog() {}

    public static synchronized void start(Plugin plugin, boolean enabled, String serverName) {
        ReferralLog.enabled = enabled;
        ReferralLog.server = serverName == null ? "" : serverName;
        ReferralLog.file = new File(plugin.getDataFolder(), "logs/referrals.log");
        // Created once and reused across repeated starts; as a daemon thread it never keeps the
        // JVM running on its own.
        if (ReferralLog.writer == null)
            ReferralLog.writer = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "FlareReferrals-log");
                t.setDaemon(true);
                return t;
            });
    }

    public static synchronized void stop() {
        if (ReferralLog.writer == null) return;
        ReferralLog.writer.shutdown();
        try {
            // Queued lines get up to 2 seconds to finish; anything still pending after that is
            // abandoned.
            ReferralLog.writer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        ReferralLog.writer = null;
    }

    /** E.g. {@code log("REFERRAL", "PlayerOne invited PlayerTwo")}, written to the file asynchronously. */
    public static void log(String tag, String message) {
        if (!ReferralLog.enabled) return;
        // Copied into locals, so a stop between these checks and execute can't null them partway
        // through the call.
        ExecutorService w = ReferralLog.writer;
        File target = ReferralLog.file;
        if (w == null || target == null) return;
        // Taken at call time, so the line shows when the event happened, not when the worker wrote
        // it.
        final long now = System.currentTimeMillis();
        final String serverTag = ReferralLog.server.isEmpty() ? "" : " [" + ReferralLog.server + "]";
        // A shut-down executor rejects the task and the line is dropped; write failures inside the
        // task are swallowed as well.
        try {
            w.execute(() -> {
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));
                String line = "[" + timestamp + "]" + serverTag + " " + tag + " " + message + "\n";
                try {
                    if (!target.getParentFile().exists()) target.getParentFile().mkdirs();
                    // Opened in append mode for each line and closed right after, so no file
                    // handle stays open between writes.
                    try (Writer out = new OutputStreamWriter(new FileOutputStream(target, true), StandardCharsets.UTF_8)) {
                        out.write(line);
                    }
                } catch (Throwable ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }
}
