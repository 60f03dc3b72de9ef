// Stand-in for org.bukkit.block.Chest (Bukkit API).
package org.bukkit.block;

/**
 * The state of a chest.
 */
public interface Chest extends Container {
}
