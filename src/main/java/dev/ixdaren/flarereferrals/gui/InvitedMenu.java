/*
 * Builds a paged menu of the players that plugin.data().invitedBy() returns for the owner, with a
 * summary head, previous and next arrows and a back button, placed by the "invited" layout. Each
 * build fetches the list again, counts verified and pending entries, clamps the page, and fills
 * the layout's "entries" slots for that page only. The page field is the only state kept between
 * builds. The arrow actions change it and call refresh(), which runs buildElements() again. Entry
 * text comes from the layout template when one is set, otherwise from language keys, with
 * %placeholder% tokens replaced for each entry.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.layout.MenuLayout;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.Heads;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Paged list of who a player has invited, driven by the `invited` layout. */
public final class InvitedMenu extends LayoutMenu {

    private final UUID owner;
    private int page;

    public InvitedMenu(FlareReferrals plugin, Player viewer, UUID owner, Menu parent) {
        super(plugin, viewer, "invited");
        // A null owner means the viewer is looking at their own invites.
        this.owner = owner == null ? viewer.getUniqueId() : owner;
        backTo(parent);
    }

    private String ownerName() {
        PlayerData data = plugin.data().get(owner);
        if (data != null) return data.name();
        // Stored data gives the name first. Without it, the viewer's live name is used only when
        // viewing themselves; anyone else shows "?".
        return owner.equals(viewer.getUniqueId()) ? viewer.getName() : "?";
    }

    @Override protected String[] titlePlaceholders() { return new String[]{"%player%", ownerName()}; }
    @Override protected OfflinePlayer headOwner() { return Bukkit.getOfflinePlayer(owner); }
    @Override protected Component defaultTitle() { return lang().title("gui.invited.title", viewer); }

    @Override public Set<String> lists() { return Collections.singleton("entries"); }
    /**
     * A LinkedHashMap keeps the keys in this fixed order, each mapped to its default material.
     */
    @Override public Map<String, Material> palette() {
        Map<String, Material> p = new LinkedHashMap<>();
        p.put("head", Material.PLAYER_HEAD);
        p.put("entries", Material.PLAYER_HEAD);
        p.put("previous", Material.ARROW);
        p.put("next", Material.ARROW);
        p.put("back", Material.ARROW);
        return p;
    }

    public static SimpleDateFormat dateFormat(String pattern) {
        // SimpleDateFormat throws IllegalArgumentException, a RuntimeException, on a malformed
        // pattern, so a bad configured pattern falls back to dd/MM/yyyy instead of breaking the
        // menu.
        try { return new SimpleDateFormat(pattern); } catch (RuntimeException ex) { return new SimpleDateFormat("dd/MM/yyyy"); }
    }

    @Override
    protected void buildElements() {
        String name = ownerName();
        List<PlayerData> invited = plugin.data().invitedBy(owner);
        int verified = 0;
        // Any invite no longer pending counts as verified; the pending figure below is total minus
        // this.
        for (PlayerData child : invited) if (!child.pendingInvite()) verified++;

        // Kept at least 1 so the page math never divides by zero when the layout defines no entry
        // slots.
        int per = Math.max(1, slots("entries").size());
        // Ceiling division: 23 invited with 10 slots gives (23+9)/10 = 3 pages. An empty list
        // still yields 1 page.
        int pages = Math.max(1, (invited.size() + per - 1) / per);
        // Pulls the page back if the list shrank, e.g. page index 2 with only 2 pages becomes 1.
        if (page >= pages) page = pages - 1;
        String[] stats = {
                "%player%", name, "%amount%", String.valueOf(invited.size()),
                "%verified%", String.valueOf(verified),
                "%pending%", String.valueOf(invited.size() - verified),
                "%page%", String.valueOf(page + 1), "%pages%", String.valueOf(pages)
        };

        element("head", Heads.of(Bukkit.getOfflinePlayer(owner)), "gui.invited.head",
                null, false, null, stats);

        SimpleDateFormat format = dateFormat(lang().raw("gui.invited.date-format"));
        MenuLayout.Element model = template("entries");
        // A name or lore set on the layout's entries template overrides the language defaults.
        String nameFormat = model.name != null ? model.name : lang().raw("gui.invited.entry.name");
        List<String> loreFormat = model.lore != null ? model.lore : lang().lines("gui.invited.entry.lore");
        List<ItemStack> items = new ArrayList<>();
        // Page 1 with 10 slots covers i = 10..19, stopping early at the list end. %number% uses
        // i+1, so numbering runs on across pages (11..20).
        for (int i = page * per; i < invited.size() && i < (page + 1) * per; i++) {
            PlayerData child = invited.get(i);
            // A referredAt of zero or less is shown as "-" instead of a date.
            String date = child.referredAt() > 0 ? format.format(new Date(child.referredAt())) : "-";
            String[] placeholders = {
                    "%number%", String.valueOf(i + 1), "%player%", child.name(), "%date%", date,
                    "%status%", lang().raw(child.pendingInvite() ? "gui.invited.status.pending" : "gui.invited.status.verified"),
                    "%online%", lang().raw(Bukkit.getPlayer(child.uuid()) != null ? "gui.invited.online" : "gui.invited.offline")
            };
            OfflinePlayer childPlayer = Bukkit.getOfflinePlayer(child.uuid());
            ItemStack item = new ItemBuilder(Heads.of(childPlayer))
                    .name(Text.itemAbout(Text.replace(nameFormat, placeholders), childPlayer))
                    .lore(Text.itemsAbout(Text.replace(loreFormat, placeholders), childPlayer))
                    .glow(!child.pendingInvite() && Bukkit.getPlayer(child.uuid()) != null).build();
            items.add(item);
        }
        // The barrier button is passed to list() as the item to show when there are no entries.
        list("entries", items, null, button(Material.BARRIER, "gui.invited.empty", stats));

        // Arrows appear only when a page exists in that direction, but always while editMode is
        // set.
        if (editMode || page > 0) element("previous", new ItemStack(Material.ARROW), "gui.invited.previous",
                null, false, event -> { page = Math.max(0, page - 1); refresh(); }, stats);
        if (editMode || page < pages - 1) element("next", new ItemStack(Material.ARROW), "gui.invited.next",
                null, false, event -> { page++; refresh(); }, stats);

        // Labelled close when no parent menu was given through backTo, back otherwise.
        element("back", new ItemStack(Material.ARROW), backTo == null ? "gui.common.close" : "gui.common.back",
                null, false, event -> goBack());
    }
}
