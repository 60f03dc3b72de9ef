package dev.ixdaren.flarereferrals.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

// Reads and writes the comments Bukkit attaches to a config section.
// Looked up by reflection once, so this file still loads on servers where these methods do not exist - every helper just does nothing there.
public final class Comments {

    private Comments() {
    }

    private static Method get;
    private static Method set;
    private static Method getInline;
    private static Method setInline;
    private static boolean checked;

    /**
     * The lookup is done once; if any of the four methods is missing, get is set to null and every
     * helper stays inactive for the rest of the run.
     */
    private static boolean ready() {
        if (!checked) {
            checked = true;
            try {
                get = ConfigurationSection.class.getMethod("getComments", String.class);
                set = ConfigurationSection.class.getMethod("setComments", String.class, List.class);
                getInline = ConfigurationSection.class.getMethod("getInlineComments", String.class);
                setInline = ConfigurationSection.class.getMethod("setInlineComments", String.class, List.class);
            } catch (Throwable ignored) {
                get = null;
            }
        }
        return get != null;
    }

    /**
     * Puts a key into {@code target} that might not exist yet, then carries its comment across too, along with those of any parent sections created on the way.
     */
    public static void add(ConfigurationSection target, ConfigurationSection source, String path) {
        List<String> created = new ArrayList<>();
        // Each dot marks a parent section, collected from the shortest prefix to the longest; only
        // those not yet set are recorded, so existing sections keep their own comments.
        for (int i = path.indexOf('.'); i > 0; i = path.indexOf('.', i + 1)) {
            String part = path.substring(0, i);
            if (!target.isSet(part)) created.add(part);
        }
        // The value is set first because setting comments on a path that does not yet exist would
        // have nothing to attach to.
        target.set(path, source.get(path));

        for (String part : created) {
            copy(target, source, part);
        }
        copy(target, source, path);
    }

    /**
     * Carries the comments of one path from {@code source} over to {@code target}, both those above it and those on its own line. Empty comments are not copied.
     */
    public static void copy(ConfigurationSection target, ConfigurationSection source, String path) {
        if (!ready()) return;
        try {
            Object above = get.invoke(source, path);
            // An empty list is skipped so that a comment already in target is not wiped out by a
            // missing one in source.
            if (above instanceof List && !((List<?>) above).isEmpty()) {
                set.invoke(target, path, above);
            }
            Object same = getInline.invoke(source, path);
            if (same instanceof List && !((List<?>) same).isEmpty()) {
                setInline.invoke(target, path, same);
            }
        } catch (Throwable ignored) {
        }
    }
}
