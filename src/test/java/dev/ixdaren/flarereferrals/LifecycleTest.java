package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.StandInServer;

/** Start of a renamed install beside the old jar, reload, the referral log, statistics, permissions, stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest extends ServerTest {

    /** The old plug-in's jar: only its plugin.yml, the class comes from the test class path. */
    public static class OldPlugin extends JavaPlugin {
    }

    /**
     * Output from the start through the first 100 ticks. Several tests assert on it, so it is
     * captured once, before any test sends commands.
     */
    private static String started;

    @BeforeAll
    static void startRenamedInstall() throws IOException {
        // A fresh temporary directory for each run, so files from an earlier run cannot affect the
        // first start.
        folder = Files.createTempDirectory("flarereferrals").toFile();
        // The data folder under the old name. The first start should copy it into the plug-in's
        // own folder and leave this one in place.
        File old = new File(folder, "plugins/FlaresRewards");
        old.mkdirs();
        // Update check and auto-install are off. Statistics are on so that sendsStatistics finds
        // [stats] lines, and events are on.
        write(new File(old, "config.yml"), "update-check: false\nstats: true\nauto-install:\n  enabled: false\n"
                + "events:\n  enabled: true\n");
        // One known player with 2 invites, so reading her info proves the copied data was loaded.
        write(new File(old, "data.yml"), "data-version: 2\nnext-reward-id: 1\nplayers:\n"
                + "  6f0b6a2e-0000-3000-8000-000000000001:\n    name: Dana\n    invites: 2\n    first-seen: 1700000000000\n");
        // A jar that holds only a plugin.yml named FlaresRewards. Its main class is OldPlugin,
        // found on the test class path. Having both jars installed is what triggers the SEVERE
        // warning about the old jar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "plugins/FlaresRewards.jar")))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write(("name: FlaresRewards\nversion: 2.0\nmain: " + OldPlugin.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // PlaceholderAPI and Vault are started too, to match the hook line in the banner check.
        server = StandInServer.start(folder, "PlaceholderAPI", "Vault", "FlareReferrals");
        server.console("tick 100"); // the statistics are read 100 ticks after the start
        started = output();
    }

    @Test
    void copiesTheOldFolderAndWarnsAboutTheOldJar() {
        assertHas(started, "[INFO] [FlareReferrals] Copied your settings and data from plugins/FlaresRewards (old name)",
                "[SEVERE] [FlareReferrals] The old FlaresRewards jar is also installed");
        assertTrue(new File(folder, "plugins/FlaresRewards/data.yml").isFile(), "the old folder is kept");
        // The old plug-in is still enabled; the warning alone does not turn it off.
        assertTrue(Bukkit.getPluginManager().isPluginEnabled("FlaresRewards"));
        // The 2 invites come from the old data.yml, so the data was copied and then read.
        assertHas(run("referrals info Dana"), "Invites: 2");
    }

    @Test
    void enablesWithDefaultFilesAndBanner() {
        for (String path : new String[] {"rewards.yml", "lang/en.yml", "menus/main.yml", "menus/rewards.yml", "menus/top.yml",
                "menus/preview.yml", "menus/collect.yml", "menus/invited.yml", "menus/admin.yml", "data.yml"}) {
            assertTrue(file(path).isFile(), path);
        }
        // "Players: 1" is Dana from the copied data.
        assertHas(started, "Milestones: 3 | Currencies: 3 | Players: 1", "Storage: yaml",
                "PlaceholderAPI: hooked | Vault: found", "Enabled in ");
    }

    @Test
    void sendsStatistics() {
        assertHas(started, "[stats] milestone_mode=Collect in menu", "[stats] milestones=3", "[stats] storage=yaml",
                "[stats] network=Single server", "[stats] invited_list=Off");
    }

    @Test
    void reloadsFiles() throws IOException {
        // Turns off the inviter reward and sets auto delivery. After the reload, Erin (named by
        // Finn) must get no exp.
        edit("rewards.yml", "  inviter:\n    enabled: true\n", "  inviter:\n    enabled: false\n    delivery: auto\n");
        assertHasNot(run("referrals reload", "join Erin 5.5.5.5", "join Finn 6.6.6.6", "Finn: /referrals Erin"), "Erin [exp]");
        // The inviter reward goes back on. The next reload should catch up Erin's missed reward,
        // which is the "+3 levels" line.
        edit("rewards.yml", "enabled: false\n    delivery: auto", "enabled: true\n    delivery: auto");
        // A storage change is not applied at reload; the reload reports that a restart is needed
        // instead.
        edit("config.yml", "type: yaml", "type: sqlite");
        edit("lang/en.yml", "<green>Reloaded.", "<green>Reloaded again.");
        // Gives the top menu an open command, so typing /topboard opens it with the renamed title.
        edit("menus/top.yml", "open-commands: []", "open-commands: [topboard]");
        edit("menus/top.yml", "Top inviters</gradient>", "Best inviters</gradient>");
        edit("menus/admin.yml", "'<red>Close'", "'<red>Shut'");
        write(file("menus/invited.yml"), "enabled: true\n\trows: 6\n");
        String out = run("referrals reload", "join Gus 5.5.5.6", "Gus: /topboard");
        assertHas(out, "Erin [exp] +3 levels", "Reloaded again.", "Storage or network changes need a restart.",
                "Error in menus/invited.yml at line 2, column 1: a TAB is used", "Gus [inventory] Best inviters", "ARROW x1 \"Shut\"");
        // milestone 5 moved to 2 in the menu and switched off: switched on in the file, it catches up too
        run("join Kai 5.5.6.1", "op Kai", "Kai: /referrals milestone 5", "click Kai 11", "Kai: 2", "tick 1", "click Kai 30",
                "click Kai 30", "click Kai 4", "close Kai", "join Lev 5.5.6.2", "Lev: /referrals Kai", "join Max 5.5.6.3", "Max: /referrals Kai");
        // The CHEST icon picks out the milestone switched off in the menu. Kai has 2 invites (Lev
        // and Max), so switching it back on in the file makes the reload grant the milestone at 2.
        edit("rewards.yml", "icon: CHEST\n    enabled: false", "icon: CHEST\n    enabled: true");
        assertHas(run("referrals reload"), "Kai: Referrals » You reached 2 invites!");
    }

    @Test
    void writesTheReferralLog() throws IOException {
        // The wait line pauses before the file is read, so the entry has time to reach the log.
        run("join Hana 7.7.7.7", "join Ivy 8.8.8.8", "Ivy: /referrals Hana", "wait 0.5");
        assertHas(read("logs/referrals.log"), "REFERRAL Hana invited Ivy");
        // With referral logging off, Jon's referral after the reload must not appear in the log.
        edit("config.yml", "  referrals: true", "  referrals: false");
        run("referrals reload", "join Jon 9.9.9.9", "Jon: /referrals Hana", "wait 0.5");
        // Logging is switched back on and reloaded because the stop test expects "REFERRAL Max
        // invited Ned" in the log.
        edit("config.yml", "  referrals: false", "  referrals: true");
        run("referrals reload");
        assertHasNot(read("logs/referrals.log"), "invited Jon");
    }

    @Test
    void checksPermissions() {
        // Top works with no grant and settings is refused. The old-name permission
        // flaresrewards.admin then opens the settings menu.
        String out = run("join Kim 10.0.0.1", "Kim: /referrals top", "Kim: /referrals settings",
                "perm Kim flaresrewards.admin true", "Kim: /referrals settings");
        assertHas(out, "Kim: Top inviters", "Kim: Referrals » You do not have permission.", "Kim [inventory] Referral settings");
        // Denying the new top permission hides the sub-command entirely ("Unknown command"), and
        // the old-name one brings it back. An explicit false on flarereferrals.admin refuses
        // settings even to an op.
        out = run("join Lee 10.0.0.2", "perm Lee flarereferrals.top false", "Lee: /referrals top",
                "perm Lee flaresrewards.top true", "Lee: /referrals top", "op Lee", "perm Lee flarereferrals.admin false",
                "Lee: /referrals settings");
        assertHas(out, "Lee: Referrals » Unknown command.", "Lee: Top inviters", "Lee: Referrals » You do not have permission.");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopsCleanlyThenRefusesAnOldServer() throws IOException {
        // Leaves open boss bars from the x2 event and an open settings inventory for Max, so the
        // stop must remove all three.
        run("join Max 10.0.0.3", "join Ned 10.0.0.4", "op Max", "Ned: /referrals Max", "referrals event start 2 1h",
                "Max: /referrals settings");
        // Clears the output so that only the stop's output is checked.
        server.clearOutput();
        server.console("stop");
        String out = output();
        assertHas(out, "Max [bossbar] removed", "Ned [bossbar] removed", "Max [inventory closed] Referral settings");
        // Ned joined only in this test, so his name in data.yml shows the data was saved at stop.
        assertHas(read("data.yml"), "name: Ned");
        assertHas(read("logs/referrals.log"), "REFERRAL Max invited Ned", "EVENT CONSOLE started x2");

        System.setProperty("standin.version", "1.16.4-R0.1-SNAPSHOT");
        server = StandInServer.start(folder, "FlareReferrals");
        out = output();
        assertHas(out, "[SEVERE] [FlareReferrals] FlareReferrals needs Minecraft 1.16.5 or newer, this server is 1.16.4: the plugin is turned off.");
        assertFalse(Bukkit.getPluginManager().isPluginEnabled("FlareReferrals"));
        assertHasNot(out, "Exception");
        // 1.16.5 is enough; a version that does not start with a number is trusted; a second start rewrites no file
        String[] shipped = {"config.yml", "rewards.yml", "lang/en.yml", "menus/main.yml", "menus/admin.yml"};
        String[] before = new String[shipped.length];
        // Snapshot of the shipped files, compared after each later start.
        for (int i = 0; i < shipped.length; i++) before[i] = read(shipped[i]);
        for (String version : new String[] {"1.16.5-R0.1-SNAPSHOT", "git-Paper-196"}) {
            // The previous start is still running and must be stopped before the next one.
            server.stop();
            System.setProperty("standin.version", version);
            server = StandInServer.start(folder, "FlareReferrals");
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("FlareReferrals"), version);
            for (int i = 0; i < shipped.length; i++) assertEquals(before[i], read(shipped[i]), shipped[i]);
        }
    }
}
