// Stand-in for org.bukkit.block.Barrel (Bukkit API).
package org.bukkit.block;

/**
 * The state of a barrel.
 */
public interface Barrel extends Container {
}
