/*
 * Checks the YAML store: an unknown storage type falls back to yaml, and data.yml is written,
 * converted or refused. Tests write data.yml by hand while the server is stopped and then restart
 * on the same folder. uuid rebuilds the name-based offline-mode ids, so a hand-written file can
 * refer to players before they join.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 100, 101 and 107 on the YAML store: choosing it, data.yml, old and newer files, interrupted hand-outs. */
class YamlStorageTest extends ServerTest {

    private static String enabling;

    @BeforeAll
    static void setUp() throws IOException {
        // The type bogus is not one of yaml, sqlite or mysql.
        start("storage:\n  type: bogus\n");
        // The start output is kept so the first test can check the fallback warning.
        enabling = output();
    }

    static String uuid(String name) {
        // For example, uuid("Ann") is the MD5 name-based UUID of "OfflinePlayer:Ann", the id the
        // test server gives to Ann.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void unknownTypeFallsBackToYamlAndWritesDataFile() throws IOException {
        assertHas(enabling, "storage.type 'bogus' is unknown (yaml, sqlite, mysql): using yaml.", "Storage: yaml");
        // The wait gives the background save time to write data.yml.
        run("join Ann 10.0.0.1", "join Ben 10.0.0.2", "Ben: /referrals Ann", "wait 1.5");
        String data = read("data.yml");
        assertHas(data, "data-version: 2", "name: Ben", "referred-by: " + uuid("Ann"));
        // The save leaves no data.yml.tmp behind.
        assertFalse(file("data.yml.tmp").exists());
    }

    @Test
    void versionOneIsConvertedAfterABackupAndANewerFileIsRefused() throws IOException {
        // Version 1 layout: no data-version key, lists of claimed and claimable milestones,
        // pending commands, and referred-by on the invited player.
        String v1 = "players:\n  " + uuid("Cid") + ":\n    name: Cid\n    invites: 5\n    claimed: [1, 5]\n"
                + "    claimable: [5, 10]\n    pending: ['say hello %player%']\n  " + uuid("Dot") + ":\n    name: Dot\n"
                + "    referred-by: " + uuid("Cid") + "\n    referred-at: 1700000000000\n";
        server.stop();
        write(file("data.yml"), v1);
        assertHas(restart(), "data.yml converted to the new format (2 players)");
        // The backup is named data-v1-..., and exactly one must exist, holding the original text
        // unchanged.
        File[] backups = file("backups").listFiles((dir, name) -> name.startsWith("data-v1-"));
        assertEquals(1, backups.length);
        assertEquals(v1, Files.readString(backups[0].toPath()));
        String data = read("data.yml");
        // claimed 1 was given; 5 is claimed and still listed as claimable; 10 only claimable; the command waits
        assertHas(data, "data-version: 2", "status: verified", "uniq: milestone:1\n        reward: milestone:1|-|-\n        state: delivered",
                "uniq: milestone:5\n        reward: milestone:5|-|-\n        state: claimable", "uniq: milestone:10@old0",
                "uniq: old-pending:0\n        reward: say hello %player%\n        state: pending");
        // The converted pending command runs when Cid joins, with %player% replaced by his name.
        assertHas(run("join Cid"), "[dispatch] CONSOLE: say hello Cid");

        // Data version 3 is newer than the 2 this build writes.
        String newer = "data-version: 3\nplayers: {}\n";
        server.stop();
        write(file("data.yml"), newer);
        assertHas(restart(), "data.yml was saved by a newer FlareReferrals (data version 3)",
                "FlareReferrals stays off so no data is lost");
        server.stop();
        // The refused file is left exactly as it was.
        assertEquals(newer, read("data.yml"));
        // A data-version 2 file with no players section still loads.
        write(file("data.yml"), "data-version: 2\n");
        assertHas(restart(), "Storage: yaml");
    }

    @Test
    void rewardLeftDeliveringIsMarkedGivenAndListed() throws IOException {
        server.stop();
        // A reward with id 7 left in the delivering state, as a crash mid hand-out would leave it.
        write(file("data.yml"), "data-version: 2\nplayers:\n  " + uuid("Eli") + ":\n    name: Eli\n    invites: 1\n"
                + "    rewards:\n      '7':\n        uniq: milestone:1\n        reward: milestone:1|Eli|Fin\n"
                + "        state: delivering\n        created: 1700000000000\n");
        assertHas(restart(), "1 reward(s) were being given when the server stopped", "  Eli - milestone:1");
        // The recovered reward is not given a second time when Eli claims it.
        assertHasNot(run("join Eli", "Eli: /referrals claim 1"), "You invited your first player!");
        server.stop();
        // The delivered state has been saved, so the next start finds nothing to list.
        assertHas(read("data.yml"), "state: delivered");
        assertHasNot(restart(), "were being given");
    }
}
