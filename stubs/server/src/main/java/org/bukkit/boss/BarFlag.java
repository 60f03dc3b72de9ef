// Stand-in for org.bukkit.boss.BarFlag (Bukkit API).
package org.bukkit.boss;

/**
 * An extra effect of a boss bar.
 */
public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
