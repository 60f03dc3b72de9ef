/*
 * Builds a six-row admin screen that edits the plugin's config directly. It holds a table of
 * boolean toggles, steppers for minimum playtime and two integer limits, a storage/network tile,
 * navigation into other editors and a reload button. Each value is read from `getConfig()` when
 * `build` runs and captured by its click handler. Each click therefore acts on the value shown at
 * the last draw, writes the new value, calls `saveConfig()` and redraws.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.layout.LayoutListMenu;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Settings menu — practical switches and fields instead of opening the YAML.
 */
public final class SettingsMenu extends Menu {

    /** Toggle: a boolean key of the config. */
    private static final class Toggle {
        /**
         * Inventory slot; it must not collide with the fixed buttons placed in `build`.
         */
        private final int slot;
        /**
         * Config path holding the boolean.
         */
        private final String key;
        /**
         * Middle part of the language keys "gui.settings.options.<id>.name" and ".lore".
         */
        private final String id;
        private final org.bukkit.Material icon;
        /**
         * Value assumed when the config has no entry for the key.
         */
        private final boolean def;

        /**
         * Toggles built this way default to on.
         */
        Toggle(int slot, String key, String id, org.bukkit.Material icon) {
            this(slot, key, id, icon, true);
        }

        Toggle(int slot, String key, String id, org.bukkit.Material icon, boolean def) {
            this.slot = slot;
            this.key = key;
            this.id = id;
            this.icon = icon;
            this.def = def;
        }

        public int slot() { return slot; }
        public String key() { return key; }
        public String id() { return id; }
        public org.bukkit.Material icon() { return icon; }
    }

    /**
     * Invite-hint and events are the two toggles that default to off when their key is missing.
     */
    private static final Toggle[] TOGGLES = {
            new Toggle(10, "referral.enabled", "referral-enabled", org.bukkit.Material.NAME_TAG),
            new Toggle(11, "referral.block-same-ip", "same-ip", org.bukkit.Material.IRON_BARS),
            new Toggle(12, "referral.prevent-circular", "circular", org.bukkit.Material.REPEATER),
            new Toggle(13, "referral.broadcast", "broadcast", org.bukkit.Material.BELL),
            new Toggle(14, "milestones.enabled", "milestones-enabled", org.bukkit.Material.EXPERIENCE_BOTTLE),
            new Toggle(15, "rewards.offline-queue", "offline-queue", org.bukkit.Material.ENDER_CHEST),
            new Toggle(16, "rewards.drop-if-full", "drop-if-full", org.bukkit.Material.HOPPER),
            new Toggle(20, "sounds.enabled", "sounds", org.bukkit.Material.NOTE_BLOCK),
            new Toggle(22, "rewards.collect-menu", "collect-menu", org.bukkit.Material.CHEST_MINECART),
            new Toggle(19, "invite-hint.enabled", "invite-hint",
                    org.bukkit.Material.OAK_SIGN, false),
            new Toggle(25, "events.enabled", "events",
                    org.bukkit.Material.FIREWORK_ROCKET, false),
    };

