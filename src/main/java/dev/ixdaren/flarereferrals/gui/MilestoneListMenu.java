/*
 * Lists at most 45 milestones from plugin.rewards().milestoneList() in the top five rows, with
 * help, add and back controls in the bottom row. Each icon's click routes by type:
 * shift+right-click asks through a ConfirmMenu before deleting, right-click flips enabled and
 * saves, and any other accepted click opens the milestone's RewardSetMenu. The add button asks for
 * an amount in chat, pre-filled by suggestNext(). It turns a valid new amount into a milestone and
 * opens its editor, and reopens this list on a bad value, a duplicate or a cancel. All changes go
 * through plugin.rewards(), and the list is rebuilt from it afterwards.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Lists every milestone; click one to configure it, right-click to toggle, shift-right-click to delete. */
public final class MilestoneListMenu extends Menu {

    /**
     * Slots 0-44; milestones past the 45th are not shown.
     */
    private static final int SLOTS = 45;
    private final Menu parent;

    public MilestoneListMenu(FlareReferrals plugin, Player viewer, Menu parent) {
        super(plugin, viewer);
        this.parent = parent;
    }

    @Override protected Component title() { return lang().title("gui.milestones.title", viewer); }
    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        int slot = 0;
        for (Milestone milestone : plugin.rewards().milestoneList()) {
            if (slot >= SLOTS) break;
            // The slot is copied into a final local so the click lambda can use it while slot
            // moves on.
            final int index = slot++;
            set(index, icon(milestone), event -> {
                // Shift+right is tested first because isRightClick() is also true for a
                // shift+right-click.
                if (event.isShiftClick() && event.isRightClick()) {
                    new ConfirmMenu(plugin, viewer, deleteQuestion(plugin, milestone.amount()),
                            () -> {
                                plugin.rewards().delete(milestone.amount());
                                lang().send(viewer, "admin.milestone-deleted", "%amount%", String.valueOf(milestone.amount()));
                                // Reopens this list after deletion so it is rebuilt without the
                                // removed milestone.
                                openLater();
                            }, this).openLater();
                } else if (event.isRightClick()) {
                    milestone.enabled(!milestone.enabled());
                    plugin.rewards().save();
                    // Only switching a milestone on notifies the referral service; switching off
                    // just saves.
                    if (milestone.enabled()) plugin.referrals().rewardTurnedOn(milestone);
                    refresh();
                } else {
                    new RewardSetMenu(plugin, viewer, milestone, this).openLater();
                }
            });
        }

        set(45, button(Material.BOOK, "gui.milestones.help"));

        set(48, button(Material.LIME_DYE, "gui.milestones.add"), event ->
                plugin.chatInput().ask(viewer, "input.milestone-new", String.valueOf(suggestNext()),
                        value -> {
                            try {
                                int amount = Integer.parseInt(value);
                                // Zero and negative amounts reuse the not-a-number path by
                                // throwing the same exception.
                                if (amount <= 0) throw new NumberFormatException();
                                // An amount that already has a milestone is refused and the list
                                // is reopened unchanged.
                                if (plugin.rewards().milestone(amount) != null) {
                                    lang().send(viewer, "admin.milestone-exists", "%amount%", value);
                                    open();
                                    return;
                                }
                                Milestone milestone = plugin.rewards().create(amount);
                                lang().send(viewer, "admin.milestone-created", "%amount%", value);
                                new RewardSetMenu(plugin, viewer, milestone, this).open();
                            } catch (NumberFormatException ex) {
                                lang().send(viewer, "input.not-a-number", "%input%", value);
                                open();
                            }
                        }, this::open));

        backButton(49, parent);
        fillRow(5);
    }

    /**
     * Tries 3, 5 and 10, then 15, 20, 25 and so on. If 3, 5, 10 and 15 exist, it returns 20.
     */
    private int suggestNext() {
        // First sensible amount not already used.
        for (int candidate : new int[]{3, 5, 10}) {
            if (plugin.rewards().milestone(candidate) == null) return candidate;
        }
        int value = 15;
        while (plugin.rewards().milestone(value) != null) value += 5;
        return value;
    }

    private ItemStack icon(Milestone milestone) {
        List<Component> lore = new ArrayList<>();
        lore.addAll(lang().lore("gui.milestones.entry.lore", viewer,
                "%amount%", String.valueOf(milestone.amount()),
                "%status%", status(milestone.enabled()),
                "%repeat%", status(milestone.repeat()),
                "%items%", String.valueOf(milestone.items().size()),
                "%commands%", String.valueOf(milestone.commands().size())));
        // Adds one extra lore line per currency reward, using the currency service's display text.
        for (Map.Entry<String, Double> reward : milestone.currencies().entrySet()) {
            lore.add(Text.item(Text.replace(lang().raw("gui.milestones.entry.currency-line"),
                    "%display%", plugin.currencies().display(reward.getKey(), reward.getValue())), viewer));
        }
        lore.addAll(lang().lore("gui.milestones.entry.actions", viewer));

        return new ItemBuilder(milestone.icon())
                .name(Text.item(milestone.name(), viewer))
                .lore(lore)
                .amount(Math.min(64, milestone.amount()))
                .glow(milestone.enabled())
                .hideFlags()
                .build();
    }

    /**
     * Builds the delete confirmation question; if referrals are waiting at
     * this milestone, their count is included.
     */
    static String deleteQuestion(FlareReferrals plugin, int amount) {
        // Any waiting count above zero picks the waiting variant of the question, e.g. 2 waiting
        // fills %waiting% with 2.
        int waiting = plugin.data().waiting(amount);
        String key = waiting > 0 ? "gui.confirm.delete-milestone-waiting" : "gui.confirm.delete-milestone";
        return Text.replace(plugin.lang().raw(key),
                "%amount%", String.valueOf(amount),
                "%waiting%", String.valueOf(waiting));
    }
}
