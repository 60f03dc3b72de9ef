// Stand-in for org.bukkit.configuration.InvalidConfigurationException (Bukkit API).
package org.bukkit.configuration;

/** Thrown when a configuration text cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    /** The message is the cause's {@code toString()}, so a SnakeYAML error keeps its "line N, column M" text. */
    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
