/*
 * Shows a read-only grid of a reward set's items, followed by one icon for each currency that has
 * a known definition. An edit button is offered for milestones to admins, and in edit mode to
 * anyone. The back button returns to the parent menu, or closes the inventory when there is no
 * parent.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.currency.Currency;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A simple preview of one reward set's items and currency, rendered from the
 * {@code preview} layout &mdash; not the editable {@link RewardSetMenu}. Admins get
 * an "Edit" button for milestones; everyone gets a back (or close) button.
 */
public final class PreviewMenu extends LayoutMenu {

    private final RewardSet set;
    private final Menu parent;

    public PreviewMenu(final FlareReferrals plugin, final Player player, final RewardSet set, final Menu parent) {
        super(plugin, player, "preview");
        this.set = set;
        this.parent = parent;
    }

    @Override
    protected Component defaultTitle() {
        return lang().title("gui.preview.title", viewer, "%name%", RewardSetMenu.displayName(plugin, set));
    }

    @Override
    protected String[] titlePlaceholders() {
        // Supplies the viewer name and the set's display name as title placeholders.
        return new String[]{"%player%", viewer.getName(), "%name%", RewardSetMenu.displayName(plugin, set)};
    }

    @Override
    public Set<String> lists() {
        return Collections.singleton("items");
    }

    @Override
    public Map<String, Material> palette() {
        final Map<String, Material> p = new LinkedHashMap<>();
        p.put("items", Material.CHEST);
        p.put("edit", Material.ANVIL);
        p.put("back", Material.ARROW);
        return p;
    }

    @Override
    protected void buildElements() {
        // The items + currency grid; left empty in edit mode.
        final List<ItemStack> display = new ArrayList<>();
        // Each item is cloned, so the display stacks are separate objects from the stacks stored
        // in the set.
        if (!editMode) for (final ItemStack it : set.items()) display.add(it.clone());
        // An empty map in edit mode means no currency icons are built either.
        for (final java.util.Map.Entry<String, Double> c : (editMode ? java.util.Map.<String, Double>of()
                : set.currencies()).entrySet()) {
            final Currency def = plugin.currencies().get(c.getKey());
            // Currencies whose key has no definition are left out of the grid.
            if (def == null) continue;
            display.add(new ItemBuilder(def.icon())
                    .name(Text.item(plugin.currencies().display(c.getKey(), c.getValue()), viewer))
                    .lore(lang().lore("gui.preview.currency-lore", viewer)).hideFlags().build());
        }
        // No action list is passed, so the grid entries get no click handlers from this menu.
        list("items", display, null, button(Material.BARRIER, "gui.preview.empty"));

        // Precedence groups this as editMode or (milestone and admin). In edit mode, a click on a
        // non-milestone set does nothing because of the instanceof check inside the lambda.
        if (editMode || set instanceof Milestone && Perms.has(viewer, "admin"))
            element("edit", new ItemStack(Material.ANVIL), "gui.preview.edit", null, false,
                    e -> { if (set instanceof Milestone m) new RewardSetMenu(plugin, viewer, m, this).openLater(); });

        element("back", new ItemStack(Material.ARROW), parent == null ? "gui.common.close" : "gui.common.back", null,
                false, e -> {
                    // With no parent, a click closes the inventory instead of reopening a previous
                    // menu.
                    if (parent == null) viewer.closeInventory(); else parent.openLater();
                });
    }
}
