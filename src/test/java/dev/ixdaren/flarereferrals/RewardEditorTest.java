/*
 * Works the admin reward editors through clicks and chat answers, then checks both what the menus
 * show and what ends up in rewards.yml, which rewards() rereads from disk each time it is called.
 * The server starts with SQL storage under the table prefix re_, network mode on with the server
 * name lobby, and two currencies: a command currency whose command is not installed, and an
 * experience-levels currency. Each script runs a tick after a chat answer before reading the
 * result. Tests build on the same rewards file, so milestone keys changed in one are visible to
 * the next.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reward set editor and its item, currency, line-list and screen display editors (jobs 54-59), in network mode
 * on the MariaDB server of .ci/test (127.0.0.1:3310), so that the network buttons show.
 */
class RewardEditorTest extends ServerTest {

    /**
     * A hex texture hash typed in as head input; the tests expect it at the end of the saved skin
     * URL.
     */
    private static final String HASH = "5f7e7d3f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708192a3b4c5d";

    @BeforeAll
    static void setUp() throws Exception {
        // Drops the re_ tables first so rows left by an earlier run cannot change what the menus
        // show.
        dropTables("re_");
        start(mysql("re_") + "network:\n  enabled: true\n  server-name: lobby\ncurrencies:\n"
                + "  points:\n    type: COMMAND\n    command: 'eco give %player% %amount%'\n    name: Points\n    display: '%amount% points'\n"
                + "  levels:\n    type: EXP_LEVELS\n    name: Levels\n    display: '%amount% levels'\n");
    }

    private static YamlConfiguration rewards() {
        return YamlConfiguration.loadConfiguration(file("rewards.yml"));
    }

    @Test
    void rewardSetEditorTogglesCyclesDeliveryTakesServersAndPreviews() {
        // Opens the network panel, enters the inviter reward editor, cycles its delivery from
        // default to menu, turns it off, and types a server list mixing commas and spaces.
        String out = run("join Oz", "op Oz", "Oz: /referrals settings", "click Oz 41", "look Oz", "click Oz 30", "tick 1", "click Oz 11", "tick 1",
                "click Oz 4", "click Oz 30", "look Oz", "click Oz 32", "Oz: lobby, survival skyblock", "tick 1");
        assertHas(out, "\"Network mode\" | Storage: mysql | Network server: lobby | Rewards on this server: off",
                "Oz [inventory] Reward: Inviter reward", "\"Delivery: default (menu)\"", "\"Delivery: menu\"",
                "\"Inviter reward\" | Inviter reward: off", "[suggest: all]", "\"Servers: lobby, survival, skyblock\"");
        out = run("click Oz 30", "look Oz", "click Oz 36", "tick 1", "click Oz 49", "tick 1", "click Oz 40", "tick 1");
        assertHas(out, "\"Delivery: auto\"", "Oz [inventory] Rewards: Inviter reward", "Oz [inventory] Referral rewards");
        YamlConfiguration rewards = rewards();
        // The saved inviter set is off, uses auto delivery, and has the typed list split into
        // three server names.
        assertEquals("false auto [lobby, survival, skyblock]", rewards.getBoolean("referral.inviter.enabled") + " "
                + rewards.getString("referral.inviter.delivery") + " " + rewards.getStringList("referral.inviter.servers"));
    }

