/*
 * Moves the data between stores with console commands on one server. The first test copies yaml to
 * sqlite: a summary, then a confirm step that rewrites storage.type and blocks further writes
 * until a restart. The second test relies on the sqlite data the first one left. It merges that
 * data into a data.yml that already holds players, then copies the result on to mysql. The mg_
 * tables are dropped at setup so the mysql count starts empty.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 33 and 105: /referrals migrate from yaml to sqlite, then a merge back into a data.yml that holds other data. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MigrateTest extends ServerTest {

    @BeforeAll
    static void setUp() throws Exception {
        dropTables("mg_");
        // The mysql settings are written with type yaml. The start uses yaml, while the connection
        // details stay ready for the later copy to mysql.
        start(mysql("mg_").replace("type: mysql", "type: yaml"));
    }

    static String storageType() {
        // Reads storage.type from config.yml on disk, which shows whether a confirmed migration
        // switched it.
        return YamlConfiguration.loadConfiguration(file("config.yml")).getString("storage.type");
    }

    @Test
    @Order(1)
    void summaryThenCopyFreezesWritesAndSwitchesTheType() {
        run("join Gus 10.0.4.1", "join Hal 10.0.4.2", "Hal: /referrals Gus");
        // Migrating to the current type is refused. Without confirm, only a summary is printed:
        // Gus and Hal make 2 players.
        assertHas(run("referrals migrate yaml", "referrals migrate sqlite"), "The data is already stored in yaml.");
        awaitOutput("2 players and 3 rewards will be copied to sqlite. Confirm with /referrals migrate sqlite confirm");
        assertEquals("yaml", storageType());

        assertHas(run("referrals migrate sqlite confirm"), "Copying the data to sqlite...");
        assertHas(awaitOutput("Copied 2 players and 3 rewards to sqlite."), "Restart the server to use the new storage.");
        assertEquals("sqlite", storageType());
        // After the copy, writes are frozen: Ivy's referral is not saved and a second migration is
        // refused until a restart.
        assertHas(run("join Ivy 10.0.4.3", "Ivy: /referrals Gus", "referrals migrate mysql"),
                "Ivy: Referrals » The data could not be saved.", "[console] Referrals » Restart the server to use the new storage.");

        assertHas(restart(), "Storage: sqlite");
        assertHas(run("referrals info Hal"), "Invited by: Gus");
    }

    @Test
    @Order(2)
    void mergeJoinsTwoDataSets() throws Exception {
        // The id must match the Hal already in sqlite, so the two records join instead of being
        // added twice.
        String kim = YamlStorageTest.uuid("Kim");
        String hal = YamlStorageTest.uuid("Hal");
        // the target already holds Kim, and Hal invited earlier by Kim; a reward of both sides and one left by old data
        Files.writeString(file("data.yml").toPath(), "data-version: 2\nplayers:\n  " + kim + ":\n    name: Kim\n"
                + "    invites: 1\n  " + hal + ":\n    name: Hal\n    referred-by: " + kim + "\n"
                + "    referred-at: 1600000000000\n    status: verified\n    invites: 0\n    rewards:\n"
                + "      '1':\n        uniq: referral:invited\n        reward: referral:invited|Kim|Hal\n        state: claimable\n"
                + "      '2':\n        uniq: old-pending:0\n        reward: say one\n        state: pending\n");
        // Gives Hal a reward in sqlite with the same uniq but different text, so the merge has a
        // clash to rename.
        try (Connection c = SqliteStorageTest.db(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO fr_rewards (uuid, uniq, reward, state) VALUES (?, 'old-pending:0', 'say two', 'pending')")) {
            ps.setString(1, hal);
            ps.executeUpdate();
        }
        run("referrals migrate yaml");
        awaitOutput("yaml already holds 2 players. To merge, use /referrals migrate yaml merge");
        run("referrals migrate yaml merge");
        awaitOutput("will be merged into yaml (2 there)");
        run("referrals migrate yaml merge confirm");
        // The target holds Kim and Hal, the source holds Gus and Hal. Gus is added, Hal is joined,
        // and Hal's two referrers (Kim and Gus) are the one conflict, giving 3 players in all.
        awaitOutput("Merged into yaml: 1 added, 1 joined, 1 conflicts, 3 players.");
        assertEquals(1, new File(folder, "plugins/FlareReferrals/backups").list().length);
        // Both clashing rewards are kept; the incoming one gets the #m0 suffix.
        assertHas(read("data.yml"), "uniq: old-pending:0\n        reward: say one", "uniq: old-pending:0#m0\n        reward: say two");

        assertHas(restart(), "Storage: yaml");
        // Hal keeps the earlier referral; Gus loses the invite of the dropped one
        assertHas(run("referrals info Hal"), "Invited by: Kim");
        // Gus's only invite was Hal's referral, which lost the conflict.
        assertHas(run("referrals info Gus"), "Invites: 0");

        run("referrals migrate mysql confirm");
        awaitOutput("Copied 3 players and 5 rewards to mysql.");
        assertEquals("3", MysqlStorageTest.query("SELECT COUNT(*) FROM mg_players"));
    }
}
