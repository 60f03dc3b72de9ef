/*
 * Turns the plugin's texts into Adventure components: placeholders are filled for a subject player
 * (LuckPerms, then PlaceholderAPI when it is on), legacy &/§ codes and &#RRGGBB are rewritten into
 * MiniMessage tags, and MiniMessage parses the result. Also holds the small string helpers menus and
 * commands share: placeholder pairs, literal wrapped lines, safe user input, amounts and names.
 */
package dev.ixdaren.flarereferrals.util;

import dev.ixdaren.flarereferrals.hook.LuckPermsHook;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.format.NamedTextColor;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.minimessage.MiniMessage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Text parsing for chat, titles and items. Every text may mix MiniMessage tags
 * ({@code <gradient:#ff5f6d:#ffc371>}, {@code <click:...>}), legacy {@code &a}/{@code §a} codes and
 * {@code &#RRGGBB} hex colours.
 *
 * <p>The "About" forms fill placeholders for another, possibly offline, player; a null player
 * means no placeholders at all. Only immutable state and a volatile flag are kept, since
 * PlaceholderAPI may ask for texts off the main thread.</p>
 */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * One legacy code after & or §: group 1 is a &#RRGGBB colour, group 2 the long §x§R§R§G§G§B§B
     * form, group 3 a single colour or format code.
     */
    private static final Pattern CODE = Pattern.compile(
            "[&\u00A7](?:#([0-9a-fA-F]{6})|[xX]((?:[&\u00A7][0-9a-fA-F]){6})|([0-9a-fk-orA-FK-OR]))");

    private static final String COLORS = "0123456789abcdef";
    private static final String[] COLOR_TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};
    private static final String FORMATS = "klmno";
    private static final String[] FORMAT_TAGS = {"obfuscated", "bold", "strikethrough", "underlined", "italic"};

    /** A Minecraft player name. */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    private static volatile boolean usePapi;

    private Text() {}

    /** Turns PlaceholderAPI expansion on or off. */
    public static void setPapi(boolean enabled) {
        usePapi = enabled;
    }

    /** Fills PlaceholderAPI placeholders for the player, when PlaceholderAPI is on. */
    public static String papi(OfflinePlayer player, String text) {
        if (!usePapi || player == null || text == null || text.indexOf('%') < 0) return text;
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (Throwable t) {
            // PlaceholderAPI may have been removed or reloaded; the text stays as it is.
            return text;
        }
    }

    /**
     * Replaces alternating key/value pairs in one pass, so a value is never scanned again. A
     * {@code %key%} pair also fills {@code {key}}; a null value counts as "" and an odd trailing key
     * is ignored.
     */
    public static String replace(String text, String... pairs) {
        if (text == null) return "";
        Map<String, String> values = new HashMap<>();
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            String key = pairs[i];
            if (key == null || key.isEmpty()) continue;
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            values.put(key, value);
            if (key.length() > 2 && key.startsWith("%") && key.endsWith("%"))
                values.putIfAbsent("{" + key.substring(1, key.length() - 1) + "}", value);
        }
        if (values.isEmpty()) return text;
        // Longer keys first, so a key that starts another one never cuts it short.
        List<String> keys = new ArrayList<>(values.keySet());
        keys.sort((a, b) -> b.length() - a.length());
        StringJoiner any = new StringJoiner("|");
        for (String key : keys) any.add(Pattern.quote(key));
        Matcher m = Pattern.compile(any.toString()).matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(values.get(m.group())));
        m.appendTail(out);
        return out.toString();
    }

    /** The same for every line, into a new list; the given list is left unchanged. */
    public static List<String> replace(List<String> lines, String... pairs) {
        List<String> out = new ArrayList<>();
        if (lines != null) for (String line : lines) out.add(replace(line, pairs));
        return out;
    }

    /** Parses a text with the viewer's placeholders; a null viewer (the console) gets none. */
    public static Component parse(String text, Player viewer) {
        return parseAbout(text, viewer);
    }

    /** Parses a text with the placeholders of another, maybe offline, player. */
    public static Component parseAbout(String text, OfflinePlayer about) {
        if (text == null || text.isEmpty()) return Component.empty();
        String filled = about == null ? text : papi(about, LuckPermsHook.fill(about.getUniqueId(), text));
        try {
            return MINI.deserialize(tags(filled));
        } catch (RuntimeException e) {
            return Component.text(filled);
        }
    }

    /** An item name or lore line; Platform.item adds the reset that keeps it upright. */
    public static Component item(String text, Player viewer) {
        return parseAbout(text, viewer);
    }

    /** Lore lines, one component per line, in a new list. */
    public static List<Component> items(List<String> lines, Player viewer) {
        return itemsAbout(lines, viewer);
    }

    /** An item line with the placeholders of another player; null fills none. */
    public static Component itemAbout(String text, OfflinePlayer about) {
        return parseAbout(text, about);
    }

    public static List<Component> itemsAbout(List<String> lines, OfflinePlayer about) {
        List<Component> out = new ArrayList<>();
        if (lines != null) for (String line : lines) out.add(parseAbout(line, about));
        return out;
    }

    /**
     * The text exactly as written, in gray, wrapped at spaces into lines of at most {@code width}
     * characters. There is always at least one line.
     */
    public static List<Component> raw(String text, int width) {
        List<Component> out = new ArrayList<>();
        String rest = text == null ? "" : text;
        while (rest.length() > width) {
            int space = rest.lastIndexOf(' ', width);
            // A word longer than the width is split where the line is full.
            int cut = space > 0 ? space : width;
            out.add(Component.text(rest.substring(0, cut), NamedTextColor.GRAY));
            rest = rest.substring(space > 0 ? cut + 1 : cut);
        }
        out.add(Component.text(rest, NamedTextColor.GRAY));
        return out;
    }

    /** A §-string, such as an item's display name, with its colours and hex colours kept. */
    public static Component fromLegacy(String legacy) {
        return legacy == null ? Component.empty() : Platform.LEGACY.deserialize(legacy);
    }

    /**
     * Makes typed input inert once it is substituted into a text: tags are escaped, § is dropped, and
     * & and % become look-alike characters, so no code or placeholder forms.
     */
    public static String safe(String input) {
        if (input == null) return "";
        return MINI.escapeTags(input).replace("\u00A7", "").replace('&', '\uFF06').replace('%', '\uFF05');
    }

    /** 1000 gives "1,000", 2.5 gives "2.5", 1234.567 gives "1,234.57", whatever the server locale. */
    public static String formatAmount(double amount) {
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    /** True for a possible Minecraft player name. */
    public static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * Rewrites legacy codes into MiniMessage tags. As in legacy text, a colour ends the formats opened
     * before it, so {@code &a&lTitle &7text} keeps "text" plain; it does not reset, which would also
     * end an enclosing gradient. MiniMessage refuses any § left over, so those are dropped.
     */
    private static String tags(String text) {
        if (text.indexOf('&') < 0 && text.indexOf('\u00A7') < 0) return text;
        Matcher m = CODE.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        Deque<String> open = new ArrayDeque<>();
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            last = m.end();
            String hex = m.group(1) != null ? m.group(1)
                    : m.group(2) != null ? m.group(2).replaceAll("[&\u00A7]", "") : null;
            char code = hex == null ? Character.toLowerCase(m.group(3).charAt(0)) : '#';
            int format = FORMATS.indexOf(code);
            if (format >= 0) {
                out.append('<').append(FORMAT_TAGS[format]).append('>');
                open.push(FORMAT_TAGS[format]);
            } else if (code == 'r') {
                out.append("<reset>");
                open.clear();
            } else {
                while (!open.isEmpty()) out.append("</").append(open.pop()).append('>');
                out.append('<').append(hex != null ? "#" + hex : COLOR_TAGS[COLORS.indexOf(code)]).append('>');
            }
        }
        out.append(text, last, text.length());
        return out.toString().replace("\u00A7", "");
    }
}
