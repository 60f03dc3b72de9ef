/*
 * Shows the inviter and invited reward sets as cards, each with lore summarising its contents and
 * a click hint, plus an info book, a milestones link and a back button. Permissions are read fresh
 * through admin() on every call, so they are checked again at build time and at click time.
 * Non-admin clicks open a read-only preview when allowed. Admins right-click a card to toggle that
 * set on or off and any other click opens its editor.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menu for the inviter and invited player rewards, plus a link to the milestone
 * rewards. Rendered from the {@code rewards} layout.
 */
public final class ReferralRewardsMenu extends LayoutMenu {

    private final Menu parent;

    public ReferralRewardsMenu(final FlareReferrals plugin, final Player player, final Menu parent) {
        super(plugin, player, "rewards");
        this.parent = parent;
    }

    @Override
    protected Component defaultTitle() {
        return lang().title("gui.referral-rewards.title", viewer);
    }

    @Override
    public Map<String, Material> palette() {
        final Map<String, Material> p = new LinkedHashMap<>();
        p.put("info", Material.BOOK);
        p.put("inviter", Material.PLAYER_HEAD);
        p.put("invited", Material.EMERALD);
        p.put("milestones", Material.NETHER_STAR);
        p.put("back", Material.ARROW);
        return p;
    }

    /**
     * Whether the viewer has the {@code admin} permission.
     */
    private boolean admin() {
        // This is evaluated on each call rather than cached, so a permission change is seen on the
        // next build or click.
        return Perms.has(viewer, "admin");
    }

    /**
     * Lore preview of a set: up to four items, currencies, and the command count
     * for admins.
     */
    private List<Component> summary(final RewardSet set) {
        final List<Component> out = new ArrayList<>();
        final String fmt = lang().raw("gui.rewardset.preview-line");
        int shown = 0;
        for (final ItemStack it : set.items()) {
            // The post-increment lets items 0–3 through and breaks on the fifth. With 6 items,
            // four lines are shown and the "more" line reports 2.
            if (shown++ >= 4) break;
            final Component pre = Text.item(
                    Text.replace(fmt, "%text%", it.getAmount() + "x "), viewer);
            // Show the item's OWN name (with its colour/gradient), not the material,
            // so items that only differ by name look different.
            final ItemMeta im = it.hasItemMeta() ? it.getItemMeta() : null;
            // Without a display name the material name is shown instead; DIAMOND_SWORD becomes
            // "diamond sword".
            if (im != null && im.hasDisplayName()) {
                out.add(pre.append(Text.fromLegacy(im.getDisplayName())));
            } else {
                out.add(pre.append(Text.item("&f" + it.getType().name().toLowerCase().replace('_', ' '), viewer)));
            }
        }
        if (set.items().size() > 4)
            out.add(Text.item(Text.replace(lang().raw("gui.rewardset.preview-more"),
                    "%amount%", String.valueOf(set.items().size() - 4)), viewer));
        for (final java.util.Map.Entry<String, Double> c : set.currencies().entrySet()) {
            // A currency with no definition is still listed for admins but hidden from players.
            if (plugin.currencies().get(c.getKey()) == null && !admin()) continue;
            out.add(Text.item(Text.replace(fmt, "%text%",
                    plugin.currencies().display(c.getKey(), c.getValue())), viewer));
        }
        // Command counts appear only for admins.
        if (admin() && !set.commands().isEmpty())
            out.add(Text.item(Text.replace(fmt, "%text%", "&d" + set.commands().size() + " command(s)"), viewer));
        // A set with nothing visible to this viewer gets a single empty-state line.
        if (out.isEmpty()) out.add(Text.item(lang().raw("gui.rewardset.preview-empty"), viewer));
        return out;
    }

    /**
     * Summary plus click hint for the referral-reward buttons.
     */
    private List<Component> cardExtra(final RewardSet set) {
        // A copy of the summary is made so the click hint can be appended to it. Admins get the
        // admin hint; others get the player hint only when preview is allowed.
        final List<Component> lore = new ArrayList<>(summary(set));
        if (admin()) lore.addAll(lang().lore("gui.referral-rewards.click-admin", viewer));
        else if (plugin.canOpen(viewer, "preview"))
            lore.addAll(lang().lore("gui.referral-rewards.click-player", viewer));
        return lore;
    }

    private void handle(final RewardSet set, final InventoryClickEvent e) {
        // Non-admins never change the set. Without preview permission their click does nothing.
        if (!admin()) {
            if (plugin.canOpen(viewer, "preview")) new PreviewMenu(plugin, viewer, set, this).openLater();
            return;
        }
        if (e.isRightClick()) {
            set.enabled(!set.enabled());
            // The toggle is saved before rewardTurnedOn is notified. The notification only fires
            // when the set has just been switched on.
            plugin.rewards().save();
            if (set.enabled()) plugin.referrals().rewardTurnedOn(set);
            // Rebuilds the elements so the %status% text and the enabled flag on the card match
            // the new state.
            refresh();
        } else {
            new RewardSetMenu(plugin, viewer, set, this).openLater();
        }
    }

    @Override
    protected void buildElements() {
        final RewardSet inviter = plugin.rewards().inviter();
        final RewardSet invited = plugin.rewards().invited();

        element("info", new ItemStack(Material.BOOK), "gui.referral-rewards.info", null, false, null);

        // Inviter and invited reward buttons.
        element("inviter", new ItemStack(Material.PLAYER_HEAD), "gui.referral-rewards.inviter",
                cardExtra(inviter), inviter.enabled(), e -> handle(inviter, e),
                "%status%", status(inviter.enabled()));
        element("invited", new ItemStack(Material.EMERALD), "gui.referral-rewards.invited",
                cardExtra(invited), invited.enabled(), e -> handle(invited, e),
                "%status%", status(invited.enabled()));

        // Admins open the milestone list, players open the player menu.
        if (editMode || admin() || plugin.canOpen(viewer, "menu"))
            element("milestones", new ItemStack(Material.NETHER_STAR), "gui.referral-rewards.milestones", null,
                    false, e -> {
                        // The admin check runs at click time. Non-admins get a new main player
                        // menu with no return target.
                        if (admin()) new MilestoneListMenu(plugin, viewer, this).openLater();
                        else new PlayerMenu(plugin, viewer).openLater();
                    });

        // The label reads close without a parent, and the click then closes the inventory.
        element("back", new ItemStack(Material.ARROW), parent == null ? "gui.common.close" : "gui.common.back", null,
                false, e -> {
                    if (parent == null) viewer.closeInventory(); else parent.openLater();
                });
    }
}
