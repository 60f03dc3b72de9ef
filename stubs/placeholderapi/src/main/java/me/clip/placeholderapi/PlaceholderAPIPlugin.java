// Stand-in for the PlaceholderAPI plug-in: an expansion registry and the console command papi NAME TEXT.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the registered expansions and prints expanded text for the papi command. */
public final class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    /** Registered expansions by lower-case identifier. */
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    /** Adds the expansion under its identifier; a later one with the same identifier replaces it. */
    public static boolean register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** The expansion registered under the identifier, or null. */
    static PlaceholderExpansion expansion(String identifier) {
        return EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public void onDisable() {
        EXPANSIONS.clear();
    }

    /** papi NAME TEXT: sends TEXT expanded for player NAME. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) return false;
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(args[0]), text));
        return true;
    }
}