    @Test
    void milestoneOptionsRepeatAmountNameIconAndDelete() {
        // The icon button refuses an empty hand, moving milestone 5 to 10 is refused because 10
        // exists, 6 is accepted, the name's colour tag is dropped from the title, and a bad head
        // name is reported.
        String out = run("join Pia", "op Pia", "Pia: /referrals milestone 5", "click Pia 10", "click Pia 16", "give Pia DIAMOND_BLOCK",
                "click Pia 16", "click Pia 11", "Pia: 10", "tick 1", "click Pia 11", "Pia: 6", "tick 1", "click Pia 15",
                "Pia: <red>Six", "tick 1", "click Pia 16 right", "Pia: nonsense!!", "tick 1", "look Pia");
        assertHas(out, "Hold an item in your hand first.", "A milestone for 10 invites already exists.", "No head found for nonsense!!",
                "Pia [inventory] Reward: Six", "\"Repeat: on\" | On: given again every 6 invites.", "[slot 16] DIAMOND_BLOCK x1 \"Icon\"");
        run("click Pia 16 right", "Pia: " + HASH, "tick 1");
        // The icon is stored as a serialized ItemStack whose skull profile carries a skin URL
        // built from the hash.
        SkullMeta icon = (SkullMeta) ((ItemStack) rewards().get("milestones.6.icon")).getItemMeta();
        assertEquals("http://textures.minecraft.net/texture/" + HASH, icon.getOwnerProfile().getTextures().getSkin().toString());
        // Slot 44 asks for confirmation and slot 11 confirms, so only milestones 1 and 10 remain.
        out = run("click Pia 44", "tick 1", "click Pia 11", "tick 1");
        assertHas(out, "\"Delete milestone 6?\"", "Milestone 6 deleted.", "Pia [inventory] Milestones");
        assertEquals("[1, 10]", rewards().getConfigurationSection("milestones").getKeys(false).toString());
    }

    @Test
    void itemsEditorSavesToRewardsYmlAndHandsTheStacksBack() {
        // Raw slot 81 is the player's first hotbar slot: one click lifts the diamonds and the
        // click on slot 1 places them, while the gold goes in by shift-click; slot 49 saves and
        // goes back.
        String out = run("join Quin", "op Quin", "Quin: /referrals milestone 10", "click Quin 20", "tick 1", "give Quin DIAMOND 3",
                "click Quin 81", "click Quin 1", "give Quin GOLD_INGOT 7", "click Quin 81 shift-left", "click Quin 49", "tick 1");
        assertHas(out, "Quin: Referrals » Saved 3 items.", "Quin [inventory] Reward: 10 Invites");
        assertEquals("[DIAMOND_BLOCK:1, DIAMOND:3, GOLD_INGOT:7]", rewards().getList("milestones.10.items").toString());
        // Closing saves the head as a fourth item and gives the player's own diamonds and gold
        // back.
        out = run("click Quin 20", "tick 1", "click Quin 47", "Quin: " + HASH, "tick 1", "close Quin", "look Quin");
        assertHas(out, "Head added.", "Saved 4 items.", "Quin   [slot 0] DIAMOND x3", "Quin   [slot 1] GOLD_INGOT x7");
        assertEquals(4, rewards().getList("milestones.10.items").size());
        // a head added to a full storage (45) is kept beyond the shown slots
        List<String> lines = new ArrayList<>(List.of("Quin: /referrals milestone 10", "click Quin 20", "tick 1"));
        for (int i = 0; i < 41; i++) lines.addAll(List.of("give Quin STONE", "click Quin 81 shift-left"));
        lines.addAll(List.of("click Quin 47", "Quin: " + HASH, "tick 1", "close Quin"));
        // 41 stones plus the 4 saved items fill the 45 shown slots; the message counts those 45,
        // while the saved list also holds the extra head, giving 46.
        assertHas(run(lines.toArray(new String[0])), "Head added.", "Saved 45 items.");
        assertEquals(46, rewards().getList("milestones.10.items").size());
    }

    @Test
    void currencyEditorTakesCommaOrDotAndRemoves() {
        // The command currency is marked as not available because /eco is not a known command, and
        // the comma in "2,5" is read as a decimal point.
        String out = run("join Rex", "op Rex", "Rex: /referrals milestone 1", "click Rex 21", "tick 1", "click Rex 10", "Rex: 2,5",
                "tick 1");
        assertHas(out, "\"Points\" | Amount: 0 points | Type: COMMAND (points) |  | Left-click to set the amount | Right-click to remove"
                + " | Not available: the command /eco does not exist (is its plugin installed?)", "Type the amount of Levels (0 = remove).");
        assertEquals(2.5, rewards().getDouble("milestones.1.currencies.levels"));
        // Right-clicking slot 10 removes the levels currency, so the points entry is then clicked
        // on slot 9 and set to 4.5.
        run("click Rex 10 right", "click Rex 9", "Rex: 4.5", "tick 1");
        assertEquals("{points=4.5}", rewards().getConfigurationSection("milestones.1.currencies").getValues(false).toString());
        // An amount of 0 removes the currency, leaving an empty section.
        run("click Rex 9", "Rex: 0", "tick 1");
        assertEquals("{}", rewards().getConfigurationSection("milestones.1.currencies").getValues(false).toString());
    }

