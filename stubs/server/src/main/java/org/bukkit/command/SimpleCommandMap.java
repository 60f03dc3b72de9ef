// Stand-in for Bukkit's org.bukkit.command.SimpleCommandMap.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's command map.
 */
public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + label, command);
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + a, command);
            knownCommands.putIfAbsent(a, command);
        }
        // Bukkit changes the label of a command whose name is already taken to the prefixed one;
        // this stub leaves the label as is and only returns false.
        command.register(this);
        return registered;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        // The -1 limit keeps trailing empty arguments, which Bukkit's own split drops here.
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = knownCommands.get(label);
        if (command == null) return false;
        command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            return knownCommands.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(label) && e.getValue().testPermissionSilent(sender))
                    .map(Map.Entry::getKey).sorted().toList();
        }
        Command command = knownCommands.get(label);
        return command == null ? List.of()
                : command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
