// Stand-in for org.bukkit.inventory.meta.SkullMeta (Bukkit API).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

/**
 * The meta of a player head.
 */
public interface SkullMeta extends ItemMeta {

    /** The player whose head this is, or null. */
    OfflinePlayer getOwningPlayer();

    /** Sets the owner; null removes it. */
    boolean setOwningPlayer(OfflinePlayer owner);

    /** The profile (with its skin) the head shows, or null. */
    PlayerProfile getOwnerProfile();

    void setOwnerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
