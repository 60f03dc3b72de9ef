// Stand-in for org.bukkit.World (Bukkit API).
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * A world.
 */
public interface World {

    String getName();

    /** Drops an item at a location, as if it fell there. */
    Item dropItemNaturally(Location location, ItemStack item);
}
