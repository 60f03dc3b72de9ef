package dev.ixdaren.flarereferrals.update;

import dev.ixdaren.flarereferrals.FlareReferrals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Checks GitHub for a newer release. Asks once at startup and again whenever a cached answer has run out.
 * Compares the leading dot-separated numbers and, for equal numbers, lets release candidates count below the same version.
 * Stays silent when nothing could be learned. Can be turned off with "update-check: false".
 */
public final class UpdateChecker {

    public static final String REPO = "example-owner/FlareReferrals";
    /**
     * Outcome of the last check.
     *
     */
    public enum Result {
        /**
         * you run the newest release, or something newer
         */
        LATEST,
        /**
         * a newer release exists; {@link #latest()} / {@link #downloadUrl()} are set
         */
        UPDATE,
        /**
         * GitHub could not be reached or read
         */
        FAILED
    }

    /**
     * Keep a good result for six hours before asking GitHub again.
     */
    private static final long KEEP_MS = 6L * 60 * 60 * 1000;
    /**
     * Forget a failure after ten minutes, so a lost connection heals itself.
     */
    private static final long RETRY_MS = 10L * 60 * 1000;

    private static final Pattern TAG =
            Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");

    private final FlareReferrals plugin;
    private final String current;

    private volatile Result result;
    private volatile String latest;
    /**
     * The tag as GitHub spells it - it is what the download link is built from
     */
    private volatile String latestTag;
    private volatile long checkedAt;
    private boolean running;
    private final List<Runnable> waiting = new ArrayList<>();

    public UpdateChecker(FlareReferrals plugin) {
        this.plugin = plugin;
        this.current = strip(plugin.getDescription().getVersion());
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("update-check", true);
    }

    /**
     * Current version, without any leading v.
     */
    public String current() {
        return current;
    }

    /**
     * Latest version as GitHub names it, or null.
     */
    public String latest() {
        return latest;
    }

    /**
     * Outcome, or null while nothing has been learned yet.
     */
    public Result result() {
        return result;
    }

    /**
     * Where to download the newest release.
     */
    public String downloadUrl() {
        return latestTag == null
                ? "https://github.com/" + REPO + "/releases"
                : "https://github.com/" + REPO + "/releases/tag/" + latestTag;
    }

    /**
     * True while the last answer is still good enough to show to an operator.
     */
    public boolean fresh() {
        if (result == null) return false;
        long max = result == Result.FAILED ? RETRY_MS : KEEP_MS;
        // Example: a failure recorded 11 minutes ago is past RETRY_MS (10 min) and is no longer
        // fresh, while a good result stays fresh for 6 hours.
        return System.currentTimeMillis() - checkedAt < max;
    }


    /**
     * Run at startup: fetch once, and tell the console if the server is outdated.
     */
    public void startup() {
        if (!enabled()) return;
        check(() -> {
            if (result == Result.UPDATE) {
                plugin.getLogger().info("New version " + latest + " is out (you have " + current + "): " + downloadUrl());
            }
        });
    }

