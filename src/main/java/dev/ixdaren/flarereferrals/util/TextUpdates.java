package dev.ixdaren.flarereferrals.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Applies the bundled "text-updates.yml". Each entry names a path and that path's
 * old default value. A live value is replaced with the bundled value only while it
 * still equals the old default, so a user-edited value is never touched.
 */
public final class TextUpdates {

    private TextUpdates() {}

    /** Apply entries for {@code oldKey}; return true if anything changed (so the
     *  caller saves the config). */
    public static boolean apply(JavaPlugin plugin,
                                ConfigurationSection live,
                                ConfigurationSection bundled,
                                String oldKey) {
        if (live == null || bundled == null) return false;

        final YamlConfiguration updates;
        // A missing bundled file or any read/parse failure means no update entries, so nothing
        // changes and the caller has nothing to save.
        try (InputStream in = plugin.getResource("text-updates.yml")) {
            if (in == null) return false;
            updates = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return false;
        }

        boolean changed = false;
        // The text-updates keys use underscores in place of '/' and '.'.
        for (Map<?, ?> entry : updates.getMapList(oldKey.replace('/', '_').replace('.', '_'))) {
            Object pathRaw = entry.get("path");
            if (pathRaw == null) continue;
            String path = pathRaw.toString();

            // Paths absent from either the live or the bundled config are skipped, so this never
            // adds a key, only rewrites one that exists on both sides.
            Object current = live.get(path);
            Object newValue = bundled.get(path);
            // An entry whose "old" is missing normalizes to the string "null", so it only matches
            // a live value whose text is "null".
            if (current == null || newValue == null) continue;

            // Only replace an old value that is unchanged — i.e. the old default.
            if (!same(current, entry.get("old"))) continue;

            live.set(path, newValue);
            changed = true;
        }
        return changed;
    }

    // Old command name, as a slash command and as a "[player]" action.
    private static final Pattern OLD_CMD    = Pattern.compile("/freferrals\\b");
    /**
     * Group 1 keeps the "[player]" tag and whatever spacing followed it, so only the command word
     * is swapped.
     */
    private static final Pattern OLD_ACTION = Pattern.compile("(\\[player\\]\\s*)freferrals\\b");

    /**
     * Rename the old slash-command (/freferrals) to /referrals everywhere in a
     * config section's string values. Return true if anything changed (the caller saves).
     */
    public static boolean renameCommand(ConfigurationSection live) {
        if (live == null) return false;
        boolean changed = false;
        // Deep keys include both sections and their leaves; sections are skipped because their
        // leaves are visited under their own paths.
        for (String key : live.getKeys(true)) {
            if (live.isConfigurationSection(key)) continue;
            Object raw = live.get(key);
            if (raw == null) continue;
            Object updated = renameObj(raw);
            // renameObj always builds a new list or map, so equals (not identity) decides whether
            // anything really changed; unchanged values are never re-set.
            if (!updated.equals(raw)) { live.set(key, updated); changed = true; }
        }
        return changed;
    }

    /** Recursively rename inside a value: strings directly, lists/maps by walking. */
    @SuppressWarnings("unchecked")
    private static Object renameObj(Object obj) {
        if (obj instanceof String) return rename((String) obj);
        if (obj instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) obj) out.add(renameObj(o));
            return out;
        }
        if (obj instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) out.put(e.getKey(), renameObj(e.getValue()));
            return out;
        }
        return obj;
    }

    private static String rename(String s) {
        // The \b stops a longer word that starts with the old name from being cut; "/freferralsx"
        // is left alone.
        String out = OLD_CMD.matcher(s).replaceAll("/referrals");
        return OLD_ACTION.matcher(out).replaceAll("$1referrals");
    }

    /** Equality for old-default matching: a list is compared item by item as
     *  strings; everything else by its string value. */
    @SuppressWarnings("unchecked")
    private static boolean same(Object current, Object old) {
        // Comparing by string form lets an int in one file match the same digits read as a long or
        // a string in the other; a list never equals a scalar.
        return normalize(current).equals(normalize(old));
    }

    private static Object normalize(Object value) {
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object o : (List<?>) value) items.add(String.valueOf(o));
            return items;
        }
        return String.valueOf(value);
    }
}
