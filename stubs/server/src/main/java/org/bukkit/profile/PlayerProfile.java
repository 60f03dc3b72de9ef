// Stand-in for org.bukkit.profile.PlayerProfile (Bukkit API).
package org.bukkit.profile;

import java.util.UUID;

/**
 * A player's game profile: id, name and skin textures.
 */
public interface PlayerProfile {

    UUID getUniqueId();

    String getName();

    /** A copy of the profile's textures. */
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
