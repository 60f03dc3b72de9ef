package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;

import stubs.server.StandInServer;

/**
 * Base of the tests: the stand-in server in a fresh folder with the plug-in (and the named stand-in plug-ins) loaded
 * from the class path, driven through the same console lines a user types. One server per test class (Surefire
 * gives each class its own JVM).
 */
public abstract class ServerTest {

    private static final Pattern ERROR = Pattern.compile("(?m)^(Caused by: )?[\\w.$]+(Exception|Error)\\b");

    protected static StandInServer server;
    protected static File folder;

    /**
     * config.yml starts from these lines (no network: update check, auto-install and stats off, unless the lines set
     * them again); the plug-in adds the rest.
     */
    protected static void start(String config, String... plugins) throws IOException {
        folder = Files.createTempDirectory("flarereferrals").toFile();
        write(file("config.yml"), "update-check: false\nstats: false\nauto-install:\n  enabled: false\n" + config);
        String[] all = new String[plugins.length + 1];
        System.arraycopy(plugins, 0, all, 0, plugins.length);
        all[plugins.length] = "FlareReferrals";
        server = StandInServer.start(folder, all);
    }

    /** Stops the server (if it still runs) and starts it again on the same folder, FlareReferrals only; returns the start output. */
    protected static String restart() {
        server.stop();
        server = StandInServer.start(folder, "FlareReferrals");
        return output();
    }

    @AfterAll
    static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs console lines and returns what they printed; a missing text or an exception fails the test. */
    protected static String run(String... lines) {
        server.clearOutput();
        for (String line : lines) server.console(line);
        String output = output();
        assertHasNot(output, "Missing text");
        assertTrue(!ERROR.matcher(output).find(), "exception in:\n" + output);
        return output;
    }

    protected static File file(String path) {
        return new File(folder, "plugins/FlareReferrals/" + path);
    }

    protected static String read(String path) throws IOException {
        return Files.readString(file(path).toPath(), StandardCharsets.UTF_8);
    }

    /** Writes a file, making its folders. */
    protected static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /** Replaces text in a file of the plug-in's folder; the text must be there. */
    protected static void edit(String path, String from, String to) throws IOException {
        String text = read(path);
        assertHas(text, from);
        write(file(path), text.replace(from, to));
    }

    protected static void assertHas(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), "expected \"" + part + "\" in:\n" + output);
    }

    protected static void assertHasNot(String output, String part) {
        assertTrue(!output.contains(part), "did not expect \"" + part + "\" in:\n" + output);
    }

    /** What the server printed since the last run (or since its start). */
    protected static String output() {
        return String.join("\n", server.output());
    }

    /** Waits up to 15 seconds for the text to show up in the output. */
    protected static void await(String part, Supplier<String> output) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            if (output.get().contains(part)) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("expected \"" + part + "\" in:\n" + output.get());
    }

    /** Waits for the text in this server's output since the last run; returns that output, which holds no exception. */
    protected static String awaitOutput(String part) {
        await(part, ServerTest::output);
        String output = output();
        assertHasNot(output, "Exception");
        return output;
    }

    /** storage.mysql settings for the tests' MariaDB server (.ci/test), with a table prefix of their own. */
    protected static String mysql(String prefix) {
        return "storage:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    port: 3310\n    username: fr\n    password: fr\n"
                + "    table-prefix: " + prefix + "\n";
    }

    protected static Connection mariadb() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3310/flarereferrals", "fr", "fr");
    }

    /** Drops the MariaDB tables with this prefix, so each run starts empty. */
    protected static void dropTables(String prefix) throws SQLException {
        try (Connection c = mariadb(); Statement st = c.createStatement()) {
            for (String table : new String[] {"meta", "players", "rewards", "events"}) st.execute("DROP TABLE IF EXISTS " + prefix + table);
        }
    }
}
