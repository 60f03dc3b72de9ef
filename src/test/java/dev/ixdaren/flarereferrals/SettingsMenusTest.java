/*
 * Drives the settings menus the way a player would: an op player opens them with a command, clicks
 * slots and types answers into chat, and each test then checks config.yml or rewards.yml on disk,
 * the printed messages and the inventory titles. All four tests share one server and folder
 * started in setUp, so changes one test makes stay for the others, and each test uses its own
 * player names. A "tick 1" after a click that opens another menu or ends a chat prompt lets the
 * next server tick do that work before the output is read.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings menu, player access, the milestone list and the confirm dialog (jobs 49-53). */
class SettingsMenusTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        // Only the base lines from ServerTest go into config.yml, so every setting starts from the
        // plug-in's defaults.
        start("");
    }

    @Test
    void togglesAndNumbersWriteConfigKeepingItsComments() throws IOException {
        // The plain and right clicks on the number slots step the values; the assertions below pin
        // where these exact clicks must leave them, so changing a step size or a slot breaks this
        // line.
        run("join Ivy", "op Ivy", "Ivy: /referrals settings", "click Ivy 10", "click Ivy 25", "click Ivy 21", "click Ivy 21",
                "click Ivy 21 right", "click Ivy 23", "click Ivy 24 right");
        // The comment line just above the toggled key must survive, so the menu has to edit the
        // file's text in place instead of writing a fresh YAML dump.
        assertHas(read("config.yml"), "  # Players can enter who invited them.\n  enabled: false\n", "min-playtime-minutes: 5\n",
                "max-days-after-first-join: 1\n", "verify-after-minutes: 0\n");
        // events.enabled is read through Bukkit's YAML parser because the test fixes its value but
        // not where it sits in the file.
        assertTrue(YamlConfiguration.loadConfiguration(file("config.yml")).getBoolean("events.enabled"));
        // Shift clicks open a chat prompt instead of stepping: 17 is accepted, while "abc" is
        // refused and the value stays as it was; "look Ivy" prints the menu that is open.
        String out = run("click Ivy 21 shift-left", "Ivy: 17", "tick 1", "click Ivy 24 shift-right", "Ivy: abc", "tick 1", "look Ivy");
        assertHas(out, "Type the minimum playtime in minutes.", "[suggest: 5]", "Not a valid number: abc",
                "\"Playtime needed: 17 min\"", "\"Referrals\" | Players can say who invited them. | Now: off");
        // Both the typed 17 and the unchanged 0 reach the file, so a refused answer must write
        // nothing.
        assertHas(read("config.yml"), "min-playtime-minutes: 17\n", "verify-after-minutes: 0\n");
    }

    @Test
    void buttonsOpenTheOtherMenusReloadAndClose() {
        // The settings menu is opened again before slots 34, 40 and 48 because the previous click
        // replaced it with another menu; slot 49 closes it.
        String out = run("join Jo", "op Jo", "Jo: /referrals settings", "click Jo 30", "tick 1", "click Jo 22", "tick 1",
                "click Jo 31", "tick 1", "Jo: /referrals settings", "click Jo 34", "tick 1", "Jo: /referrals settings",
                "click Jo 40", "tick 1", "Jo: /referrals settings", "click Jo 48", "tick 1", "click Jo 49");
        // Slot 41 shows the storage type, which is yaml here because setUp left the type unset.
        assertHas(out, "Jo [inventory] Referral rewards", "Jo [inventory] Milestones", "Jo [inventory] Menus",
                "Jo [inventory] Top inviters", "Jo: Referrals » Reloaded.", "[slot 41] ENDER_PEARL x1 \"Storage: yaml\"");
        // endsWith makes sure closing the settings menu is the last thing printed.
        assertTrue(out.endsWith("Jo [inventory closed] Referral settings"), out);
    }

    @Test
    void playerAccessTogglesWriteConfigAndTheCommandsFollow() throws IOException {
        // Giving the main menu the extra open command rmenu lets the test check that the
        // menu-access toggle also blocks commands set in menus/main.yml; the reload just after
        // this makes the server read it.
        Files.writeString(file("menus/main.yml").toPath(), read("menus/main.yml").replace("open-commands: []", "open-commands: [rmenu]"),
                StandardCharsets.UTF_8);
        // Before any toggle, the non-op Lou can use both top and rmenu.
        assertHas(run("referrals reload", "join Kit", "join Lou", "op Kit", "Lou: /referrals top", "Lou: /rmenu", "close Lou"),
                "Lou: Top inviters", "Lou [inventory] Referrals");
        // Slot 42 opens player access; the three clicks leave menu and top off and invited on, as
        // the config checks below require.
        run("Kit: /referrals settings", "click Kit 42", "tick 1", "click Kit 11", "click Kit 13", "click Kit 16");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        assertFalse(config.getBoolean("player-access.menu"));
        assertFalse(config.getBoolean("player-access.top"));
        assertTrue(config.getBoolean("player-access.invited"));
        // Lou is now refused top as an unknown command and rmenu opens nothing, while invited
        // still opens; Kit's slot 31 leads back to the settings menu.
        String out = run("Lou: /referrals top", "Lou: /rmenu", "Lou: /referrals invited", "click Kit 31", "tick 1");
        assertHas(out, "Lou: Referrals » Unknown command. Try /referrals help.", "Lou [inventory] Invited players",
                "Kit [inventory] Referral settings");
        assertHasNot(out, "Lou [inventory] Referrals");
    }

    @Test
    void milestoneListTogglesDeletesAfterConfirmAndAdds() throws IOException {
        // milestone 10 given at once, so switching it back on hands out what waited meanwhile
        run("join Max 10.0.3.1", "join Ned 10.0.3.2", "op Max", "Max: /referrals milestone 10", "click Max 30", "click Max 30",
                "click Max 40", "tick 1", "click Max 2 right", "referrals admin add Ned 10");
        // Switching milestone 10 back on must pay Ned at once for the invites he reached while it
        // was off.
        assertHas(run("click Max 2 right"), "Ned: Referrals » You reached 10 invites!");
        // Adding 10 invites also passed milestones 1 and 5, so the dialog reports one reward of
        // each still waiting; slot 15 backs out to the list, and milestone 1 stays.
        String out = run("click Max 0 shift-right", "tick 1", "click Max 15", "tick 1");
        assertHas(out, "[slot 13] PAPER x1 \"Delete milestone 1? 1 rewards of it still wait.\"", "Max [inventory] Milestones");
        // Slot 11 confirms, so milestone 5 is removed, as the rewards.yml check below shows.
        out = run("click Max 1 shift-right", "tick 1", "click Max 11", "tick 1");
        assertHas(out, "[slot 13] PAPER x1 \"Delete milestone 5? 1 rewards of it still wait.\"", "Milestone 5 deleted.");
        // Slot 48 asks for an invite count: 10 is refused because that milestone exists, while 7
        // is created and its reward editor opens at once.
        out = run("click Max 48", "Max: 10", "tick 1", "click Max 48", "Max: 7", "tick 1");
        assertHas(out, "[suggest: 3]", "A milestone for 10 invites already exists.", "Milestone 7 created.",
                "Max [inventory] Reward: 7 Invites");
        YamlConfiguration rewards = YamlConfiguration.loadConfiguration(file("rewards.yml"));
        assertTrue(rewards.getBoolean("milestones.10.enabled") && rewards.isConfigurationSection("milestones.7"));
        assertFalse(rewards.isConfigurationSection("milestones.5"));
    }
}
