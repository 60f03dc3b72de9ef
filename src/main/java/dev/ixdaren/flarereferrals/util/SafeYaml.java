/*
 * Parses YAML files into YamlConfiguration and keeps a shared, insertion-ordered record of which
 * files failed and where. load clears a file's entry on success and stores line, column and reason
 * on failure, which describe pulls out of the exception message text. broken and problems read
 * that record for status checks and display. All access to the record happens under the class
 * lock.
 */
package dev.ixdaren.flarereferrals.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads a YAML file WITHOUT turning the server off over a typo.
 *
 * <p>On a parse error the file is left exactly as the admin wrote it (nothing is overwritten) and the error
 * is reported in readable terms: line, column, what went wrong. The caller gets {@code null}
 * and keeps whatever it already had.
 */
public final class SafeYaml {

    // SnakeYAML's message ends with: 'in 'reader', line 106, column 1:' followed by 'the offending line'.
    private static final Pattern LINE = Pattern.compile("line (\\d+), column (\\d+)");

    /** Problems found while loading each file (keyed by the file's display name). */
    private static final Map<String, String[]> PROBLEMS = new LinkedHashMap<>();

    private SafeYaml() {}

    /** Forget all remembered problems. */
    public static synchronized void clear() {
        PROBLEMS.clear();
    }

    /**
     * Load {@code file} if it exists. Returns an empty configuration when it doesn't (nothing to parse), the
     * parsed configuration on success, or {@code null} if it has invalid YAML.
     *
     * @param plugin owner, used to log the problem
     * @param file   the file to read
     * @param name   a short label for log lines (e.g. {@code "config.yml"})
     */
    public static YamlConfiguration load(Plugin plugin, File file, String name) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;

        try {
            // A bad byte yields a garbage string rather than a second exception, so the parse below still reports it.
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Any exception from reading or parsing lands in the catch below; the file is only
            // ever read here, never written.
            config.loadFromString(text);
            synchronized (SafeYaml.class) {
                PROBLEMS.remove(name); // parsed now, so it's no longer a problem
            }
            return config;
        } catch (Exception e) {
            // describe turns the message into line, column and reason, with ? for a position it
            // can't find.
            String[] problem = describe(e.getMessage());
            synchronized (SafeYaml.class) {
                PROBLEMS.put(name, problem);
            }
            plugin.getLogger().severe(name + " has a mistake around line " + problem[0] + ", column " + problem[1]
                    + ": " + problem[2] + ". The file was NOT changed: FlareReferrals uses the default (or the"
                    + " last working) values until you fix it, then use /referrals reload.");
            return null;
        }
    }

    /** Clear the problem for {@code name}. */
    public static synchronized void forget(String name) {
        PROBLEMS.remove(name);
    }

    /** Whether {@code name} currently has unresolved YAML problems. */
    public static synchronized boolean broken(String name) {
        return PROBLEMS.containsKey(name);
    }

    /** The current problems as a list for display: {@code [file, line, column, reason]}. */
    public static synchronized java.util.List<String[]> problems() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        for (Map.Entry<String, String[]> e : PROBLEMS.entrySet())
            out.add(new String[] {e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2]});
        return out;
    }

    /** @return {@code [line, column, reason]} pulled from a SnakeYAML error message. */
    static String[] describe(String message) {
        // With no message there is nothing to parse, so both positions stay ?.
        if (message == null) return new String[] {"?", "?", "the file can't be read"};
        String[] lines = message.replace("\r", "").split("\n");

        // The cause is the nearest non-indented line above the last "line N, column M" line
        // ("mapping values are not allowed...", a TAB, a missing colon...).
        String reason = null;
        String lineNo = "?";
        String column = "?";
        for (int i = lines.length - 1; i >= 0; i--) {
            Matcher m = LINE.matcher(lines[i]);
            if (m.find()) {
                lineNo = m.group(1);
                column = m.group(2);
                // Walk up to the first line that isn't the echoed content of the error.
                for (int j = i - 1; j >= 0; j--) {
                    String candidate = lines[j];
                    // Empty and indented lines are skipped as part of the echoed text.
                    if (candidate.isEmpty() || Character.isWhitespace(candidate.charAt(0))) continue;
                    reason = candidate.trim();
                    break;
                }
                break;
            }
        }
        // With no position line, or no unindented line above it, the first message line becomes
        // the reason.
        if (reason == null) reason = lines[0].trim();
        // A trailing colon is trimmed so the reason reads as a sentence in the log line.
        if (reason.endsWith(":")) reason = reason.substring(0, reason.length() - 1);
        // Any reason mentioning a tab, whether as an escaped tab character or as the whole word in
        // any case, is replaced by one plain hint.
        if (reason.contains("'\\t'") || Pattern.compile("(?i)\\btab\\b").matcher(reason).find())
            reason = "a TAB is used: YAML wants spaces";
        return new String[] {lineNo, column, reason};
    }
}