    @Test
    void lineListEditorAddsEditsMovesDeletesClearsAndIsFull() {
        // Shift-left on slot 10 moves "say two" up to slot 9, and the edit on slot 9 then replaces
        // it with "say one", which gives the saved order.
        run("join Sam", "op Sam", "Sam: /referrals milestone 1", "click Sam 22", "tick 1", "click Sam 4", "Sam: give %player% diamond 1",
                "tick 1", "click Sam 4", "Sam: say two", "tick 1", "click Sam 10 shift-left", "click Sam 9", "Sam: say one", "tick 1");
        assertEquals("[say one, give %player% diamond 1]", rewards().getStringList("milestones.1.commands").toString());
        // Right-clicking slot 10 deletes the give line, and shift-left on slot 8 then clears the
        // whole list.
        String out = run("click Sam 10 right", "click Sam 8", "look Sam");
        assertHas(out, "[slot 9] COMMAND_BLOCK x1 \"/say one\"");
        assertHasNot(out, "diamond");
        run("click Sam 8 shift-left");
        assertEquals("[]", rewards().getStringList("milestones.1.commands").toString());
        // Slot 49 goes back to the milestone editor and slot 24 opens the broadcast list; 36 added
        // lines fill it, so the 37th add is refused.
        List<String> lines = new ArrayList<>(List.of("click Sam 49", "tick 1", "click Sam 24", "tick 1"));
        for (int i = 0; i < 36; i++) lines.addAll(List.of("click Sam 4", "Sam: line " + i, "tick 1"));
        lines.add("click Sam 4");
        assertHas(run(lines.toArray(new String[0])), "[suggest: {prefix}]", "Sam: Referrals » The list is full (36 lines).");
        assertEquals(36, rewards().getStringList("milestones.1.broadcast").size());
    }

    @Test
    void displayEditorSetsEveryPartAndTestsIt() {
        // With nothing set, the test button on slot 16 only reports that nothing will show.
        String out = run("join Tia", "op Tia", "Tia: /referrals milestone 1", "click Tia 31", "tick 1", "click Tia 16");
        assertHas(out, "Tia: Referrals » Nothing is set to show yet.");
        // "0,5 2 1" is read as seconds and stored in ticks (10, 40, 20), "1 2" is refused for
        // giving only two numbers, and slots 29 to 31 change the boss bar's colour, style and
        // length.
        out = run("Tia: /referrals milestone 1", "click Tia 31", "tick 1", "click Tia 10", "Tia: <gold>Hi %player%", "tick 1",
                "click Tia 11", "Tia: {prefix}%invites% invites", "tick 1", "click Tia 12", "Tia: 0,5 2 1", "tick 1", "click Tia 12",
                "Tia: 1 2", "tick 1", "click Tia 14", "Tia: Bar", "tick 1", "click Tia 28", "Tia: Boss %player%", "tick 1",
                "click Tia 29", "click Tia 30", "click Tia 31 shift-left", "click Tia 31", "click Tia 16");
        assertHas(out, "Not a valid number: 1 2", "Tia [title] Hi Tia | Referrals » 3 invites", "Tia [actionbar] Bar",
                "Tia [bossbar] Boss Tia (100%)");
        // 220 ticks are 11 seconds, the saved boss bar length, after which the bar is removed.
        assertHas(run("tick 220"), "Tia [bossbar] removed");
        // Right-clicking slot 14 clears the action bar text, so it is saved as an empty string.
        run("Tia: /referrals milestone 1", "click Tia 31", "tick 1", "click Tia 14 right");
        YamlConfiguration rewards = rewards();
        assertEquals("10 40 20 '' BLUE NOTCHED_6 11", String.join(" ", rewards.getString("milestones.1.display.title.fade-in"),
                rewards.getString("milestones.1.display.title.stay"), rewards.getString("milestones.1.display.title.fade-out"),
                "'" + rewards.getString("milestones.1.display.actionbar") + "'", rewards.getString("milestones.1.display.bossbar.color"),
                rewards.getString("milestones.1.display.bossbar.style"), rewards.getString("milestones.1.display.bossbar.seconds")));
    }
}
