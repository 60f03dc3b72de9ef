/*
 * Drives the player-facing referral menus on a simulated server through scripted lines given to
 * run, then checks the printed inventory dumps, chat lines, sounds and the open-menu record. The
 * server is started once for the whole class, so its config and stored data carry over between
 * tests; each test therefore uses its own player names and addresses. Slot numbers and button
 * labels in the assertions follow the menu layouts, so moving a button in a menu file means
 * updating its slot here. Two helpers read an item's glint flag straight from the open view and
 * fire a synthetic drag to see whether the menu listener cancels it.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flarereferrals.gui.Menu;

/**
 * The player menus: main, milestones, who invited you, rewards, preview, collect, invited list, top (jobs 37-45), and
 * the menu listener (job 74).
 */
class PlayerMenusTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        // Five minutes of minimum playtime makes the who-invited button wait for players without
        // bypass, events are enabled so a multiplier event can be started, and LuckPerms is loaded
        // so the top menu can fill its group placeholder.
        start("referral:\n  min-playtime-minutes: 5\nevents:\n  enabled: true\n", "LuckPerms");
    }

    /** Whether the item in the slot of the player's open menu glows. */
    private static boolean glows(String player, int slot) {
        Player p = Bukkit.getPlayerExact(player);
        // Boolean.TRUE.equals counts a null override as not glowing; the slot must hold an item,
        // or getItemMeta is called on null.
        return Boolean.TRUE.equals(p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getEnchantmentGlintOverride());
    }

    private static InventoryDragEvent drag(Player player) {
        // Puts one stone into raw slot 4, which lies in the top menu, and fires the drag through
        // the plugin manager so every registered listener sees it; the caller then reads
        // isCancelled.
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory(), Map.of(4, new ItemStack(Material.STONE)));
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void mainMenuShowsTheStateAndItsButtonsOpenTheirMenus() {
        // A player with no invites sees zero counts and the first milestone at 1, and neither the
        // settings comparator nor the invited-list head is shown.
        String out = run("join Ann 10.0.1.1", "Ann: /referrals menu");
        assertHas(out, "Ann [inventory] Referrals",
                "[slot 4] PLAYER_HEAD x1 \"Ann\" | Invites: 0 | Invited by: nobody | Next milestone at: 1",
                "[slot 12] CHEST_MINECART x1 \"Collect rewards\" | Rewards waiting: 0",
                "[slot 19] CHEST x1 \"1 Invite\" | Invites: 0/1 | 1 more to go.", "[slot 49] ARROW x1 \"Close\"");
        assertHasNot(out, "COMPARATOR");
        assertHasNot(out, "Players you invited");
        assertEquals(false, glows("Ann", 12));
        // The invited player gets bypass so the five-minute playtime rule does not refuse the
        // referral, and the inviter is made op so the settings button appears.
        out = run("join Ben 10.0.1.2", "perm Ben flarereferrals.bypass true", "Ben: /referrals Ann", "op Ann", "Ann: /referrals menu");
        // Two rewards now wait, the inviter reward and the 1-invite milestone, and the next
        // milestone moves on to 5.
        assertHas(out, "| Invites: 1 | Invited by: nobody | Next milestone at: 5", "Rewards waiting: 2",
                "[slot 46] PLAYER_HEAD x1 \"Players you invited\" | Invited: 1", "[slot 52] COMPARATOR x1 \"Settings\"");
        assertEquals(true, glows("Ann", 12));
        String[][] buttons = {{"10", "Referral rewards"}, {"12", "Collect rewards"}, {"14", "Top inviters"},
                {"46", "Invited players"}, {"52", "Referral settings"}};
        // Each button is clicked in a freshly opened main menu, and one tick runs before the
        // check, because the target menu is read only after that tick.
        for (String[] button : buttons) {
            assertHas(run("Ann: /referrals menu", "click Ann " + button[0] + " left", "tick 1"), "Ann [inventory] " + button[1]);
        }
        // The close button needs no tick: the closed view is reported within the same run.
        assertHas(run("Ann: /referrals menu", "click Ann 49 left"), "Ann [inventory closed] Referrals");
    }

    @Test
    void menuListenerCancelsClicksAndForgetsClosedMenus() {
        // The two diamonds sit in the player's own inventory, so the later look proves that
        // nothing moved and no menu item leaked into it.
        run("join Quin", "give Quin DIAMOND 2", "Quin: /referrals menu");
        Player quin = Bukkit.getPlayerExact("Quin");
        assertNotNull(Menu.openFor(quin));
        // neither the menu's items nor the player's own move while a menu is open
        run("click Quin 4 left", "click Quin 4 shift-left", "click Quin 81 left", "click Quin 81 shift-left");
        // The cursor stays empty because none of the four clicks, plain or shift, was allowed to
        // pick up a stack.
        assertEquals(true, quin.getItemOnCursor().getType().isAir());
        assertEquals(true, drag(quin).isCancelled());
        // a button still does its job, with a click sound
        assertHas(run("click Quin 14 left", "tick 1"), "Quin [sound] ui.button.click");
        // Closing must leave the player's own items in place and remove the menu from the
        // open-menu record.
        String out = run("close Quin", "look Quin");
        assertHas(out, "Quin   [slot 0] DIAMOND x2");
        assertHasNot(out, "PLAYER_HEAD");
        assertNull(Menu.openFor(quin));
        // the layout editor lets drags through
        run("op Quin", "Quin: /referrals layout main");
        assertEquals(false, drag(quin).isCancelled());
    }

    @Test
    void milestoneEntriesClaimPreviewOrEdit() {
        // The admin add gives one invite without a referral, so the 1-invite milestone is ready
        // and the 5-invite one is four short (5 − 1 = 4).
        String out = run("join Cat", "referrals admin add Cat 1", "Cat: /referrals menu");
        assertHas(out, "[slot 19] CHEST x1 \"1 Invite\" | Invites: 1/1 | Ready to claim! | Click to claim",
                "[slot 20] CHEST x1 \"5 Invites\" | Invites: 1/5 | 4 more to go. | Click to see the rewards");
        // A left-click on a ready milestone claims it at once and marks its entry as claimed.
        assertHas(run("click Cat 19 left", "look Cat"), "Cat: Referrals » You invited your first player!",
                "[slot 19] CHEST x1 \"1 Invite\" | Invites: 1/1 | Claimed");
        // For a non-op, shift-left on a milestone opens the read-only preview ("Rewards:"); the
        // same click by an op opens the editor ("Reward:").
        assertHas(run("click Cat 20 shift-left", "tick 1"), "Cat [inventory] Rewards: 5 Invites", "[slot 10] DIAMOND x5");
        assertHas(run("op Cat", "Cat: /referrals menu", "click Cat 20 shift-left", "tick 1"), "Cat [inventory] Reward: 5 Invites");
    }

    @Test
    void whoInvitedWaitsIsClosedOrAsksInChat() {
        // Without bypass a new player still has five minutes of playtime to go, so the button only
        // explains the wait and a click asks for no name.
        assertHas(run("join Dot 10.0.2.1", "Dot: /referrals menu"),
                "[slot 16] NAME_TAG x1 \"Who invited you?\" | Play 5 more minutes | to enter who invited you.");
        assertHasNot(run("click Dot 16 left"), "Type the name");
        // Once bypass is given, the click asks in chat, and the next chat line is taken as the
        // inviter's name and applied a tick later.
        String out = run("join Eli 10.0.2.2", "perm Dot flarereferrals.bypass true", "Dot: /referrals menu", "click Dot 16 left");
        assertHas(out, "Dot: Type the name of the player who invited you.");
        assertHas(run("Dot: Eli", "tick 1"), "Dot: Referrals » You were invited by Eli.");
        assertHas(run("Dot: /referrals menu"), "[slot 16] NAME_TAG x1 \"Invited by Eli\"");
        // With the use permission denied, the button tells the player that entering an inviter is
        // no longer possible.
        assertHas(run("join Fay", "perm Fay flarereferrals.use false", "Fay: /referrals menu"),
                "[slot 16] NAME_TAG x1 \"Who invited you?\" | You can no longer enter who invited you.");
    }

    @Test
    void rewardsMenuTogglesForAdminsAndPreviewsForPlayers() throws IOException {
        // For an op, a right-click on slot 11 toggles the inviter reward set, and the change is
        // written straight to rewards.yml.
        run("join Gil", "op Gil", "Gil: /referrals rewards", "click Gil 11 right");
        assertHas(read("rewards.yml"), "inviter:\n    enabled: false");
        assertHas(run("join Hap", "Hap: /referrals rewards"), "\"For the inviter\" | Status: off", "| Click to see the rewards");
        run("click Gil 11 right");
        assertHas(read("rewards.yml"), "inviter:\n    enabled: true");
        // A left-click opens the editor for the op, while for the non-op it opens the preview with
        // the diamonds and the 3-level currency.
        assertHas(run("click Gil 11 left", "tick 1"), "Gil [inventory] Reward: Inviter reward");
        assertHas(run("click Hap 11 left", "tick 1"), "Hap [inventory] Rewards: Inviter reward", "[slot 10] DIAMOND x2",
                "[slot 11] EXPERIENCE_BOTTLE x1 \"3 levels\" | Currency");
        // Slot 49 of the preview goes back to the rewards menu; slot 13 leads to the main menu for
        // a player but to the milestone list for an admin.
        assertHas(run("click Hap 49 left", "tick 1"), "Hap [inventory] Referral rewards");
        assertHas(run("click Hap 13 left", "tick 1"), "Hap [inventory] Referrals");
        assertHas(run("Gil: /referrals rewards", "click Gil 13 left", "tick 1"), "Gil [inventory] Milestones");
    }

    @Test
    void collectMenuPagesCollectsAndPreviews() throws IOException {
        // Limiting the collect grid to slot 19 shows one reward per page, so two waiting rewards
        // need a next-page button; the reload applies the edited file.
        edit("menus/collect.yml", "slots: 19-25,28-34", "slots: '19'");
        // The referral happens during a 2x event that is stopped afterwards, and the inviter
        // reward keeps its event bonus mark.
        run("referrals reload", "referrals event start 2 1h", "join Ivo 10.0.3.1", "join Jan 10.0.3.2",
                "perm Jan flarereferrals.bypass true", "Jan: /referrals Ivo", "referrals event stop");
        String out = run("Ivo: /referrals collect");
        assertHas(out, "[slot 19] PLAYER_HEAD x1 \"Inviter reward\"", "| Event bonus: x2", "[slot 51] SPECTRAL_ARROW x1 \"Next page\"",
                "[slot 49] HOPPER x1 \"Collect all\" | Collect the 2 rewards ready here.");
        assertEquals(true, glows("Ivo", 19));
        assertHas(run("click Ivo 51 left", "look Ivo"), "[slot 19] CHEST x1 \"1 Invite\"", "[slot 47] SPECTRAL_ARROW x1 \"Previous page\"");
        assertHas(run("click Ivo 19 right", "tick 1"), "Ivo [inventory] Rewards: 1 Invite");
        // Reopening starts on the first page, so this left-click takes the doubled inviter reward:
        // its 3 levels times the x2 bonus give +6.
        assertHas(run("Ivo: /referrals collect", "click Ivo 19 left"), "Ivo [exp] +6 levels");
        // Collect all then takes the only reward left, the 1-invite milestone.
        assertHas(run("Ivo: /referrals collect", "click Ivo 49 left"), "Ivo: Referrals » You invited your first player!");
        assertHas(run("Ivo: /referrals collect"), "[slot 19] BARRIER x1 \"Nothing to collect\"");
    }

    @Test
    void invitedListShowsEachInvitedPlayerWithPages() throws IOException {
        // One slot per page means the two invited players fill two pages, shown as Page 1/2.
        edit("menus/invited.yml", "slots: 19-25,28-34", "slots: '19'");
        // The later referral is listed as #1, and its player quits so the entry shows as offline.
        run("referrals reload", "join Kai 10.0.4.1", "op Kai", "join Lee 10.0.4.2", "join Mo 10.0.4.3",
                "perm Lee flarereferrals.bypass true", "perm Mo flarereferrals.bypass true", "Lee: /referrals Kai", "Mo: /referrals Kai",
                "quit Mo");
        String out = run("Kai: /referrals invited");
        assertHas(out, "[slot 4] PLAYER_HEAD x1 \"Kai\" | Invited: 2 | Verified: 2 Pending: 0",
                "[slot 19] PLAYER_HEAD x1 \"#1 Mo\" | Invited on: ", "| Status: Verified | Offline", "[slot 50] ARROW x1 \"Next page\" | Page 1/2");
        // An offline player's head does not glow, while the online player on page 2 does.
        assertEquals(false, glows("Kai", 19));
        assertHas(run("click Kai 50 left", "look Kai"), "[slot 19] PLAYER_HEAD x1 \"#2 Lee\"", "| Online", "\"Previous page\"");
        assertEquals(true, glows("Kai", 19));
    }

    @Test
    void topMenuLoadsOfflineLuckPermsUsersThenRefreshes() throws Exception {
        // Appends the LuckPerms primary group to each top entry's name.
        edit("menus/top.yml", "&f%player%'", "&f%player% [%luckperms_primary_group_name%]'");
        run("referrals reload", "join Ola 10.0.5.1", "join Pat 10.0.5.2", "perm Pat flarereferrals.bypass true",
                "Pat: /referrals Ola", "quit Ola");
        String out = run("Pat: /referrals menu", "click Pat 14 left", "tick 1");
        // The offline player's group is still empty on the first render, because its LuckPerms
        // user is not loaded yet.
        assertHas(out, "Pat [inventory] Top inviters", " Ola []\" | Invites: 1");
        // Waits in real time for that user to load; the following tick and look then show the
        // refreshed name with its group.
        Thread.sleep(300);
        assertHas(run("tick 1", "look Pat"), " Ola [default]\" | Invites: 1");
    }
}
