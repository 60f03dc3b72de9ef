// Stand-in for Bukkit's org.bukkit.command.TabExecutor.
package org.bukkit.command;

/**
 * Both executor and tab completer.
 */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
