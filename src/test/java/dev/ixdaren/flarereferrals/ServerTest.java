package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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

    /** config.yml starts from these lines (no network: update check, auto-install and stats off); the plug-in adds the rest. */
    protected static void start(String config, String... plugins) throws IOException {
        folder = Files.createTempDirectory("flarereferrals").toFile();
        File data = new File(folder, "plugins/FlareReferrals");
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(),
                "update-check: false\nstats: false\nauto-install:\n  enabled: false\n" + config, StandardCharsets.UTF_8);
        String[] all = new String[plugins.length + 1];
        System.arraycopy(plugins, 0, all, 0, plugins.length);
        all[plugins.length] = "FlareReferrals";
        server = StandInServer.start(folder, all);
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
        String output = server.output().stream().collect(Collectors.joining("\n"));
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

    protected static List<String> lines() {
        return server.output();
    }
}
