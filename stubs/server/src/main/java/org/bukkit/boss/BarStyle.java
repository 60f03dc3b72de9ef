// Stand-in for org.bukkit.boss.BarStyle (Bukkit API).
package org.bukkit.boss;

/**
 * How a boss bar is divided.
 */
public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
