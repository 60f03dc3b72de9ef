/*
 * A single static check the plugin uses to test one permission node under both prefixes.
 */
package dev.ixdaren.flarereferrals.util;

import org.bukkit.permissions.Permissible;

/**
 * The plugin's permission checks, under both the current {@code flarereferrals.*} nodes and the legacy
 * {@code flaresrewards.*} nodes.
 *
 * A check passes when the current node is granted, or when the legacy node is explicitly set and granted.
 */
public final class Perms {

    private Perms() {}

    /** {@code flarereferrals.<node>} or, as a fallback, the legacy {@code flaresrewards.<node>}. */
    public static boolean has(Permissible sender, String node) {
        // A null sender never has any permission.
        if (sender == null) return false;
        // The current node relies on hasPermission alone, so defaults such as operator grants
        // count for it.
        if (sender.hasPermission("flarereferrals." + node)) return true;
        String legacy = "flaresrewards." + node;
        // Only honour an explicitly set legacy node. hasPermission alone would also be true for
        // an operator who was never given the legacy node.
        return sender.isPermissionSet(legacy) && sender.hasPermission(legacy);
    }
}
