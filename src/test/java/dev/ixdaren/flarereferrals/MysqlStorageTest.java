/*
 * Runs the plug-in on a MariaDB database with the ms_ table prefix. It checks the rows after a
 * referral and a claim with direct SQL, and checks that a wrong password keeps the plug-in off
 * with a hint. The tables are dropped before the start so each run begins empty.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 103: the MariaDB store of .ci/test (127.0.0.1:3310, database flarereferrals, user fr). */
class MysqlStorageTest extends ServerTest {

    /**
     * Opens its own connection for each call and returns the first column of the first row, or
     * null if there are no rows. MigrateTest uses it too.
     */
    static String query(String sql) throws SQLException {
        try (Connection c = mariadb(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        dropTables("ms_");
        start(mysql("ms_"));
    }

    @Test
    void referralAndHandOutLandInMariaDb() throws Exception {
        run("join Ada 10.0.2.1", "join Bea 10.0.2.2", "Bea: /referrals Ada");
        awaitOutput("Ada: Referrals » A reward is waiting for you: 1 Invite.");
        run("Ada: /referrals claim 1");
        awaitOutput("Ada: Referrals » You invited your first player!");
        assertEquals("1", query("SELECT v FROM ms_meta WHERE k = 'schema'"));
        // Keeps the charset part of the collation, e.g. "utf8mb4_general_ci" becomes "utf8mb4".
        assertEquals("InnoDB utf8mb4", query("SELECT CONCAT(ENGINE, ' ', SUBSTRING_INDEX(TABLE_COLLATION, '_', 1))"
                + " FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'flarereferrals' AND TABLE_NAME = 'ms_players'"));
        // Self-join: Bea's referred_by holds Ada's uuid, and Ada's row holds the invite count.
        assertEquals("Ada verified 1", query("SELECT CONCAT(p.name, ' ', b.status, ' ', p.invites) FROM ms_players p"
                + " JOIN ms_players b ON b.referred_by = p.uuid WHERE b.name = 'Bea'"));
        assertEquals("delivered", query("SELECT r.state FROM ms_rewards r JOIN ms_players p ON p.uuid = r.uuid"
                + " WHERE p.name = 'Ada' AND r.uniq = 'milestone:1'"));
    }

    @Test
    void wrongPasswordKeepsThePluginOffWithTheHint() throws IOException {
        // Stopped before the edit so the restart reads the wrong password. The original text is
        // written back afterwards and restarted, so the server is left running on mysql.
        server.stop();
        String config = read("config.yml");
        write(file("config.yml"), config.replace("password: fr", "password: wrong"));
        assertHas(restart(), "Could not open the mysql storage: ", "Access denied for user 'fr'",
                "Check storage.mysql in config.yml (host, port, database, username, password)", "Disabling FlareReferrals");
        server.stop();
        write(file("config.yml"), config);
        assertHas(restart(), "Storage: mysql");
    }
}
