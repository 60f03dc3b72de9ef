// Stand-in for Bukkit's org.bukkit.permissions.Permission.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A permission node registered from plugin.yml.
 */
public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = children == null ? new LinkedHashMap<>() : children;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Child nodes and the value each one gets when this node is granted. */
    public Map<String, Boolean> getChildren() {
        return children;
    }
}
