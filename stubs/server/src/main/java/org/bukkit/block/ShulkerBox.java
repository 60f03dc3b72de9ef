// Stand-in for org.bukkit.block.ShulkerBox (Bukkit API).
package org.bukkit.block;

/**
 * The state of a shulker box.
 */
public interface ShulkerBox extends Container {
}
