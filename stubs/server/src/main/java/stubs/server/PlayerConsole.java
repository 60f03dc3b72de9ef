// Stand-in for the players' clients: the console words that make stand-in players join, chat, click and so on.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Runs the player console words: join, quit, op, deop, perm, {@code NAME: /command}, {@code NAME: text}, click,
 * close, look, give, container, put, showcontainer and tab.
 */
public final class PlayerConsole {

    /** The raw slot of a click outside the window. */
    private static final int OUTSIDE = -999;

    private PlayerConsole() {
    }

    /** Runs the line when it is a player word; false when it is something else. */
    public static boolean handle(StandInServer server, String line) {
        String text = line.trim();
        int colon = text.indexOf(':');
        if (colon > 0 && text.substring(0, colon).matches("[A-Za-z0-9_]{1,16}")
                && (colon + 1 == text.length() || text.charAt(colon + 1) == ' ')) {
            say(server, text.substring(0, colon), text.substring(colon + 1).trim());
            return true;
        }
        String[] args = text.split("\\s+");
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "join":
                if (args.length < 2) {
                    return usage(server, "join NAME [IP]");
                }
                join(server, args[1], args.length > 2 ? args[2] : "127.0.0.1");
                return true;
            case "op":
            case "deop":
                if (args.length < 2) {
                    return usage(server, args[0] + " NAME");
                }
                Players.record(args[1]).setOp(args[0].equalsIgnoreCase("op"));
                server.out(args[1] + (args[0].equalsIgnoreCase("op") ? " is op now" : " is no longer op"));
                return true;
            case "perm":
                if (args.length < 4) {
                    return usage(server, "perm NAME NODE true|false");
                }
                Players.record(args[1]).permissions.put(args[2], Boolean.parseBoolean(args[3]));
                Players.save();
                server.out("Set " + args[2] + " to " + Boolean.parseBoolean(args[3]) + " for " + args[1]);
                return true;
            case "quit":
            case "click":
            case "close":
            case "look":
            case "give":
            case "container":
            case "put":
            case "showcontainer":
            case "tab":
                if (args.length < 2) {
                    return usage(server, args[0] + " NAME ...");
                }
                StandInPlayer player = Players.exact(args[1]);
                if (player == null) {
                    server.out(args[1] + " is not online");
                    return true;
                }
                try {
                    player(server, player, args[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(args, 2, args.length), line);
                } catch (IllegalArgumentException e) {
                    server.out("Bad arguments: " + e.getMessage());
                }
                return true;
            default:
                return false;
        }
    }

    private static boolean usage(StandInServer server, String usage) {
        server.out("Usage: " + usage);
        return true;
    }

