/*
 * Renders a player's referral dashboard from a layout, which is "main" unless another id is given.
 * buildElements reads the viewer's PlayerData once and derives an invite count and a referrer name
 * from it. Those values feed the head item, the milestone list and the who-invited button. Most
 * navigation buttons are added only in edit mode or when plugin.canOpen allows that menu.
 * Sub-menus receive this instance as their return target, and a claim passes refresh as its
 * callback so the status lore is rebuilt afterwards.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.layout.LayoutManager;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.util.Heads;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class PlayerMenu extends LayoutMenu {

    /**
     * @param plugin the plugin
     * @param player the viewer
     */
    public PlayerMenu(final FlareReferrals plugin, final Player player) {
        // Uses the "main" layout and sets no return target.
        super(plugin, player, "main");
    }

    /**
     * A player's menu rendered from the given layout.
     *
     * @param plugin   the plugin
     * @param player   the viewer
     * @param menuName layout id to render from
     * @param backTo   menu to return to, or {@code null}
     */
    public PlayerMenu(final FlareReferrals plugin, final Player player, final String menuName, final Menu backTo) {
        super(plugin, player, menuName);
        // Records the menu that goBack should return to; it may be null.
        backTo(backTo);
    }

    @Override
    protected Component defaultTitle() {
        // A non-main layout takes its title from the pretty form of its layout id rather than from
        // the player-menu title text.
        if (!"main".equals(layoutId)) return Text.parse(LayoutManager.prettyName(layoutId), viewer);
        return lang().title("gui.player.title", viewer);
    }

    @Override
    public Set<String> lists() {
        // This is the only list key, and it matches the list("milestones", …) call in
        // buildElements.
        return Collections.singleton("milestones");
    }

    @Override
    public Map<String, Material> palette() {
        Map<String, Material> p = new LinkedHashMap<>();
        p.put("head", Material.PLAYER_HEAD);
        p.put("milestones", Material.NETHER_STAR);
        p.put("referral-rewards", Material.EMERALD);
        p.put("collect", Material.CHEST_MINECART);
        p.put("top", Material.KNOWLEDGE_BOOK);
        p.put("who-invited", Material.NAME_TAG);
        p.put("invited-list", Material.PLAYER_HEAD);
        p.put("settings", Material.COMPARATOR);
        p.put("close", Material.ARROW);
        // Only non-main layouts offer a back slot in the palette, because the main layout is the
        // root menu.
        if (!"main".equals(layoutId)) p.put("back", Material.SPECTRAL_ARROW);
        return p;
    }

    @Override
    protected void buildElements() {
        final PlayerData data = plugin.data().get(viewer.getUniqueId());
        // A viewer with no stored record counts as having 0 invites, so every milestone is then
        // judged against zero.
        final int invites = data == null ? 0 : data.invites();

        // Starts as the "nobody" text. It becomes "?" when a referrer id is stored but that
        // referrer has no record.
        String referrer = lang().raw("info.nobody");
        if (data != null && data.referredBy() != null) {
            final PlayerData referrerData = plugin.data().get(data.referredBy());
            referrer = referrerData == null ? "?" : referrerData.name();
        }
        final Milestone next = plugin.referrals().nextMilestone(invites);
        // When nextMilestone returns null there is no target to show, so the no-next text is used
        // instead of a number.
        final String nextText = next == null ? lang().raw("info.no-next")
                : String.valueOf(plugin.referrals().nextTarget(next, invites));

        element("head", Heads.of(viewer), "gui.player.head", null, false, null,
                "%invites%", String.valueOf(invites), "%referrer%", referrer, "%next%", nextText);

        // milestones
        final boolean admin = Perms.has(viewer, "admin");
        final List<ItemStack> mItems = new ArrayList<>();
        final List<Consumer<InventoryClickEvent>> mActions = new ArrayList<>();

        for (final Milestone m : plugin.rewards().milestoneList()) {
            if (!m.enabled()) continue;
            // The checks below run in order, and the first match sets the status. ready means the
            // milestone is in the claimable set and allowed on this server. elsewhere means it is
            // claimable but not here. Repeatable milestones are otherwise repeat. A reached
            // milestone is claimed when the uniq marker "milestone:<amount>" exists, and
            // next-invite when it does not. Anything else is locked.
            final boolean unclaimed = data != null && data.claimable().contains(m.amount());
            final boolean claimableHere = unclaimed && plugin.referrals().allowedHere(m);
            final String st;
            if (claimableHere) st = "ready";
            else if (unclaimed) st = "elsewhere";
            else if (m.repeat()) st = "repeat";
            else if (invites >= m.amount()) st = (data != null && data.hasUniq("milestone:" + m.amount())) ? "claimed"
                    : "next-invite";
            else st = "locked";
            // remaining is clamped at 0. If nextTarget returns 10 with 7 invites, remaining is 3;
            // with 12 invites it is 0, not -2.
            final int target = plugin.referrals().nextTarget(m, invites);
            final List<Component> lore = new ArrayList<>(lang().lore("gui.player.milestone." + st, viewer,
                    "%amount%", String.valueOf(m.amount()), "%invites%", String.valueOf(invites),
                    "%target%", String.valueOf(target),
                    "%remaining%", String.valueOf(Math.max(0, target - invites)),
                    "%servers%", plugin.referrals().serversText(m)));
            // The claim hint replaces the preview hint, so a claimable milestone never shows both.
            if (claimableHere) lore.addAll(lang().lore("gui.player.milestone.claim-click", viewer));
            else if (plugin.canOpen(viewer, "preview"))
                lore.addAll(lang().lore("gui.player.milestone.click", viewer));
            if (admin) lore.addAll(lang().lore("gui.player.milestone.admin", viewer));
            // The glow flag is set only for the ready and claimed statuses.
            mItems.add(new ItemBuilder(m.icon()).name(Text.item(m.name(), viewer)).lore(lore)
                    .glow(st.equals("ready") || st.equals("claimed")).hideFlags().build());
            // Each action is added in the same iteration as its item, so mActions stays
            // index-aligned with mItems. An admin's shift-click always opens the editor first.
            // Otherwise a click claims when possible, or else opens a preview if that is
            // permitted, or else does nothing.
            mActions.add(e -> {
                if (admin && e.isShiftClick()) new RewardSetMenu(plugin, viewer, m, this).openLater();
                else if (claimableHere) plugin.referrals().claim(viewer, m.amount(), this::refresh);
                else if (plugin.canOpen(viewer, "preview"))
                    new PreviewMenu(plugin, viewer, m, this).openLater();
            });
        }
        // A barrier button with the no-milestones text is passed with the list.
        list("milestones", mItems, mActions,
                button(Material.BARRIER, "gui.player.no-milestones"));

        if (editMode || plugin.canOpen(viewer, "rewards"))
            element("referral-rewards", new ItemStack(Material.EMERALD), "gui.player.referral-rewards",
                    null, false, e -> new ReferralRewardsMenu(plugin, viewer, this).openLater());
        if (editMode || plugin.canOpen(viewer, "collect")) {
            // The collectable count is computed only when the button is built. The boolean
            // argument is true only when the count is above 0.
            final int collectable = plugin.referrals().collectableHere(viewer);
            element("collect", new ItemStack(Material.CHEST_MINECART), "gui.player.collect", null,
                    collectable > 0, e -> new CollectMenu(plugin, viewer, this).openLater(),
                    "%amount%", String.valueOf(collectable));
        }
        if (editMode || plugin.canOpen(viewer, "topmenu"))
            element("top", new ItemStack(Material.KNOWLEDGE_BOOK), "gui.settings.top",
                    null, false, e -> new TopMenu(plugin, viewer, this).openLater());

        // who invited the viewer, then the list of players the viewer invited
        whoInvited(data, referrer);

        if (editMode || plugin.canOpen(viewer, "invited")) {
            // The count is the size of the list of players recorded as invited by the viewer.
            final int invitedCount = plugin.data().invitedBy(viewer.getUniqueId()).size();
            element("invited-list", new ItemStack(Material.PLAYER_HEAD), "gui.player.invited-list", null,
                    false, e -> new InvitedMenu(plugin, viewer, viewer.getUniqueId(), this).openLater(),
                    "%amount%", String.valueOf(invitedCount));
        }
        // The settings button depends on the admin permission or edit mode, not on canOpen.
        if (admin || editMode)
            element("settings", new ItemStack(Material.COMPARATOR), "gui.player.settings", null, false,
                    e -> new SettingsMenu(plugin, viewer).openLater());

        element("close", new ItemStack(Material.ARROW), "gui.common.close", null, false, e -> viewer.closeInventory());
        // The label reads close when there is no return target, but the click always calls goBack.
        element("back", new ItemStack(Material.ARROW), backTo == null ? "gui.common.close" : "gui.common.back", null,
                false, e -> goBack());
    }

    /**
     * Referrer button: already referred, entry closed, waiting for playtime, or open for input.
     */
    private void whoInvited(final PlayerData data, final String referrer) {
        // Edit mode shows the open variant without a click action, so the slot stays visible while
        // the layout is edited.
        if (editMode) {
            element("who-invited", new ItemStack(Material.NAME_TAG), "gui.player.who-invited.open",
                    null, false, null);
            return;
        }
        // An existing referrer takes priority over the entry window checks.
        if (data != null && data.referredBy() != null) {
            element("who-invited", new ItemStack(Material.NAME_TAG), "gui.player.who-invited.done",
                    null, false, null, "%referrer%", referrer);
            return;
        }
        final int canEnter = plugin.hints().canEnter(viewer);
        // canEnter 2 means entry is closed and 1 means playtime is still too low. Any other value
        // falls through to the open button.
        if (canEnter == 2) {
            element("who-invited", new ItemStack(Material.NAME_TAG), "gui.player.who-invited.closed",
                    null, false, null);
            return;
        }
        if (canEnter == 1) {
            // The requirement defaults to 0 minutes when the config key is missing.
            final int need = plugin.getConfig().getInt("referral.min-playtime-minutes", 0);
            final int minutes = need - plugin.referrals().playtimeMinutes(viewer, data);
            // The wait is clamped to at least 1 minute. With 30 required and 28 played it shows 2;
            // with 31 played, -1 becomes 1.
            element("who-invited", new ItemStack(Material.NAME_TAG), "gui.player.who-invited.wait", null,
                    false, null, "%minutes%", String.valueOf(Math.max(1, minutes)));
            return;
        }
        // A click asks for chat input and passes the trimmed reply to refer. The cancel callback
        // does nothing, and %days% is filled from daysLeft.
        element("who-invited", new ItemStack(Material.NAME_TAG), "gui.player.who-invited.open", null, true,
                e -> plugin.chatInput().ask(viewer, "input.who-invited",
                        in -> plugin.referrals().refer(viewer, in.trim()), () -> {},
                        new String[]{"%days%", plugin.hints().daysLeft(viewer)}));
    }
}
