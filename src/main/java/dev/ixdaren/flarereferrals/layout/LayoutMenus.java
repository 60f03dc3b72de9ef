package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.gui.CollectMenu;
import dev.ixdaren.flarereferrals.gui.InvitedMenu;
import dev.ixdaren.flarereferrals.gui.Menu;
import dev.ixdaren.flarereferrals.gui.PlayerMenu;
import dev.ixdaren.flarereferrals.gui.PreviewMenu;
import dev.ixdaren.flarereferrals.gui.ReferralRewardsMenu;
import dev.ixdaren.flarereferrals.gui.TopMenu;

import org.bukkit.entity.Player;

/** Opens layout menus by id (used when navigating from one layout to another). */
public final class LayoutMenus {

    private LayoutMenus() {}

    /** The menu for a layout id with the back button wired to the given parent (null = no back button). */
    public static LayoutMenu create(FlareReferrals plugin, String id, Player player, Menu parent) {
        // backTo is applied here rather than in make, so every menu type gets the same back-button
        // wiring.
        LayoutMenu menu = make(plugin, id, player, parent);
        return menu == null ? null : menu.backTo(parent);
    }

    private static LayoutMenu make(FlareReferrals plugin, String id, Player player, Menu parent) {
        if (id == null) {
            return null;
        }
        // A custom menu is shown by PlayerMenu with its own layout.
        if (plugin.layouts().isCustom(id)) {
            // The custom check comes before the named ids, though RESERVED names never load as
            // custom.
            return new PlayerMenu(plugin, player, id, parent);
        }
        // "main" ignores parent here; create still passes it to backTo.
        if ("main".equals(id)) return new PlayerMenu(plugin, player);
        if ("rewards".equals(id)) return new ReferralRewardsMenu(plugin, player, parent);
        if ("top".equals(id)) return new TopMenu(plugin, player, parent);
        if ("preview".equals(id)) return new PreviewMenu(plugin, player, plugin.rewards().invited(), parent);
        if ("collect".equals(id)) return new CollectMenu(plugin, player, parent);
        if ("invited".equals(id)) return new InvitedMenu(plugin, player, player.getUniqueId(), parent);
        // An unknown id gives null, and create passes that null on to its caller.
        return null;
    }

}
