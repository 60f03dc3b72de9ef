/*
 * Edits the Display attached to a reward set: title, subtitle, action bar and boss bar texts,
 * title timings, and boss bar colour, style and duration. Every change is written directly to the
 * Display object and followed by a save of all rewards. The text elements share textButton for
 * their icon and textAction for clicks, each given a getter and setter pair from the Display.
 * Edits made through chat input reopen the menu with open, while click-only changes rebuild it
 * with refresh. The test button closes the inventory and plays the display on the viewer with
 * sample placeholders.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.Display;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * <p>
 * Editor for a reward set's on-screen {@link Display} (title/subtitle/times,
 * action bar, boss bar). Right-clicking a text element clears it.
 * </p>
 */
public final class DisplayMenu extends Menu {

    private final RewardSet set;
    private final Menu parent;

    public DisplayMenu(FlareReferrals plugin, Player viewer,
                       RewardSet set, Menu parent) {
        super(plugin, viewer);
        this.set = set;
        this.parent = parent;
    }

    /**
     * Read on each build so the buttons reflect the set's current display.
     */
    private Display display() {
        return set.display();
    }

    @Override
    protected Component title() {
        return lang().title("gui.display.title", viewer, "%name%", RewardSetMenu.displayName(plugin, set));
    }

    @Override
    protected int rows() {
        return 5;
    }

    private void save() {
        plugin.rewards().save();
    }

    /**
     * Sample placeholder pairs for the previews and the test screen.
     */
    private String[] sample() {
        // Fixed sample values: the viewer stands in as player, inviter and invited, and the invite
        // and milestone counts are 3.
        return new String[]{
                "%player%", viewer.getName(), "%uuid%", viewer.getUniqueId().toString(),
                "%invites%", "3", "%milestone%", "3", "%inviter%", viewer.getName(),
                "%invited%", viewer.getName()
        };
    }

    /**
     * Builds the "current value" preview line, or the "off" line when unset.
     *
     * @param raw the current raw template (may be empty/null)
     * @return the lore lines
     */
    private List<Component> current(final String raw) {
        final List<Component> preview = new ArrayList<>();
        // A null or empty template shows the off line; otherwise both prefix token forms are
        // expanded before the sample placeholders.
        if (raw == null || raw.isEmpty()) preview.add(Text.item(lang().raw("gui.display.off-text"), viewer));
        else preview.add(Text.item(Text.replace(raw.replace("%prefix%", lang().prefix())
                .replace("{prefix}", lang().prefix()), sample()), viewer));
        return preview;
    }

    /**
     * A button showing a display text element with its current value preview.
     */
    private ItemStack textButton(final Material material, final String node, final String raw) {
        final List<Component> lore = new ArrayList<>(lang().lore(node + ".lore", viewer));
        lore.addAll(current(raw));
        lore.addAll(lang().lore("gui.display.text-actions", viewer));
        // Glow marks elements that currently have text.
        return new ItemBuilder(material).name(lang().item(node + ".name", viewer))
                .lore(lore).glow(raw != null && !raw.isEmpty()).hideFlags().build();
    }

    /**
     * Handles a click on a display text element: left-click edits it via chat
     * input (prefilled with {prefix} when empty), right-click clears it.
     */
    private void textAction(final org.bukkit.event.inventory.InventoryClickEvent event, final String node,
                            final Supplier<String> get, final Consumer<String> set) {
        // Right-click clears by storing an empty string, which textButton and current then treat
        // as off.
        if (event.isRightClick()) {
            set.accept("");
            save();
            refresh();
            return;
        }
        final String current = get.get();
        // An empty value is prefilled with the {prefix} token so new text starts with the prefix.
        plugin.chatInput().ask(viewer, node, current.isEmpty() ? "{prefix}" : current, value -> {
            set.accept(value);
            save();
            open();
        }, this::open);
    }

    /**
     * Formats a tick count as seconds (whole number when exact).
     */
    private static String sec(final int ticks) {
        // 20 ticks per second: 40 ticks gives "2", and 30 gives "1.5", formatted with a US locale
        // so the decimal mark is always a dot.
        final double s = ticks / 20.0;
        return s == Math.rint(s) ? String.valueOf((long) s) : String.format(java.util.Locale.US, "%.1f", s);
    }

