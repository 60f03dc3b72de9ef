/*
 * Runs the referral command end to end on a simulated server: naming an inviter, each refusal
 * message, the playtime and first-join windows, delayed verification and the ways rewards are
 * delivered. Options are changed through set, which edits config.yml on disk and reloads, and each
 * test puts back what it changed, since the server and its data are shared by every test in the
 * class. Players get distinct addresses except where a shared connection is the point of the
 * check.
 */
package dev.ixdaren.flarereferrals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 19-20 and the referral service (issue 6): /referrals NAME and by NAME, its refusals, limits and rewards. */
class ReferralFlowTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        // No extra config: every option starts at its default.
        start("");
    }

    @Test
    void referral() throws IOException {
        // Besides the two players, a bystander and the console both receive the broadcast; with
        // the collect menu on, the rewards are only announced as waiting.
        String out = run("join Alice 10.1.0.1", "join Bob 10.1.0.2", "join Cleo 10.1.0.3", "Bob: /referrals Alice");
        assertHas(out, "Bob: Referrals » You were invited by Alice. Welcome!",
                "Alice: Referrals » Bob joined thanks to you! You now have 1 invites.",
                "Cleo: Referrals » Bob was invited by Alice!", "[console] Referrals » Bob was invited by Alice!",
                // rewards.collect-menu is on: the rewards and the 1-invite milestone wait in /referrals collect
                "Alice: Referrals » A reward is waiting for you: Inviter reward.",
                "Bob: Referrals » A reward is waiting for you: Invited reward.",
                "Alice: Referrals » A reward is waiting for you: 1 Invite.");
        assertHas(run("Alice: /referrals info", "wait 0.5"), "Alice: Invites: 1", "Alice: - 1 Invite (1/1) ready to claim");
        // Each referral also leaves a line in the referral log file.
        assertHas(read("logs/referrals.log"), "REFERRAL Alice invited Bob");
    }

    @Test
    void refusals() {
        // The third player shares the first player's address, which triggers the same-connection
        // refusal; the console line and the player without use permission cover the non-player and
        // permission checks.
        String out = run("join Dan 10.2.0.1", "join Eli 10.2.0.2", "join Fox 10.2.0.1", "join Gil 10.2.0.4",
                "Eli: /referrals Eli", "Eli: /referrals Stranger", "Eli: /referrals by", "Fox: /referrals Dan",
                "Eli: /referrals by Dan", "Eli: /referrals Gil", "Dan: /referrals Eli", "referrals Dan",
                "perm Gil flarereferrals.use false", "Gil: /referrals Dan");
        assertHas(out, "Eli: Referrals » You cannot name yourself.", "Eli: Referrals » No player called Stranger has played here.",
                "Eli: Referrals » Usage: /referrals by <player>",
                "Fox: Referrals » You and Dan play from the same connection, so it cannot count.",
                "Eli: Referrals » You were invited by Dan.", "Eli: Referrals » You have already said who invited you.",
                "Dan: Referrals » You invited Eli, so they cannot be your inviter.",
                "[console] Referrals » Only players can do this.", "Gil: Referrals » You do not have permission.");
        set("referral.enabled", false);
        assertHas(run("Fox: /referrals Eli"), "Fox: Referrals » Referrals are turned off right now.");
        set("referral.enabled", true);
        set("referral.block-same-ip", false);
        set("referral.prevent-circular", false);
        set("referral.broadcast", false);
        // With the same-ip rule off, the player sharing an address may name that player; with
        // circular checks off, the earlier inviter may name the player they invited; broadcast off
        // means no bystander line.
        out = run("Fox: /referrals Dan", "Dan: /referrals Eli");
        assertHas(out, "Fox: Referrals » You were invited by Dan.", "Dan: Referrals » You were invited by Eli.");
        assertHasNot(out, "was invited by");
        set("referral.broadcast", true);
        set("referral.block-same-ip", true);
        set("referral.prevent-circular", true);
    }

    @Test
    void timeLimits() {
        set("referral.min-playtime-minutes", 1);
        set("referral.max-days-after-first-join", 3);
        try {
            run("join Hal 10.3.0.1", "join Ivy 10.3.0.2", "join Jay 10.3.0.3");
            // 1200 ticks is one minute at 20 ticks per second, enough to satisfy the 1-minute
            // minimum between the two attempts.
            String out = run("Hal: /referrals Ivy", "tick 1200", "Hal: /referrals Ivy");
            assertHas(out, "Hal: Referrals » Play 1 more minutes before you say who invited you.",
                    "Hal: Referrals » You were invited by Ivy.");
            // Jay first joined long ago
            FlareReferrals plugin = (FlareReferrals) Bukkit.getPluginManager().getPlugin("FlareReferrals");
            plugin.data().get(Bukkit.getPlayerExact("Jay").getUniqueId()).firstSeen(1000L);
            // Bypass lifts the three-day window that refused the first attempt.
            out = run("Jay: /referrals Ivy", "perm Jay flarereferrals.bypass true", "Jay: /referrals Ivy");
            assertHas(out, "Jay: Referrals » Who invited you can only be entered in your first 3 days.",
                    "Jay: Referrals » You were invited by Ivy.");
        } finally {
            set("referral.min-playtime-minutes", 0);
            set("referral.max-days-after-first-join", 0);
        }
    }

    @Test
    void verifyAfterMinutes() {
        set("referral.verify-after-minutes", 1);
        try {
            // After one minute the invite is still pending, as the admin listing shows 0 verified
            // and 1 pending; the message only says it will count later.
            String out = run("join Kim 10.4.0.1", "join Lou 10.4.0.2", "Lou: /referrals Kim", "tick 1200", "referrals invited Kim");
            assertHas(out, "Lou: Referrals » Saved! Your invite by Kim counts", "Kim: Referrals » Lou says you invited them.",
                    "[console] Invited by Kim (1: 0 verified, 1 pending)");
            assertHasNot(out, "counts now");
        } finally {
            set("referral.verify-after-minutes", 0);
        }
        // once the wait is over, the next minute counts it
        String out = run("tick 1200");
        // After the verification delay is reset to 0, the next minute's check counts the pending
        // invite and gives out its reward.
        assertHas(out, "Lou: Referrals » Your invite by Kim counts now.", "Kim: Referrals » Lou joined thanks to you! You now have 1 invites.",
                "Lou: Referrals » A reward is waiting for you: Invited reward.");
    }

    @Test
    void delivery() throws IOException {
        set("rewards.collect-menu", false);
        try {
            // The inviter is offline when named, so the inviter's messages and rewards wait until
            // that player joins again.
            String out = run("join Max 10.5.0.1", "quit Max", "join Ned 10.5.0.2", "Ned: /referrals Max", "look Ned");
            assertHas(out, "Ned: Referrals » Welcome! Thanks for joining through Max.", "Ned   [slot 0] IRON_INGOT x8");
            // queued for Max until the join
            assertHasNot(out, "Max:");
            assertHas(run("join Max 10.5.0.1"), "Max: Referrals » Ned joined with your referral, thank you!",
                    "Max: Referrals » You invited your first player!");
            set("rewards.offline-queue", false);
            // With the offline queue off, nothing is kept for the offline inviter, so the rejoin
            // brings no message.
            run("quit Max", "join Oli 10.5.0.3", "Oli: /referrals Max");
            assertHasNot(run("join Max 10.5.0.1"), "Max: Referrals » Oli joined");
            set("rewards.offline-queue", true);

            // A full inventory makes the invited reward drop into the world while drop-if-full is
            // on.
            out = run(full("Pat", "10.5.0.4", "Pat: /referrals Max"));
            assertHas(out, "[world] dropped IRON_INGOT x8");
            set("rewards.drop-if-full", false);
            out = run(full("Quin", "10.5.0.5", "Quin: /referrals Max"));
            // With dropping off, the reward that does not fit waits in the collect menu instead.
            assertHas(out, "Quin: Referrals » Your inventory is full: Invited reward waits in /referrals collect.");
            assertHasNot(out, "dropped");
            set("rewards.drop-if-full", true);

            // delivery: menu in rewards.yml wins over collect-menu: false
            String rewards = read("rewards.yml");
            // Inserts a delivery line under the first two-space "invited:" key; if rewards.yml
            // were laid out differently, replaceFirst would change nothing and the assertion would
            // fail.
            Files.writeString(file("rewards.yml").toPath(), rewards.replaceFirst("  invited:\n", "  invited:\n    delivery: menu\n"),
                    StandardCharsets.UTF_8);
            out = run("referrals reload", "join Ray 10.5.0.6", "Ray: /referrals Max");
            assertHas(out, "Ray: Referrals » A reward is waiting for you: Invited reward.", "Max: Referrals » Ray joined with your referral");
        } finally {
            set("rewards.collect-menu", true);
        }
    }

    @Test
    void subCommandWordAsName() {
        // A non-op typing "admin" names the player called Admin, while an op gets the admin
        // subcommand and its usage.
        String out = run("join Admin 10.6.0.1", "join Sam 10.6.0.2", "join Tom 10.6.0.3", "op Tom", "Sam: /referrals admin",
                "Tom: /referrals admin");
        assertHas(out, "Sam: Referrals » You were invited by Admin.", "Tom: Referrals » Usage: /referrals admin <set|add");
    }

    /** A player joins with a full inventory, then runs the line. */
    private static String[] full(String name, String ip, String line) {
        List<String> lines = new ArrayList<>(List.of("join " + name + " " + ip));
        // 36 stacks of 64 stone fill all 27 storage and 9 hotbar slots.
        for (int i = 0; i < 36; i++) lines.add("give " + name + " STONE 64");
        lines.add(line);
        return lines.toArray(new String[0]);
    }

    /** Changes one config.yml option by hand and reloads, as an admin would. */
    private static void set(String path, Object value) {
        try {
            // The file is loaded fresh from disk each time, so options set earlier stay in place
            // when it is saved again.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
            config.set(path, value);
            config.save(file("config.yml"));
        } catch (IOException e) {
            // Rethrows unchecked so tests can call set without declaring IOException.
            throw new IllegalStateException(e);
        }
        run("referrals reload");
    }
}
