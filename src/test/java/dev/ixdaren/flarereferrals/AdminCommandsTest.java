/*
 * Drives a scripted test server through the admin commands and checks the transcript of replies,
 * the open menu, the stored records and the referral log. Each test passes run() script lines that
 * join players, issue console or player commands, grant permissions or advance ticks, then asserts
 * on the text it returns. The server is started once for the whole class, so players and records
 * carry over between tests, and each test uses its own player names to stay independent. The log
 * helper polls because log lines are written on a separate thread.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.ixdaren.flarereferrals.data.PlayerData;

/** The admin gate of settings and reload, and /referrals admin (jobs 25-32); a reward's screen display (issue 5). */
class AdminCommandsTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        // An empty string adds no settings to the config.
        start("");
    }

    /** The referral log, once the line (written on the log thread) is there. */
    private static String log(String line) throws Exception {
        // Checks up to 40 times at 50 ms apart, about two seconds, until the file exists and
        // contains the line; if it never appears, the file is still returned and the caller's
        // assertion fails.
        for (int i = 0; i < 40 && !(file("logs/referrals.log").isFile() && read("logs/referrals.log").contains(line)); i++) {
            Thread.sleep(50);
        }
        return read("logs/referrals.log");
    }

    /** The player's record as the plug-in keeps it. */
    private static PlayerData record(String name) {
        // Goes through the plugin's own data store, so the check sees the stored record and not
        // only the chat output.
        return ((FlareReferrals) Bukkit.getPluginManager().getPlugin("FlareReferrals")).data().byName(name);
    }

    @Test
    void settingsAndReloadNeedAdmin() {
        String out = run("join Ann", "Ann: /referrals settings", "Ann: /referrals reload", "referrals settings");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of times the denial appears; two means both settings and reload were
        // refused.
        assertEquals(2, out.split("Ann: Referrals » You do not have permission.", -1).length - 1, out);
        assertHas(out, "[console] Referrals » Only players can do this.");
        assertHasNot(out, "Reloaded.");
        // With the admin permission granted, the same two commands open the settings inventory and
        // reload.
        assertHas(run("perm Ann flarereferrals.admin true", "Ann: /referrals settings", "Ann: /referrals reload"),
                "Ann [inventory] Referral settings", "Ann: Referrals » Reloaded.");
    }

    @Test
    void usageForEachMissingOrWrongPart() {
        String out = run("join Bo", "referrals admin", "referrals admin foo", "referrals admin reset",
                "referrals admin set Nobody 3", "referrals admin add Bo", "referrals admin add Bo 0", "referrals admin set Bo -1",
                "Bo: /referrals admin set Bo 5");
        // Each bad form gets its own message: 0 and -1 are both rejected as numbers, and a player
        // without permission is refused even for a well-formed command.
        assertHas(out, "Usage: /referrals admin <set|add|remove|reset|resetclaimed> <player> [amount]",
                "Unknown admin action: foo", "Please name a player.", "Usage: /referrals admin reset <player>",
                "Player not found: Nobody", "Please give an amount.", "Not a valid number: 0", "Not a valid number: -1",
                "Bo: Referrals » You do not have permission.");
        // Only a successful change prints "now has", so its absence shows that none of the bad
        // forms changed a count.
        assertHasNot(out, "now has");
    }

    @Test
    void setAddAndRemoveAreAnsweredLoggedAndShownInTheOpenMenu() throws Exception {
        // Opening the menu first lets "look" confirm that the open menu shows each new count.
        run("join Cy", "Cy: /referrals menu");
        assertHas(run("referrals admin set Cy 2", "look Cy"), "Cy now has 2 invites (was 0).", "Invites: 2 |");
        String out = run("referrals admin add Cy 3", "look Cy");
        // add grants the milestones the new count reaches; set did not
        assertHas(out, "Cy now has 5 invites (was 2).", "Cy: Referrals » A reward is waiting for you: 1 Invite.",
                "A reward is waiting for you: 5 Invites.", "Invites: 5 |");
        // Removing 9 from 5 gives 0, not -4; both the reply and the log show the floored value.
        assertHas(run("referrals admin remove Cy 9", "look Cy"), "Cy now has 0 invites (was 5).", "Invites: 0 |");
        // Waits for the remove line; the set and add lines are expected to be in the log already.
        assertHas(log("remove Cy"), "ADMIN CONSOLE: set Cy 2 (invites 0 -> 2)", "ADMIN CONSOLE: add Cy 3 (invites 2 -> 5)",
                "ADMIN CONSOLE: remove Cy 9 (invites 5 -> 0)");
    }

    @Test
    void resetClearsInvitesReferrerAndEveryReward() throws Exception {
        run("join Dee 10.0.1.1", "join Eli 10.0.1.2", "Eli: /referrals Dee", "referrals admin add Eli 1", "Eli: /referrals claim 1");
        assertEquals(2, record("Eli").rewards().size());
        String out = run("referrals admin reset Eli", "Eli: /referrals");
        assertHas(out, "Reset the referral data of Eli.", "Eli: Invites: 0", "Eli: Invited by: nobody");
        // Reset empties the stored reward list, which the chat output alone would not show.
        assertTrue(record("Eli").rewards().isEmpty());
        assertHas(log("reset Eli"), "ADMIN CONSOLE: reset Eli");
    }

    @Test
    void resetClaimedLetsDeliveredMilestonesBeEarnedAgain() throws Exception {
        // After milestone 1 is claimed, adding 4 brings the count to 5, so milestone 5 is waiting
        // but not yet delivered.
        run("join Fox", "referrals admin add Fox 1", "Fox: /referrals claim 1", "referrals admin add Fox 4");
        // Once claimed milestones are cleared, the next add grants milestone 1 again.
        String out = run("referrals admin resetclaimed Fox", "referrals admin add Fox 1");
        assertHas(out, "Reset the claimed milestones of Fox.", "Fox: Referrals » A reward is waiting for you: 1 Invite.");
        // milestone 5 was waiting, not delivered: kept and not granted twice
        assertHasNot(out, "5 Invites");
        assertHas(log("resetclaimed Fox"), "ADMIN CONSOLE: resetclaimed Fox");
    }

    @Test
    void aRewardDisplayShowsTitleActionBarAndBossBar() throws IOException {
        String text = read("rewards.yml");
        // Only text from milestone '10' onward is rewritten, so replaceFirst fills that
        // milestone's first empty title, action bar and boss bar text and leaves earlier blocks
        // untouched.
        int ten = text.indexOf("  '10':");
        String milestone = text.substring(ten).replaceFirst("title: ''", "title: Ten for %player%")
                .replaceFirst("actionbar: ''", "actionbar: <green>%invites% invites").replaceFirst("text: ''", "text: Party");
        Files.writeString(file("rewards.yml").toPath(), text.substring(0, ten) + milestone, StandardCharsets.UTF_8);
        // Reload must come before the claim so the edited display is used.
        String out = run("referrals reload", "join Gus", "referrals admin add Gus 10", "Gus: /referrals claim 10");
        // The placeholders are filled for the claiming player, and the action bar line appears
        // with its colour tag removed.
        assertHas(out, "Gus [title] Ten for Gus", "Gus [actionbar] 10 invites", "Gus [bossbar] Party (100%)");
        // 100 ticks is five seconds at 20 ticks a second; the bar is removed after its seconds
        // times 20 ticks, which must fall within this window.
        assertHas(run("tick 100"), "Gus [bossbar] removed");
    }
}
