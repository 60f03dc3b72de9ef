/*
 * Builds a paged inventory menu that lists the viewer's claimable referral reward entries. Each
 * entry becomes an icon, and clicking it previews the reward, refuses it, or collects it.
 * buildElements reads the player's data and resolves each entry's reward set. It turns each entry
 * into an item and a click action, kept at matching indexes in two parallel lists, and the current
 * page slices both lists the same way. The page field survives refreshes, so the page buttons only
 * change it and rebuild. Collecting one entry or claiming all passes refresh as the callback, so
 * the menu redraws after the claim.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.data.RewardEntry;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.layout.MenuLayout;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.service.ReferralEvents;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * <p>
 * Collect menu. The "rewards" list slots hold one entry per claimable reward,
 * paged when there are more rewards than slots.
 * </p>
 */
public final class CollectMenu extends LayoutMenu {

    /**
     * Item lines shown in a reward preview before the "more" line.
     */
    private static final int PREVIEW_LINES = 4;

    /**
     * May be null; the back element then closes the inventory instead of reopening a parent.
     */
    private final Menu parent;
    /**
     * Zero-based page index kept across refresh calls. buildElements clamps it to the last
     * existing page, so it can drop after rewards are collected.
     */
    private int page;

    public CollectMenu(FlareReferrals plugin, Player viewer, Menu parent) {
        super(plugin, viewer, "collect");
        this.parent = parent;
    }

    @Override
    protected Component defaultTitle() {
        return lang().title("gui.collect.title", viewer);
    }

    @Override
    public Set<String> lists() {
        return Collections.singleton("rewards");
    }

    @Override
    public Map<String, Material> palette() {
        final Map<String, Material> out = new LinkedHashMap<>();
        out.put("info", Material.CHEST_MINECART);
        out.put("rewards", Material.CHEST);
        out.put("collect-all", Material.HOPPER);
        out.put("previous-page", Material.SPECTRAL_ARROW);
        out.put("next-page", Material.SPECTRAL_ARROW);
        out.put("back", Material.ARROW);
        return out;
    }

