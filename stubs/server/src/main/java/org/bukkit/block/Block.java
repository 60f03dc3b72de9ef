// Stand-in for org.bukkit.block.Block (Bukkit API).
package org.bukkit.block;

import org.bukkit.Material;

/**
 * A block in a world.
 */
public interface Block {

    Material getType();

    BlockState getState();
}
