/*
 * Checks how an old install is brought up to date when the server starts. Old, hand-written
 * config.yml, rewards.yml, lang/en.yml and two menu files are placed in a fresh folder before the
 * first start. The tests then read the rewritten files and the start-up output kept in started.
 * User comments and values must survive, old /freferrals command names become /referrals, and a
 * language text is replaced only when it still holds an old default listed in text-updates.yml.
 * The order annotation runs the broken-file test last, because it restarts the shared server on
 * damaged files.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.StandInServer;

/** An upgrade from old files: config, rewards, language and menu files brought up to date; broken files at start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileUpkeepTest extends ServerTest {

    /** A text-updates.yml as a later version ships it: two lang texts whose old default changed. */
    private static final String TEXT_UPDATES = "lang_en_yml:\n"
            + "- {path: general.no-permission, old: 'You may not.'}\n"
            + "- {path: general.players-only, old: 'Players only.'}\n";

    /**
     * Output of the first start, kept so every test can check the upgrade messages whichever test
     * runs first.
     */
    private static String started;

    @BeforeAll
    static void startOnOldFiles() throws IOException {
        // The folder is made here by hand so that the old files are in place before the server
        // first starts.
        folder = Files.createTempDirectory("flarereferrals").toFile();
        // language: xx names a language file that does not exist, which forces the fallback to
        // en.yml. block-same-ip and the two comments are user edits that must be kept, and
        // claim-in-menu is an option the upgrade removes.
        write(file("config.yml"), "#  FlareReferrals - config.yml\n#  An old explanation line.\n\n"
                + "update-check: false\nstats: false\nauto-install:\n  enabled: false\nlanguage: xx\n"
                + "# my own note\nreferral:\n  # keep the IP check off for the LAN party\n  block-same-ip: false\n"
                + "milestones:\n  claim-in-menu: true\n");
        write(file("rewards.yml"), "referral:\n  inviter:\n    messages:\n    - 'Thanks! See /freferrals top'\n");
        // lang-version: 0 marks the file as old. no-permission still holds the default listed in
        // TEXT_UPDATES, so it is replaced. players-only differs from its listed default 'Players
        // only.', so it stays. help.header is dropped.
        write(file("lang/en.yml"), "lang-version: 0\ngeneral:\n  no-permission: 'You may not.'\n"
                + "  players-only: 'My own text.'\n  unknown-command: 'Try /freferrals help'\nhelp:\n  header: 'old help'\n");
        write(file("menus/top.yml"), "decorations:\n- slots: '0'\n  material: STONE\n  actions:\n  - '[player] freferrals menu'\n");
        // Only the close name is overridden here; the upgrade must keep it and add the sections
        // that are missing, such as confirm.
        write(file("menus/admin.yml"), "common:\n  close:\n    name: '<red>Shut'\n");
        // the plug-in as a jar whose resources carry a later text-updates.yml; its classes come from the class path
        Path classes = null;
        // Finds the plugin's resource root: among the plugin.yml files on the class path, the one
        // on disk (protocol file) that names FlareReferrals, and takes its parent folder.
        for (URL url : Collections.list(FileUpkeepTest.class.getClassLoader().getResources("plugin.yml"))) {
            if (url.getProtocol().equals("file") && Files.readString(Path.of(url.getPath())).contains("name: FlareReferrals")) {
                classes = Path.of(url.getPath()).getParent();
            }
        }
        // Packs every non-class resource under its path relative to that root, with forward
        // slashes as zip entry names use, and swaps text-updates.yml for TEXT_UPDATES.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, "plugins/FlareReferrals.jar")));
             Stream<Path> files = Files.walk(classes)) {
            // The cast turns the stream into an Iterable for the for-each loop, and
            // try-with-resources closes the stream afterwards.
            for (Path path : (Iterable<Path>) files.filter(p -> Files.isRegularFile(p) && !p.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(path).toString().replace('\\', '/');
                jar.putNextEntry(new ZipEntry(name));
                jar.write(name.equals("text-updates.yml") ? TEXT_UPDATES.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(path));
            }
        }
        server = StandInServer.start(folder);
        started = output();
    }

    @Test
    void upgradesConfig() throws IOException {
        String config = read("config.yml");
        // The header comment block is replaced by the current one, while user comments further
        // down stay in place.
        assertTrue(config.startsWith("#  FlareReferrals - config.yml\n#  Changes apply with /referrals reload"), config);
        assertHasNot(config, "An old explanation line");
        assertHasNot(config, "claim-in-menu");
        // New options such as prevent-circular and collect-menu are added with their explanation
        // comments, next to the user's own lines.
        assertHas(config, "# my own note\nreferral:\n  # keep the IP check off for the LAN party\n  block-same-ip: false\n",
                "  # Refuse inviting back the player who invited you.\n  prevent-circular: true\n",
                "  # Rewards with delivery \"default\" wait in the collect menu", "  collect-menu: true\n");
        assertHas(started, "config.yml updated with the new options of this version.");
        String rewards = read("rewards.yml");
        assertHas(rewards, "See /referrals top");
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of matches. Exactly two rewards must have gained a delivery of auto, quoted
        // or not.
        assertEquals(2, rewards.split("delivery: \"?auto", -1).length - 1, rewards);
        assertHasNot(run("tick 100"), "[stats]"); // stats: false
    }

    @Test
    void savesKeepComments() throws IOException {
        // Slot 12 of the settings menu switches prevent-circular off and saves config.yml, and the
        // save must keep the user comments.
        assertHas(run("join Olga 1.1.1.1", "op Olga", "Olga: /referrals settings", "click Olga 12"), "REPEATER x1 \"Block circular\"");
        String config = read("config.yml");
        assertHas(config, "# my own note\n", "  # keep the IP check off for the LAN party\n", "  prevent-circular: false\n");
    }

    @Test
    void upgradesTheLanguageFile() throws IOException {
        // Because xx is missing, en.yml is used. The old en.yml is saved with its version in the
        // name, as en.yml.v0.bak, before it is rewritten.
        assertHas(started, "Language file lang/xx.yml not found, using en.yml", "old file saved as en.yml.v0.bak");
        assertTrue(file("lang/en.yml.v0.bak").isFile());
        String lang = read("lang/en.yml");
        assertHas(lang, "no-permission: \"%prefix%<red>You do not have permission.\"", "players-only: 'My own text.'",
                "unknown-command: \"Try /referrals help\"", "  database-error: '%prefix%<red>The data could not be saved.",
                "lang-version: 1");
        assertHasNot(lang, "old help");
    }

    @Test
    void updatesMenuFiles() throws IOException {
        assertHas(read("menus/top.yml"), "[player] referrals menu");
        assertHas(read("menus/admin.yml"), "    name: '<red>Shut'", "confirm:");
        // The settings menu's back arrow takes its name from the kept admin.yml override.
        assertHas(run("join Pam 1.1.1.2", "op Pam", "Pam: /referrals settings"), "ARROW x1 \"Shut\"");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void staysOffOnABrokenFile() throws IOException {
        // A TAB before prevent-circular breaks the YAML. The plugin must stay off, name the line,
        // answer players and the console with that reason, and leave the file exactly as it was.
        server.stop();
        String config = read("config.yml").replace("  prevent-circular:", "\tprevent-circular:");
        write(file("config.yml"), config);
        server = StandInServer.start(folder);
        String why = "FlareReferrals is off: config.yml has a mistake around line ";
        assertHas(output(), "[SEVERE] [FlareReferrals] " + why, "(a TAB is used: YAML wants spaces)");
        assertHas(run("join Quinn 1.1.1.3", "Quinn: /referrals", "referrals"), "Quinn: " + why, "[console] " + why);
        assertEquals(config, read("config.yml"));

        server.stop();
        write(file("config.yml"), config.replace("\tprevent-circular:", "  prevent-circular:"));
        // A second case: a key at a different indent under inviter breaks rewards.yml, and that
        // file must also be left untouched.
        String rewards = read("rewards.yml").replace("  inviter:\n", "  inviter:\n   oops: 1\n");
        write(file("rewards.yml"), rewards);
        server = StandInServer.start(folder);
        List<String> out = server.output();
        assertHas(String.join("\n", out), "FlareReferrals is off: rewards.yml has a mistake around line ");
        assertEquals(rewards, read("rewards.yml"));
    }
}