    private static void join(StandInServer server, String name, String ip) {
        if (Players.exact(name) != null) {
            server.out(name + " is already online");
            return;
        }
        StandInPlayer player = Players.join(name, ip);
        server.out(player.getName() + " joined the game");
        // The join line is printed before the event, and the event's join message is not used,
        // while the server prints whatever join message the handlers leave.
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    /** {@code NAME: /command} runs a command as the player; {@code NAME: text} is chat, fired off the main thread. */
    private static void say(StandInServer server, String name, String message) {
        StandInPlayer player = Players.exact(name);
        if (player == null) {
            server.out(name + " is not online");
            return;
        }
        if (message.startsWith("/")) {
            player.performCommand(message.substring(1));
            return;
        }
        Thread chat = new Thread(() -> player.chat(message, true), "Chat Thread - " + name);
        chat.start();
        try {
            chat.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void player(StandInServer server, StandInPlayer player, String word, String[] args, String line) {
        switch (word) {
            case "quit":
                player.closeInventory();
                // The fixed quit line below likewise ignores the event's quit message, which the
                // server would print.
                Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
                Players.quit(player);
                server.out(player.getName() + " left the game");
                break;
            case "click":
                if (args.length < 1) {
                    usage(server, "click NAME SLOT [left|right|shift-left|shift-right|middle]");
                    return;
                }
                click(player, Integer.parseInt(args[0]), args.length > 1 ? args[1] : "left");
                break;
            case "close":
                player.closeInventory();
                break;
            case "look":
                InventoryView view = player.getOpenInventory();
                player.print("inventory", view.getTopInventory().getSize() > 0
                        ? view.getTopInventory() : player.getInventory());
                break;
            case "give":
                give(server, player, args);
                break;
            case "container":
                container(server, player, args, line);
                break;
            case "put":
                put(server, player, line);
                break;
            case "tab":
                if (args.length < 1) {
                    usage(server, "tab NAME /COMMAND [WORDS...]");
                    return;
                }
                // the line as typed after the name, so a trailing space asks for the next word
                String typed = line.stripLeading().replaceFirst("^\\S+\\s+\\S+\\s+/?", "");
                server.out(player.getName() + ": tab " + server.getCommandMap().tabComplete(player, typed));
                break;
            default: // showcontainer
                if (player.target == null) {
                    server.out(player.getName() + " is not looking at a container");
                    return;
                }
                player.print("container", ((StandInBlock.State) player.target.getState()).getInventory());
        }
    }

    /** Fires the click event and, unless it is cancelled, moves the items as the game would. */
    private static void click(StandInPlayer player, int raw, String how) {
        ClickType type = ClickType.valueOf(how.toUpperCase(Locale.ROOT).replace('-', '_'));
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        ItemStack cursor = player.getItemOnCursor().getType().isAir() ? null : player.getItemOnCursor();
        InventoryClickEvent probe = new InventoryClickEvent(view, raw, type, InventoryAction.NOTHING);
        if (raw != OUTSIDE && (raw < 0 || raw >= top.getSize() + player.getInventory().getSize())) {
            StandInServer.get().out("No slot " + raw);
            return;
        }
        ItemStack current = raw == OUTSIDE ? null : probe.getCurrentItem();
        InventoryAction action = action(type, raw, cursor, current);
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type, action);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // the handlers may have changed the slot or the cursor, so both are read again
        current = raw == OUTSIDE ? null : event.getCurrentItem();
        cursor = player.getItemOnCursor().getType().isAir() ? null : player.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL:
                player.setItemOnCursor(current);
                event.setCurrentItem(null);
                break;
            case PICKUP_HALF:
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                player.setItemOnCursor(half);
                event.setCurrentItem(current.getAmount() > 0 ? current : null);
                break;
            case PLACE_ALL:
            case PLACE_ONE:
                // Stacks are capped at 64 for every item, where the game uses each item's own
                // maximum stack size.
                int room = current == null ? 64 : 64 - current.getAmount();
                int move = Math.min(room, action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
                ItemStack placed = cursor.clone();
                placed.setAmount((current == null ? 0 : current.getAmount()) + move);
                event.setCurrentItem(placed);
                cursor.setAmount(cursor.getAmount() - move);
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
                break;
            case SWAP_WITH_CURSOR:
                event.setCurrentItem(cursor);
                player.setItemOnCursor(current);
                break;
            case MOVE_TO_OTHER_INVENTORY:
                Inventory to = raw < top.getSize() ? player.getInventory() : top;
                if (to.getSize() == 0) {
                    return;
                }
                ItemStack left = to.addItem(current.clone()).get(0);
                event.setCurrentItem(left);
                break;
            case DROP_ALL_CURSOR:
            case DROP_ONE_CURSOR:
                ItemStack dropped = cursor.clone();
                dropped.setAmount(action == InventoryAction.DROP_ONE_CURSOR ? 1 : cursor.getAmount());
                cursor.setAmount(cursor.getAmount() - dropped.getAmount());
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
                break;
            default:
                break;
        }
    }

    /** What a click of this type does with this cursor and slot. */
    private static InventoryAction action(ClickType type, int raw, ItemStack cursor, ItemStack current) {
        if (raw == OUTSIDE) {
            if (cursor == null) {
                return InventoryAction.NOTHING;
            }
            return type == ClickType.RIGHT ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        if (type.isShiftClick()) {
            return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        // Number keys, drop keys and double clicks give NOTHING here, though the game gives them
        // hotbar, drop and collect actions.
        if (type != ClickType.LEFT && type != ClickType.RIGHT) {
            return InventoryAction.NOTHING;
        }
        if (cursor == null) {
            if (current == null) {
                return InventoryAction.NOTHING;
            }
            return type == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        }
        if (current == null || current.isSimilar(cursor)) {
            if (current != null && current.getAmount() >= 64) {
                return InventoryAction.NOTHING;
            }
            return type == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        }
        return InventoryAction.SWAP_WITH_CURSOR;
    }

    /** {@code give NAME MATERIAL [AMOUNT]}: into the empty hand, else into the inventory. */
    private static void give(StandInServer server, StandInPlayer player, String[] args) {
        Material type = args.length > 0 ? Material.matchMaterial(args[0]) : null;
        if (type == null || type.isAir()) {
            server.out("Unknown material " + (args.length > 0 ? args[0] : ""));
            return;
        }
        ItemStack stack = new ItemStack(type, args.length > 1 ? Integer.parseInt(args[1]) : 1);
        // An empty slot 0 takes the whole stack, even above 64, while the game's give splits large
        // amounts into separate stacks.
        if (player.getInventory().getItem(0) == null) {
            player.getInventory().setItem(0, stack);
        } else {
            for (ItemStack left : player.getInventory().addItem(stack).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
        server.out("Gave " + stack.getAmount() + " " + type.name() + " to " + player.getName());
    }

    /** {@code container NAME chest|barrel|shulker_box [TITLE]}: an empty container in front of the player. */
    private static void container(StandInServer server, StandInPlayer player, String[] args, String line) {
        Material type = args.length > 0 ? Material.matchMaterial(args[0]) : null;
        if (type != Material.CHEST && type != Material.BARREL && type != Material.SHULKER_BOX) {
            usage(server, "container NAME chest|barrel|shulker_box [TITLE]");
            return;
        }
        String title = args.length > 1 ? ChatColor.translateAlternateColorCodes('&', rest(line, 3)) : null;
        player.target = new StandInBlock(type, title);
        server.out(player.getName() + " looks at a new " + type.name().toLowerCase(Locale.ROOT)
                + (title != null ? " named " + StandInPlayer.strip(title) : ""));
    }

    /** {@code put NAME SLOT MATERIAL [AMOUNT] [NAME | LORE | ...]}: an item in the container the player looks at. */
    private static void put(StandInServer server, StandInPlayer player, String line) {
        String[] args = line.trim().split("\\s+", 6);
        Material type = args.length > 3 ? Material.matchMaterial(args[3]) : null;
        if (type == null || player.target == null) {
            server.out(type == null ? "Usage: put NAME SLOT MATERIAL [AMOUNT] [NAME | LORE | ...]"
                    : player.getName() + " is not looking at a container");
            return;
        }
        int amount = 1;
        String text = args.length > 4 ? rest(line, 4) : "";
        if (args.length > 4 && args[4].matches("\\d+")) {
            amount = Integer.parseInt(args[4]);
            text = args.length > 5 ? args[5] : "";
        }
        ItemStack stack = new ItemStack(type, amount);
        if (!text.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (String part : text.split("\\s*\\|\\s*", -1)) {
                parts.add(ChatColor.translateAlternateColorCodes('&', part));
            }
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(parts.get(0).isEmpty() ? null : parts.get(0));
            meta.setLore(parts.subList(1, parts.size()));
            stack.setItemMeta(meta);
        }
        ((StandInBlock.State) player.target.getState()).getInventory().setItem(Integer.parseInt(args[2]), stack);
        server.out("Put " + StandInPlayer.describe(stack) + " in slot " + args[2]);
    }

    /** The line after its first {@code words} words. */
    private static String rest(String line, int words) {
        String[] split = line.trim().split("\\s+", words + 1);
        return split.length > words ? split[words] : "";
    }
}
