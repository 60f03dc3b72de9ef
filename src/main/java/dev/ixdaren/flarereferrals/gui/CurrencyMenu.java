/*
 * Lists every registered currency with how much of it the reward set grants, and edits the set's
 * currency map in place. The rewards are saved after each change. Left-click asks for an amount
 * through chat input, prefilled with the current grant; right-click removes the grant and
 * refreshes. The top row is filler, and the bottom row holds filler, help and back, so currencies
 * fill only the rows between.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.currency.Currency;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * <p>
 * Editor for the currency grants of a reward (or milestone) set. Left-click a
 * currency to set its amount, right-click to remove the grant.
 * </p>
 */
public final class CurrencyMenu extends Menu {

    private final RewardSet set;
    private final Menu parent;

    public CurrencyMenu(FlareReferrals plugin, Player viewer, RewardSet set, Menu parent) {
        super(plugin, viewer);
        this.set = set;
        this.parent = parent;
    }

    @Override
    protected Component title() {
        return lang().title("gui.currencies.title", viewer, "%name%", RewardSetMenu.displayName(plugin, set));
    }

    @Override
    protected int rows() {
        // One row per nine currencies, rounded up, plus two, clamped to 3..6. Ten currencies give
        // (10+8)/9 + 2 = 4 rows, and none gives 3. Six rows leave 36 currency slots.
        return Math.min(6, Math.max(3, (plugin.currencies().all().size() + 8) / 9 + 2));
    }

    @Override
    protected void build() {
        final List<Currency> currencies = new ArrayList<>(plugin.currencies().all());
        int slot = 9;                                   // start on the second row
        for (final Currency currency : currencies) {
            // Currencies beyond the free rows are not shown.
            if (slot >= (rows() - 1) * 9) break;        // leave the control row free
            // A currency without a grant reads as 0 and is shown without glow.
            final double amount = set.currencies().getOrDefault(currency.id(), 0.0);
            final boolean granted = amount > 0;
            set(slot++, new ItemBuilder(currency.icon())
                    .name(Text.item(currency.name(), viewer))
                    .lore(lang().lore("gui.currencies.entry.lore", viewer,
                            "%amount%", Text.formatAmount(amount),
                            "%display%", plugin.currencies().display(currency.id(), amount),
                            "%type%", currency.type().name(),
                            "%id%", currency.id()))
                    .addLore(plugin.currencies().problem(currency) == null ? Collections.emptyList()
                            : lang().lore("gui.currencies.unavailable", viewer,
                            "%reason%", plugin.currencies().problem(currency)))
                    .glow(granted).hideFlags().build(), e -> {
                if (e.isRightClick()) {
                    set.currencies().remove(currency.id());
                    plugin.rewards().save();
                    refresh();
                } else {
                    // An ungranted currency gets an empty prefill; a granted one gets its
                    // formatted amount with commas stripped so it reads as a plain number.
                    plugin.chatInput().ask(viewer, "input.currency-amount",
                            granted ? Text.formatAmount(amount).replace(",", "") : "",
                            value -> {
                                try {
                                    // Commas are taken as decimal points, so "2,5" becomes 2.5. A
                                    // zero or negative amount removes the grant rather than
                                    // storing it.
                                    final double parsed = Double.parseDouble(value.replace(",", "."));
                                    if (parsed <= 0) set.currencies().remove(currency.id());
                                    else set.currencies().put(currency.id(), parsed);
                                    plugin.rewards().save();
                                } catch (final NumberFormatException ex) {
                                    lang().send(viewer, "input.not-a-number", "%input%", value);
                                }
                                open();
                            }, this::open, "%currency%", currency.name());
                }
            });
        }

        // Centre slot of the second row holds the placeholder when no currencies exist.
        if (currencies.isEmpty()) {
            set(13, button(Material.BARRIER, "gui.currencies.empty"));
        }
        // First slot of the bottom row: help sits there, and back sits four slots to the right in
        // the middle.
        final int last = (rows() - 1) * 9;
        set(last, button(Material.BOOK, "gui.currencies.help"));
        backButton(last + 4, parent);
        fillRow(0);
        fillRow(rows() - 1);
    }
}
