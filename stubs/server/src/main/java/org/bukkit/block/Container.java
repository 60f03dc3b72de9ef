// Stand-in for org.bukkit.block.Container (Bukkit API).
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.Inventory;

/**
 * A block that holds an inventory.
 */
public interface Container extends BlockState, Nameable {

    Inventory getInventory();
}
