// Stand-in for org.bukkit.entity.HumanEntity (Bukkit API).
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A human: has an inventory, a cursor and an open inventory view.
 */
public interface HumanEntity extends Entity, CommandSender, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    /** Opens an inventory, closing the one open before. */
    InventoryView openInventory(Inventory inventory);

    /** The open view; the player's own inventory when nothing else is open. */
    InventoryView getOpenInventory();

    /** Closes the open inventory, firing InventoryCloseEvent. */
    void closeInventory();

    /** The stack on the cursor (AIR when empty). */
    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);
}
