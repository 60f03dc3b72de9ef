/*
 * Exercises the menu files under menus/: how reload writes, repairs, renames and refuses them; the
 * layout list and its clicks for rows, titles, reset, removal and enabling; the in-game editor and
 * its item palette; building a menu from a chest and writing it back; and the commands that open
 * menus. All tests share one server with PlaceholderAPI, whose /papi serves as a command already
 * owned by another plugin. Results are checked by reading the files back after each step.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Menu files, the layout list, the in-game editor and palette, the chest builder and open commands (jobs 60-70). */
class LayoutSystemTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        start("", "PlaceholderAPI");
    }

    /**
     * File.list returns null while the backups folder does not exist, so an empty array stands in
     * for no backups.
     */
    private static String[] backups() {
        String[] names = file("backups").list();
        return names == null ? new String[0] : names;
    }

    @Test
    void menuFilesAreWrittenRepairedAndKeptWhenBroken() throws IOException {
        // The six built-in menus are written at start.
        for (String id : new String[] {"main", "rewards", "top", "preview", "collect", "invited"}) {
            assertTrue(file("menus/" + id + ".yml").isFile(), id);
        }
        // top.yml is given a back element without material and a gray fill. After the reload the
        // file must hold red panes, an ARROW, the missing material, name and lore, and entries.
        write(file("menus/top.yml"), "rows: 6\nelements:\n  back:\n    slots: '49'\ndecorations:\n"
                + "- slots: 0-8,45-48,50-53\n  material: GRAY_STAINED_GLASS_PANE\n  name: ' '\n");
        // A file with a custom-menu header under a built-in id is moved aside to invited-menu.yml.
        write(file("menus/invited.yml"), "#  Custom menu made with /referrals layout add <name> from the chest you look at.\nrows: 2\n");
        // An upper case name is not a valid menu id, so Bad.yml is reported and not loaded.
        write(file("menus/Bad.yml"), "rows: 1\n");
        // The repair must keep both the line comment and the trailing comment while adding
        // open-commands.
        write(file("menus/notes.yml"), "# my notes\ntitle: '&bNotes'   # keep me\nrows: 2\n");
        String out = run("referrals reload");
        assertHas(out, "menus/top.yml: added material / name / lore", "your menu is now menus/invited-menu.yml",
                "menus/Bad.yml is not loaded");
        String top = read("menus/top.yml");
        assertHas(top, "material: \"RED_STAINED_GLASS_PANE\"", "material: \"ARROW\"", "entries:");
        assertHasNot(top, "GRAY");
        assertHas(read("menus/invited.yml"), "entries:");
        assertHas(read("menus/notes.yml"), "# my notes", "# keep me", "open-commands: []");
        assertHas(run("join Ada", "op Ada", "Ada: /referrals layout list"), "- invited-menu (2 rows) custom", "- notes (2 rows) custom");
        // a broken file keeps the last good layout and is not touched
        write(file("menus/main.yml"), "rows: [6\n");
        assertHas(run("referrals reload"), "[SEVERE] [FlareReferrals] menus/main.yml has a mistake");
        assertHas(run("Ada: /referrals menu"), "Ada [inventory] Referrals", "[slot 4] PLAYER_HEAD x1 \"Ada\"");
        assertEquals("rows: [6\n", read("menus/main.yml"));
        assertHas(run("Ada: /referrals layout main", "close Ada"), "Ada: Referrals » Menu main could not be saved.");
        file("menus/main.yml").delete();
        run("referrals reload");
    }

    @Test
    void layoutListEditsRowsTitlesResetsRemovesAndToggles() throws IOException {
        write(file("menus/a-old.yml"), "# mine\nrows: 2\nopen-commands: [a-old]\n");
        run("referrals reload", "join Bea", "op Bea", "Bea: /referrals layout");
        // In the layout list slot 12 is top and slot 28 is a-old. Left opens the editor, and right
        // adds a row, wrapping after 6: top goes from 6 to 1 and a-old from 2 to 3.
        assertHas(run("click Bea 12 left", "tick 1"), "Bea [inventory] Editing: top");
        run("Bea: /referrals layout", "click Bea 12 right", "click Bea 28 right");
        assertHas(read("menus/top.yml"), "rows: 1");
        assertHas(read("menus/a-old.yml"), "# mine", "rows: 3");
        // Shift-left asks for the title in chat, and the next line is taken as the answer.
        assertHas(run("click Bea 12 shift-left"), "Bea: Type the menu title (default = default title).");
        run("Bea: My &aTop", "tick 1");
        assertHas(read("menus/top.yml"), "My &aTop");
        // the reset asks first, then keeps the old file as .bak
        assertHas(run("click Bea 12 shift-right", "tick 1", "click Bea 11 left", "tick 1"), "Bea [inventory] Are you sure?",
                "Bea: Referrals » Menu top reset to default.");
        assertHas(read("menus/top.yml.bak"), "rows: 1", "My &aTop");
        assertHas(read("menus/top.yml"), "rows: 6");
        // toggles below each menu
        assertHas(run("click Bea 21 left"), "Bea: Referrals » Menu top disabled.");
        assertHas(run("join Ben", "Ben: /referrals menu"), "Ben [inventory] Referrals");
        assertHasNot(run("look Ben"), "Top inviters");
        assertHas(run("click Bea 21 left"), "Bea: Referrals » Menu top enabled.");
        // Slot 37, under a-old, toggles it, and a disabled custom menu loses its open command.
        assertHas(run("click Bea 37 left", "Ben: /a-old"), "Bea: Referrals » Menu a-old disabled.", "Ben: Unknown command");
        // removing a custom menu keeps a copy in backups
        assertHas(run("click Bea 28 shift-right", "tick 1", "click Bea 11 left"), "Bea: Referrals » Menu a-old removed (copy in backups/menu-a-old-");
        assertFalse(file("menus/a-old.yml").exists());
        assertTrue(String.join(",", backups()).contains("menu-a-old-"));
    }

    @Test
    void editorMovesItemsTakesOwnItemsAndUsesThePalette() throws IOException {
        // The clicks move the back button to 21, one stack of the player's own diamonds to 9, and
        // the panes of 9, 25 and 26 into the player's inventory slots from 54 up.
        run("join Cy", "op Cy", "give Cy DIAMOND 3", "Cy: /referrals layout rewards");
        // the back button onto 21, the diamond onto 9, the panes of 9, 25 and 26 into the player's own slots
        run("click Cy 22 left", "click Cy 21 left", "click Cy 22 left", "click Cy 54 left", "click Cy 9 left", "click Cy 55 left",
                "click Cy 25 left", "click Cy 56 left", "click Cy 26 left", "click Cy 57 left");
        // dropping a layout item out of the window is blocked
        run("click Cy 4 left", "click Cy -999 left", "click Cy 4 left");
        // Shift-right on an empty slot saves the edits and opens the palette for it; slot 41 of
        // the palette places a pane, and slot 10 the info book.
        String out = run("click Cy 26 shift-right", "tick 1");
        assertHas(out, "Cy: Referrals » Menu rewards saved.", "Cy [inventory] Add to slot 26", "[slot 40] ARROW x1 \"Back\"",
                "[slot 41] PINK_STAINED_GLASS_PANE x1 \"Glass pane\"");
        assertHas(run("click Cy 41 left", "tick 1"), "Cy [inventory] Editing: rewards", "[slot 26] PINK_STAINED_GLASS_PANE x1 \" \"");
        assertHas(run("click Cy 25 shift-right", "tick 1", "click Cy 10 left", "tick 1"), "Cy [inventory] Add to slot 25",
                "[slot 25] BOOK x1 \"Referral rewards\"");
        String file = read("menus/rewards.yml");
        // Elements keep their slots as text, and decorations record material and amount, so the
        // diamonds are saved as amount 3.
        assertHas(file, "  back:\n    slots: \"21\"", "  info:\n    slots: \"4,25\"", "material: \"DIAMOND\"", "amount: 3",
                "- slots: \"26\"\n  material: \"PINK_STAINED_GLASS_PANE\"");
        // After closing, the player again has three diamonds, and no layout panes are left in the
        // inventory.
        assertHas(run("close Cy", "look Cy"), "Cy   [slot 0] DIAMOND x3");
        assertHasNot(run("look Cy"), "GLASS_PANE");
        // shift-right on an item toggles admin-only at once
        assertHas(run("Cy: /referrals layout rewards", "click Cy 13 shift-right"), "Cy: Referrals » Now shown to admins only.");
        assertHas(read("menus/rewards.yml"), "- '&eClick to open'\n    admin-only: true");
        // a file changed and reloaded meanwhile wins over the editor
        write(file("menus/rewards.yml"), read("menus/rewards.yml").replace("rows: 3", "rows: 4"));
        assertHas(run("referrals reload", "close Cy"), "Cy: Referrals » Menu rewards was changed elsewhere meanwhile, your edits were not saved.");
        assertHas(read("menus/rewards.yml"), "rows: 4");
    }

    @Test
    void chestBuilderAddsImportsFillsListsAndRemoves() throws IOException {
        // The first add fails because no container is in view yet. Then a chest titled My Shop
        // gets three items, whose lore after | is a close action, a back button and an admin-only
        // flag. Bad_Name, the reserved invited and the taken papi are refused.
        String out = run("join Di", "op Di", "Di: /referrals layout add shop", "container Di chest &6My Shop",
                "put Di 0 STONE Rock | [close]", "put Di 1 ARROW Back | [button] back", "put Di 2 GOLD_INGOT Secret | [admin-only]",
                "Di: /referrals layout add Bad_Name", "Di: /referrals layout add invited", "Di: /referrals layout add papi");
        assertHas(out, "Di: Referrals » Look at a chest, barrel or shulker box.", "Use 1-32 lower case letters, digits or dashes.",
                "invited is a reserved name", "The command /papi belongs to PlaceholderAPI.");
        out = run("Di: /referrals layout add shop", "tick 1");
        assertHas(out, "Menu shop created. Open it with /shop.", "6 rows, 2 items, 1 actions, 1 buttons saved to menus/shop.yml.",
                "Di [inventory] Editing: shop");
        assertHas(run("Di: /referrals layout add shop"), "Menu shop already exists.");
        out = run("close Di", "join Eda", "Eda: /shop");
        assertHas(out, "Eda [inventory] My Shop", "[slot 0] STONE x1 \"Rock\"", "[slot 1] ARROW x1 \"Back\"");
        // The admin-only item is hidden from Eda, who is not an op.
        assertHasNot(out, "GOLD_INGOT");
        assertHas(run("click Eda 0 left"), "Eda [inventory closed] My Shop");
        assertHas(run("Di: /referrals layout list"), "- shop (6 rows) custom /shop");
        // a menu into an empty container, and back into the menu
        assertHas(run("container Di barrel", "Di: /referrals layout chest shop"), "The container is too small for shop (6 rows).");
        assertHas(run("container Di chest", "Di: /referrals layout chest shop", "showcontainer Di"),
                "[slot 0] STONE x1 \"Rock\" | [close]", "[button] back", "[admin-only]");
        // Importing from the 3-row barrel replaces shop and keeps a copy of the old file in
        // backups.
        out = run("container Di barrel Small", "put Di 5 APPLE Fruit", "Di: /referrals layout import shop");
        assertHas(out, "Menu shop imported.", "3 rows, 1 items, 0 actions, 0 buttons saved to menus/shop.yml.");
        assertHas(run("close Di", "Eda: /shop"), "Eda [inventory] Small", "[slot 5] APPLE x1 \"Fruit\"");
        assertTrue(String.join(",", backups()).contains("menu-shop-"));
        // removal needs confirm and only takes custom menus
        assertHas(run("Di: /referrals layout remove main"), "main is not a custom menu.");
        assertHas(run("Di: /referrals layout remove shop"), "Remove shop? Type /referrals layout remove shop confirm");
        assertTrue(file("menus/shop.yml").exists());
        assertHas(run("Di: /referrals layout remove shop confirm", "Eda: /shop"), "Menu shop removed", "Eda: Unknown command");
    }

    @Test
    void openCommandsFollowTheFilesPermissionsAndReloads() throws IOException {
        // The menu opens with /vip and /papi and needs shop.vip. /papi is already owned by
        // PlaceholderAPI, so this menu is reachable only as /flarereferrals:papi.
        write(file("menus/vip.yml"), "rows: 1\nopen-commands: [vip, papi]\nopen-permission: shop.vip\n");
        assertHas(run("referrals reload"), "/papi (menus/vip.yml) is already used by another plugin");
        assertHas(run("join Fin", "Fin: /vip"), "Fin: Referrals » You do not have permission.");
        assertHas(run("perm Fin shop.vip true", "Fin: /vip", "Fin: /flarereferrals:papi"), "Fin [inventory] Vip");
        // The console gets the players-only message.
        assertHas(run("vip"), "Only players can do this.");
        // Changing open-commands and reloading drops /vip and adds /vip2, and disabling the menu
        // drops /vip2 too.
        write(file("menus/vip.yml"), "rows: 1\nopen-commands: [vip2]\n");
        assertHas(run("referrals reload", "Fin: /vip", "Fin: /vip2"), "Fin: Unknown command", "Fin [inventory] Vip");
        write(file("menus/vip.yml"), "enabled: false\nrows: 1\nopen-commands: [vip2]\n");
        assertHas(run("referrals reload", "Fin: /vip2"), "Fin: Unknown command");
        // built-in menus take open-commands too, gated like their subcommand
        edit("menus/main.yml", "open-commands: []", "open-commands: [refs]");
        assertHas(run("referrals reload", "Fin: /refs"), "Fin [inventory] Referrals");
    }
}
