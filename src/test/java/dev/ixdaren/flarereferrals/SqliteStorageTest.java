/*
 * Runs the plug-in on SQLite and reads data/data.db directly over JDBC to check the schema row,
 * the journal mode and the players and rewards tables. Tests change rows only while the server is
 * stopped and then restart on the same folder, to check that a newer schema is refused and that
 * rewards caught mid hand-out are recovered. Each helper opens and closes its own connection, so
 * no lock is held between checks.
 */
package dev.ixdaren.flarereferrals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 102, 106 and 107 on SQLite: data/data.db and its schema, a hand-out cut by a stop, a crash left DELIVERING. */
class SqliteStorageTest extends ServerTest {

    @BeforeAll
    static void setUp() throws IOException {
        // The SQLite type is set in the start config, so it is in place from the very first start.
        start("storage:\n  type: sqlite\n");
    }

    static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file("data/data.db"));
    }

    /** The first column of the first row, or null. */
    static String query(String sql) throws SQLException {
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Returns null when the query gives no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void update(String sql) throws SQLException {
        try (Connection c = db(); Statement st = c.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    @Test
    void storesInDataDbAndRefusesANewerSchema() throws Exception {
        run("join Amy 10.0.1.1", "join Bo 10.0.1.2", "Bo: /referrals Amy");
        // The message is awaited because it comes from a background task, not while the console
        // line runs.
        awaitOutput("Amy: Referrals » A reward is waiting for you: 1 Invite.");
        assertEquals("1", query("SELECT v FROM fr_meta WHERE k = 'schema'"));
        // The database file is expected in WAL journal mode.
        assertEquals("wal", query("PRAGMA journal_mode"));
        assertEquals("Amy", query("SELECT p.name FROM fr_players p JOIN fr_players b ON b.referred_by = p.uuid WHERE b.name = 'Bo'"));
        // Amy's reward is only claimable: it waits for a claim before it is given.
        assertEquals("claimable", query("SELECT r.state FROM fr_rewards r JOIN fr_players p ON p.uuid = r.uuid"
                + " WHERE p.name = 'Amy' AND r.uniq = 'milestone:1'"));

        // The server is stopped first so the plug-in cannot write over the edited row.
        server.stop();
        // Schema 2 is newer than the 1 this build writes, so the next start must leave the plug-in
        // off.
        update("UPDATE fr_meta SET v = '2' WHERE k = 'schema'");
        assertHas(restart(), "the database was set up by a newer FlareReferrals (schema 2)", "FlareReferrals stays off");
        server.stop();
        // With schema 1 restored the plug-in starts again and Bo's earlier data is intact.
        update("UPDATE fr_meta SET v = '1' WHERE k = 'schema'");
        assertHas(restart(), "Storage: sqlite");
        assertHas(run("referrals info Bo"), "Invited by: Amy");
    }

    @Test
    void handOutCutByAStopIsPutBackAndACrashIsMarked() throws Exception {
        run("join Cy 10.0.1.3", "join Di 10.0.1.4", "Di: /referrals Cy");
        awaitOutput("Cy: Referrals » A reward is waiting for you: 1 Invite.");
        // BEGIN EXCLUSIVE on this separate connection blocks the plug-in's writes until the thread
        // below commits about 500 ms later, by which time the stop is already under way.
        try (Connection lock = db(); Statement st = lock.createStatement()) {
            // the claim's move to DELIVERING waits for this lock, so the stop comes while the reward is in hand
            st.execute("BEGIN EXCLUSIVE");
            run("Cy: /referrals claim 1");
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    st.execute("COMMIT");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            server.stop();
        }
        String cy = "(SELECT uuid FROM fr_players WHERE name = 'Cy')";
        // The stop put the reward back to claimable, so it is not lost.
        assertEquals("claimable", query("SELECT state FROM fr_rewards WHERE uniq = 'milestone:1' AND uuid = " + cy));
        // A stop that cleans up after itself leaves nothing on the crash list at the next start.
        assertHasNot(restart(), "were being given");
        run("join Cy 10.0.1.3", "Cy: /referrals claim 1");
        awaitOutput("Cy: Referrals » You invited your first player!");
        // A second claim gives nothing, so the reward is handed out only once.
        assertHasNot(run("Cy: /referrals claim 1", "wait 0.5"), "You invited your first player!");

        server.stop();
        // Setting Di's row to delivering while the server is down makes it look as if the server
        // died in the middle of a hand-out.
        update("UPDATE fr_rewards SET state = 'delivering', delivered_on = '' WHERE uniq = 'referral:invited'"
                + " AND uuid = (SELECT uuid FROM fr_players WHERE name = 'Di')");
        assertHas(restart(), "1 reward(s) were being given when the server stopped", "  Di - referral:invited");
        run("wait 0.5");
        // After the restart the row ends as delivered, so the start records it as given instead of
        // giving it again.
        assertEquals("delivered", query("SELECT state FROM fr_rewards WHERE uniq = 'referral:invited'"
                + " AND uuid = (SELECT uuid FROM fr_players WHERE name = 'Di')"));
    }
}
