// Stand-in for PlaceholderAPI's PlaceholderExpansion: only the members the plug-in overrides and calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

/** Answers the placeholders {@code %identifier_params%} for one identifier. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for the params, or null when the placeholder is unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers this expansion, replacing one with the same identifier. */
    public boolean register() {
        return PlaceholderAPIPlugin.register(this);
    }
}