    @Override
    protected void buildElements() {
        final PlayerData data = plugin.data().get(viewer.getUniqueId());
        // Missing player data is treated as no rewards, so the menu still builds and the list
        // shows its empty placeholder.
        final List<RewardEntry> rewards = data == null ? new ArrayList<>() : data.claimableEntries();
        // Count claimable on this server, which can be lower than rewards.size(); it feeds the
        // info element and gates the collect-all button.
        final int collectable = plugin.referrals().collectableHere(viewer);

        // Info
        element("info", new ItemStack(Material.CHEST_MINECART), "gui.collect.info", null, collectable > 0,
                null, "%amount%", String.valueOf(collectable), "%total%", String.valueOf(rewards.size()));

        final MenuLayout.Element tmpl = template("rewards");
        // Layout template name and lore, when set, take priority over the language defaults.
        final String nameTemplate = tmpl.name != null ? tmpl.name : lang().raw("gui.collect.rewards.name");
        final List<String> loreTemplate = tmpl.lore != null ? tmpl.lore : lang().lines("gui.collect.rewards.lore");
        // Entries whose set is not allowed on this server use this lore instead of the template.
        final List<String> elsewhereLore = lang().lines("gui.collect.elsewhere");

        SimpleDateFormat date;
        // An invalid configured pattern makes SimpleDateFormat throw IllegalArgumentException,
        // which falls back to a fixed day/month/year pattern.
        try {
            date = new SimpleDateFormat(lang().raw("gui.collect.date-format"));
        } catch (final IllegalArgumentException e) {
            date = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        }

        final List<ItemStack> items = new ArrayList<>();
        final List<Consumer<InventoryClickEvent>> actions = new ArrayList<>();
        // Every entry that is kept adds exactly one item and one action, so the two lists stay
        // index-aligned. Entries with an unresolved or disabled set are skipped, so the info total
        // can exceed the number listed.
        for (final RewardEntry entry : rewards) {
            final RewardSet set = plugin.rewards().resolve(entry.key());
            if (set == null || !set.enabled()) continue;
            final boolean here = plugin.referrals().allowedHere(set);
            // A limit of -1 keeps trailing empty fields: "a|b|" splits into ["a","b",""], not two
            // parts. Absent fields become empty text in ctx.
            final String[] id = entry.reward().split("\\|", -1);     // ... | inviter | invited [| multiplier]
            // Flat key/value pairs applied by Text.replace to both the name and the lore lines.
            final String[] ctx = {
                    "%reward%", plugin.referrals().rewardName(entry),
                    "%inviter%", id.length > 1 ? id[1] : "",
                    "%invited%", id.length > 2 ? id[2] : "",
                    "%servers%", plugin.referrals().serversText(set),
                    "%date%", date.format(new Date(entry.created()))
            };
            final List<Component> lore = new ArrayList<>();
            for (final String line : here ? loreTemplate : elsewhereLore) {
                // Entries with no creation time (zero or negative) drop every line that mentions a
                // date rather than showing a meaningless one.
                if (entry.created() <= 0L && (line.contains("{date}") || line.contains("%date%"))) continue;
                // A line holding only the preview token expands into the preview lines and is not
                // text-substituted.
                if (line.trim().equals("{preview}") || line.trim().equals("%preview%")) {
                    lore.addAll(preview(set, multiplierOf(id)));
                    continue;
                }
                lore.add(Text.item(Text.replace(line, ctx), viewer));
            }
            // Bonus line when the entry's multiplier applies to this set
            final double mult = ReferralEvents.parse(id.length > 3 ? id[3] : null);
            // The bonus line is added only when multiplies accepts this multiplier for this set,
            // and it goes after all template lines.
            if (plugin.referrals().multiplies(set, mult)) {
                lore.addAll(lang().lore("gui.collect.bonus", viewer,
                        "%multiplier%", ReferralEvents.format(mult)));
            }
            items.add(new ItemBuilder(icon(entry, set, here))
                    .name(Text.item(Text.replace(nameTemplate, ctx), viewer))
                    .lore(lore).glow(here).hideFlags().build());
            // Each lambda captures its own entry, set and here flag. Right-click always opens the
            // preview. Any other click is refused with a message and error sound when the set is
            // not allowed here, and otherwise collects the entry and refreshes.
            actions.add(e -> {
                if (e.isRightClick()) {
                    new PreviewMenu(plugin, viewer, set, this).openLater();
                } else if (!here) {
                    // only claimable on the servers the set is allowed on
                    lang().send(viewer, "collect.other-server", "%servers%", plugin.referrals().serversText(set));
                    plugin.referrals().sound(viewer, "error");
                } else {
                    plugin.referrals().collectEntry(viewer, entry, this::refresh);
                }
            });
        }

        // Floor of 1 prevents division by zero when the layout has no reward slots.
        final int perPage = Math.max(1, slots("rewards").size());
        // Ceiling division with at least one page: 10 items in 4 slots gives (10+3)/4 = 3 pages,
        // and 0 items still gives 1.
        final int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        // When collecting empties the last page, step back to the new last page.
        if (page >= pages) page = pages - 1;
        // Example: page 2 with 4 per page gives from 8 and to min(10, 12) = 10.
        final int from = page * perPage;
        final int to = Math.min(items.size(), from + perPage);
        // subList returns views, so copies are handed to list; the barrier button is this list's
        // fallback item.
        list("rewards", new ArrayList<>(items.subList(from, to)), new ArrayList<>(actions.subList(from, to)),
                button(Material.BARRIER, "gui.collect.empty"));

        // Pagination
        final String[] pageCtx = {"%page%", String.valueOf(page + 1), "%pages%", String.valueOf(pages)};
        // Page buttons appear only when a page exists in that direction, or always in edit mode so
        // they can be placed in the layout.
        if (editMode || page > 0) element("previous-page", new ItemStack(Material.SPECTRAL_ARROW),
                "gui.collect.previous-page", null, false, e -> { page--; refresh(); }, pageCtx);
        if (editMode || page < pages - 1) element("next-page", new ItemStack(Material.SPECTRAL_ARROW),
                "gui.collect.next-page", null, false, e -> { page++; refresh(); }, pageCtx);

        // Shown only when something is claimable here, or in edit mode. claimAll returns how many
        // it gave, and zero triggers the nothing-to-collect message.
        if (editMode || collectable > 0) element("collect-all", new ItemStack(Material.HOPPER),
                "gui.collect.collect-all", null, false, e -> {
                    final int given = plugin.referrals().claimAll(viewer, this::refresh);
                    if (given == 0) lang().send(viewer, "collect.nothing");
                }, "%amount%", String.valueOf(collectable));

        // Back/close
        element("back", new ItemStack(Material.ARROW), parent == null ? "gui.common.close" : "gui.common.back",
                null, false, e -> {
                    if (parent == null) viewer.closeInventory();
                    else parent.openLater();
                });
    }

