package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 72, 73 and 75-78: join, the timed tasks and a reload with players online (the menu listener, job 74, is in
 * PlayerMenusTest). Each test ends with nobody online and no invites.
 */
class TasksTest extends ServerTest {

    private static String startup;
    private static String afterCheck;

    @BeforeAll
    static void setUp() throws IOException {
        start("currencies:\n  points:\n    enabled: true\n    type: COMMAND\n    command: 'nosuch give %player% %amount%'\n", "PlaceholderAPI");
        startup = output();
        server.console("tick 40");
        afterCheck = output();
    }

    @Test
    void currencyCheckAfterTwoSeconds() {
        assertHasNot(startup, "Currency 'points'");
        assertHas(afterCheck, "[WARNING] [FlareReferrals] Currency 'points' is not available: the command /nosuch does not exist");
    }

    @Test
    void join() throws IOException {
        // with no invites on this server the top (job 13) is empty
        assertHas(run("join Ben 10.8.0.2", "Ben: /referrals top", "wait 1", "tick 1", "quit Ben", "wait 0.5"),
                "Ben: Nobody has invited anyone yet.");
        assertTrue(read("data.yml").matches("(?s).*name: Ben\n.*?ip: [0-9a-f]{64}\n\\s*first-seen: \\d+.*"), read("data.yml"));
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
        String out = run("join Rae 10.8.0.5", "referrals admin add Rae 1", "referrals admin set Rae 0", "reload");
        assertHas(out, "Enabling FlareReferrals", "Rae: Referrals » You have 1 reward(s) to collect");
        run("quit Rae");
    }
}
