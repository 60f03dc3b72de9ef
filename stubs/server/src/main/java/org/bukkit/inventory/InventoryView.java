// Stand-in for org.bukkit.inventory.InventoryView (Bukkit API).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees while an inventory is open: the top inventory above their own.
 */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    /** The player looking at it. */
    HumanEntity getPlayer();
}
