// Stand-in for Bukkit's org.bukkit.plugin.IllegalPluginAccessException.
package org.bukkit.plugin;

/**
 * Thrown when a disabled plugin tries to schedule a task.
 */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
