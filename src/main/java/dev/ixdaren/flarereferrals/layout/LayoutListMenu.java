/*
 * Lists each built-in layout in a fixed row with an enable toggle below it, then up to seven
 * custom layouts on a lower row with their own toggles. Clicks on an entry branch by modifier:
 * shift plus right click asks to reset a built-in menu or remove a custom one, shift alone asks in
 * chat for a new title, right click steps the row count, and a plain click opens that layout in
 * edit mode. Each change is saved through plugin.layouts() before the list redraws, and toggles,
 * resets and removals also refresh the menu commands. Help and back buttons sit on the bottom row,
 * whose position follows rows().
 */
package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.gui.ConfirmMenu;
import dev.ixdaren.flarereferrals.gui.Menu;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Lists the built-in and custom menus, letting an admin edit, resize, rename, toggle, reset or
 * remove each one.
 */
public final class LayoutListMenu extends Menu {

    /**
     * Any id without an entry here falls back to a chest icon.
     */
    private static final Map<String, Material> ICONS = J8.map(
            "main", Material.CHEST,
            "rewards", Material.EMERALD,
            "top", Material.KNOWLEDGE_BOOK,
            "preview", Material.ENDER_EYE,
            "collect", Material.CHEST_MINECART,
            "invited", Material.PLAYER_HEAD);

    private final Menu parent;

