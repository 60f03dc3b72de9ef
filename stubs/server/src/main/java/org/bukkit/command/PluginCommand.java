// Stand-in for Bukkit's org.bukkit.command.PluginCommand.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plugin's plugin.yml, run by its executor.
 */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    PluginCommand(String name, Plugin owner) {
        // Usage starts as /name and the executor as null here, so execute fails and prints usage.
        // Bukkit's PluginCommand starts with an empty usage and the owning plugin as executor.
        super(name, "", "/" + name, null);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("/" + commandLabel + " belongs to " + owningPlugin.getName() + ", which is turned off");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable t) {
            throw new CommandException("/" + commandLabel + " of " + owningPlugin.getName() + " failed", t);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // A null answer from the completer is returned as is, and exceptions are not wrapped.
        // Bukkit would then ask the executor and finally the default.
        if (completer != null) return completer.onTabComplete(sender, this, alias, args);
        if (executor instanceof TabCompleter tab) return tab.onTabComplete(sender, this, alias, args);
        return super.tabComplete(sender, alias, args);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
