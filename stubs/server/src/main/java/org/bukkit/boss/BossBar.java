// Stand-in for org.bukkit.boss.BossBar (Bukkit API).
package org.bukkit.boss;

import org.bukkit.entity.Player;

/**
 * A bar shown at the top of the screen of the players added to it.
 */
public interface BossBar {

    void setTitle(String title);

    /** Sets the fill, from 0 to 1. */
    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();
}
