// Stand-in for org.bukkit.inventory.Inventory (Bukkit API).
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * A numbered set of item slots.
 */
public interface Inventory {

    int getSize();

    /** The stack in a slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Puts a stack in a slot; null empties it. */
    void setItem(int index, ItemStack item);

    /** Adds the stacks, filling similar stacks first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** The storage slots (all of them; for a player the 36 without armour), null for empty ones. */
    ItemStack[] getStorageContents();

    void clear();

    /** The owner, or null. */
    InventoryHolder getHolder();
}