    /**
     * Make sure the outcome is current, fetching it asynchronously only when the cached answer is too old, then run {@code then} on the main thread. While a fetch is already running the call waits for that same result instead of firing a second request.
     *
     */
    public void check(Runnable then) {
        if (fresh()) {
            if (then != null) then.run();
            return;
        }
        // Only one fetch runs at a time: later callers queue their callback and return, and the
        // running fetch runs every queued callback when it ends.
        synchronized (this) {
            if (then != null) waiting.add(then);
            if (running) return;
            running = true;
        }

        Thread worker = new Thread(() -> {
            String tag = null;
            boolean ok;
            try {
                tag = fetch();
                // An empty reply or one without a tag_name counts as a failure, so it is retried
                // after RETRY_MS rather than kept as LATEST.
                ok = tag != null;
            } catch (Throwable ignored) {
                ok = false;
            }
            final boolean good = ok;
            final String found = tag;
            // Applies the outcome and drains the queue on the main thread, so callbacks read the
            // fields from the same thread that runs them.
            Runnable finish = () -> {
                List<Runnable> callbacks;
                synchronized (this) {
                    if (good) {
                        latestTag = found;
                        latest = strip(found);
                        result = newer(latest, current) ? Result.UPDATE : Result.LATEST;
                        checkedAt = System.currentTimeMillis();
                    } else {
                        result = Result.FAILED;
                        checkedAt = System.currentTimeMillis();
                    }

                    running = false;
                    // The queue is copied and cleared under the lock, and the callbacks run
                    // outside it, so a callback that calls check again can queue itself without
                    // deadlocking.
                    callbacks = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (Runnable callback : callbacks) {
                    try {
                        // One failing callback must not stop the ones after it.
                        callback.run();
                    } catch (RuntimeException ignored) {
                    }
                }
            };
            try {
                // On a disabled plugin no task is scheduled, so running stays true and queued
                // callbacks are never run.
                if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, finish);
            } catch (RuntimeException ignored) {
            }
        }, "FlareReferrals-UpdateCheck");
        // A daemon thread cannot keep the JVM alive while a slow request is still pending at
        // shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs off the main thread: returns the newest tag, or null.
     */
    private String fetch() throws Exception {
        // A dash in the running version marks a pre-release, and only then is the newest release
        // of any kind asked for; on a stable build the latest-release endpoint never returns a
        // pre-release.
        boolean wantPreRelease = current.indexOf('-') >= 0;

        String address =
                System.getProperty("flarereferrals.update-feed", "https://api.github.com") + "/repos/" + REPO
                        + (wantPreRelease ? "/releases?per_page=1" : "/releases/latest");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", "FlareReferrals/" + current);

        try {
            // Any status other than 200, including rate limiting, yields null and so FAILED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                // The loop stops once the body reaches 512 KiB, so an oversized reply is cut off
                // rather than read whole; the tag field sits near the start of the JSON, so a cut
                // body still usually matches.
                for (int read; (read = in.read(buf)) > 0 && body.size() < 512 * 1024; ) {
                    body.write(buf, 0, read);
                }
            }
            Matcher match =
                    TAG.matcher(new String(body.toByteArray(), StandardCharsets.UTF_8));
            return match.find() ? match.group(1).trim() : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Drops a leading v: v2.2.2 and 2.2.2 are the same thing.
     */
    private static String strip(String version) {
        String v = version == null ? "" : version.trim();
        // Only one leading v is removed; a null version becomes the empty string.
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
    }

    /**
     * True when {@code latest} names a newer release than {@code current}.
     */
    static boolean newer(String latest, String current) {
        return compare(latest, current) > 0;
    }

    /**
     * Positive when {@code a} is newer than {@code b}.
     */
    static int compare(String a, String b) {
        String[] ax = split(a);
        String[] bx = split(b);
        int[] an = numbers(ax[0]);
        int[] bn = numbers(bx[0]);
        // Missing parts count as 0, so 2.1 and 2.1.0 compare equal, and 2.1.1 beats 2.1.
        for (int i = 0, len = Math.max(an.length, bn.length); i < len; i++) {
            int av = i < an.length ? an[i] : 0;
            int bv = i < bn.length ? bn[i] : 0;
            if (av != bv) return av < bv ? -1 : 1;
        }
        if (ax[1].isEmpty() && bx[1].isEmpty()) return 0;
        // Equal numbers with a suffix only on b: the plain release a is the newer one, so 2.0
        // beats 2.0-rc1.
        if (ax[1].isEmpty()) return 1;
        if (bx[1].isEmpty()) return -1;
        // Both sides are release candidates of the same numbers: only the digits at the end of the
        // suffix count, so rc2 beats rc1 and a suffix without trailing digits counts as 0.
        return Integer.compare(trailing(ax[1]), trailing(bx[1]));
    }

    private static String[] split(String version) {
        int dash = version.indexOf('-');
        return dash < 0 ? new String[]{version, ""}
                : new String[]{version.substring(0, dash), version.substring(dash + 1)};
    }

    private static int[] numbers(String numericPart) {
        String[] parts = numericPart.split("\\.");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // Non-digits are removed before parsing, so "3b" reads as 3; a part with no digits
                // at all, or too large for an int, reads as 0.
                values[i] = Integer.parseInt(parts[i].replaceAll("\\D", ""));
            } catch (NumberFormatException ignored) {
                values[i] = 0;
            }
        }
        return values;
    }

    private static int trailing(String text) {
        Matcher match = Pattern.compile("(\\d+)$").matcher(text);
        return match.find() ? Integer.parseInt(match.group(1)) : 0;
    }
}
