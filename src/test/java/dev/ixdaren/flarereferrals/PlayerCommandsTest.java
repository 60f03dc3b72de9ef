/*
 * Tries each player sub-command of /referrals, typed as players and from the console, on one
 * server. That server starts with the rewards menu closed to players and three hook plug-ins
 * named. All tests share it, so each uses its own player names and undoes what others could see:
 * counts set back to 0, ops removed, and edited menu files restored. Tab completion asks the
 * server's command map for the suggestions a player would get.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 9-17, 21-24 and 35: the player sub-commands of /referrals, typed as players and the console would. */
class PlayerCommandsTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        start("player-access:\n  rewards: false\n", "PlaceholderAPI", "Vault", "LuckPerms");
    }

    @Test
    void infoCard() {
        // One invite makes milestone 1 ready (1/1), and milestone 5 shows 1/5 with 4 to go.
        String out = run("join Ann 10.0.0.1", "join Abe 10.0.0.2", "referrals admin add Ann 1", "Ann: /referrals");
        assertHas(out, "Ann: Referrals of Ann", "Ann: Invites: 1", "Ann: Invited by: nobody", "Ann: Next milestone: 5 (4 to go)",
                "Ann: - 1 Invite (1/1) ready to claim [click: /referrals claim 1]",
                "Ann: - 5 Invites (1/5) locked [click: /referrals milestone 5]");
        // Without flarereferrals.info.others, Abe may see his own card but not Ann's.
        assertHas(run("Abe: /referrals info Ann", "Abe: /referrals info"), "Abe: Referrals » You do not have permission.",
                "Abe: Referrals of Abe");
        // another player's card: no claim click, only the preview
        out = run("perm Abe flarereferrals.info.others true", "Abe: /referrals info Ann", "Abe: /referrals info Nobody1");
        assertHas(out, "Abe: Invites: 1", "Abe: - 1 Invite (1/1) ready to claim [click: /referrals milestone 1]",
                "Abe: Referrals » Player not found: Nobody1");
        // The console may view a named player's card, but its own card needs a player.
        assertHas(run("referrals info Ann", "referrals info"), "[console] Referrals of Ann", "[console] Referrals » Only players can do this.");
    }

    @Test
    void menus() throws IOException {
        String out = run("join Bea", "Bea: /referrals menu", "Bea: /referrals collect", "Bea: /referrals rewards", "op Bea",
                "Bea: /referrals rewards", "close Bea");
        assertHas(out, "Bea [inventory] Referrals", "Bea [inventory] Collect rewards", "Bea [inventory] Referral rewards");
        // player-access.rewards: false closes it to players, not to admins
        assertEquals(1, out.split("Unknown command").length - 1, out);
        String collect = read("menus/collect.yml");
        Files.writeString(file("menus/collect.yml").toPath(), collect.replace("enabled: true", "enabled: false"), StandardCharsets.UTF_8);
        // The file is restored and reloaded in finally, so later tests see the default collect
        // menu even if the check fails.
        try {
            // a disabled layout is closed even to admins
            assertHas(run("referrals reload", "Bea: /referrals collect"), "Bea: Referrals » Unknown command. Try /referrals help.");
        } finally {
            Files.writeString(file("menus/collect.yml").toPath(), collect, StandardCharsets.UTF_8);
            run("referrals reload", "deop Bea");
        }
    }

    @Test
    void top() {
        String out = run("join Cy", "referrals admin set Cy 3", "Cy: /referrals top", "referrals top");
        assertHas(out, "Cy: Top inviters", "Cy: #1 Cy - 3", "[console] Top inviters", "[console] #1 Cy - 3");
        // Set back to 0 so Cy does not appear in later top lists.
        run("referrals admin set Cy 0");
    }

    @Test
    void milestone() {
        // Covers an invalid number, a missing number, a milestone that does not exist, and the
        // same commands as an op.
        String out = run("join Dee", "Dee: /referrals milestone 5", "Dee: /referrals milestone abc", "Dee: /referrals milestone 7",
                "Dee: /referrals milestone", "op Dee", "Dee: /referrals milestone 5", "Dee: /referrals milestone", "deop Dee", "close Dee");
        assertHas(out, "Dee [inventory] Rewards: 5 Invites", "Dee: Referrals » Not a valid number: abc",
                "Dee: Referrals » Usage: /referrals milestone <amount>", "Dee: Referrals » No milestone for 7 invites.", "Dee [inventory] Referrals",
                "Dee [inventory] Reward: 5 Invites", "Dee [inventory] Milestones");
    }

    @Test
    void claim() {
        String out = run("join Eve", "Eve: /referrals claim", "referrals admin add Eve 1", "Eve: /referrals claim 5", "Eve: /referrals claim 1");
        assertHas(out, "Eve: Referrals » You have no milestone rewards to claim.", "Eve: Referrals » You invited your first player!");
        // Both the plain claim before any invite and the claim of the locked milestone 5 give this
        // message, so it appears exactly twice.
        assertEquals(2, out.split("no milestone rewards").length - 1, out);
        assertHas(run("look Eve"), "Eve   [slot 0] EMERALD x5");
        // A second claim of milestone 1 is refused, and the console cannot claim at all.
        assertHas(run("Eve: /referrals claim 1", "referrals claim"), "Eve: Referrals » You have no milestone rewards to claim.",
                "[console] Referrals » Only players can do this.");
    }

    @Test
    void invited() {
        run("join Fay 10.0.1.1", "join Fin 10.0.1.2", "Fin: /referrals by Fay");
        String out = run("Fay: /referrals invited", "Fin: /referrals invited Fay", "perm Fin flarereferrals.info.others true",
                "Fin: /referrals invited Fay chat", "referrals invited Fay", "Fin: /referrals invited Fay", "close Fin");
        // the own list is off by default (player-access.invited)
        assertHas(out, "Fay: Referrals » Unknown command.", "Fin: Referrals » You do not have permission.",
                "Fin: Invited by Fay (1: 1 verified, 0 pending)", "[console] Invited by Fay (1: 1 verified, 0 pending)",
                "Fin [inventory] Invited players");
        // (?s) lets .* cross line breaks. The date is matched only by shape because it is the day
        // of the run.
        assertTrue(out.matches("(?s).*Fin: 1\\. Fin - \\d\\d/\\d\\d/\\d{4} verified.*"), out);
    }

    @Test
    void helpCancelAbout() {
        String out = run("join Gus", "Gus: /referrals help", "Gus: /referrals cancel", "Gus: /referrals about", "referrals cancel");
        assertHas(out, "Gus: /referrals <player> - say who invited you", "Gus: /referrals top - top inviters [click: /referrals top]",
                "Gus: Referrals » There is nothing to cancel.", "Gus: Referrals » You do not have permission.");
        // The rewards menu is closed to players, so help hides it from Gus, along with the admin
        // tools.
        assertHasNot(out, "Gus: /referrals rewards");
        assertHasNot(out, "admin tools");
        assertHasNot(out, "[console]");
        out = run("referrals help", "referrals about", "referrals version permissions");
        assertHas(out, "[console] /referrals settings | admin | reload | layout | migrate - admin tools",
                "[console] /referrals about - version and permissions", "[console] FlareReferrals v1.0.0",
                "[console] Update check is off.", "[console] Storage: yaml", "[console] Hooks: PlaceholderAPI, Vault, LuckPerms",
                "[console] flarereferrals.use - Enter the player who invited you (everyone)",
                "[console] flarereferrals.info.others - See the referral info of other players (op)");
        // The console help leaves out "/referrals <player>", which is only for players.
        assertHasNot(out, "/referrals <player>");
    }

    @Test
    void tabCompletion() {
        run("join Hal", "join Hope", "op Hope");
        List<String> first = tab("Hal", "");
        // An empty word lists the sub-commands and the other online players, but not the player's
        // own name.
        assertTrue(first.containsAll(List.of("help", "claim", "info", "menu", "top", "collect", "milestone", "Hope")), first.toString());
        assertTrue(!first.contains("Hal") && !first.contains("rewards") && !first.contains("invited") && !first.contains("admin"),
                first.toString());
        // Hope is an op, so the admin-only rewards and reload are offered.
        assertEquals(List.of("rewards", "reload"), tab("Hope", "re"));
        assertEquals(List.of("1", "5", "10"), tab("Hal", "milestone", ""));
        // Hal lacks flarereferrals.info.others, so no player names are offered.
        assertEquals(List.of(), tab("Hal", "info", "H"));
        assertEquals(List.of("Hal", "Hope"), tab("Hope", "info", "H"));
        assertEquals(List.of("chat"), tab("Hope", "invited", "ch"));
        assertEquals(List.of(), tab("Hal", "about", ""));
        assertEquals(List.of("permissions"), tab("Hope", "about", ""));
        assertEquals(List.of("reset", "resetclaimed"), tab("Hope", "admin", "res"));
        assertEquals(List.of("1", "3", "5", "10"), tab("Hope", "admin", "set", "Hal", ""));
        run("deop Hope");
    }

    /** What the server asks the command for when the player presses tab after these words. */
    private static List<String> tab(String player, String... words) {
        // The whole line is passed without a slash, the way the command map expects it.
        CommandSender sender = Bukkit.getPlayerExact(player);
        return server.getCommandMap().tabComplete(sender, "referrals " + String.join(" ", words));
    }
}
