// Stand-in for org.bukkit.persistence.PersistentDataContainer (Bukkit API).
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Values that plug-ins attach to an item, by key.
 */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when absent or of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();
}
