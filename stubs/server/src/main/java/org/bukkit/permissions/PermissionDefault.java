// Stand-in for Bukkit's org.bukkit.permissions.PermissionDefault.
package org.bukkit.permissions;

import java.util.Locale;

/**
 * Who has a permission that nobody set explicitly.
 */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** The value for a permissible with the given op status. */
    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE: return true;
            case FALSE: return false;
            case OP: return op;
            default: return !op;
        }
    }

    /** Parses a plugin.yml value (true, false, op, notop, not op, !op ...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true": return TRUE;
            case "false": return FALSE;
            case "op": case "isop": case "operator": case "isoperator": case "admin": case "isadmin": return OP;
            case "!op": case "notop": case "!operator": case "notoperator": case "!admin": case "notadmin": return NOT_OP;
            default: return null;
        }
    }
}
