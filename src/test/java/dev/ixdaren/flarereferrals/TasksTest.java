package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.WebServer;

/** Jobs 72-78: join, the menu listener, the timed tasks and a reload with players online. Each test ends with nobody online. */
class TasksTest extends ServerTest {

    private static WebServer feed;
    private static String startup;
    private static String afterCheck;

    @BeforeAll
    static void setUp() throws IOException {
        // the update feed answers from 127.0.0.1: version 9.0.0 is out
        File web = Files.createTempDirectory("feed").toFile();
        File latest = new File(web, "repos/example-owner/FlareReferrals/releases/latest/index.json");
        latest.getParentFile().mkdirs();
        Files.writeString(latest.toPath(), "{\"tag_name\": \"v9.0.0\"}", StandardCharsets.UTF_8);
        feed = WebServer.start(web, 0);
        System.setProperty("flarereferrals.update-feed", feed.address());
        start("update-check: true\ncurrencies:\n  points:\n    enabled: true\n    type: COMMAND\n    command: 'nosuch give %player% %amount%'\n",
                "PlaceholderAPI");
        startup = output();
        server.console("tick 40");
        afterCheck = output();
    }

    @AfterAll
    static void stopFeed() {
        feed.stop();
    }

    private static String output() {
        return lines().stream().collect(Collectors.joining("\n"));
    }

    @Test
    void currencyCheckAfterTwoSeconds() {
        assertHasNot(startup, "Currency 'points'");
        assertHas(afterCheck, "[WARNING] [FlareReferrals] Currency 'points' is not available: the command /nosuch does not exist");
    }

    @Test
    void join() throws IOException {
        String out = run("op Ada", "join Ada 10.8.0.1", "join Ben 10.8.0.2", "tick 80", "wait 1", "tick 1");
        assertHas(out, "Ada: Referrals » FlareReferrals 9.0.0 is out (you run 1.0.0)");
        assertHasNot(out, "Ben: Referrals » FlareReferrals");
        run("quit Ada", "quit Ben", "wait 0.5");
        assertTrue(read("data.yml").matches("(?s).*name: Ben\n.*?ip: [0-9a-f]{64}\n\\s*first-seen: \\d+.*"), read("data.yml"));
    }

    @Test
    void menuClicks() {
        String out = run("join Cat", "Cat: /referrals top", "Cat: /referrals menu", "click Cat 4 shift-left", "click Cat 14", "tick 1");
        assertHas(out, "Cat: Nobody has invited anyone yet.", "Cat [sound] ui.button.click", "Cat [inventory] Top inviters");
        // the head stayed in the menu
        assertHasNot(run("close Cat", "look Cat", "quit Cat"), "PLAYER_HEAD");
    }

    @Test
    void saveEveryFiveMinutes() {
        run("wait 0.5");
        assertTrue(file("data.yml").delete());
        run("tick 6000", "wait 0.5");
        assertTrue(file("data.yml").exists());
    }

    @Test
    void reloadJoinsOnlinePlayersAgain() {
        run("join Rae 10.8.0.5", "referrals admin add Rae 1", "referrals admin set Rae 0");
        PluginManager manager = Bukkit.getPluginManager();
        Plugin plugin = manager.getPlugin("FlareReferrals");
        Bukkit.getScheduler().runTaskLater(manager.getPlugin("PlaceholderAPI"), () -> {
            manager.disablePlugin(plugin);
            manager.enablePlugin(plugin);
        }, 1000L);
        String out = run("tick 1000");
        assertHas(out, "Enabling FlareReferrals", "Rae: Referrals » You have 1 reward(s) to collect");
        run("quit Rae");
    }
}
