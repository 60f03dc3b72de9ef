/*
 * Builds the leaderboard menu from the layout's "entries" slots. It loads as many top players as
 * there are slots and draws each as a head, with the position, name and invite count filled into
 * the template text. If nobody is ranked, a barrier button fills the list instead. When LuckPerms
 * is enabled and the text holds placeholders, it asks LuckPermsHook to load offline entries' rank
 * data and refreshes the menu once those loads finish.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.hook.LuckPermsHook;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.layout.MenuLayout;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.Heads;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.Collections;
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

/** The leaderboard. */
public final class TopMenu extends LayoutMenu {

    private final Menu parent;

    /**
     * True when the name or any lore line contains '%', so it might hold a rank placeholder; name
     * may be null, but lore is iterated without a null check.
     */
    private static boolean usesPlaceholders(String name, List<String> lore) {
        if (name != null && name.indexOf('%') >= 0) return true;
        for (String line : lore) if (line.indexOf('%') >= 0) return true;
        return false;
    }

    /**
     * Set only after LuckPermsHook.load accepts a batch, so building this menu again does not
     * queue the same loads again.
     */
    private boolean ranksLoaded;

    public TopMenu(FlareReferrals plugin, Player viewer, Menu parent) {
        super(plugin, viewer, "top");
        this.parent = parent;
    }

    @Override protected Component defaultTitle() { return lang().title("gui.top.title", viewer); }

    @Override public Set<String> lists() { return Collections.singleton("entries"); }

    @Override
    public Map<String, Material> palette() {
        Map<String, Material> p = new LinkedHashMap<>();
        p.put("entries", Material.PLAYER_HEAD);
        p.put("back", Material.ARROW);
        return p;
    }

    @Override
    protected void buildElements() {
        // At least one entry is requested even if the layout has no entry slots; ten slots give
        // top(10).
        int size = Math.max(1, slots("entries").size());
        List<PlayerData> top = plugin.data().top(size);

        List<ItemStack> icons = new ArrayList<>();
        MenuLayout.Element entryTpl = template("entries");
        String name = entryTpl.name != null ? entryTpl.name : lang().raw("gui.top.entry.name");
        List<String> lore = entryTpl.lore != null ? entryTpl.lore : lang().lines("gui.top.entry.lore");
        List<UUID> needRanks = new ArrayList<>();
        for (int i = 0; i < top.size(); i++) {
            PlayerData d = top.get(i);
            // Search and replacement pairs for Text.replace; the position is one-based.
            String[] ph = {"%position%", String.valueOf(i + 1), "%player%", d.name(),
                    "%invites%", String.valueOf(d.invites())};
            org.bukkit.OfflinePlayer about = Bukkit.getOfflinePlayer(d.uuid());
            // Only offline players are queued, since online ones need no load.
            if (!about.isOnline()) needRanks.add(d.uuid());
            // The stack size shows the rank, capped at 64, so the 70th entry shows 64.
            icons.add(new ItemBuilder(Heads.of(about))
                    .name(Text.itemAbout(Text.replace(name, ph), about))
                    .lore(Text.itemsAbout(Text.replace(lore, ph), about))
                    .amount(Math.min(64, i + 1)).build());
        }
        list("entries", icons, null, button(Material.BARRIER, "gui.top.empty"));

        // Short-circuit order means load is called only after the cheaper checks pass; it returns
        // false when nothing was queued, leaving ranksLoaded false. The callback refreshes only if
        // the menu is still open.
        if (!editMode && !ranksLoaded && LuckPermsHook.installed()
                && usesPlaceholders(name, lore)
                && LuckPermsHook.load(plugin, needRanks, () -> {
                    if (isOpen()) refresh();
                })) {
            ranksLoaded = true; // ranks of offline entries are loaded only once per menu
        }

        // With no parent the button closes the inventory; otherwise it reopens the parent menu.
        element("back", new ItemStack(Material.ARROW), parent == null ? "gui.common.close" : "gui.common.back",
                null, false, e -> {
                    if (parent == null) viewer.closeInventory();
                    else parent.openLater();
                });
    }
}
