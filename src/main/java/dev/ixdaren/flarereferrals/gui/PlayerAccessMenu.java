/*
 * Shows one toggle per player-access key, glowing when that key is enabled in the plugin config. A
 * click writes the opposite value to "player-access.<key>", saves the config, refreshes the menu
 * commands and rebuilds. KEYS, ICONS and the slots array are matched by index, so any change must
 * keep all three the same length and order.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Toggles which menus players may use. */
public final class PlayerAccessMenu extends Menu {

    /** `invited` defaults to off; all others default to on. */
    private static final String[] KEYS = {"info", "menu", "rewards", "top", "preview", "collect", "invited"};

    /**
     * Index-aligned with KEYS: the icon at i belongs to the key at i.
     */
    private static final Material[] ICONS = {
            Material.WRITABLE_BOOK, Material.CHEST, Material.EMERALD,
            Material.KNOWLEDGE_BOOK, Material.ENDER_EYE, Material.CHEST_MINECART, Material.PLAYER_HEAD
    };

    private final Menu parent;

    public PlayerAccessMenu(FlareReferrals plugin, Player viewer, Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override protected Component title() { return lang().title("gui.access.title", viewer); }
    @Override protected int rows() { return 4; }

    @Override
    protected void build() {
        FileConfiguration config = plugin.getConfig();

        // Seven second-row slots, one per key; adding a key needs another slot here.
        int[] slots = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < KEYS.length; i++) {
            String key = KEYS[i];
            // A missing config value counts as enabled, except for "invited".
            boolean enabled = config.getBoolean("player-access." + key, !"invited".equals(key));
            List<Component> lore = new ArrayList<>(lang().lore("gui.access.options." + key + ".lore", viewer));
            lore.addAll(lang().lore("gui.access.toggle-lore", viewer, "%status%", status(enabled)));
            set(slots[i], new ItemBuilder(ICONS[i])
                    .name(lang().item("gui.access.options." + key + ".name", viewer))
                    .lore(lore)
                    .glow(enabled)
                    .hideFlags()
                    .build(), event -> {
                // enabled was captured at build time. Refresh rebuilds with the saved value, so
                // repeated clicks alternate.
                config.set("player-access." + key, !enabled);
                plugin.saveConfig();
                plugin.menuCommands().refresh();
                refresh();
            });
        }

        set(4, button(Material.BOOK, "gui.access.help"));

        backButton(31, parent);
        // Runs last so the filler panes only take empty perimeter slots, leaving the help and back
        // buttons in place.
        fillBorder();
    }
}
