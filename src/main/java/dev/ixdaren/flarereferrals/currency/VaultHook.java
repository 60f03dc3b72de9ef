package dev.ixdaren.flarereferrals.currency;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The only place that touches the Vault API. It finds the economy provider once and caches
 * the ServicesManager result.
 */
final class VaultHook {

    /**
     * The provider found first is cached for the server's lifetime. A provider registered later is
     * not seen.
     */
    private static Economy economy;

    private VaultHook() {
    }

    /** Whether an economy provider is registered with Vault. */
    static boolean available() {
        // Only a provider that was found is cached, so a failed lookup tries again on the next
        // call.
        if (economy != null) return true;
        final RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        economy = rsp.getProvider();
        return true;
    }

    /**
     * Returns false when no provider is registered. Otherwise it reports whether the economy
     * accepted the deposit.
     */
    static boolean deposit(final OfflinePlayer player, final double amount) {
        if (economy == null) {
            final RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp == null) return false;
            economy = rsp.getProvider();
        }
        return economy.depositPlayer(player, amount).transactionSuccess();
    }
}
