// Stand-in for Bukkit's org.bukkit.event.EventPriority.
package org.bukkit.event;

/**
 * Order of the handlers of one event: LOWEST runs first, MONITOR last.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
