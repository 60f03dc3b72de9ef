package dev.ixdaren.flarereferrals.currency;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.util.Compat;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Holds the enabled currencies by lower-cased id, in config order, and pays them out.
 */
public final class CurrencyManager {

    private final FlareReferrals plugin;
    private final Map<String, Currency> currencies = new LinkedHashMap<>();

    public CurrencyManager(final FlareReferrals plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // A reload starts from empty, so removed or disabled currencies stop resolving.
        currencies.clear();
        final ConfigurationSection section = plugin.getConfig().getConfigurationSection("currencies");
        if (section == null) return;
        for (final String key : section.getKeys(false)) {
            final ConfigurationSection c = section.getConfigurationSection(key);
            if (c == null) continue;
            // disabled (or unknown currency ids in rewards) are skipped: rewards that use them do nothing
            if (!c.getBoolean("enabled", true)) continue;
            final Currency.Type type;
            try {
                // The type is case-insensitive and defaults to COMMAND. An unknown name skips only
                // that currency.
                type = Currency.Type.valueOf(c.getString("type", "COMMAND").toUpperCase());
            } catch (final IllegalArgumentException ex) {
                plugin.getLogger().warning("Currency '" + key + "' has an invalid type, skipped.");
                continue;
            }
            Material icon = Material.matchMaterial(c.getString("icon", "GOLD_NUGGET"));
            // An unknown icon, or a block that has no item form, falls back to a gold nugget so a
            // menu always has something to show.
            if (icon == null || !icon.isItem()) icon = Material.GOLD_NUGGET;
            // Keys are stored lower-cased so get() matches any casing. A later key that differs
            // only in case replaces the earlier one.
            currencies.put(key.toLowerCase(), new Currency(key.toLowerCase(), type, c.getString("command", ""),
                    c.getString("name", key), c.getString("display", "%amount% " + key), icon));
        }
    }

    public Collection<Currency> all() {
        return currencies.values();
    }

    public Currency get(final String id) {
        return id == null ? null : currencies.get(id.toLowerCase());
    }

    /** The currency's display text with the amount, or "&7amount id &c(off)" if it is not enabled/doesn't exist. */
    public String display(final String id, final double amount) {
        final Currency c = get(id);
        final String n = Text.formatAmount(amount);
        return c == null ? ("&7" + n + " " + id + " &c(off)") : Text.replace(c.display(), "%amount%", n);
    }

    /** Currencies already reported once (avoids repeating the same warning). */
    private final Set<String> warned = new HashSet<>();

    /**
     * null if the currency can be paid out, or the reason why not (present but unusable: e.g.
     * VAULT chosen without an economy plugin, COMMAND whose /plugin command doesn't exist).
     */
    public String problem(final Currency c) {
        if (c.type() == Currency.Type.VAULT) {
            if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return "Vault is not installed";
            boolean ok;
            try {
                // The Vault classes are reached only after the plugin check, and any Throwable
                // (such as a missing class) counts as unavailable.
                ok = VaultHook.available();
            } catch (final Throwable t) {
                ok = false;
            }
            return ok ? null : "no economy plugin (EssentialsX, CMI...) is connected to Vault";
        }
        if (c.type() == Currency.Type.COMMAND) {
            String cmd = c.command() == null ? "" : c.command().trim();
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            if (cmd.isEmpty()) return "no command set";
            // Only the first word is checked against the CommandMap, so arguments and placeholders
            // don't affect the lookup.
            final String base = cmd.split(" ")[0].toLowerCase(Locale.ROOT);
            try {
                if (Compat.commandMap().getCommand(base) == null) {
                    return "the command /" + base + " does not exist (is its plugin installed?)";
                }
            } catch (final Throwable ignored) {
                // couldn't inspect the CommandMap: don't claim a problem that might not exist
            }
        }
        return null;
    }

    /** Boot checklist: warn about currencies that are enabled but can't be paid out. */
    public void checkAll() {
        // This clears the once-only warnings, so each boot or reload reports every broken currency
        // again.
        warned.clear();
        for (final Currency c : currencies.values()) {
            final String problem = problem(c);
            if (problem == null) continue;
            warned.add(c.id());
            plugin.getLogger().warning("Currency '" + c.id() + "' is not available: " + problem
                    + ". Rewards with it are skipped. Fix it or set enabled: false in config.yml > currencies."
                    + c.id());
        }
    }

    /** Gives the player the given amount of that currency. */
    public void give(final Player player, final String id, final double amount) {
        final Currency c = get(id);
        if (c == null) {
            // The "unknown:" prefix keeps these warnings apart from a real currency with the same
            // id.
            if (warned.add("unknown:" + id))
                plugin.getLogger().warning("A reward uses the currency '" + id + "' which is disabled or not in config.yml: skipped.");
            return;
        }
        // Zero and negative amounts are ignored after the unknown-id check, so a misconfigured id
        // is still reported.
        if (amount <= 0) return;
        // never attempt a payout we know won't go through (no Vault, command not registered):
        // warn once per currency instead
        final String problem = problem(c);
        if (problem != null) {
            if (warned.add(c.id()))
                plugin.getLogger().warning("Currency '" + c.id() + "' skipped: " + problem + ".");
            return;
        }
        if (c.type() == Currency.Type.VAULT) {
            boolean ok = false;
            if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
                try {
                    ok = VaultHook.deposit(player, amount);
                } catch (final Throwable ignored) {
                    // Vault present but the deposit failed: don't break the payout flow
                }
            }
            if (!ok)
                plugin.getLogger().warning("Could not deposit " + amount + " (" + id + ") to " + player.getName()
                        + ": the economy plugin refused the payment.");
        } else if (c.type() == Currency.Type.COMMAND) {
            // Whole numbers are written without a decimal, so 5.0 becomes "5" and 2.5 stays "2.5".
            // Commands that want integers then still parse.
            final String a = amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
            String cmd = Text.replace(c.command(), "%player%", player.getName(), "%uuid%", player.getUniqueId().toString(), "%amount%", a);
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            if (!J8.blank(cmd)) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        } else if (c.type() == Currency.Type.EXP) {
            // Fractions are truncated, so 2.9 gives 2 and 0.5 gives nothing.
            player.giveExp((int) amount);
        } else if (c.type() == Currency.Type.EXP_LEVELS) {
            player.giveExpLevels((int) amount);
        }
    }

}
