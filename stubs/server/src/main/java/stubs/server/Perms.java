// Stand-in for the permission calculation of Bukkit's PermissibleBase.
package stubs.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;

/**
 * Effective permissions of an op status plus explicitly set nodes, with plugin.yml defaults and children.
 */
public final class Perms {

    private Perms() {
    }

    /** Explicit value (children included), else the registered default, else op-only. */
    public static boolean has(boolean op, Map<String, Boolean> set, String node) {
        Boolean value = effective(op, set).get(node.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        Permission perm = Bukkit.getPluginManager().getPermission(node);
        return perm != null ? perm.getDefault().getValue(op) : op;
    }

    /** True when the node is set explicitly (or through a parent) or given by a default. */
    public static boolean isSet(boolean op, Map<String, Boolean> set, String node) {
        return effective(op, set).containsKey(node.toLowerCase(Locale.ROOT));
    }

    /** Defaults that apply first, then the explicit nodes over them, each with its children. */
    private static Map<String, Boolean> effective(boolean op, Map<String, Boolean> set) {
        Map<String, Boolean> result = new HashMap<>();
        for (Permission perm : Bukkit.getPluginManager().getPermissions()) {
            if (perm.getDefault().getValue(op)) put(result, perm.getName(), true, 0);
        }
        for (Map.Entry<String, Boolean> entry : set.entrySet()) put(result, entry.getKey(), entry.getValue(), 0);
        return result;
    }

    private static void put(Map<String, Boolean> result, String node, boolean value, int depth) {
        result.put(node.toLowerCase(Locale.ROOT), value);
        Permission perm = Bukkit.getPluginManager().getPermission(node);
        if (perm == null || depth > 32) return;
        for (Map.Entry<String, Boolean> child : perm.getChildren().entrySet()) {
            put(result, child.getKey(), child.getValue() == value, depth + 1);
        }
    }
}
