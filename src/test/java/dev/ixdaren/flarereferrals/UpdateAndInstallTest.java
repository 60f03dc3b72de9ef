/*
 * Serves a release feed and two jars from a temporary folder through a local web server, and the
 * system property flarereferrals.update-feed points the plug-in at it. The shared setup starts
 * with the update check on and PlaceholderAPI listed for auto-install, and its first source is a
 * jar named Other, so the second source has to be used. The last test stops and restarts the
 * server three times with other feeds and settings, so Order makes it run after the rest; each
 * start makes a new server folder.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.server.WebServer;

/** The update check against the stand-in web server's release feed, and PlaceholderAPI installed from it at start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateAndInstallTest extends ServerTest {

    /**
     * The start of the release link that the messages must contain.
     */
    private static final String TAG = "https://github.com/example-owner/FlareReferrals/releases/tag/";

    private static File web;
    private static WebServer webServer;
    private static String sources;
    private static String started;

    @BeforeAll
    static void startWithFeedAndDownloads() throws Exception {
        web = Files.createTempDirectory("web").toFile();
        feed("v1.2.0");
        File dl = new File(web, "dl");
        dl.mkdirs();
        // The path is relative to the module folder, so the PlaceholderAPI jar has to be built
        // first.
        Files.copy(new File("../stubs/placeholderapi/target/PlaceholderAPI.jar").toPath(), new File(dl, "PlaceholderAPI.jar").toPath());
        // A jar whose plugin.yml is named Other is a valid plug-in but not PlaceholderAPI, so the
        // install must refuse it.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dl, "Other.jar")))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write("name: Other\nversion: 1\nmain: x.Other\n".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 takes any free port; address() gives the base URL used below.
        webServer = WebServer.start(web, 0);
        System.setProperty("flarereferrals.update-feed", webServer.address());
        // These lines continue the auto-install block of the config; they are kept so the last
        // test can use them again.
        sources = "  plugins:\n    PlaceholderAPI:\n      sources:\n      - url:" + webServer.address() + "/dl/Other.jar\n"
                + "      - url:" + webServer.address() + "/dl/PlaceholderAPI.jar\n";
        start("update-check: true\nauto-install:\n" + sources);
        // The update notice and the install come from background work, so both are awaited.
        awaitOutput("New version");
        started = awaitOutput("PlaceholderAPI installed and enabled");
        run("tick 20"); // the PlaceholderAPI hook runs 20 ticks after the install
    }

    @AfterAll
    static void stopWeb() {
        webServer.stop();
    }

    /** The feed's newest release is TAG. */
    private static void feed(String tag) throws IOException {
        // The feed path the plug-in asks for its newest release; the JSON tag_name is compared
        // with the running version.
        File latest = new File(web, "repos/example-owner/FlareReferrals/releases/latest");
        latest.getParentFile().mkdirs();
        Files.writeString(latest.toPath(), "{\"url\": \"x\", \"tag_name\": \"" + tag + "\"}", StandardCharsets.UTF_8);
    }

    @Test
    void newerReleaseIsAnnounced() {
        // 1.2.0 is newer than the running 1.0.0, so it is announced at start.
        assertHas(started, "[INFO] [FlareReferrals] New version 1.2.0 is out (you have 1.0.0): " + TAG + "v1.2.0");
        assertHas(run("referrals about"), "[console] Version 1.2.0 is out: " + TAG + "v1.2.0", "Update notices: on");
    }

    @Test
    void adminsAreToldAboutFourSecondsAfterJoining() {
        // Nothing after 70 ticks and a notice after 80 (four seconds at 20 ticks a second), sent
        // only to the op Ada.
        String early = run("op Ada", "join Ada", "join Pat", "tick 70");
        assertHasNot(early, "is out");
        String out = run("tick 10");
        assertHas(out, "Ada: Referrals » FlareReferrals 1.2.0 is out (you run 1.0.0): " + TAG + "v1.2.0");
        assertHasNot(out, "Pat: ");
    }

    @Test
    void placeholderApiIsDownloadedCheckedAndEnabled() {
        // The first source is refused and the second one is used.
        assertHas(started, "PlaceholderAPI is missing, downloading it automatically...",
                "PlaceholderAPI: file from url is not a valid PlaceholderAPI jar, trying next source.",
                "Downloaded PlaceholderAPI from url.", "[INFO] [PlaceholderAPI] Enabling PlaceholderAPI");
        assertTrue(new File(folder, "plugins/PlaceholderAPI.jar").isFile());
        // The refused download must not be left behind.
        assertFalse(new File(folder, "plugins/PlaceholderAPI.jar.download").exists(), "the refused jar is deleted");
        // The server runs in this JVM, so Bukkit's plug-in manager can be asked directly.
        assertTrue(Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI"));
        // The installed PlaceholderAPI resolves the plug-in's placeholder, giving 0 for a new
        // player.
        assertHas(run("join Kim", "papi Kim invites=%flarereferrals_invites%"), "[console] invites=0");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void sameTagUnreachableFeedAndSwitchedOff() throws Exception {
        server.stop();
        // With the feed at the running version, the check reports no update.
        feed("v1.0.0");
        start("update-check: true\n");
        server.console("referrals about");
        awaitOutput("[console] You run the latest version.");
        assertHasNot(output(), "New version");

        server.stop();
        // Port 1 on the local address is not expected to answer, so the check must fail quietly.
        System.setProperty("flarereferrals.update-feed", "http://127.0.0.1:1");
        start("update-check: true\n");
        server.console("referrals about");
        awaitOutput("[console] Could not check for updates.");

        server.stop();
        System.setProperty("flarereferrals.update-feed", webServer.address());
        feed("v1.2.0");
        // Only the sources lines follow the base "enabled: false", so auto-install stays off, and
        // the update check is off because the base config sets it false.
        start(sources);
        // The one-second wait gives any download time to start before the output is checked.
        Thread.sleep(1000);
        assertHasNot(output(), "downloading");
        String out = run("op Uma", "join Uma", "tick 100", "referrals about");
        assertHas(out, "[console] Update check is off.", "Update notices: off");
        assertHasNot(out, "is out");
        // The new folder holds no jar, so nothing was installed.
        assertFalse(new File(folder, "plugins/PlaceholderAPI.jar").exists());
    }
}
