// Stand-in for Bukkit's org.bukkit.command.CommandException.
package org.bukkit.command;

/**
 * Thrown when a command cannot run or its executor failed.
 */
public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
