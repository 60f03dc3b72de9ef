// Stand-in for org.bukkit.inventory.PlayerInventory (Bukkit API).
package org.bukkit.inventory;

/**
 * A player's own inventory: slots 0-8 are the hot bar, 9-35 the storage.
 */
public interface PlayerInventory extends Inventory {

    /** The held stack; an AIR stack when the hand is empty, never null. */
    ItemStack getItemInMainHand();
}
