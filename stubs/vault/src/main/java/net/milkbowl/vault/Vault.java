// Stand-in for the Vault plug-in plus an economy plug-in: registers an in-memory Economy and the console command balance NAME.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers the economy on enable and prints balances for the balance command. */
public final class Vault extends JavaPlugin implements CommandExecutor {

    private final MemoryEconomy economy = new MemoryEconomy();

    @Override
    public void onEnable() {
        // economy: false in plugins/Vault/config.yml stands for Vault without an economy plug-in.
        if (getConfig().getBoolean("economy", true)) {
            Bukkit.getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        }
        getCommand("balance").setExecutor(this);
    }

    /** balance NAME: sends "NAME: balance". */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) return false;
        sender.sendMessage(args[0] + ": " + economy.getBalance(Bukkit.getOfflinePlayer(args[0])));
        return true;
    }

    /** Balances kept in memory by player UUID, starting at 0. */
    private static final class MemoryEconomy implements Economy {

        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE,
                        "Cannot deposit negative funds");
            }
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }
    }
}
