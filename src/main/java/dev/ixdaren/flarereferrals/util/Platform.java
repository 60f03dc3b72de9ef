/*
 * Converts Adventure components into the three forms the server takes: §-strings with hex colours
 * for items and titles, hex-free §-strings for the console, and BungeeCord component trees for
 * player chat and the action bar. The BungeeCord conversion walks the tree recursively, copying
 * colour, decorations, click and text hover onto each node. toEditable reverses the item form back
 * into &-codes so rendered text can be edited again.
 */
package dev.ixdaren.flarereferrals.util;

import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.TextComponent;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.event.ClickEvent;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.event.HoverEvent;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.format.NamedTextColor;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.format.Style;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.format.TextColor;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.format.TextDecoration;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The one place that converts Adventure {@link Component}s to the strings and components the server expects.
 *
 * <ul>
 *   <li>ITEM NAMES / LORE take a LEGACY §-string ({@link #item}).</li>
 *   <li>CHAT FOR PLAYERS and the ACTION BAR take a BungeeCord component ({@link #send} / {@link #bungee}) so
 *       hover and click survive.</li>
 *   <li>TITLES take legacy §-strings ({@link #title}); the console gets §-strings without hex colours.</li>
 * </ul>
 */
public final class Platform {

    /** § codes, with hex colours in the §x§R§R§G§G§B§B form; Text reads item names back with it. */
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00A7')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    /** For CONSOLE lines: never emits the hex form. */
    private static final LegacyComponentSerializer CONSOLE = LegacyComponentSerializer.builder()
            .character('\u00A7')
            .build();

    private Platform() {}

    /** §-string with hex colours. */
    public static String legacy(Component component) {
        // Null gives an empty string, so a title or subtitle can be left out by passing null.
        return component == null ? "" : LEGACY.serialize(component);
    }

    /**
     * §-string for an item NAME / LORE line, prefixed with {@code §r} to reset the client's default styling.
     */
    public static String item(Component component) {
        // The reset is placed before everything else, so toEditable can strip exactly these two
        // characters again.
        return "\u00A7r" + legacy(component);
    }

    /** The same, for a lore block. */
    public static java.util.List<String> items(List<Component> components) {
        // Each component becomes one lore line in the same order; the list itself must not be
        // null, since size() is called on it.
        java.util.List<String> out = new java.util.ArrayList<>(components.size());
        for (Component component : components) out.add(item(component));
        return out;
    }

    /**
     * Turns a §-string back into an editable &-string: drops a leading {@code §r}, rewrites hex colours
     * ({@code §x§R§R§G§G§B§B}) to {@code &#RRGGBB} and every other § to &.
     */
    public static String toEditable(String render) {
        if (render == null) return "";
        String s = render;
        // Only the one leading reset that item adds is removed.
        if (s.startsWith("\u00A7r"))
            s = s.substring(2);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A hex colour is §x followed by six §-prefixed digits, 14 characters in all.
            if (c == '\u00A7' && i + 13 < s.length() && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                StringBuilder hex = new StringBuilder();
                boolean ok = true;
                for (int j = 0; j < 6; j++) {
                    // Positions i+2, i+4 up to i+12 must hold §, and the character after each is
                    // copied as a digit unchecked. Example: §x§f§f§0§0§0§0 becomes &#ff0000.
                    int p = i + 2 + j * 2;
                    if (s.charAt(p) != '\u00A7') {
                        ok = false;
                        break;
                    }
                    hex.append(s.charAt(p + 1));
                }
                // If any slot lacks its §, nothing is skipped and this § falls through to the
                // plain & rewrite below.
                if (ok) {
                    out.append("&#").append(hex);
                    i += 13; // skips the rest of the 14 characters, the loop's i++ skips the last one
                    continue;
                }
            }
            // Every other § becomes &, so §a reads as &a; all other characters pass through
            // unchanged.
            out.append(c == '\u00A7' ? '&' : c);
        }
        return out.toString();
    }

    /** Plain text, without colour. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Sends a component to a command sender, KEEPING hover and click for a player. The console cannot
     * receive a hoverable component, so it gets the colours in § instead.
     */
    public static void send(CommandSender target, Component component) {
        // A null target or component is a silent no-op.
        if (target == null || component == null) return;
        if (target instanceof Player) {
            ((Player) target).spigot().sendMessage(bungee(component));
        } else {
            // Without the hex option, hex colours are reduced to the nearest legacy colour, and
            // hover and click are lost.
            target.sendMessage(CONSOLE.serialize(component));
        }
    }

    /** Broadcasts to every player, AND the console. */
    public static void broadcast(Component component) {
        // The console gets one copy after all players, not one per player.
        for (Player player : Bukkit.getOnlinePlayers()) send(player, component);
        send(Bukkit.getConsoleSender(), component);
    }

    /** The action bar, for a player. */
    public static void actionBar(Player player, Component component) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, bungee(component));
    }

    /** A title with fade timings, sent as legacy §-strings. */
    public static void title(Player player, Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade, stay and fade-out times are passed through unchanged, in ticks.
        player.sendTitle(legacy(title), legacy(subtitle), fadeIn, stay, fadeOut);
    }

    /** Component → BungeeCord component, preserving colour, decorations, hover and click. */
    public static BaseComponent[] bungee(Component component) {
        // The whole tree becomes one root component, with its children attached as extras.
        return new BaseComponent[] {convert(component)};
    }

    private static BaseComponent convert(Component component) {
        String text;
        if (component instanceof TextComponent)
            text = ((TextComponent) component).content();
        else // a non-text component is flattened to its own plain text, without its children
            text = plain(component.children(new java.util.ArrayList<>()));
        net.md_5.bungee.api.chat.TextComponent base = new net.md_5.bungee.api.chat.TextComponent(text);

        Style style = component.style();
        TextColor color = style.color();
        if (color != null) {
            // namedColor matches only an exact colour value. Example: 0xFF5555 matches red and is
            // sent by name, while 0x123456 has no match and goes as the hex string #123456.
            NamedTextColor named = NamedTextColor.namedColor(color.value());
            base.setColor(ChatColor.of(named != null ? named.toString() : color.asHexString()));
        }
        // state maps NOT_SET to null, so an unset decoration stays unset on the Bungee node and
        // inherits from its parent instead of being forced off.
        base.setBold(state(style.decoration(TextDecoration.BOLD)));
        base.setItalic(state(style.decoration(TextDecoration.ITALIC)));
        base.setUnderlined(state(style.decoration(TextDecoration.UNDERLINED)));
        base.setStrikethrough(state(style.decoration(TextDecoration.STRIKETHROUGH)));
        base.setObfuscated(state(style.decoration(TextDecoration.OBFUSCATED)));

        ClickEvent click = style.clickEvent();
        if (click != null) {
            // Click actions that clickAction does not map return null and are dropped.
            net.md_5.bungee.api.chat.ClickEvent.Action action = clickAction(click.action());
            if (action != null) base.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(action, click.value()));
        }
        HoverEvent<?> hover = style.hoverEvent();
        // Only SHOW_TEXT with a Component value is carried over, converted recursively; item and
        // entity hovers are dropped.
        if (hover != null && hover.action() == HoverEvent.Action.SHOW_TEXT && hover.value() instanceof Component) {
            base.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(
                            bungee((Component) hover.value()))));
        }

        // Only text components recurse, since any other kind was already flattened above.
        if (component instanceof TextComponent) {
            for (Component child : component.children()) base.addExtra(convert(child));
        }
        return base;
    }

    private static Boolean state(TextDecoration.State state) {
        if (state == TextDecoration.State.TRUE) return Boolean.TRUE;
        if (state == TextDecoration.State.FALSE) return Boolean.FALSE;
        return null;
    }

    private static net.md_5.bungee.api.chat.ClickEvent.Action clickAction(ClickEvent.Action action) {
        if (action == ClickEvent.Action.RUN_COMMAND) return net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND;
        if (action == ClickEvent.Action.SUGGEST_COMMAND) return net.md_5.bungee.api.chat.ClickEvent.Action.SUGGEST_COMMAND;
        if (action == ClickEvent.Action.OPEN_URL) return net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL;
        if (action == ClickEvent.Action.COPY_TO_CLIPBOARD) return net.md_5.bungee.api.chat.ClickEvent.Action.COPY_TO_CLIPBOARD;
        if (action == ClickEvent.Action.CHANGE_PAGE) return net.md_5.bungee.api.chat.ClickEvent.Action.CHANGE_PAGE;
        return null;
    }
}
