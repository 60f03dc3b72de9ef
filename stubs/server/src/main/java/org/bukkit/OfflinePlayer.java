// Stand-in for org.bukkit.OfflinePlayer (Bukkit API).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A player the server knows, online or not.
 */
public interface OfflinePlayer {

    /** The last known name, or null when the player never joined. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** The online player, or null. */
    Player getPlayer();

    /** When the player first joined, in milliseconds, or 0. */
    long getFirstPlayed();

    boolean isOp();

    void setOp(boolean op);
}
