// Stand-in for Vault's Economy service interface: only the members the plug-in and this stand-in call.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider, found through the ServicesManager. */
public interface Economy {

    /** Adds the amount to the player's balance. */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** The player's balance. */
    double getBalance(OfflinePlayer player);
}
