// Stand-in for PlaceholderAPI's static entry point: setPlaceholders through the registered expansions.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Expands {@code %identifier_params%} in text. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /**
     * Replaces each {@code %identifier_params%} (identifier = text before the first '_') with the
     * answer of the expansion registered under it. Unknown identifiers and null answers stay as
     * they are; a closing '%' that starts no placeholder is kept and may open the next one.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        int at = 0;
        while (true) {
            int start = text.indexOf('%', at);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) break;
            String token = text.substring(start + 1, end);
            int cut = token.indexOf('_');
            PlaceholderExpansion expansion = cut > 0 ? PlaceholderAPIPlugin.expansion(token.substring(0, cut)) : null;
            String value = expansion == null ? null : expansion.onRequest(player, token.substring(cut + 1));
            if (value == null) {
                out.append(text, at, end);
                at = end;
            } else {
                out.append(text, at, start).append(value);
                at = end + 1;
            }
        }
        return out.append(text, at, text.length()).toString();
    }
}
