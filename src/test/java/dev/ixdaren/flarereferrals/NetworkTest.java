/*
 * Runs two plug-in servers on one MariaDB database in network mode. This JVM hosts "lobby", and a
 * child java process running main hosts "survival". Survival gets console lines through its
 * standard input, and a daemon thread buffers what it prints. Sending lines to survival clears
 * that buffer first, so each awaitSurvival sees only output since the last send. Setup limits
 * milestone 1 to survival, so the claim is refused on lobby and granted there; after all tests
 * survival is sent stop and destroyed if it takes over 30 seconds.
 */
package dev.ixdaren.flarereferrals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.StandInServer;

/**
 * Job 104: two servers on one MariaDB database. This JVM runs "lobby"; "survival" is a second java process with the
 * same class path, started through {@link #main}.
 */
class NetworkTest extends ServerTest {

    private static Process survival;
    private static PrintWriter survivalIn;
    /**
     * Filled by the reader thread and read or cleared by the test thread, so every access locks on
     * the list itself.
     */
    private static final List<String> survivalOut = new ArrayList<>();

    static String config(String name) {
        // sync-seconds 1 lets each server pick up the other's changes within about a second.
        return mysql("nw_") + "network:\n  enabled: true\n  server-name: " + name + "\n  sync-seconds: 1\n"
                + "events:\n  enabled: true\n";
    }

    /** The second server: the stand-in server with the plug-in from the class path, console lines from standard input. */
    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(new File(args[0]), "FlareReferrals");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Runs each line as a console command until standard input ends or the line "stop"
        // arrives.
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) server.console(line);
        server.stop();
        // System.exit ends the child process even if threads the server started are still alive.
        System.exit(0);
    }

    @BeforeAll
    static void setUp() throws Exception {
        dropTables("nw_");
        start(config("lobby"));
        // milestone 1 is given on survival only
        String rewards = read("rewards.yml").replaceFirst("'1':\n    repeat: false\n", "'1':\n    repeat: false\n    servers: [survival]\n");
        Files.writeString(file("rewards.yml").toPath(), rewards);
        run("referrals reload");
    }

    /** Starts survival: a second java process with its own folder, the same database and reward settings. */
    static void startSurvival() throws IOException {
        File other = Files.createTempDirectory("flarereferrals").toFile();
        File data = new File(other, "plugins/FlareReferrals");
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(),
                "update-check: false\nstats: false\nauto-install:\n  enabled: false\n" + config("survival"));
        // Copies the edited rewards.yml, so survival applies the same servers limit.
        Files.copy(file("rewards.yml").toPath(), new File(data, "rewards.yml").toPath());
        String java = System.getProperty("java.home") + "/bin/java";
        // Same java and class path, so the child finds this class's main and the plug-in. Standard
        // error is merged into the output the reader thread sees.
        survival = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), NetworkTest.class.getName(), other.getPath())
                .redirectErrorStream(true).start();
        // Auto-flush sends each println to the child at once.
        survivalIn = new PrintWriter(survival.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = survival.inputReader(StandardCharsets.UTF_8)) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[survival] " + line);
                    synchronized (survivalOut) {
                        survivalOut.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so it cannot keep this JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        // Commands are only sent once survival has opened its mysql storage.
        awaitSurvival("Storage: mysql");
    }

    @AfterAll
    static void stopSurvival() throws InterruptedException {
        // Null when no test started survival.
        if (survival == null) return;
        survivalIn.println("stop");
        if (!survival.waitFor(30, TimeUnit.SECONDS)) survival.destroy();
    }

    /** Sends console lines to survival. */
    static void survival(String... lines) {
        synchronized (survivalOut) {
            // Cleared before sending, so a wait cannot match output left from earlier commands.
            survivalOut.clear();
        }
        for (String line : lines) survivalIn.println(line);
    }

    /** Waits for the text in survival's output since the last lines sent; returns that output. */
    static String awaitSurvival(String part) {
        Supplier<String> output = () -> {
            synchronized (survivalOut) {
                return String.join("\n", survivalOut);
            }
        };
        await(part, output);
        return output.get();
    }

    @Test
    void inviteEventAndServerRewardReachTheOtherServer() throws IOException {
        // Ben's referral happens before survival starts, so survival must never announce it.
        run("join Ana 10.0.3.1", "join Ben 10.0.3.2", "Ben: /referrals Ana");
        awaitOutput("[console] Referrals » Ben was invited by Ana!");
        startSurvival();
        survival("join Cal 10.0.3.3");
        run("join Dee 10.0.3.4", "Dee: /referrals Ana");
        // survival reads the changes made after its start (sync-seconds: 1), not the older ones
        assertHas(awaitSurvival("Cal: Referrals » Dee was invited by Ana!"), "Cal joined");
        // Waiting for text already present returns survival's whole buffer, which must not hold
        // Ben's announcement.
        assertHasNot(awaitSurvival("Cal joined"), "Ben was invited");
        survival("referrals info Ana");
        // 2 invites (Ben and Dee), read by survival from the shared database.
        awaitSurvival("[console] Invites: 2");

        server.clearOutput();
        survival("referrals event start 2 10m party");
        awaitSurvival("Event x2 started for 10m.");
        // The event started on survival reaches Ana on lobby.
        awaitOutput("Ana: Referrals » Referral event! Rewards x2");

        // Ana quits so the same name can join survival and claim there.
        assertHas(run("Ana: /referrals claim 1", "quit Ana"), "Ana: Referrals » This reward can only be collected on: survival");
        survival("join Ana 10.0.3.1", "Ana: /referrals claim 1");
        awaitSurvival("Ana: Referrals » You invited your first player!");
    }
}