    /**
     * @param parent the menu to return to
     */
    public LayoutListMenu(final FlareReferrals plugin, final Player viewer, final Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override
    protected Component title() {
        return lang().title("gui.layout.list-title", viewer);
    }

    @Override
    protected int rows() {
        // Four rows hold the built-ins in slots 10 to 16, their toggles in 19 to 25 and the bottom
        // row at 27; the custom row starts at 28, inside that bottom row, so any custom layout
        // needs six rows, which moves the bottom row to 45.
        return plugin.layouts().customIds().isEmpty() ? 4 : 6;
    }

    @Override
    protected void build() {
        // Column 13 is skipped, splitting the entries three and three. There are six slots, so the
        // loop below expects LayoutManager.IDS to hold no more than six ids.
        final int[] slots = {10, 11, 12, 14, 15, 16};

        int i = 0;
        for (final String id : LayoutManager.IDS) {
            final MenuLayout layout = plugin.layouts().get(id);
            set(slots[i++], new ItemBuilder(ICONS.getOrDefault(id, Material.CHEST))
                    .name(lang().item("gui.layout.menus." + id + ".name", viewer))
                    .lore(lang().lore("gui.layout.menu-entry", viewer,
                            "%description%", lang().raw("gui.layout.menus." + id + ".description"),
                            "%rows%", String.valueOf(layout.rows()),
                            "%slots%", String.valueOf(layout.rows() * 9),
                            "%title%", layout.title() == null || J8.blank(layout.title())
                                    ? lang().raw("gui.layout.default-title") : layout.title(),
                            "%file%", "menus/" + id + ".yml",
                            "%commands%", layout.openCommands().isEmpty()
                                    ? lang().raw("gui.common.none")
                                    : "/" + String.join(", /", layout.openCommands())))
                    .hideFlags()
                    .build(), e -> {
                // Shift plus right is tested first, since the plain shift branch below would
                // otherwise catch it.
                if (e.isShiftClick() && e.isRightClick()) {
                    new ConfirmMenu(plugin, viewer,
                            Text.replace(lang().raw("gui.layout.confirm-reset"), "%menu%", id),
                            () -> {
                                plugin.layouts().reset(id);
                                // The restored file may change the menu's open commands.
                                plugin.menuCommands().refresh();
                                lang().send(viewer, "admin.layout-reset", "%menu%", id);
                                // After the reset this list is opened again, so the entry shows
                                // the restored rows, title and commands.
                                openLater();
                            }, this).openLater();
                } else if (e.isShiftClick()) {
                    plugin.chatInput().ask(viewer, "input.layout-title", layout.title(), value -> {
                        // Typing default in any case stores an empty title, which the entry then
                        // shows with the default-title text.
                        layout.title(value.equalsIgnoreCase("default") ? "" : value);
                        plugin.layouts().save(id);
                        open();
                    }, this::open);
                } else if (e.isRightClick()) {
                    // Rows step from 1 up to 6 and wrap, so 3 becomes 4 and 6 becomes 1.
                    layout.rows(layout.rows() >= 6 ? 1 : layout.rows() + 1);
                    plugin.layouts().save(id);
                    refresh();
                } else {
                    // When no menu can be built for the id, nothing opens and the list stays as it
                    // is.
                    final LayoutMenu built = LayoutMenus.create(plugin, id, viewer, null);
                    if (built != null) {
                        built.editMode().openLater();
                    }
                }
            });
        }

        // Toggles sit right under their menu, which is the same column.
        int j = 0;
        // j restarts at zero so each toggle takes its menu's slot plus nine, directly below it,
        // for example 10 and 19.
        for (final String id : LayoutManager.IDS) {
            final MenuLayout toggled = plugin.layouts().get(id);
            final boolean on = toggled.enabled();
            set(slots[j++] + 9, button(on ? Material.LIME_DYE : Material.GRAY_DYE,
                    "gui.layout.toggle", "%status%", status(on), "%menu%", id), e -> {
                        // The click reads the layout's current state instead of the rendered
                        // value, so a stale view still flips what is saved.
                        toggled.enabled(!toggled.enabled());
                        plugin.layouts().save(id);
                        plugin.menuCommands().refresh();
                        lang().send(viewer, toggled.enabled() ? "admin.menu-enabled" : "admin.menu-disabled", "%menu%", id);
                        refresh();
                    });
        }

        // Menus the admin added; only the first seven fit.
        final List<String> custom = plugin.layouts().customIds();
        // Slots 28 to 34 allow seven custom entries, one row under the built-in toggles.
        int k = 28;
        for (final String id : custom) {
            if (k > 34) {
                break;
            }
            final MenuLayout layout = plugin.layouts().get(id);
            set(k, new ItemBuilder(Material.BARREL)
                    .name(Text.item("&f" + id, viewer))
                    .lore(lang().lore("gui.layout.custom-entry", viewer,
                            "%rows%", String.valueOf(layout.rows()),
                            "%slots%", String.valueOf(layout.rows() * 9),
                            "%title%", layout.title() == null || J8.blank(layout.title())
                                    ? lang().raw("gui.layout.default-title") : layout.title(),
                            "%file%", "menus/" + id + ".yml",
                            "%commands%", layout.openCommands().isEmpty()
                                    ? lang().raw("gui.common.none")
                                    : "/" + String.join(", /", layout.openCommands())))
                    .hideFlags().build(), e -> {
                        if (e.isShiftClick() && e.isRightClick()) {
                            new ConfirmMenu(plugin, viewer,
                                    Text.replace(lang().raw("gui.layout.confirm-remove"), "%menu%", id),
                                    () -> {
                                        // removeCustom gives back the name of the backup copy or
                                        // null; the log line and message need that name, but the
                                        // list reopens either way.
                                        final String copy = plugin.layouts().removeCustom(id);
                                        plugin.menuCommands().refresh();
                                        if (copy != null) {
                                            plugin.getLogger().info(viewer.getName() + " deleted the menu " + id
                                                    + " (copy in backups/" + copy + ").");
                                            lang().send(viewer, "builder.removed", "%menu%", id, "%file%", copy);
                                        }
                                        openLater();
                                    }, this).openLater();
                        } else if (e.isShiftClick()) {
                            plugin.chatInput().ask(viewer, "input.layout-title", layout.title(), value -> {
                                layout.title(value.equalsIgnoreCase("default") ? "" : value);
                                plugin.layouts().save(id);
                                open();
                            }, this::open);
                        } else if (e.isRightClick()) {
                            layout.rows(layout.rows() >= 6 ? 1 : layout.rows() + 1);
                            plugin.layouts().save(id);
                            refresh();
                        } else {
                            final LayoutMenu built = LayoutMenus.create(plugin, id, viewer, null);
                            if (built != null) {
                                built.editMode().openLater();
                            }
                        }
                    });
            // Each custom toggle goes nine slots below its entry, in 37 to 43.
            final boolean on = layout.enabled();
            set(k + 9, button(on ? Material.LIME_DYE : Material.GRAY_DYE,
                    "gui.layout.toggle", "%status%", status(on), "%menu%", id), e -> {
                        layout.enabled(!layout.enabled());
                        plugin.layouts().save(id);
                        plugin.menuCommands().refresh();
                        lang().send(viewer, layout.enabled() ? "admin.menu-enabled" : "admin.menu-disabled", "%menu%", id);
                        refresh();
                    });
            k++;
        }
        // The paper counts the entries that did not fit, so ten custom menus show three more.
        if (custom.size() > 7) {
            set(35, button(Material.PAPER, "gui.layout.more", "%amount%", String.valueOf(custom.size() - 7)));
        }

        // The bottom row's first slot, 27 in a four-row list or 45 in a six-row one; help goes in
        // its middle and back in its first slot.
        final int row = (rows() - 1) * 9;
        set(row + 4, button(Material.BOOK, "gui.layout.help"));
        backButton(row, parent);

        fillBorder();
    }
}
