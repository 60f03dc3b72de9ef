// Stand-in for org.bukkit.block.BlockState (Bukkit API).
package org.bukkit.block;

/**
 * A snapshot of a block's state.
 */
public interface BlockState {
}