    /**
     * Gray dye marks sets not claimable here. Milestones use their own icon; otherwise the
     * "referral:inviter" key gets a player head and every other key gets an emerald.
     */
    private ItemStack icon(final RewardEntry entry, final RewardSet set, final boolean here) {
        if (!here) return new ItemStack(Material.GRAY_DYE);
        if (set instanceof Milestone) return ((Milestone) set).icon();
        return entry.key().equals("referral:inviter") ? new ItemStack(Material.PLAYER_HEAD) : new ItemStack(Material.EMERALD);
    }

    /**
     * @return the multiplier stored in a reward entry, parsed from its fourth field if present
     */
    private static double multiplierOf(final String[] id) {
        return ReferralEvents.parse(id.length > 3 ? id[3] : null);
    }

    /**
     * Builds the preview lines of a reward set. Amounts already include the
     * {@code multiplier}.
     *
     * @param multiplier the entry's multiplier
     * @return the preview lines
     */
    private List<Component> preview(final RewardSet set, final double multiplier) {
        // Item amounts scale by the integer factor from multiplierItems, while currency amounts
        // scale by the separate double factor.
        final int mult = plugin.referrals().multiplierItems(multiplier);
        final double currencyMult = plugin.referrals().currencyMultiplier(multiplier);
        final List<Component> out = new ArrayList<>();
        int shown = 0;
        // Null and air stacks are skipped without counting toward the preview limit.
        for (final ItemStack stack : set.items()) {
            if (stack == null || stack.getType().isAir()) continue;
            // shown is compared before it increments, so the loop breaks on the fifth real stack
            // and at most PREVIEW_LINES item lines are added.
            if (shown++ >= PREVIEW_LINES) break;
            final ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
            // Without a display name, the material name is used: DIAMOND_SWORD becomes "diamond
            // sword".
            final String name = meta != null && meta.hasDisplayName()
                    ? meta.getDisplayName() : stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            out.add(Text.item(Text.replace(lang().raw("gui.collect.preview-item"),
                    "%amount%", String.valueOf(stack.getAmount() * mult),
                    "%item%", Platform.toEditable(name)), viewer));
        }
        // Second pass counts every real stack, so 6 stacks give 4 item lines plus a "more" line of
        // 2.
        int total = 0;
        for (final ItemStack stack : set.items()) if (stack != null && !stack.getType().isAir()) total++;
        if (total > PREVIEW_LINES)
            out.add(Text.item(Text.replace(lang().raw("gui.collect.preview-more"), "%amount%",
                    String.valueOf(total - PREVIEW_LINES)), viewer));
        for (final Map.Entry<String, Double> currency : set.currencies().entrySet()) {
            // Currencies not registered in the currency registry are left out of the preview.
            if (plugin.currencies().get(currency.getKey()) == null) continue;
            out.add(Text.item(Text.replace(lang().raw("gui.collect.preview-currency"),
                    "%currency%", plugin.currencies().display(currency.getKey(), currency.getValue() * currencyMult)), viewer));
        }
        // All commands are summarised by a single generic line.
        if (!set.commands().isEmpty()) out.add(Text.item(lang().raw("gui.collect.preview-extra"), viewer));
        // Placeholder line so a set granting nothing still shows some lore.
        if (out.isEmpty()) out.add(Text.item(lang().raw("gui.collect.preview-empty"), viewer));
        return out;
    }
}
