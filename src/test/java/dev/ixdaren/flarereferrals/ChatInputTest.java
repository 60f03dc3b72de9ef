package dev.ixdaren.flarereferrals;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 71 (and the quit of job 73): a menu asks in chat, "Who invited you?" of the referral menu. */
class ChatInputTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        start("input:\n  timeout-seconds: 2\n");
        run("join Ada 10.7.0.1");
    }

    /** Opens the referral menu and clicks "Who invited you?". */
    private static String ask(String player) {
        return run(player + ": /referrals menu", "click " + player + " 16");
    }

    @Test
    void answer() {
        run("join Ben 10.7.0.2");
        assertHas(ask("Ben"), "Ben [inventory closed] Referrals", "Ben: Type the name of the player who invited you.",
                "Ben: Type cancel to cancel (2s).");
        // the line is taken, not broadcast, and handed back on the main thread
        String out = run("Ben: Ada", "tick 1");
        assertHas(out, "Ben: Referrals » You were invited by Ada.");
        assertHasNot(out, "<Ben>");
    }

    @Test
    void cancel() {
        run("join Cal 10.7.0.3");
        ask("Cal");
        String out = run("Cal: cancel", "tick 1");
        assertHas(out, "Cal: Referrals » Cancelled.");
        assertHasNot(out, "<Cal>");
        ask("Cal");
        out = run("Cal: /referrals cancel", "Cal: /referrals cancel", "Cal: hello", "tick 1");
        assertHas(out, "Cal: Referrals » Cancelled.", "Cal: Referrals » There is nothing to cancel.", "Ada: <Cal> hello");
    }

    @Test
    void timeoutAndQuit() {
        run("join Dex 10.7.0.4", "join Eve 10.7.0.5");
        ask("Dex");
        assertHas(run("wait 3", "Dex: Ada", "tick 1"), "Dex: Referrals » Time is up, nothing was changed.", "Ada: <Dex> Ada");
        ask("Eve");
        String out = run("quit Eve", "join Eve 10.7.0.5", "Eve: Ada", "tick 1");
        assertHas(out, "Ada: <Eve> Ada");
        assertHasNot(out, "invited by");
    }
}
