// Stand-in for org.bukkit.inventory.meta.SkullMeta (Bukkit API).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/**
 * The meta of a player head.
 */
public interface SkullMeta extends ItemMeta {

    /** The player whose head this is, or null. */
    OfflinePlayer getOwningPlayer();

    /** Sets the owner; null removes it. */
    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
