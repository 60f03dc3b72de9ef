package dev.ixdaren.flarereferrals.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Hands the inventory events of an open {@link Menu} to it. The menu is the holder of the top
 * inventory, so clicks in the player's own inventory below it reach the menu as well, which
 * cancels or allows them.
 */
public final class MenuListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory is the top inventory, whichever inventory was clicked.
        if (event.getInventory().getHolder() instanceof Menu menu) menu.handleClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu) menu.handleDrag(event);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Unregistered first, so a failing handleClose cannot leave the menu counted as open.
        Menu.closed(event.getPlayer() instanceof Player player ? player : null, menu);
        menu.handleClose(event);
    }
}