    @Override
    protected void build() {
        final Display d = display();

        set(10, textButton(Material.NAME_TAG, "gui.display.title-text", d.title()),
                e -> textAction(e, "input.display-title", d::title, d::title));

        set(11, textButton(Material.PAPER, "gui.display.subtitle", d.subtitle()),
                e -> textAction(e, "input.display-subtitle", d::subtitle, d::subtitle));

        set(12, button(Material.CLOCK, "gui.display.times",
                "%in%", sec(d.fadeIn()), "%stay%", sec(d.stay()), "%out%", sec(d.fadeOut())), e ->
                plugin.chatInput().ask(viewer, "input.display-times",
                        sec(d.fadeIn()) + " " + sec(d.stay()) + " " + sec(d.fadeOut()), value -> {
                            // Commas become dots before splitting on whitespace, so "0,5 3 1"
                            // gives 10, 60 and 20 ticks.
                            final String[] parts = value.trim().replace(",", ".").split("\\s+");
                            try {
                                // A wrong count of values reuses the not-a-number message path.
                                if (parts.length != 3) throw new NumberFormatException();
                                d.times((int) Math.round(Double.parseDouble(parts[0]) * 20),
                                        (int) Math.round(Double.parseDouble(parts[1]) * 20),
                                        (int) Math.round(Double.parseDouble(parts[2]) * 20));
                                save();
                            } catch (final NumberFormatException nfe) {
                                lang().send(viewer, "input.not-a-number", "%input%", value);
                            }
                            open();
                        }, this::open));

        set(14, textButton(Material.OAK_SIGN, "gui.display.actionbar", d.actionbar()),
                e -> textAction(e, "input.display-actionbar", d::actionbar, d::actionbar));

        set(28, textButton(Material.DRAGON_HEAD, "gui.display.bossbar", d.bossbar()),
                e -> textAction(e, "input.display-bossbar", d::bossbar, d::bossbar));

        // The colour name maps to a dye material, with GREEN mapped to lime dye. A name with no
        // matching dye falls back to white dye.
        final Material dye = Material.matchMaterial("GREEN".equals(d.bossbarColor())
                ? "LIME_DYE" : d.bossbarColor() + "_DYE");
        set(29, button(dye == null ? Material.WHITE_DYE : dye, "gui.display.bossbar-color",
                "%value%", d.bossbarColor().toLowerCase(java.util.Locale.ROOT)), e -> {
            // Display.next cycles through the colour list, with right-click passed as its
            // direction flag; style below works the same way.
            d.bossbarColor(Display.next(d.bossbarColor(), Display.BOSSBAR_COLORS, e.isRightClick()));
            save();
            refresh();
        });

        set(30, button(Material.ITEM_FRAME, "gui.display.bossbar-style",
                "%value%", d.bossbarStyle().toLowerCase(java.util.Locale.ROOT).replace('_', ' ')), e -> {
            d.bossbarStyle(Display.next(d.bossbarStyle(), Display.BOSSBAR_STYLES, e.isRightClick()));
            save();
            refresh();
        });

        set(31, button(Material.CLOCK, "gui.display.bossbar-seconds",
                "%value%", String.valueOf(d.bossbarSeconds())), e -> {
            // Shift-click moves the value by 5 instead of 1, and right-click subtracts.
            final int step = e.isShiftClick() ? 5 : 1;
            d.bossbarSeconds(d.bossbarSeconds() + (e.isRightClick() ? -step : step));
            save();
            refresh();
        });

        set(16, button(Material.ENDER_EYE, "gui.display.test"), e -> {
            viewer.closeInventory();
            // Played with the same sample placeholders as the previews. A warning follows when the
            // display has nothing configured.
            dev.ixdaren.flarereferrals.service.ScreenEffects.show(plugin, viewer, d, sample());
            if (!d.any()) lang().send(viewer, "admin.display-empty");
        });

        set(34, button(Material.BOOK, "gui.display.help"));
        // Back sits in the middle of the bottom row, and fillBorder then covers the remaining edge
        // slots.
        backButton(40, parent);
        fillBorder();
    }
}
