/*
 * Registers a listener the way another plugin would, then checks the read API and the referral and
 * completion events across one invite's life. The server starts with one-minute verification so
 * the first invite stays pending. The test then sets verification to 0, reloads and advances a
 * minute of ticks so the invite completes. Next it turns on a shared flag that makes the listener
 * cancel, and checks that a refused invite is not counted.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ixdaren.flarereferrals.api.FlareReferralsAPI;
import dev.ixdaren.flarereferrals.api.ReferralCompleteEvent;
import dev.ixdaren.flarereferrals.api.ReferralEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 97-99: the read API and the two events, seen by a listener as another plug-in would register it. */
class ApiTest extends ServerTest {

    /**
     * One line per event, in the order the listener receives them.
     */
    private static final List<String> SEEN = new CopyOnWriteArrayList<>();
    /**
     * Read by the listener on every referral event; true cancels it.
     */
    private static volatile boolean refuse;

    @BeforeAll
    static void setUp() throws IOException {
        start("referral:\n  verify-after-minutes: 1\n");
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onReferral(ReferralEvent event) {
                // Records the event even when cancelling it, so refused referrals still appear in
                // the list.
                event.setCancelled(refuse);
                SEEN.add("referral " + event.getPlayer().getName() + " by " + event.getInviterName());
            }

            @EventHandler
            public void onComplete(ReferralCompleteEvent event) {
                SEEN.add("complete " + event.getPlayerName() + " by " + event.getInviterName() + " now " + event.getInvites());
            }
        }, Bukkit.getPluginManager().getPlugin("FlareReferrals"));
    }

    private static UUID id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    @Test
    void aPendingInviteCountsWhenVerifiedAndACancelledOneNever() throws IOException {
        // With one-minute verification the invite is only pending: no event fires and the
        // inviter's count stays 0.
        run("join Al 10.0.1.1", "join Bo 10.0.1.2", "Bo: /referrals Al");
        assertTrue(FlareReferralsAPI.isReady());
        assertTrue(FlareReferralsAPI.isPending(id("Bo")));
        assertEquals(id("Al"), FlareReferralsAPI.getInviter(id("Bo")));
        assertEquals(0, FlareReferralsAPI.getInvites(id("Al")));
        assertTrue(SEEN.isEmpty(), SEEN.toString());

        String config = read("config.yml");
        Files.writeString(file("config.yml").toPath(), config.replace("verify-after-minutes: 1", "verify-after-minutes: 0"),
                StandardCharsets.UTF_8);
        // 1200 ticks is one minute at 20 ticks a second, which is enough for the pending invite to
        // pass verification.
        run("referrals reload", "tick 1200");
        // The referral event comes first, then completion with the inviter's new count of 1.
        assertEquals(List.of("referral Bo by Al", "complete Bo by Al now 1"), SEEN);
        assertFalse(FlareReferralsAPI.isPending(id("Bo")));
        assertEquals(1, FlareReferralsAPI.getInvites(id("Al")));

        refuse = true;
        SEEN.clear();
        // A cancelled referral records no inviter and sends no completion event.
        assertHas(run("join Cy 10.0.1.3", "Cy: /referrals Al"), "Cy: Referrals » Your invite by Al was not accepted.");
        assertEquals(List.of("referral Cy by Al"), SEEN);
        assertFalse(FlareReferralsAPI.hasInviter(id("Cy")));
        assertTrue(FlareReferralsAPI.hasInviter(id("Bo")));
        FlareReferralsAPI.TopEntry top = FlareReferralsAPI.getTop(5).get(0);
        // The top list still shows the inviter with 1, because the refused invite did not count.
        assertEquals("Al 1 " + id("Al"), top.getName() + " " + top.getInvites() + " " + top.getUuid());
    }
}
