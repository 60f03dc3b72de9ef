// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/**
 * The contents of a plugin.yml.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** Reads plugin.yml as plain maps, as Bukkit does: dotted permission names stay whole. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> yaml = new Yaml().load(reader);
        name = string(yaml.get("name"));
        version = string(yaml.get("version"));
        main = string(yaml.get("main"));
        depend = list(yaml.get("depend"));
        softDepend = list(yaml.get("softdepend"));
        if (yaml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> entry : cmds.entrySet()) {
                commands.put(entry.getKey().toString(), entry.getValue() instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : new LinkedHashMap<>());
            }
        }
        if (yaml.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> entry : perms.entrySet()) {
                Map<?, ?> data = entry.getValue() instanceof Map<?, ?> m ? m : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (data.get("children") instanceof Map<?, ?> kids) {
                    for (Map.Entry<?, ?> kid : kids.entrySet()) {
                        children.put(kid.getKey().toString(), !Boolean.FALSE.equals(kid.getValue()));
                    }
                }
                Object def = data.get("default");
                permissions.add(new Permission(entry.getKey().toString(), string(data.get("description")),
                        def == null ? null : PermissionDefault.getByName(def.toString()), children));
            }
        }
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> l) for (Object o : l) result.add(o.toString());
        else if (value != null) result.add(value.toString());
        return result;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** "Name vVersion". */
    public String getFullName() {
        return name + " v" + version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its plugin.yml keys (description, usage, aliases, permission ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
