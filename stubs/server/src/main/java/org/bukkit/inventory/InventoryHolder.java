// Stand-in for org.bukkit.inventory.InventoryHolder (Bukkit API).
package org.bukkit.inventory;

/**
 * Something that owns an inventory.
 */
public interface InventoryHolder {

    Inventory getInventory();
}
