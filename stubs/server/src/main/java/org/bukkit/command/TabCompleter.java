// Stand-in for Bukkit's org.bukkit.command.TabCompleter.
package org.bukkit.command;

import java.util.List;

/**
 * Suggests arguments for a plugin command.
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
