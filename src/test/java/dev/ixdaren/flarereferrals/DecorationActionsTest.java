package dev.ixdaren.flarereferrals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom menus, the layout id navigation and the decoration actions of layout menus (jobs 36, 40, 46-48). */
class DecorationActionsTest extends ServerTest {

    @BeforeAll
    static void setUp() throws Exception {
        start("");
        write(file("menus/hub.yml"), "title: Hub\nrows: 1\nopen-commands: [hub]\ndecorations:\n"
                + deco(0, "[open] main") + deco(1, "[open] rewards") + deco(2, "[open] top") + deco(3, "[open] preview")
                + deco(4, "[open] collect") + deco(5, "[open] invited") + deco(6, "[open] shop") + deco(7, "[open] shut"));
        write(file("menus/shut.yml"), "enabled: false\nrows: 1\n");
        write(file("menus/shop.yml"), "title: '&6Shop of %player%'\nrows: 3\nopen-commands: [shop, store]\n"
                + "elements:\n  head:\n    slots: '4'\n  back:\n    slots: '18'\ndecorations:\n"
                + deco(0, "[message] {prefix}hi {player}', '[broadcast] to all', '[actionbar] bar', '[title] Big;small',"
                        + " '[sound] ENTITY_PLAYER_LEVELUP 1 2', '[sound] minecraft:block.note_block.pling',"
                        + " '[chat] hello', '[player] /referrals info', '[console] referrals info {player}")
                + deco(1, "[left] [message] left one', '[right] [message] right one', '[shift-left] [message] sl',"
                        + " '[shift-right] [message] sr")
                + deco(2, "[message] before', '[delay] 40', '[message] after', '[close]")
                + deco(3, "[server] lobby now")
                + deco(5, "[refresh]") + "  update: true\n"
                + "- slots: 6\n  material: BEDROCK\n  name: staff\n  admin-only: true\n"
                + "- slots: 7\n  material: GOLD_INGOT\n  name: vip\n  permission: shop.vip\n"
                + deco(8, "[back]"));
        write(file("menus/still.yml"),
                "rows: 1\nopen-commands: [still]\ndecorations:\n- slots: 0\n  material: GOLD_INGOT\n  name: vip\n  permission: shop.vip\n");
        run("referrals reload");
    }

    private static String deco(int slot, String actions) {
        return "- slots: " + slot + "\n  material: STONE\n  name: d" + slot + "\n  actions: ['" + actions + "']\n";
    }

    @Test
    void everyLayoutIdOpensItsMenuAndCustomMenusGoBack() {
        String out = run("join Rae", "op Rae", "Rae: /hub");
        assertHas(out, "Rae [inventory] Hub");
        String[] titles = {"Referrals", "Referral rewards", "Top inviters", "Rewards: Invited reward", "Collect rewards",
                "Invited players", "Shop of Rae"};
        for (int slot = 0; slot < titles.length; slot++) {
            assertHas(run("Rae: /hub", "click Rae " + slot + " left", "tick 1"), "Rae [inventory] " + titles[slot]);
        }
        // the custom menu: its decorations, the main menu's elements and a back button to the hub
        out = run("Rae: /hub", "click Rae 6 left", "tick 1");
        assertHas(out, "[slot 4] PLAYER_HEAD x1 \"Rae\" | Invites: 0", "[slot 0] STONE x1 \"d0\"", "[slot 18] ARROW x1 \"Back\"");
        assertHas(run("click Rae 18 left", "tick 1"), "Rae [inventory] Hub");
        // a disabled custom menu still opens for admins, not for players
        assertHas(run("click Rae 7 left", "tick 1"), "Rae [inventory] Shut");
        assertHasNot(run("join Ray", "Ray: /hub", "click Ray 7 left", "tick 1"), "[inventory] Shut");
        // without a parent the back element and the [back] action close the menu
        assertHas(run("Ray: /shop", "click Ray 18 left"), "[slot 18] ARROW x1 \"Close\"", "Ray [inventory closed] Shop of Ray");
        assertHas(run("Ray: /store", "click Ray 8 left"), "Ray [inventory closed] Shop of Ray");
    }

    @Test
    void actionsRunInOrderAndFollowTheClickGates() {
        String out = run("join Sam", "join Sid", "Sam: /shop", "click Sam 0 left");
        assertHas(out, "Sam: Referrals » hi Sam", "Sid: to all", "[console] to all", "Sam [actionbar] bar",
                "Sam [title] Big | small", "Sam [sound] ENTITY_PLAYER_LEVELUP", "Sam [sound] minecraft:block.note_block.pling",
                "Sid: <Sam> hello", "Sam: Referrals of Sam", "[console] Referrals of Sam");
        out = run("click Sam 1 left", "click Sam 1 right", "click Sam 1 shift-left", "click Sam 1 shift-right");
        assertHas(out, "Sam: left one\nSam [sound] ui.button.click\nSam: right one\nSam [sound] ui.button.click\nSam: sl\n"
                + "Sam [sound] ui.button.click\nSam: sr");
        // the server action is a BungeeCord plugin message carrying the first word
        assertHas(run("click Sam 3 left"), "Sam [plugin message] BungeeCord: Connect lobby");
        // a delay holds the rest back
        out = run("click Sam 2 left", "tick 30");
        assertHas(out, "Sam: before");
        assertHasNot(out, "after");
        assertHas(run("tick 10"), "Sam: after\nSam [inventory closed] Shop of Sam");
        // once the menu is left, the menu actions after a delay are skipped, the others still run
        out = run("Sam: /shop", "click Sam 2 left", "Sam: /referrals menu", "tick 40");
        assertHas(out, "Sam: after");
        assertHasNot(out, "[inventory closed] Referrals");
    }

    @Test
    void updatingAndHiddenItems() {
        String out = run("join Tia", "Tia: /shop");
        assertHasNot(out, "BEDROCK");
        assertHasNot(out, "GOLD_INGOT");
        // an update: true decoration rebuilds the menu each second, so a new permission shows the item
        run("perm Tia shop.vip true", "tick 10");
        assertHasNot(run("look Tia"), "GOLD_INGOT");
        assertHas(run("tick 10", "look Tia"), "[slot 7] GOLD_INGOT x1 \"vip\"");
        // without an updating decoration the menu stays as built
        run("perm Tia shop.vip false", "Tia: /still", "perm Tia shop.vip true", "tick 20");
        assertHasNot(run("look Tia"), "GOLD_INGOT");
        // admins see admin-only items; the editor shows every item, the admin-only ones marked
        run("perm Tia shop.vip false", "op Tia");
        assertHas(run("Tia: /shop"), "[slot 6] BEDROCK x1 \"staff\"");
        assertHas(run("Tia: /referrals layout shop"), "[slot 6] BEDROCK x1 \"staff\" | Admins only",
                "[slot 7] GOLD_INGOT x1 \"vip\"");
    }
}
