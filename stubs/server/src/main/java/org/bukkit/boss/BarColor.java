// Stand-in for org.bukkit.boss.BarColor (Bukkit API).
package org.bukkit.boss;

/**
 * The colour of a boss bar.
 */
public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