    public SettingsMenu(FlareReferrals plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected Component title() {
        return lang().title("gui.settings.title", viewer);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        var cfg = plugin.getConfig();

        // toggles
        for (Toggle t : TOGGLES) {
            // A missing key reads as the toggle's default, so a first click writes the opposite of
            // that default.
            boolean on = cfg.getBoolean(t.key(), t.def);
            List<Component> lore = new ArrayList<>(lang().lore("gui.settings.options." + t.id() + ".lore", viewer));
            lore.addAll(lang().lore("gui.settings.toggle-lore", viewer, "%status%", status(on)));
            set(t.slot(), new ItemBuilder(t.icon())
                            .name(lang().item("gui.settings.options." + t.id() + ".name", viewer))
                            .lore(lore).glow(on).hideFlags().build(),
                    e -> {
                        // Writes the inverse of the value captured at draw time. The invite-hint
                        // and events features are reloaded after their own keys change, and the
                        // other toggles only save.
                        cfg.set(t.key(), !on);
                        plugin.saveConfig();
                        if (t.key().startsWith("invite-hint.")) plugin.hints().reload();
                        if (t.key().startsWith("events.")) plugin.events().reload();
                        refresh();
                    });
        }

        // playtime numberstep
        int playtime = cfg.getInt("referral.min-playtime-minutes", 0);
        set(21, button(Material.CLOCK, "gui.settings.playtime", "%value%", String.valueOf(playtime)),
                e -> {
                    // Shift-click asks for an exact number in chat. Negative numbers are clamped
                    // to 0, and non-numbers are reported; the menu reopens either way.
                    if (e.isShiftClick()) {
                        plugin.chatInput().ask(viewer, "input.playtime", String.valueOf(playtime), value -> {
                            try {
                                cfg.set("referral.min-playtime-minutes", Math.max(0, Integer.parseInt(value)));
                                plugin.saveConfig();
                            } catch (NumberFormatException ex) {
                                lang().send(viewer, "input.not-a-number", "%input%", value);
                            }
                            open();
                        }, this::open);
                    } else {
                        // Left-click adds 5 minutes and any other click subtracts 5, never going
                        // below 0. For example, 3 with a right-click becomes 0.
                        int delta = e.isLeftClick() ? 5 : -5;
                        cfg.set("referral.min-playtime-minutes", Math.max(0, playtime + delta));
                        plugin.saveConfig();
                        refresh();
                    }
                });

        // limits (integers, 0 = off)
        number(23, Material.MAP, "referral.max-days-after-first-join", "gui.settings.max-days",
                "input.max-days", 1);
        // The verify delay steps by 5 minutes like playtime, while the max-days limit above steps
        // by 1.
        number(24, Material.LANTERN, "referral.verify-after-minutes", "gui.settings.verify",
                "input.verify-minutes", 5);

        // network section
        if (plugin.data().network()) {
            // Rewards are handled on this server unless the key is explicitly false. The tile
            // shows the storage type and server name, and clicking flips the flag.
            boolean here = cfg.getBoolean("network.rewards-here", true);
            set(41, new ItemBuilder(Material.ENDER_PEARL)
                            .name(lang().item("gui.settings.storage-network.name", viewer))
                            .lore(lang().lore("gui.settings.storage-network.lore", viewer,
                                    "%storage%", plugin.data().type(),
                                    "%server%", plugin.data().server(),
                                    "%rewards%", status(here))).glow(here).hideFlags().build(),
                    e -> {
                        cfg.set("network.rewards-here", !here);
                        plugin.saveConfig();
                        refresh();
                    });
        } else {
            set(41, button(Material.ENDER_PEARL, "gui.settings.storage", "%storage%", plugin.data().type()));
        }

        // navigation
        set(30, button(Material.PLAYER_HEAD, "gui.settings.referral-rewards",
                        "%inviter%", status(plugin.rewards().inviter().enabled()),
                        "%invited%", status(plugin.rewards().invited().enabled())),
                e -> new ReferralRewardsMenu(plugin, viewer, this).openLater());
        set(31, button(Material.NETHER_STAR, "gui.settings.milestones",
                        "%amount%", String.valueOf(plugin.rewards().milestones().size())),
                e -> new MilestoneListMenu(plugin, viewer, this).openLater());
        set(32, button(Material.GOLD_INGOT, "gui.settings.currencies",
                "%amount%", String.valueOf(plugin.currencies().all().size())));
        set(33, button(Material.WRITABLE_BOOK, "gui.settings.messages"));
        set(42, button(Material.IRON_DOOR, "gui.settings.player-access"),
                e -> new PlayerAccessMenu(plugin, viewer, this).openLater());
        set(34, button(Material.PAINTING, "gui.settings.layouts"),
                e -> new LayoutListMenu(plugin, viewer, this).openLater());
        set(40, button(Material.KNOWLEDGE_BOOK, "gui.settings.top"),
                e -> new TopMenu(plugin, viewer, this).openLater());

        // reload
        set(48, button(Material.LIME_DYE, "gui.settings.reload"), e -> {
            // `reloadAll` returns whether some change needs a restart. The menu is then reopened
            // so it rebuilds from the reloaded config.
            boolean restart = plugin.reloadAll();
            lang().send(viewer, "admin.reloaded");
            if (restart) lang().send(viewer, "admin.restart-needed");
            openLater();
        });

        // Passes no parent, since this screen has no parent menu.
        backButton(49, null);
        fillBorder();
    }

    /**
     * Draws an integer stepper where 0 or less shows the "current-off" text and no glow.
     * Shift-click asks for an exact value (trimmed, clamped at 0). Left-click adds `step` and
     * other clicks subtract it, clamped at 0; with step 5, a value of 2 and a right-click give 0.
     */
    private void number(int slot, Material icon, String key, String langKey, String inputKey, int step) {
        var cfg = plugin.getConfig();
        // A missing key reads as 0, the off state.
        int value = cfg.getInt(key, 0);
        set(slot, new ItemBuilder(icon).name(lang().item(langKey + ".name", viewer))
                        .lore(lang().lore(langKey + ".lore", viewer,
                                "%current%", value <= 0 ? lang().raw(langKey + ".current-off")
                                        : Text.replace(
                                        lang().raw(langKey + ".current"), "%value%", String.valueOf(value)),
                                "%value%", String.valueOf(value))).glow(value > 0).hideFlags().build(),
                e -> {
                    if (e.isShiftClick()) {
                        plugin.chatInput().ask(viewer, inputKey, String.valueOf(value), input -> {
                            try {
                                cfg.set(key, Math.max(0, Integer.parseInt(input.trim())));
                                plugin.saveConfig();
                            } catch (NumberFormatException ex) {
                                lang().send(viewer, "input.not-a-number", "%input%", input);
                            }
                            open();
                        }, this::open);
                    } else {
                        cfg.set(key, Math.max(0, value + (e.isLeftClick() ? step : -step)));
                        plugin.saveConfig();
                        refresh();
                    }
                });
    }
}
