// Stand-in for org.bukkit.Nameable (Bukkit API).
package org.bukkit;

/**
 * Something that can carry a custom name.
 */
public interface Nameable {

    /** The custom name, or null. */
    String getCustomName();
}
