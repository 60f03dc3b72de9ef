// Stand-in for org.bukkit.profile.PlayerTextures (Bukkit API).
package org.bukkit.profile;

import java.net.URL;

/**
 * The textures of a profile; only the skin here.
 */
public interface PlayerTextures {

    /** The skin's texture URL, or null. */
    URL getSkin();

    void setSkin(URL skin);
}
