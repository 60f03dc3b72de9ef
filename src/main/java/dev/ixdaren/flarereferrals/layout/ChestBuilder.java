/*
 * Handles the builder subcommands that move menu layouts between a container the player is looking
 * at and the menu files: add makes a new custom menu from a chest, import rewrites an existing
 * menu from a chest after taking a backup, chest writes a menu's items into an empty container,
 * remove deletes a custom menu, and list prints every menu. Add and import share one path:
 * container() finds the target inventory, scan() decodes each item through ItemCodec into a Scan,
 * apply() writes that into a MenuLayout and collects warnings, and summary() reports the result
 * before the editor opens.
 */
package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.config.Lang;
import dev.ixdaren.flarereferrals.gui.PlayerMenu;
import dev.ixdaren.flarereferrals.layout.MenuLayout.Decoration;
import dev.ixdaren.flarereferrals.layout.MenuLayout.Element;
import dev.ixdaren.flarereferrals.util.Compat;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.ReferralLog;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Nameable;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ChestBuilder {

    /**
     * The subcommand words; add refuses these as menu names as well as invalid names.
     */
    public static final List<String> WORDS = J8.list("add", "import", "chest", "remove", "list");

    private final FlareReferrals plugin;
    private final String label;

    public ChestBuilder(FlareReferrals plugin, String label) {
        this.plugin = plugin;
        this.label = label;
    }

    private Lang lang() {
        return plugin.lang();
    }

    /**
     * args[1] must be present, since it is read before any length check. Ids are lower-cased, so
     * args {x, "remove", "Shop", "CONFIRM"} removes "shop" with confirmation. Only list works
     * without args[2]; every other word needs an id or gets the usage message.
     */
    public void run(Player player, String[] args) {
        String sub = args[1].toLowerCase(Locale.ROOT);
        String id = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : null;

        if (sub.equals("list")) {
            list(player);
            return;
        }
        if (id == null) {
            lang().send(player, "builder.usage", "%label%", label);
            return;
        }
        switch (sub) {
            case "add":
                add(player, id);
                break;
            case "import":
                importTo(player, id);
                break;
            case "chest":
                toChest(player, id);
                break;
            case "remove":
                remove(player, id, args.length > 3 && args[3].equalsIgnoreCase("confirm"));
                break;
            default:
                lang().send(player, "builder.usage", "%label%", label);
        }
    }

    /** The chest the player is looking at, if it is a container. */
    private Inventory container(Player player) {
        Block block;
        // Any error from the target lookup is treated like looking at nothing, which ends in the
        // no-container message. The reach is 5 blocks.
        try {
            block = player.getTargetBlockExact(5);
        } catch (Throwable t) {
            block = null;
        }
        BlockState state = block == null ? null : block.getState();
        if (!(state instanceof Container)) {
            lang().send(player, "builder.no-container");
            return null;
        }
        // Only chests, barrels and shulker boxes are supported
        if (!(state instanceof Chest) && !(state instanceof Barrel) && !(state instanceof ShulkerBox)) {
            lang().send(player, "builder.unsupported", "%block%", LayoutManager.prettyName(block
                    .getType().name().toLowerCase(Locale.ROOT).replace('_', ' ')));
            return null;
        }
        return ((Container) state).getInventory();
    }

    /**
     * The name of the container the player is looking at, ready to be used as the menu title.
     */
    private static String customName(Player player) {
        try {
            Block block = player.getTargetBlockExact(5);
            BlockState state = block == null ? null : block.getState();
            if (!(state instanceof Nameable)) {
                return null;
            }
            String name = ((Nameable) state).getCustomName();
            return name == null || name.trim().isEmpty() ? null : Platform.toEditable(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The result of scanning a chest. */
    private static final class Scan {
        /**
         * Rows the menu will have, chosen at the end of scan().
         */
        int rows;
        final List<Decoration> decorations = new ArrayList<Decoration>();
        /**
         * Element key to the slots holding it; slots are added in ascending order because the
         * chest is walked from slot 0, and the map keeps the order elements were first seen.
         */
        final Map<String, List<Integer>> buttons = new LinkedHashMap<String, List<Integer>>();
        /**
         * How each element should look, taken from the first item of that element that carries a
         * look.
         */
        final Map<String, Decoration> looks = new LinkedHashMap<String, Decoration>();
        final Map<String, Boolean> adminOnly = new LinkedHashMap<String, Boolean>();
        final List<String> warnings = new ArrayList<String>();
        /**
         * items counts every decoration item, including repeats; actions adds the actions of each
         * distinct decoration only once.
         */
        int items;
        int actions;
        /**
         * True when at least one item carried a row count, which apply() treats as the chest
         * holding the whole menu.
         */
        boolean fromChest;
    }

    /** Reads a chest and turns every item in it into a part of the menu. */
    private Scan scan(Player player, Inventory inv, LayoutMenu palette) {
        Scan scan = new Scan();
        Set<String> buttons = palette.palette().keySet();
        int size = inv.getSize();
        // A 27-slot chest gives 3 rows; the max keeps a tiny inventory at 1 row.
        int chestRows = Math.max(1, size / 9);
        Map<String, Decoration> decorations = new LinkedHashMap<String, Decoration>();
        TreeSet<Integer> rowsWhichHaveData = new TreeSet<Integer>();
        int lastUsed = 0;

        // A menu has at most 54 slots, anything past that is ignored
        for (int i = 0; i < size && i < 54; i++) {
            ItemStack stack = inv.getItem(i);
            if (ItemCodec.isAir(stack)) {
                continue;
            }
            // The last row holding an item, counted from 1: an item in slot 20 makes this at least
            // 3.
            lastUsed = Math.max(lastUsed, i / 9 + 1);

            ItemCodec.Read read = ItemCodec.read(stack);
            if (read.rows > 0) {
                rowsWhichHaveData.add(read.rows);
            }
            if (read.button != null) {
                // An item naming an unknown element is warned about and skipped entirely; it is
                // not kept as a decoration.
                if (!buttons.contains(read.button)) {
                    scan.warnings.add(text("builder.warn-unknown-button", "%button%", read.button, "%slot%", String.valueOf(i),
                            "%buttons%", String.join(", ", buttons)));
                    continue;
                }
                scan.buttons.computeIfAbsent(read.button, key -> new ArrayList<Integer>()).add(i);
                // List elements never take a look from the chest, only their slots.
                if (read.look != null && !palette.lists().contains(read.button)) {
                    scan.looks.putIfAbsent(read.button, read.look);
                }
                if (read.buttonAdminOnly != null) {
                    scan.adminOnly.putIfAbsent(read.button, read.buttonAdminOnly);
                }
                continue;
            }

            // Unknown actions only produce warnings; the item itself is still kept as a
            // decoration.
            if (!read.unknown.isEmpty()) {
                for (String action : read.unknown) {
                    scan.warnings.add(text("builder.warn-unknown-action", "%action%", action, "%slot%", String.valueOf(i)));
                }
            }

            scan.items++;
            // Items with the same codec key merge into one Decoration whose slot list grows, so
            // ten identical glass panes become one decoration with ten slots.
            String identity = ItemCodec.key(read.deco);
            Decoration deco = decorations.get(identity);
            if (deco == null) {
                deco = read.deco;
                // The first item of a kind gets a fresh slot list before its slot is added.
                deco.slots = new ArrayList<Integer>();
                decorations.put(identity, deco);
                scan.decorations.add(deco);
                scan.actions += deco.actions.size();
            }
            deco.slots.add(i);
        }

        // Items carrying a row count decide the rows when they all agree and the count fits both the
        // chest and the used slots; otherwise the chest size is used
        scan.fromChest = !rowsWhichHaveData.isEmpty();
        // Example: items saying 4 rows in a 6-row chest with row 3 the last used gives 4. Items
        // saying 4 and 5 disagree, and an item saying 2 with row 3 used does not fit, so both give
        // 6.
        scan.rows = rowsWhichHaveData.size() == 1 && rowsWhichHaveData.first() <= chestRows && rowsWhichHaveData.first() >= lastUsed
                ? rowsWhichHaveData.first() : chestRows;
        return scan;
    }

    private String text(String key, String... pairs) {
        return Text.replace(lang().raw(key), pairs);
    }

    /** Puts what the chest gave into the layout. */
    private void apply(MenuLayout layout, Scan scan) {
        layout.rows(scan.rows);
        layout.decorations().clear();
        layout.decorations().addAll(scan.decorations);

        for (Map.Entry<String, List<Integer>> entry : scan.buttons.entrySet()) {
            // The element takes the scan's own slot list object.
            layout.element(entry.getKey()).slots = entry.getValue();
        }
        for (Map.Entry<String, Decoration> entry : scan.looks.entrySet()) {
            Element element = layout.element(entry.getKey());
            Decoration look = entry.getValue();
            element.material = look.material;
            element.name = look.name;
            element.lore = look.lore;
            // A false glow is stored as null rather than FALSE.
            element.glow = look.glow ? Boolean.TRUE : null;
            element.customModelData = look.customModelData;
        }
        for (Map.Entry<String, Boolean> entry : scan.adminOnly.entrySet()) {
            layout.element(entry.getKey()).adminOnly = entry.getValue();
        }

        // An element the chest does not have is normally left alone, but when the items carry the
        // menu's row count the chest holds the whole menu, so an element missing from it loses its slots
        if (scan.fromChest) {
            List<String> removed = new ArrayList<String>();
            for (Map.Entry<String, Element> entry : layout.elements().entrySet()) {
                if (!scan.buttons.containsKey(entry.getKey()) && !entry.getValue().slots.isEmpty()) {
                    entry.getValue().slots = new ArrayList<Integer>();
                    removed.add(entry.getKey());
                }
            }
            if (!removed.isEmpty()) {
                scan.warnings.add(text("builder.warn-removed", "%buttons%", String.join(", ", removed)));
            }
        }

        // Warn about element slots that a decoration also uses
        Set<Integer> covered = new TreeSet<Integer>();
        // Checks every element slot against every decoration; a slot is counted once even if
        // several elements or decorations share it.
        for (Element element : layout.elements().values()) {
            for (Decoration deco : layout.decorations()) {
                for (int slot : element.slots) {
                    if (deco.slots.contains(slot)) {
                        covered.add(slot);
                    }
                }
            }
        }
        if (!covered.isEmpty()) {
            scan.warnings.add(text("builder.warn-covered", "%amount%", String.valueOf(covered.size()), "%slots%",
                    MenuLayout.formatSlots(new ArrayList<Integer>(covered))));
        }

        List<String> outside = new ArrayList<String>();
        // Each element is listed at most once, at its first slot past the last row; with 3 rows,
        // slot 27 or higher counts as outside.
        for (Map.Entry<String, Element> entry : layout.elements().entrySet()) {
            for (int slot : entry.getValue().slots) {
                if (slot >= scan.rows * 9) {
                    outside.add(entry.getKey());
                    break;
                }
            }
        }
        if (!outside.isEmpty()) {
            scan.warnings.add(text("builder.warn-outside", "%buttons%", String.join(", ", outside), "%rows%",
                    String.valueOf(scan.rows)));
        }
    }

    /**
     * The buttons figure is the number of element slots found, not the number of elements.
     */
    private void summary(Player player, MenuLayout layout, Scan scan, String backup) {
        int slots = 0;
        for (List<Integer> list : scan.buttons.values()) {
            slots += list.size();
        }
        lang().send(player, "builder.summary",
                "%rows%", String.valueOf(layout.rows()),
                "%items%", String.valueOf(scan.items),
                "%actions%", String.valueOf(scan.actions),
                "%buttons%", String.valueOf(slots),
                "%file%", "menus/" + layout.id() + ".yml");
        if (backup != null) {
            lang().send(player, "builder.backup", "%file%", backup);
        }
        for (String warning : scan.warnings) {
            // Warnings are kept as raw language text and only parsed here, for this player.
            Platform.send(player, Text.parse(warning, player));
        }
    }

    private void openEditor(final Player player, final String id) {
        // Builds a fresh menu for the player; if none can be built, the editor is simply not
        // opened.
        LayoutMenu menu = LayoutMenus.create(plugin, id, player, null);
        if (menu != null) {
            menu.editMode().openLater();
        }
    }

    // add - a new menu from the contents of a chest
    private void add(final Player player, final String id) {
        if (!LayoutManager.validName(id) || WORDS.contains(id)) {
            lang().send(player, "builder.bad-name");
            return;
        }
        if (LayoutManager.RESERVED.contains(id)) {
            lang().send(player, "builder.reserved", "%name%", id, "%label%", label);
            return;
        }
        if (plugin.layouts().isCustom(id) || plugin.layouts().fileExists(id)) {
            lang().send(player, "builder.exists", "%name%", id, "%label%", label);
            return;
        }

        // The new menu's command must not take one that is already in use
        String taken = commandOwner(id);
        if (taken != null) {
            lang().send(player, "builder.command-taken", "%name%", id, "%plugin%", taken);
            return;
        }

        Inventory inv = container(player);
        if (inv == null) {
            return;
        }
        if (isEmpty(inv)) {
            lang().send(player, "builder.empty");
            return;
        }

        MenuLayout layout = new MenuLayout(id);
        String title = customName(player);
        // Without a named container the title is the formatted id in a gradient.
        layout.title(title != null ? title : "<gradient:#ff5f6d:#ffc371>" + LayoutManager.prettyName(id) + "</gradient>");
        layout.openCommands().clear();
        layout.openCommands().add(id);
        // An empty open permission is set for the new menu.
        layout.openPermission("");
        layout.enabled(true);

        // A new PlayerMenu for this id supplies the palette, so the element keys accepted here are
        // those of that menu type.
        Scan scan = scan(player, inv, new PlayerMenu(plugin, player, id, null));
        apply(layout, scan);

        plugin.layouts().addCustom(layout);
        // Refreshed after the layout is added so the new open command is picked up.
        plugin.menuCommands().refresh();
        plugin.getLogger().info(player.getName() + " made the menu " + id + " with the chest builder (menus/" + id + ".yml).");
        ReferralLog.log("MENU", player.getName() + ": layout add " + id);
        lang().send(player, "builder.created", "%menu%", id, "%label%", label);
        summary(player, layout, scan, null);
        openEditor(player, id);
    }

    // Who already owns the command, or null if it is free
    private String commandOwner(String name) {
        String owner = plugin.menuCommands().menuOf(name);
        if (owner != null) {
            return "FlareReferrals (menus/" + owner + ".yml)";
        }
        CommandMap map = Compat.commandMap();
        Command command = map == null ? null : map.getCommand(name);
        if (command == null || MenuCommands.isMenuCommand(command)) {
            return null;
        }
        return command instanceof PluginCommand ? ((PluginCommand) command).getPlugin().getName() : "the server";
    }

    /**
     * Checks every slot of the inventory, including any beyond the 54 that scan() reads.
     */
    private static boolean isEmpty(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            if (!ItemCodec.isAir(inv.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    // import - any menu from the contents of a chest
    private void importTo(Player player, String id) {
        if (!plugin.layouts().exists(id)) {
            unknown(player, id);
            return;
        }
        Inventory inv = container(player);
        if (inv == null) {
            return;
        }
        if (isEmpty(inv)) {
            lang().send(player, "builder.empty");
            return;
        }

        // The palette is built before anything changes, so a menu that cannot be built leaves the
        // file untouched.
        LayoutMenu palette = LayoutMenus.create(plugin, id, player, null);
        if (palette == null) {
            unknown(player, id);
            return;
        }

        // Open editors of this menu are closed before its layout object is changed.
        plugin.layouts().closeEditors(id);
        MenuLayout layout = plugin.layouts().get(id);
        // The backup is taken before scanning; a null result just means no backup message or log
        // note.
        String backup = plugin.layouts().backup(id);
        if (backup != null) {
            plugin.getLogger().info("menus/" + id + ".yml copied to backups/" + backup + " before the import of " + player.getName() + ".");
        }

        Scan scan = scan(player, inv, palette);
        apply(layout, scan);
        // The title changes only when the container has a custom name; otherwise the existing
        // title stays.
        String title = customName(player);
        if (title != null) {
            layout.title(title);
        }
        // The layout is marked changed, saved, and only then are menu commands refreshed.
        plugin.layouts().changed(id);
        plugin.layouts().save(id);
        plugin.menuCommands().refresh();

        ReferralLog.log("MENU", player.getName() + ": layout import " + id + (backup == null ? "" : " (old file: backups/" + backup + ")"));
        lang().send(player, "builder.imported", "%menu%", id, "%label%", label);
        summary(player, layout, scan, backup);
        openEditor(player, id);
    }

    private void unknown(Player player, String id) {
        lang().send(player, "builder.unknown", "%menu%", id, "%menus%", String.join(", ", plugin.layouts().allIds()));
    }

    // chest - fills the chest with the items of a menu
    private void toChest(Player player, String id) {
        // Refuses a non-empty container, so nothing already in it is overwritten.
        if (!plugin.layouts().exists(id)) {
            unknown(player, id);
            return;
        }
        Inventory inv = container(player);
        if (inv == null) {
            return;
        }
        if (!isEmpty(inv)) {
            lang().send(player, "builder.not-empty", "%menu%", id);
            return;
        }

        MenuLayout layout = plugin.layouts().get(id);
        int chestRows = Math.max(1, inv.getSize() / 9);
        // A bigger chest can just be left half empty, a smaller one cannot hold the menu
        if (layout.rows() > chestRows) {
            lang().send(player, "builder.too-small", "%menu%", id, "%rows%", String.valueOf(layout.rows()));
            return;
        }

        LayoutMenu menu = LayoutMenus.create(plugin, id, player, null);
        if (menu == null) {
            unknown(player, id);
            return;
        }

        Map<Integer, ItemStack> slots = menu.chestItems();
        for (Map.Entry<Integer, ItemStack> entry : slots.entrySet()) {
            // Slots past the inventory size are skipped, although the message still counts every
            // item the menu produced.
            if (entry.getKey() < inv.getSize()) {
                inv.setItem(entry.getKey(), entry.getValue());
            }
        }
        lang().send(player, "builder.exported", "%menu%", id, "%items%", String.valueOf(slots.size()), "%label%", label);
        // Tells the player the menu is smaller than the chest when rows are left over.
        if (layout.rows() < chestRows) {
            lang().send(player, "builder.exported-rows", "%rows%", String.valueOf(layout.rows()), "%chest%", String.valueOf(chestRows));
        }
    }

    // remove - a custom menu; a copy of its file is kept in backups
    private void remove(Player player, String id, boolean confirmed) {
        // Reserved menus get their own message before the custom check, which would otherwise
        // report them as unknown.
        if (LayoutManager.RESERVED.contains(id)) {
            lang().send(player, "builder.not-custom", "%menu%", id, "%label%", label);
            return;
        }
        if (!plugin.layouts().isCustom(id)) {
            unknown(player, id);
            return;
        }
        // Without "confirm" nothing is removed, only the confirmation prompt is sent.
        if (!confirmed) {
            lang().send(player, "builder.remove-confirm", "%menu%", id, "%label%", label);
            return;
        }

        String backup = plugin.layouts().removeCustom(id);
        // A null backup name is treated as failure; commands are not refreshed and nothing is
        // logged.
        if (backup == null) {
            lang().send(player, "builder.remove-failed", "%menu%", id);
            return;
        }
        plugin.menuCommands().refresh();
        plugin.getLogger().info(player.getName() + " deleted the menu " + id + " (copy in backups/" + backup + ").");
        ReferralLog.log("MENU", player.getName() + ": layout remove " + id + " (copy: backups/" + backup + ")");
        lang().send(player, "builder.removed", "%menu%", id, "%file%", backup);
    }

    private void list(Player player) {
        lang().send(player, "builder.list-header");
        for (String id : plugin.layouts().allIds()) {
            MenuLayout layout = plugin.layouts().get(id);
            // Custom menus show their open commands, for example "/shop, /store", or "-" when they
            // have none.
            String kind = plugin.layouts().isCustom(id)
                    ? text("builder.type-custom", "%commands%", layout.openCommands().isEmpty() ? "-" : "/" + String.join(", /", layout.openCommands()))
                    : lang().raw("builder.type-plugin");
            // The state placeholder is empty for enabled menus and holds the disabled text
            // otherwise.
            lang().send(player, "builder.list-line", "%label%", label, "%menu%", id, "%rows%", String.valueOf(layout.rows()),
                    "%type%", kind, "%state%", layout.enabled() ? "" : lang().raw("builder.disabled"));
        }
    }
}
