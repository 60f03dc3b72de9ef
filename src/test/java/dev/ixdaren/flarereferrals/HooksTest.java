/*
 * Starts the plugin next to PlaceholderAPI, Vault and LuckPerms and checks what each hook adds.
 * That covers rewards paid in several currency types, the plugin's placeholders, LuckPerms prefix,
 * suffix and group in the top list, and heads and skins in menus. setUp first starts with the
 * given config so the plugin's files exist, edits them, then restarts on the edited files with all
 * four plugins. started keeps the output of the first 2.5 seconds after that restart, where
 * unavailable currencies are reported.
 */
package dev.ixdaren.flarereferrals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/** Jobs 90-96: heads, PlaceholderAPI, LuckPerms and the currencies, with the stand-in plug-ins. */
class HooksTest extends ServerTest {

    /**
     * A 64-character hex skin id, used both to build the texture data and to match the [skin ...]
     * output.
     */
    private static final String SKIN = "ef56".repeat(16);
    private static String started;

    @BeforeAll
    static void setUp() throws IOException {
        // Rewards are not held in the collect menu, so the currency checks see them paid as soon
        // as an invite is made. points pays through a papi command, and broken runs a command that
        // does not exist.
        start("rewards:\n  collect-menu: false\ncurrencies:\n  money:\n    type: VAULT\n"
                + "  points:\n    type: COMMAND\n    command: 'papi %player% Paid %amount% to %player%'\n"
                + "  xp:\n    type: EXP\n  levels:\n    type: EXP_LEVELS\n"
                + "  broken:\n    type: COMMAND\n    command: 'nosuch %player%'\n", "PlaceholderAPI", "Vault", "LuckPerms");
        // files the plug-ins read at start: the stand-in LuckPerms' users, a reward paying every currency,
        // a top line with LuckPerms and PlaceholderAPI placeholders, heads in the main menu
        write(new File(folder, "plugins/LuckPerms/users.yml"), "users:\n  Vip:\n    prefix: '&c[VIP] '\n    suffix: ' &7*'\n"
                + "    group: vip\ngroups:\n  vip:\n    display-name: Very Important\n");
        // The reward now also pays money, xp and points, plus nothere, which is not a configured
        // currency and must be skipped with a warning.
        edit("rewards.yml", "    currencies:\n      levels: 3\n",
                "    currencies:\n      levels: 3\n      money: 100\n      xp: 50\n      points: 5\n      nothere: 1\n");
        // The top line is switched to LuckPerms placeholders and %flaresrewards_invites%, which
        // the top list must fill in.
        edit("lang/en.yml", "  - '<gray>#%position% <white>%player%</white> - %invites%'",
                "  - '#%position% %luckperms_prefix%%player%%luckperms_suffix% (%luckperms_primary_group_name%) - %flaresrewards_invites%'");
        // Base64 of a small JSON object holding the skin's texture address, the form the texture:
        // and basehead- materials take.
        String base64 = Base64.getEncoder().encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                + SKIN + "\"}}}").getBytes(StandardCharsets.UTF_8));
        // One slot for each head form: head: with a name, texture: with Base64, head: with a raw
        // id, basehead-, and texture: with an address. A bad head name and an unknown material are
        // added too; slot 7 must fall back to a plain head and slot 8 must be left out.
        edit("menus/main.yml", "decorations:\n", "decorations:\n- slots: '0'\n  material: head:Notch\n"
                + "- slots: '2'\n  material: texture:" + base64 + "\n- slots: '3'\n  material: head:" + "ab12".repeat(16) + "\n"
                + "- slots: '5'\n  material: basehead-" + base64 + "\n"
                + "- slots: '6'\n  material: texture:http://textures.minecraft.net/texture/" + "cd34".repeat(16) + "\n"
                + "- slots: '7'\n  material: head:!!bad\n- slots: '8'\n  material: NOT_A_MATERIAL\n");
        // Takes slots 0-3 and 5-8 out of the existing decoration so the new heads are not covered.
        edit("menus/main.yml", "- slots: 0-3,5-8,45,", "- slots: 45,");
        server.stop();
        server = StandInServer.start(folder, "PlaceholderAPI", "Vault", "LuckPerms", "FlareReferrals");
        started = run("wait 2.5");
    }

    @Test
    void currencies() {
        // Ben names Ann, and Ann's reward is paid at once: 3 levels and 50 exp, 5 points through
        // papi run by the console, and 100 money shown by balance, while nothere is skipped.
        String out = run("join Ann 10.0.1.1", "join Ben 10.0.1.2", "Ben: /referrals Ann", "balance Ann");
        assertHas(out, "Ann [exp] +3 levels", "Ann [exp] +50", "[dispatch] CONSOLE: papi Ann Paid 5 to Ann", "[console] Paid 5 to Ann",
                "[console] Ann: 100.0", "A reward uses the currency 'nothere' which is disabled or not in config.yml: skipped.");
        // broken fails its check at start because /nosuch does not exist, while money is available
        // through Vault.
        assertHas(started, "Currency 'broken' is not available: the command /nosuch does not exist");
        assertHasNot(started, "Currency 'money' is not available");
    }

    @Test
    void placeholders() {
        run("join Cal 10.0.2.1", "join Dee 10.0.2.2", "join Eva 10.0.2.3", "Dee: /referrals Cal", "Eva: /referrals Cal");
        // Cal has two invites, so the first line reads 2 invites, 0 claimable, 1 claimed, position
        // 1, next milestone 5 and 3 remaining. Dee's referrer is Cal. The top_99 and top_x lookups
        // give 0, - and empty, an unknown placeholder stays as typed, and with no event the event
        // placeholders give No, 1 and nothing.
        String out = run("papi Cal %flarereferrals_invites% %flarereferrals_claimable% %flarereferrals_claimed% "
                        + "%flarereferrals_position% %flarereferrals_next_milestone% %flarereferrals_next_remaining% %flaresrewards_invites%",
                "papi Cal %flarereferrals_referrer% %flarereferrals_referred% %flarereferrals_pending_invites% "
                        + "%flarereferrals_invited_count% %flarereferrals_can_enter%",
                "papi Dee %flarereferrals_referrer% %flarereferrals_referred% %flarereferrals_can_enter%",
                "papi Dee %flarereferrals_top_1_invites% %flarereferrals_top_1_name% %flarereferrals_top_1_line% "
                        + "%flarereferrals_top_99_invites% %flarereferrals_top_99_name% [%flarereferrals_top_x_name%] %flarereferrals_nosuch%",
                "papi Dee %flarereferrals_event_active% %flarereferrals_event_multiplier% [%flarereferrals_event_time%]");
        assertHas(out, "[console] 2 0 1 1 5 3 2", "[console] nobody No 0 2 Yes", "[console] Cal Yes No",
                "[console] 2 Cal #1 Cal - 2 0 - [] %flarereferrals_nosuch%", "[console] No 1 []");
    }

    @Test
    void luckPermsPrefixOfAnOfflinePlayerInTheTopList() {
        // Vip quits before the top list is built, so the LuckPerms prefix, suffix and group shown
        // must come for a player who is offline.
        run("join Vip 10.0.3.1", "join Wes 10.0.3.2", "Wes: /referrals Vip", "quit Vip");
        assertHas(run("referrals top", "wait 0.5"), "[console] #", " [VIP] Vip * (Very Important) - 1");
    }

    @Test
    void headsFromTheMenuAndTheEditor() {
        String out = run("join Hal 10.0.4.1", "Hal: /referrals menu", "wait 0.5", "Hal: /referrals menu");
        // A bad head name still gives a plain head with no skin, while the unknown material in
        // slot 8 is not placed at all.
        assertHas(out, "[slot 0] PLAYER_HEAD x1 [head Notch]", "[slot 2] PLAYER_HEAD x1 [skin " + SKIN + "]",
                "[slot 3] PLAYER_HEAD x1 [skin " + "ab12".repeat(16) + "]", "[slot 5] PLAYER_HEAD x1 [skin " + SKIN + "]",
                "[slot 6] PLAYER_HEAD x1 [skin " + "cd34".repeat(16) + "]", "[slot 7] PLAYER_HEAD x1\n");
        assertHasNot(out, "[slot 8]");
        // In the milestone editor, a right click on slot 16 asks in chat for a head. A text that
        // names no head is refused, and Notch sets the icon.
        out = run("op Hal", "Hal: /referrals milestone 1", "click Hal 16 right", "Hal: not a head!", "tick 1",
                "click Hal 16 right", "Hal: Notch", "wait 0.5");
        assertHas(out, "Hal: Referrals » No head found for not a head!", "[slot 16] PLAYER_HEAD x1 \"Icon\"", "[head Notch]");
    }
}
