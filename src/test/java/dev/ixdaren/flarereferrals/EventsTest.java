/*
 * Drives /referrals event on the shared server: argument and permission checks, starting,
 * replacing and stopping an event, what players see while one runs, and how its multiplier sticks
 * to rewards. The setup turns events on with a one-minute reminder, a level-up sound and the
 * action bar. Each test uses its own player names, because all tests share one server. The log,
 * data/event.yml and data.yml are read back after commands, and a restart on the same folder shows
 * the event and its bonus survive.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** Jobs 79-84: /referrals event, the display while an event runs, the bonus on rewards and data/event.yml. */
class EventsTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        // remind-minutes is 1, so the checks that no "more." reminder appears right after a start
        // or reload depend on those runs taking well under a minute.
        start("events:\n  enabled: true\n  remind-minutes: 1\n  show:\n    sound: entity.player.levelup\n    actionbar: true\n");
    }

    @Test
    void statusStartReplaceAndStop() throws Exception {
        // Each refused start shows one rule. A non-op gets no permission. The multiplier must be
        // above 1 and at most 10, so 1, 11 and 1.004 are all refused. A time like soon is
        // rejected, and a start without a time prints the usage.
        String out = run("join Ann 10.0.1.1", "op Boss", "join Boss 10.0.1.2", "Ann: /referrals event",
                "Ann: /referrals event start 2 1h", "Boss: /referrals event start 1 90m", "Boss: /referrals event start 11 90m", "Boss: /referrals event start 1.004 90m",
                "Boss: /referrals event start x1.5 soon", "Boss: /referrals event start 2");
        assertHas(out, "Ann: Referrals » No event is running.", "Ann: Referrals » You do not have permission.",
                "Boss: Referrals » Bad multiplier 1: use more than 1, at most 10.", "Boss: Referrals » Bad multiplier 11:",
                "Boss: Referrals » Bad multiplier 1.004:",
                "Boss: Referrals » Bad time soon:", "Boss: Referrals » Usage: /referrals event start");
        // The words after the time become the reason. A start is announced to online players in
        // chat, by title and by sound, and the status line shows the time left and who started the
        // event.
        out = run("Boss: /referrals event start x1.5 90m Weekend fun", "Ann: /referrals event");
        // The expected texts stop at "1h " because the minutes left depend on how long the run
        // takes.
        assertHas(out, "Ann: Referrals » Referral event! Rewards x1.5 for 1h ", "Ann: Referrals » Reason: Weekend fun",
                "Ann [title] Referral event | Rewards x1.5 for 1h ", "Ann [sound] entity.player.levelup",
                "Boss: Referrals » Event x1.5 started for 1h 30m.", "Ann: Referrals » Event x1.5 - 1h ", "left, started by Boss");
        // the first reminder comes remind-minutes after the start, not with it
        assertHasNot(out, "more.");
        // Starting while an event runs replaces it and reports the old one. The comma in 1,5 is
        // read as 1.5, and 1d12h is shown as 1d 12h. The first stop ends the event for everyone;
        // the second finds nothing to stop.
        out = run("Boss: /referrals event start 1,5 1d12h", "Boss: /referrals event stop", "Boss: /referrals event stop");
        assertHas(out, "Boss: Referrals » The running x1.5 event (1h ", "Boss: Referrals » Event x1.5 started for 1d 12h.",
                "Ann: Referrals » The x1.5 referral event has ended.", "Boss: Referrals » Event stopped.",
                "Boss: Referrals » No event is running.");
        Thread.sleep(300); // the log is written on its own thread
        // The log keeps the duration as given (90m becomes 1h 30m) and the reason in brackets.
        assertHas(read("logs/referrals.log"), "EVENT Boss started x1.5 for 1h 30m (Weekend fun)", "EVENT Boss stopped the event");

        // With events off, players see the subcommand as unknown while staff get a reason. The
        // finally block turns events back on so later tests on the shared server still have them.
        edit("config.yml", "events:\n  enabled: true", "events:\n  enabled: false");
        try {
            out = run("referrals reload", "Ann: /referrals event", "Boss: /referrals event start 2 1h");
            assertHas(out, "Ann: Referrals » Unknown command.", "Boss: Referrals » Events are turned off in config.yml.");
        } finally {
            edit("config.yml", "events:\n  enabled: false", "events:\n  enabled: true");
            run("referrals reload");
        }
    }

    @Test
    void displayWhileRunningThenTheAutomaticEnd() {
        // The event lasts 2 seconds. Dov joins while it runs and is told on joining, tick 60 lets
        // the displays refresh, and wait 4 passes the end, when the boss bar is removed and the
        // end is announced.
        String out = run("join Cat 10.0.2.1", "referrals event start 3 2s", "join Dov 10.0.2.2", "tick 60", "wait 4");
        assertHas(out, "Dov [bossbar] Referral rewards x3 - ", "Cat [actionbar] Referral rewards x3 - ",
                "Dov: Referrals » A referral event is running: rewards x3 for ", "Cat [bossbar] removed",
                "Cat: Referrals » The x3 referral event has ended.");
        // The live boss bar text is matched loosely: one digit of seconds and a percentage from 0
        // to 99, since the exact values depend on timing.
        assertTrue(Pattern.compile("Cat \\[bossbar\\] Referral rewards x3 - \\ds left \\([1-9]?\\d%\\)").matcher(out).find(), out);
    }

    @Test
    void rewardsMadeDuringTheEventKeepTheBonusAcrossARestart() throws IOException {
        // During a x2 event Fox names Eli as inviter. Eli's inviter reward of 2 diamonds, the
        // amount seen after the event at the end, becomes 4 and is marked with the bonus.
        run("join Eli 10.0.3.1", "join Fox 10.0.3.2", "referrals event start 2 10m");
        assertHas(run("Fox: /referrals Eli", "Eli: /referrals collect"), "\"Inviter reward\" | ", "| - 4x diamond |",
                "| Event bonus: x2");
        // The running event is stored on disk as event: 2; in data/event.yml.
        assertHas(read("data/event.yml"), "event: 2;");

        server.stop();
        // A new server on the same folder, so whatever the checks below find must have come from
        // the files.
        server = StandInServer.start(folder, "FlareReferrals");
        // The pending reward keeps its |x2 tag, so it is paid with the multiplier it was made
        // under.
        assertHas(read("data.yml"), "reward: referral:inviter|Eli|Fox|x2\n");
        String out = run("join Gil 10.0.3.3", "Gil: /referrals event", "tick 60");
        // 9m because part of the 10m event has already passed.
        assertHas(out, "Gil: Referrals » Event x2 - 9m ", "Gil: Referrals » A referral event is running: rewards x2 for 9m ");
        // loaded again with Gil online, the event's first reminder still waits remind-minutes
        assertHasNot(run("reload", "tick 20"), "more.");
        // after the end an invite gets no bonus
        out = run("referrals event stop", "join Hal 10.0.3.4", "Hal: /referrals Gil", "Gil: /referrals collect");
        assertHas(out, "\"Inviter reward\" | ", "| - 2x diamond |");
        assertHasNot(out, "Event bonus");
    }
}
