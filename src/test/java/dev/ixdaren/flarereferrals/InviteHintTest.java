/*
 * Checks when the invite hint appears and the can-enter rule, under which a player may name an
 * inviter within 7 days of first joining and after 1 minute of play. The hint comes 1 second after
 * it is due, by chat, title, action bar, full boss bar and sound, and is shown only once because
 * repeat-minutes is 0.
 */
package dev.ixdaren.flarereferrals;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 85-86: the invite hint for new players and canEnter behind the main menu button and %flarereferrals_can_enter%. */
class InviteHintTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        start("referral:\n  max-days-after-first-join: 7\n  min-playtime-minutes: 1\n"
                + "invite-hint:\n  enabled: true\n  delay-seconds: 1\n  repeat-minutes: 0\n"
                + "  show:\n    title: true\n    actionbar: true\n    bossbar: true\n    sound: entity.experience_orb.pickup\n",
                "PlaceholderAPI");
    }

    @Test
    void aNewPlayerIsRemindedButNotAdminsOrReferredPlayers() {
        // tick 1200 is one minute of play at 20 ticks a second. Ann is left unreferred and gets
        // the hint, Boss is an op and Cid names Ann, so neither of them gets it.
        String out = run("join Ann 10.0.1.1", "op Boss", "join Boss 10.0.1.2", "join Cid 10.0.1.3", "tick 1200",
                "Cid: /referrals Ann", "wait 3");
        assertHas(out, "Ann: Referrals » Were you invited? Type /referrals <name> within 7 days.",
                "Ann [title] Were you invited? | Type /referrals <name>", "Ann [actionbar] Were you invited? Type /referrals <name>",
                "Ann [bossbar] Were you invited? Type /referrals <name> (100%)", "Ann [sound] entity.experience_orb.pickup");
        assertHasNot(out, "Boss: Referrals » Were you");
        assertHasNot(out, "Cid: Referrals » Were you");
        // repeat-minutes: 0 shows it once
        assertHasNot(run("wait 1.5"), "Were you invited");
    }

    @Test
    void shortPlaytimeWaitsAndAReferredPlayerCanNoLongerEnter() {
        // Dan has under a minute of play, so there is no hint, can_enter is No and the menu button
        // counts the minutes left. After tick 1200 it turns Yes, and naming Eve ends it.
        String out = run("join Dan 10.0.2.1", "wait 2.5", "papi Dan %flarereferrals_can_enter%", "Dan: /referrals menu");
        assertHasNot(out, "Were you invited");
        assertHas(out, "[console] No", "[slot 16] NAME_TAG x1 \"Who invited you?\" | Play 1 more minutes");
        out = run("tick 1200", "papi Dan %flarereferrals_can_enter%", "Dan: /referrals menu");
        assertHas(out, "[console] Yes", "[slot 16] NAME_TAG x1 \"Who invited you?\" | Click and write the name");
        assertHas(run("join Eve 10.0.2.2", "Dan: /referrals Eve", "papi Dan %flarereferrals_can_enter%"), "[console] No");
    }
}
