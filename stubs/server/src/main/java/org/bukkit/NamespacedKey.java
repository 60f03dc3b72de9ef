// Stand-in for org.bukkit.NamespacedKey (Bukkit API).
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * A key made of a namespace and a name, written {@code namespace:key}.
 */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /** A key in the plug-in's namespace, which is its name in lower case. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the {@code minecraft} namespace. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key.toLowerCase(Locale.ROOT));
    }

    /** Parses {@code namespace:key}; a bare key is taken as {@code minecraft:key}. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, colon).toLowerCase(Locale.ROOT),
                text.substring(colon + 1).toLowerCase(Locale.ROOT));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey && ((NamespacedKey) o).namespace.equals(namespace)
                && ((NamespacedKey) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
