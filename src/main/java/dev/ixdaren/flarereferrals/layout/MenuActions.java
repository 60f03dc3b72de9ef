package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.Text;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Executor of layout actions: messages and commands ([message], [player]...),
 * menu navigation ([close]/[open]/[back]/[refresh]), effects ([sound]/[title]...)
 * and click conditions ([left]/[right]/[shift-left]/[shift-right]).
 */
public final class MenuActions {

    private MenuActions() {}

    /** Entry point: runs actions whose condition matches the click. */
    public static void run(FlareReferrals plugin, LayoutMenu menu, Player player,
                           List<String> actions, ClickType click, String... targetArgs) {
        // The list is copied so a later [delay] resumes on a snapshot, unaffected by changes the
        // caller makes to its own list.
        run(plugin, menu, player, new ArrayList<>(actions), 0, click, targetArgs, false);
    }

    /**
     * Runs the actions starting at index {@code from}. When resumed after a
     * [delay], the menu actions are skipped if the menu has closed in between.
     */
    private static void run(FlareReferrals plugin, LayoutMenu menu, Player player,
                            List<String> actions, int from, ClickType click,
                            String[] targetArgs, boolean resumed) {
        // A first run always treats the menu as active; only a resumed run checks whether the menu
        // is still open.
        boolean menuActive = !resumed || (menu != null && menu.isOpen());
        for (int i = from; i < actions.size(); i++) {
            // Checked before every action, so a player who leaves during a [delay] stops the rest
            // of the chain.
            if (!player.isOnline()) return;
            // Tolerant of a null line: it is treated as empty.
            String action = actions.get(i) == null ? "" : actions.get(i).trim();
            String prefix = ItemCodec.tag(action);
            // A click tag only gates the line: on a match it is stripped and the real action tag
            // is read from what follows, e.g. "[left] [close]" becomes "[close]".
            if (prefix != null && ItemCodec.CLICKS.contains(prefix)) {
                if (!matches(prefix, click)) continue;
                action = action.substring(action.indexOf(']') + 1).trim();
                prefix = ItemCodec.tag(action);
            }
            // A line with no tag, or with a click tag and nothing tagged after it, does nothing.
            if (prefix == null) continue;
            // The argument is everything after the first ']' of the remaining action, with
            // targetArgs substituted.
            String arg = Text.replace(action.substring(action.indexOf(']') + 1).trim(), targetArgs);

            // These actions change the menu: ignored once it has closed
            // (e.g. a [delay] that comes back to [back] after a long wait).
            if (!menuActive && (prefix.equals("close") || prefix.equals("open") || prefix.equals("back") || prefix.equals("refresh"))) continue;
            switch (prefix) {
                case "close" -> player.closeInventory();
                case "open" -> menu.openOther(arg.toLowerCase(Locale.ROOT));
                case "back" -> menu.goBack();
                case "refresh" -> menu.refresh();
                case "player" -> player.performCommand(command(arg, player));
                case "console" -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command(arg, player));
                case "chat" -> player.chat(Text.papi(player, arg));
                case "message" -> Platform.send(player, Text.parse(arg.replace("{prefix}", plugin.lang().prefix()), player));
                case "broadcast" -> Platform.broadcast(Text.parse(arg.replace("{prefix}", plugin.lang().prefix()), player));
                case "actionbar" -> Platform.actionBar(player, Text.parse(arg, player));
                case "title" -> {
                    // The -1 limit keeps trailing empty fields, so "Hi;;5" still yields three
                    // parts and index 2 reads as 5.
                    String[] p = arg.split(";", -1);
                    // Missing or non-numeric fade values fall back to 10, 70 and 20 ticks.
                    int fadeIn = num(p, 2, 10), stay = num(p, 3, 70), out = num(p, 4, 20);
                    Platform.title(player, Text.parse(p[0], player),
                            Text.parse(p.length > 1 ? p[1] : "", player), fadeIn, stay, out);
                }
                case "sound" -> sound(player, arg);
                case "server" -> connect(plugin, player, arg);
                case "delay" -> {
                    long ticks;
                    try {
                        // Only the first word is read; zero or negative values become 1 tick, and
                        // unparseable text gives 20 ticks.
                        ticks = Math.max(1, Long.parseLong(arg.split(" ")[0]));
                    } catch (NumberFormatException ignored) {
                        ticks = 20;
                    }
                    // Copied into a local so the lambda captures a final value.
                    int next = i + 1;
                    Bukkit.getScheduler().runTaskLater(plugin,
                            () -> run(plugin, menu, player, actions, next, click, targetArgs, true), ticks);
                    // The remaining actions run only from the scheduled task, so everything after
                    // a [delay] waits for it.
                    return;
                }
            }
        }
    }

    private static boolean matches(String prefix, ClickType click) {
        // With no click type, as on a resumed or non-click run, every click tag matches.
        if (click == null) return true;
        return switch (prefix) {
            case "left" -> click == ClickType.LEFT;
            case "right" -> click == ClickType.RIGHT;
            case "shift-left" -> click == ClickType.SHIFT_LEFT;
            case "shift-right" -> click == ClickType.SHIFT_RIGHT;
            // Tags in CLICKS beyond these four never filter anything out.
            default -> true;
        };
    }

    /** Command executed "as the player": placeholders + leading slash removed. */
    private static String command(String command, Player player) {
        String filled = Text.papi(player, command.replace("{player}", player.getName()));
        // performCommand and dispatchCommand take the command without its slash, so "/spawn" and
        // "spawn" behave alike.
        return filled.startsWith("/") ? filled.substring(1) : filled;
    }

    private static int num(String[] parts, int index, int fallback) {
        // A missing field or a non-integer uses the fallback instead of failing the title.
        if (parts.length <= index) return fallback;
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Format: {@code [sound] NAME volume pitch}. NAME is either a {@link Sound}
     * constant, looked up by reflection, or a namespaced sound key
     * ({@code minecraft:block.note_block.pling}).
     */
    static void sound(Player player, String arg) {
        String[] parts = arg.trim().split("\\s+");
        // split on whitespace of an empty string yields one empty part, so this guard stops a
        // blank [sound].
        if (parts.length == 0 || parts[0].isEmpty()) return;
        float volume = parts.length > 1 ? flt(parts[1], 1) : 1;
        float pitch = parts.length > 2 ? flt(parts[2], 1) : 1;
        String name = parts[0];
        // A name with '.' or ':' is a sound key, so the enum lookup is skipped.
        if (name.indexOf('.') < 0 && name.indexOf(':') < 0) {
            // Bukkit-style name: try the Sound enum.
            try {
                // Reflection with Throwable caught means a missing constant or signature falls
                // through to the string overload instead of failing the action.
                Object sound = Sound.class.getField(name.toUpperCase(Locale.ROOT)).get(null);
                player.getClass().getMethod("playSound",
                        Location.class, Sound.class, float.class, float.class)
                      .invoke(player, player.getLocation(), sound, volume, pitch);
                return;
            } catch (Throwable ignored) {
                // Not a usable Sound constant: try the string overload below.
            }
        }
        // Namespaced name: the string overload takes it.
        try {
            player.playSound(player.getLocation(), name.toLowerCase(Locale.ROOT), volume, pitch);
        } catch (Exception ignored) {
            // Unknown or absent sound: no-op rather than abort the whole click.
        }
    }

    /**
     * An unparseable volume or pitch uses the fallback of 1.
     */
    private static float flt(String s, float fallback) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Cross-server transfer through the BungeeCord plugin channel. */
    private static void connect(FlareReferrals plugin, Player player, String server) {
        if (server.isEmpty()) return;
        try {
            // The channel is registered the first time it is needed; sendPluginMessage fails on an
            // unregistered channel.
            if (!Bukkit.getMessenger().isOutgoingChannelRegistered(plugin, "BungeeCord")) {
                Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("Connect");
            // Only the first word is sent as the server name.
            out.writeUTF(server.split(" ")[0]);
            player.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("[server] " + server + ": " + e.getMessage());
        }
    }
}
