// Stand-in for Bukkit's org.bukkit.permissions.Permissible.
package org.bukkit.permissions;

/**
 * Something that holds permissions.
 */
public interface Permissible {

    /** True when the node is explicitly set, or given by a permission default. */
    boolean isPermissionSet(String name);

    /** Value of the node: explicit value, else the registered default, else op-only. */
    boolean hasPermission(String name);
}
