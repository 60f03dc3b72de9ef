// Stand-in for Bukkit's org.bukkit.command.PluginCommandYamlParser.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

/**
 * Builds the PluginCommands of the commands section of plugin.yml.
 */
public class PluginCommandYamlParser {

    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        // Command names and aliases that contain a colon are kept here, while Bukkit's parser logs
        // and skips them.
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> data = entry.getValue();
            Object description = data.get("description");
            Object usage = data.get("usage");
            Object aliases = data.get("aliases");
            Object permission = data.get("permission");
            Object permissionMessage = data.get("permission-message");
            if (description != null) command.setDescription(description.toString());
            if (usage != null) command.setUsage(usage.toString());
            if (aliases instanceof List<?> list) {
                List<String> names = new ArrayList<>();
                for (Object o : list) names.add(o.toString());
                command.setAliases(names);
            } else if (aliases != null) {
                command.setAliases(new ArrayList<>(List.of(aliases.toString())));
            }
            if (permission != null) command.setPermission(permission.toString());
            if (permissionMessage != null) command.setPermissionMessage(permissionMessage.toString());
            commands.add(command);
        }
        return commands;
    }
}
