// Stand-in for org.bukkit.event.inventory.InventoryAction (Bukkit API).
package org.bukkit.event.inventory;

/**
 * What a click does to the items.
 */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR, DROP_ALL_CURSOR, DROP_ONE_CURSOR, DROP_ALL_SLOT, DROP_ONE_SLOT, CLONE_STACK
}
