// Stand-in for Bukkit's org.bukkit.plugin.ServicePriority.
package org.bukkit.plugin;

/**
 * Which provider of a service wins: the highest.
 */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
