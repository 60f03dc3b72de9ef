/*
 * Keeps referral players, their rewards, key/value metadata and a cross-server event log in SQLite
 * or MySQL/MariaDB tables, all through one lazily opened JDBC connection held in conn. Factory
 * methods build the JDBC URL; open() creates the tables and checks the stored schema number;
 * loadAll and load turn rows back into PlayerData with their RewardEntry lists. Writes go through
 * transaction(), which passes an SqlOps bound to the shared connection to the caller's function,
 * commits, and then reads back on the same connection every player the function marked as touched.
 * With network set, each commit also appends a sync event per touched player, which other servers
 * poll through events(afterId) and trim with purgeEvents.
 */
package dev.ixdaren.flarereferrals.storage;

import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.data.RewardEntry;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

/** SQLite and MySQL / MariaDB storage. */
public final class SqlStorage implements Storage {

	/**
	 * Written into the meta table on the first open; open() refuses a database whose stored number
	 * is higher.
	 */
	public static final int SCHEMA = 1;

	private final Logger log;
	private final boolean mysql;
	private final String url;
	private final String user;
	private final String password;
	/**
	 * Stored as the origin of every event this instance writes.
	 */
	private final String server;
	/**
	 * When false, no events are written: neither the per-commit sync events nor those requested
	 * through SqlOps.event.
	 */
	private final boolean network;

	private final String tMeta;
	private final String tPlayers;
	private final String tRewards;
	private final String tEvents;

	/**
	 * Reused by all reads and transactions; connection() replaces it when it stops being valid,
	 * and close() sets it to null.
	 */
	private Connection conn;

	private SqlStorage(Logger log, boolean mysql, String url, String user, String password, String prefix,
					   String server, boolean network) {
		this.log = log;
		this.mysql = mysql;
		this.url = url;
		this.user = user;
		this.password = password;
		this.server = server;
		this.network = network;

		// Null falls back to fr_; otherwise every character other than letters, digits and
		// underscore is dropped, so a prefix of my-srv. gives tables such as mysrvmeta that can be
		// concatenated into SQL text as identifiers.
		String p = prefix == null ? "fr_" : prefix.replaceAll("[^A-Za-z0-9_]", "");
		this.tMeta = p + "meta";
		this.tPlayers = p + "players";
		this.tRewards = p + "rewards";
		this.tEvents = p + "events";
	}

	/** SQLite: one file. WAL is enabled when the connection is opened. */
	public static SqlStorage sqlite(Logger log, File file, String server) throws ClassNotFoundException {
		// Fails fast with ClassNotFoundException when the SQLite driver class is absent.
		Class.forName("org.sqlite.JDBC");
		File parent = file.getParentFile();
		// Parent folders are created so the driver can create the database file on first connect.
		if (parent != null && !parent.exists()) parent.mkdirs();
		// SQLite always uses the fr_ prefix and network false, so a SQLite instance never writes
		// events.
		return new SqlStorage(log, false, "jdbc:sqlite:" + file.getAbsolutePath(),
			null, null, "fr_", server, false);
	}

	/** MySQL / MariaDB, with whichever driver is found on the classpath. */
	public static SqlStorage mysql(Logger log, String host, int port, String db, String user, String pass,
								   String options, String prefix, String server,
								   boolean network) throws ClassNotFoundException {
		String scheme = "mysql";
		// Tries the current MySQL driver class, then the older one, then MariaDB, which also
		// switches the URL scheme to mariadb.
		if (!loadDriver("com.mysql.cj.jdbc.Driver") && !loadDriver("com.mysql.jdbc.Driver")) {
			if (loadDriver("org.mariadb.jdbc.Driver")) scheme = "mariadb";
			else throw new ClassNotFoundException("no MySQL / MariaDB driver found on this server");
		}
		// Options work with or without a leading question mark: both ?useSSL=false and
		// useSSL=false add the suffix ?useSSL=false, and blank options add no query string.
		String body = options == null ? "" : options.trim();
		if (body.startsWith("?")) body = body.substring(1);
		String endpoint = "jdbc:" + scheme + "://" + host + ":" + port + "/" + db
			+ (body.isEmpty() ? "" : "?" + body);
		return new SqlStorage(log, true, endpoint, user, pass, prefix, server, network);
	}

	/** Raw JDBC URL. */
	public static SqlStorage custom(Logger log, boolean mysql, String jdbcUrl, String user, String pass,
									String prefix, String server, boolean network) {
		return new SqlStorage(log, mysql, jdbcUrl, user, pass, prefix, server, network);
	}

	/**
	 * Catches Throwable so linkage errors while loading a driver also count as not found.
	 */
	private static boolean loadDriver(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public String type() {
		return mysql ? "mysql" : "sqlite";
	}

	@Override
	public boolean remote() {
		return true;
	}

	/** Shared connection, opened lazily and reopened when it is no longer valid. */
	private Connection connection() throws SQLException {
		// An existing connection is reused only if it is open and passes a validity check within
		// three seconds; otherwise it is closed quietly and replaced.
		if (conn != null) {
			try {
				if (!conn.isClosed() && conn.isValid(3)) return conn;
			} catch (SQLException ignored) {
				/* broken, reopen it */
			}
			try {
				conn.close();
			} catch (SQLException ignored) {
			}
			conn = null;
		}
		// A null user connects with the URL alone, which is how the SQLite factory sets it up.
		conn = user == null ? DriverManager.getConnection(url)
			: DriverManager.getConnection(url, user, password);
		// Applied on every new SQLite connection, since busy_timeout lasts only for the connection
		// that sets it.
		if (!mysql) {
			try (Statement s = conn.createStatement()) {
				s.execute("PRAGMA journal_mode=WAL");
				/* wait on a locked database instead of failing at once */
				s.execute("PRAGMA busy_timeout=5000");
			}
		}
		return conn;
	}

	@Override
	public void open() throws Exception {
		Connection c = connection();
		// Each dialect gets its own auto-increment syntax; reward and event reads order by this
		// id, and events(afterId) pages by it.
		String id = mysql ? "BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
			: "INTEGER PRIMARY KEY AUTOINCREMENT";
		/* utf8mb4: full four-byte UTF-8 on MySQL */
		String ddl = mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";
		// IF NOT EXISTS makes open() repeatable and lets several servers open the same database;
		// existing tables are never altered.
		try (Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + tMeta
				+ " (k VARCHAR(64) NOT NULL PRIMARY KEY, v VARCHAR(255) NOT NULL)" + ddl);
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + tPlayers + " ("
				+ "uuid CHAR(36) NOT NULL PRIMARY KEY, "
				+ "name VARCHAR(32), "
				+ "referred_by CHAR(36), "
				+ "referred_at BIGINT NOT NULL DEFAULT 0, "
				+ "status VARCHAR(16) NOT NULL DEFAULT 'none', "
				+ "invites INT NOT NULL DEFAULT 0, "
				+ "ip_hash VARCHAR(64), "
				+ "first_seen BIGINT NOT NULL DEFAULT 0, "
				+ "playtime BIGINT NOT NULL DEFAULT 0, "
				+ "code VARCHAR(32))" + ddl);
			// UNIQUE (uuid, uniq) gives each player at most one reward per uniq key; addReward and
			// importAll rely on it.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + tRewards + " ("
				+ "id " + id + ", "
				+ "uuid CHAR(36) NOT NULL, "
				+ "uniq VARCHAR(128) NOT NULL, "
				+ "reward VARCHAR(255) NOT NULL, "
				+ "state VARCHAR(16) NOT NULL, "
				+ "created_at BIGINT NOT NULL DEFAULT 0, "
				+ "delivered_at BIGINT NOT NULL DEFAULT 0, "
				+ "delivered_on VARCHAR(64), "
				+ "UNIQUE (uuid, uniq))" + ddl);
			// Event rows have no foreign key: target is a player id as text, and insertEvent cuts
			// data to 1024 characters.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + tEvents + " ("
				+ "id " + id + ", "
				+ "created_at BIGINT NOT NULL, "
				+ "origin VARCHAR(64), "
				+ "type VARCHAR(16) NOT NULL, "
				+ "target CHAR(36), "
				+ "data VARCHAR(1024))" + ddl);
		}

		// The schema row is read without an explicit transaction, so two servers opening an empty
		// database can both find it missing; the duplicate check below handles that race.
		String found = null;
		try (PreparedStatement ps = c.prepareStatement("SELECT v FROM " + tMeta + " WHERE k = 'schema'");
			 ResultSet rs = ps.executeQuery()) {
			if (rs.next()) found = rs.getString(1);
		}
		if (found == null) {
			try (PreparedStatement ps = c.prepareStatement(
				"INSERT INTO " + tMeta + " (k, v) VALUES ('schema', ?)")) {
				ps.setString(1, String.valueOf(SCHEMA));
				ps.executeUpdate();
			} catch (SQLException e) {
				/* another server inserted the schema row first */
				if (!duplicate(e)) throw e;
			}
		} else {
			int v;
			try {
				v = Integer.parseInt(found.trim());
			} catch (NumberFormatException e) {
				/* an unparsable value is treated as the current schema */
				v = SCHEMA;
			}
			// Equal or lower numbers pass without any migration step; only a higher one stops
			// startup.
			if (v > SCHEMA) {
				/* a newer schema is refused */
				throw new IllegalStateException("the database was set up by a newer FlareReferrals"
					+ " (schema " + v + "). Update the plugin on this server too: this version"
					+ " would damage the data.");
			}
		}
	}

	@Override
	public void close() {
		// A second call finds conn null and does nothing; a later connection() opens a new one.
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ignored) {
			}
			conn = null;
		}
	}

	@Override
	public Map<UUID, PlayerData> loadAll() throws Exception {
		Connection c = connection();
		Map<UUID, PlayerData> out = new HashMap<UUID, PlayerData>();
		// Players are loaded first so reward rows can be attached by uuid; a reward whose owner
		// has no loaded player row is dropped.
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + tPlayers);
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				PlayerData pd = readPlayer(rs);
				// Rows whose uuid does not parse come back null from readPlayer and are skipped.
				if (pd != null) out.put(pd.uuid(), pd);
			}
		}
		// ORDER BY id keeps each player's reward list in insertion order.
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + tRewards + " ORDER BY id");
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				UUID u = uuid(rs.getString("uuid"));
				PlayerData pd = u == null ? null : out.get(u);
				if (pd != null) pd.rewards().add(readReward(rs));
			}
		}
		return out;
	}

	@Override
	public PlayerData load(UUID uniqueId) throws Exception {
		return read(connection(), uniqueId);
	}

	/**
	 * Returns null when the row is missing or its uuid does not parse; rewards are queried only
	 * once the player is found.
	 */
	private PlayerData read(Connection c, UUID uniqueId) throws SQLException {
		PlayerData pd = null;
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + tPlayers + " WHERE uuid = ?")) {
			ps.setString(1, uniqueId.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) pd = readPlayer(rs);
			}
		}
		if (pd == null) return null;
		try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + tRewards
			+ " WHERE uuid = ? ORDER BY id")) {
			ps.setString(1, uniqueId.toString());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) pd.rewards().add(readReward(rs));
			}
		}
		return pd;
	}

	/** A broken id on one row yields null instead of an error. */
	private static UUID uuid(String s) {
		// Trims before parsing, so stored ids with surrounding spaces still parse.
		if (s == null || s.isEmpty()) return null;
		try {
			return UUID.fromString(s.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * JDBC reads SQL NULL as 0 for the numeric columns; a referred_by that does not parse becomes
	 * null.
	 */
	private static PlayerData readPlayer(ResultSet rs) throws SQLException {
		UUID id = uuid(rs.getString("uuid"));
		if (id == null) return null;
		PlayerData pd = new PlayerData(id, rs.getString("name"));
		pd.referredBy(uuid(rs.getString("referred_by")));
		pd.referredAt(rs.getLong("referred_at"));
		pd.status(rs.getString("status"));
		pd.invites(rs.getInt("invites"));
		pd.ipHash(rs.getString("ip_hash"));
		pd.firstSeen(rs.getLong("first_seen"));
		pd.playtime(rs.getLong("playtime"));
		pd.code(rs.getString("code"));
		return pd;
	}

	/**
	 * State text is mapped through RewardEntry.State.of; delivered_on may be null.
	 */
	private static RewardEntry readReward(ResultSet rs) throws SQLException {
		return new RewardEntry(rs.getLong("id"), rs.getString("uniq"), rs.getString("reward"),
			RewardEntry.State.of(rs.getString("state")), rs.getLong("created_at"),
			rs.getLong("delivered_at"), rs.getString("delivered_on"));
	}

	@Override
	public int count() throws Exception {
		try (PreparedStatement ps = connection().prepareStatement("SELECT COUNT(*) FROM " + tPlayers);
			 ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	@Override
	public <T> Result<T> transaction(final Function<Ops, T> body) throws Exception {
		int attempts = 0;
		while (true) {
			try {
				// Only SQLException reaches the catch below, which is why once() unwraps Fail
				// before rethrowing.
				return once(body);
			} catch (SQLException e) {
				/* deadlock / lock contention is retried a few times; anything else is thrown */
				boolean busy = "40001".equals(e.getSQLState())      /* serialization failure */
					|| e.getErrorCode() == 1213                     /* MySQL deadlock */
					|| e.getErrorCode() == 1205                     /* MySQL lock wait timeout */
					|| (!mysql && String.valueOf(e.getMessage()).contains("SQLITE_BUSY"));
				// At most three tries: after the first busy failure it sleeps 50 ms, after the
				// second 100 ms, and the third busy failure is thrown; any other error is thrown
				// at once.
				if (!busy || ++attempts >= 3) throw e;
				Thread.sleep(50L * attempts);
			}
		}
	}

	/**
	 * Runs the body as one database transaction on the shared connection and restores auto-commit
	 * in every outcome.
	 */
	private <T> Result<T> once(Function<Ops, T> body) throws Exception {
		Connection c = connection();
		c.setAutoCommit(false);
		try {
			SqlOps tx = new SqlOps(c);
			T result;
			try {
				// Ops methods throw Fail because Function.apply cannot throw checked exceptions;
				// unwrapping it lets transaction() see the real SQL state and error code.
				result = body.apply(tx);
			} catch (Fail f) {
				throw f.cause;
			}
			// Sync events are inserted before the commit, so they are saved together with the
			// changes they announce; touched is a set, so each player gets one event.
			if (network) for (UUID u : tx.touched) insertEvent(c, "sync", u, null);
			c.commit();

			/* Read the saved state back on the same connection. */
			List<PlayerData> fresh = new ArrayList<PlayerData>();
			// The read-back runs after the first commit; the second commit ends the read
			// transaction these selects opened while auto-commit is still off.
			try {
				for (UUID u : tx.touched) {
					PlayerData pd = read(c, u);
					if (pd != null) fresh.add(pd);
				}
				c.commit();
			} catch (SQLException e) {
				/* the operation itself was saved, so it is not retried */
				log.warning("Saved, but could not read the data back: " + e.getMessage());
			}
			// fresh can be shorter than the touched list when the read-back fails or a touched row
			// does not exist.
			return new Result<T>(result, fresh, new ArrayList<UUID>(tx.touched));
		} catch (Exception e) {
			try {
				c.rollback();
			} catch (SQLException ignored) {
			}
			throw e;
		} finally {
			try {
				c.setAutoCommit(true);
			} catch (SQLException ignored) {
			}
		}
	}

	@Override
	public void flush() {
		/* no deferred writes */
	}

	@Override
	public void flushSync() {
	}

	@Override
	public void importAll(Collection<PlayerData> all) throws Exception {
		Connection c = connection();
		c.setAutoCommit(false);
		try {
			try (Statement st = c.createStatement()) {
				// The deletes share the transaction with the inserts, so a failed import rolls
				// back to the old rows.
				st.executeUpdate("DELETE FROM " + tRewards);
				st.executeUpdate("DELETE FROM " + tPlayers);
			}
			try (PreparedStatement p = c.prepareStatement("INSERT INTO " + tPlayers
					+ " (uuid, name, referred_by, referred_at, status, invites, ip_hash,"
					+ " first_seen, playtime, code) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				 PreparedStatement r = c.prepareStatement("INSERT INTO " + tRewards
					+ " (uuid, uniq, reward, state, created_at, delivered_at, delivered_on)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
				for (PlayerData pd : all) {
					p.setString(1, pd.uuid().toString());
					// Text values are cut to their column widths, and str binds nulls as SQL NULL.
					str(p, 2, cut(pd.rawName(), 32));
					str(p, 3, pd.referredBy() == null ? null : pd.referredBy().toString());
					p.setLong(4, pd.referredAt());
					p.setString(5, pd.status());
					p.setInt(6, pd.invites());
					str(p, 7, pd.ipHash());
					p.setLong(8, pd.firstSeen());
					p.setLong(9, pd.playtime());
					str(p, 10, pd.code());
					p.executeUpdate();

					// The key set is new for each player, so duplicates are only skipped within
					// one player: entries with uniq a, b, a insert a and b and skip the second a.
					Set<String> keys = new HashSet<String>();
					for (RewardEntry re : pd.rewards()) {
						/* two entries with the same uniq would break the UNIQUE constraint:
						 * the first one wins */
						if (!keys.add(re.uniq())) continue;
						r.setString(1, pd.uuid().toString());
						r.setString(2, cut(re.uniq(), 128));
						r.setString(3, cut(re.reward(), 255));
						r.setString(4, re.state().id());
						r.setLong(5, re.created());
						r.setLong(6, re.delivered());
						str(r, 7, re.deliveredOn());
						r.executeUpdate();
					}
				}
			}
			c.commit();
		} catch (Exception e) {
			try {
				c.rollback();
			} catch (SQLException ignored) {
			}
			throw e;
		} finally {
			try {
				c.setAutoCommit(true);
			} catch (SQLException ignored) {
			}
		}
	}

	/**
	 * Binds null as a typed VARCHAR NULL instead of calling setString with null.
	 */
	private static void str(PreparedStatement ps, int i, String v) throws SQLException {
		if (v == null) ps.setNull(i, Types.VARCHAR);
		else ps.setString(i, v);
	}

	/**
	 * Null and strings within the limit come back unchanged; a 40-character name with max 32 keeps
	 * its first 32 characters.
	 */
	private static String cut(String s, int max) {
		return s != null && s.length() > max ? s.substring(0, max) : s;
	}

	/**
	 * created_at uses this JVM's clock, which purgeEvents compares against; the origin is this
	 * instance's server name.
	 */
	private void insertEvent(Connection c, String type, UUID target, String data) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + tEvents
			+ " (created_at, origin, type, target, data) VALUES (?, ?, ?, ?, ?)")) {
			ps.setLong(1, System.currentTimeMillis());
			str(ps, 2, server);
			ps.setString(3, type);
			str(ps, 4, target == null ? null : target.toString());
			str(ps, 5, cut(data, 1024));
			ps.executeUpdate();
		}
	}

	@Override
	public long lastEventId() throws Exception {
		try (PreparedStatement ps = connection().prepareStatement("SELECT MAX(id) FROM " + tEvents);
			 ResultSet rs = ps.executeQuery()) {
			// MAX over an empty table is SQL NULL, which getLong reads as 0, so an empty log
			// reports id 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	@Override
	public List<Event> events(long afterId) throws Exception {
		List<Event> out = new ArrayList<Event>();
		try (PreparedStatement ps = connection().prepareStatement("SELECT id, origin, type, target, data"
			+ " FROM " + tEvents + " WHERE id > ? ORDER BY id")) {
			ps.setLong(1, afterId);
			// At most 1000 events per call; callers continue by passing the id of the last event
			// returned.
			ps.setMaxRows(1000);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) out.add(new Event(rs.getLong(1), rs.getString(2), rs.getString(3),
					uuid(rs.getString(4)), rs.getString(5)));
			}
		}
		return out;
	}

	@Override
	public void purgeEvents(long before) throws Exception {
		// Deletes by created_at, not id, so before is a millisecond time on the same clock as
		// insertEvent.
		try (PreparedStatement ps = connection().prepareStatement("DELETE FROM " + tEvents
			+ " WHERE created_at < ?")) {
			ps.setLong(1, before);
			ps.executeUpdate();
		}
	}

	/** Carries the SQLException out of the body of an operation, as opposed to an error it threw. */
	private static final class Fail extends RuntimeException {
		/**
		 * Held in its own field so callers get the SQLException type without casting getCause().
		 */
		final SQLException cause;

		Fail(SQLException cause) {
			super(cause);
			this.cause = cause;
		}
	}

	/**
	 * Counts as duplicate on any SQLState in class 23, MySQL error 1062, SQLite code 19, or the
	 * words unique or duplicate in the message.
	 */
	private static boolean duplicate(SQLException e) {
		String state = e.getSQLState();
		String msg = String.valueOf(e.getMessage()).toLowerCase(java.util.Locale.ROOT);
		return (state != null && state.startsWith("23"))    /* integrity constraint */
			|| e.getErrorCode() == 1062                     /* MySQL duplicate key */
			|| e.getErrorCode() == 19                       /* SQLite constraint */
			|| msg.contains("unique") || msg.contains("duplicate");
	}

	/**
	 * Operations handed to a transaction body; each runs on the transaction's connection and adds
	 * to touched every player it may change, which drives the read-back and sync events in once().
	 */
	private final class SqlOps implements Ops {

		private final Connection c;
		/**
		 * LinkedHashSet keeps first-touch order and drops repeats, so the Result lists each player
		 * once in that order.
		 */
		final Set<UUID> touched = new LinkedHashSet<UUID>();

		SqlOps(Connection c) {
			this.c = c;
		}

		/**
		 * Binds by position: null as VARCHAR NULL, Integer and Long with typed setters, anything
		 * else as its toString; returns the affected row count, which several callers compare with
		 * 1.
		 */
		private int update(String sql, Object... args) {
			try {
				try (PreparedStatement ps = c.prepareStatement(sql)) {
					for (int i = 0; i < args.length; i++) {
						Object a = args[i];
						if (a == null) ps.setNull(i + 1, Types.VARCHAR);
						else if (a instanceof Integer) ps.setInt(i + 1, (Integer) a);
						else if (a instanceof Long) ps.setLong(i + 1, (Long) a);
						else ps.setString(i + 1, a.toString());
					}
					return ps.executeUpdate();
				}
			} catch (SQLException e) {
				throw new Fail(e);
			}
		}

		@Override
		public PlayerData player(UUID id) {
			try {
				return read(c, id);
			} catch (SQLException e) {
				throw new Fail(e);
			}
		}

		/**
		 * Creates a bare row holding only uuid and name when none exists, leaving other columns at
		 * their defaults; a duplicate-key error from a concurrent insert counts as success.
		 */
		private void ensure(UUID id, String name) {
			try {
				try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + tPlayers + " WHERE uuid = ?")) {
					ps.setString(1, id.toString());
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) return;
					}
				}
			} catch (SQLException e) {
				throw new Fail(e);
			}
			try {
				update("INSERT INTO " + tPlayers + " (uuid, name) VALUES (?, ?)", id.toString(), cut(name, 32));
			} catch (Fail f) {
				/* the row was inserted concurrently: it exists now */
				if (!duplicate(f.cause)) throw f;
			}
		}

		@Override
		public PlayerData touch(UUID id, String name, String ipHash, long now) {
			ensure(id, name);
			// Each field is written only when supplied, so a null name or ipHash and a
			// non-positive now leave stored values alone.
			if (name != null) update("UPDATE " + tPlayers + " SET name = ? WHERE uuid = ?", cut(name, 32), id.toString());
			if (ipHash != null) update("UPDATE " + tPlayers + " SET ip_hash = ? WHERE uuid = ?", ipHash, id.toString());
			// Keeps the earliest first_seen: a stored 1000 with now 900 becomes 900, now 1200
			// leaves 1000, and a stored 0 always takes now.
			if (now > 0) update("UPDATE " + tPlayers
				+ " SET first_seen = ? WHERE uuid = ? AND (first_seen = 0 OR first_seen > ?)",
				now, id.toString(), now);
			touched.add(id);
			return player(id);
		}

		@Override
		public UUID lockPair(UUID target, UUID referrer) {
			// SQLite takes a plain read without FOR UPDATE; on MySQL both rows stay locked until
			// the transaction ends.
			if (!mysql) return referredByOf(referrer);
			/* rows locked in a fixed order, so two transactions on the same pair cannot deadlock */
			String a = target.toString();
			String b = referrer.toString();
			String first = a.compareTo(b) <= 0 ? a : b;
			String second = a.compareTo(b) <= 0 ? b : a;
			// Only the referrer's row sets this value, so the result is the referrer's own
			// referred_by, or null when that row is missing or has none.
			UUID referredBy = null;
			try (PreparedStatement ps = c.prepareStatement("SELECT uuid, referred_by FROM " + tPlayers
					+ " WHERE uuid IN (?, ?) ORDER BY uuid FOR UPDATE")) {
				ps.setString(1, first);
				ps.setString(2, second);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) if (b.equals(rs.getString(1))) referredBy = uuid(rs.getString(2));
				}
			} catch (SQLException e) {
				throw new Fail(e);
			}
			return referredBy;
		}

		private UUID referredByOf(UUID referrer) {
			PlayerData pd = player(referrer);
			return pd == null ? null : pd.referredBy();
		}

		@Override
		public boolean setReferrer(UUID target, UUID referrer, long now, String status) {
			// ensure() makes the row exist first; the update then matches only while referred_by
			// is still NULL, so a second call returns false and keeps the first referrer.
			ensure(target, null);
			touched.add(target);
			/* referred_by IS NULL in the WHERE: one-shot, atomic and idempotent in a single statement */
			return update("UPDATE " + tPlayers + " SET referred_by = ?, referred_at = ?, status = ?"
				+ " WHERE uuid = ? AND referred_by IS NULL", referrer.toString(), now, status, target.toString()) == 1;
		}

		@Override
		public void clearReferrer(UUID target) {
			// Does not create the row, so for an unknown player nothing changes.
			touched.add(target);
			update("UPDATE " + tPlayers + " SET referred_by = NULL, referred_at = 0, status = 'none' WHERE uuid = ?",
				target.toString());
		}

		@Override
		public boolean verify(UUID id) {
			touched.add(id);
			// True only for a pending player; any other status, including verified, returns false.
			return update("UPDATE " + tPlayers + " SET status = 'verified'"
				+ " WHERE uuid = ? AND status = 'pending'", id.toString()) == 1;
		}

		@Override
		public int addInvites(UUID id, int delta) {
			// With invites 2 and delta -5 the sum -3 is below zero, so 0 is stored; with delta 3
			// it becomes 5. The stored value is read back in the same transaction and returned.
			ensure(id, null);
			touched.add(id);
			/* applied and clamped at zero in the database */
			update("UPDATE " + tPlayers + " SET invites ="
				+ " CASE WHEN invites + ? < 0 THEN 0 ELSE invites + ? END WHERE uuid = ?",
				delta, delta, id.toString());
			try (PreparedStatement ps = c.prepareStatement("SELECT invites FROM " + tPlayers + " WHERE uuid = ?")) {
				ps.setString(1, id.toString());
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getInt(1) : 0;
				}
			} catch (SQLException e) {
				throw new Fail(e);
			}
		}

		@Override
		public void setInvites(UUID id, int amount) {
			ensure(id, null);
			touched.add(id);
			// Negative amounts are stored as 0.
			update("UPDATE " + tPlayers + " SET invites = ? WHERE uuid = ?", Math.max(0, amount), id.toString());
		}

		private long rewardId(UUID owner, String uniq) throws SQLException {
			try (PreparedStatement ps = c.prepareStatement("SELECT id FROM " + tRewards
				+ " WHERE uuid = ? AND uniq = ?")) {
				ps.setString(1, owner.toString());
				ps.setString(2, uniq);
				try (ResultSet rs = ps.executeQuery()) {
					// -1 means the owner has no reward with that uniq.
					return rs.next() ? rs.getLong(1) : -1;
				}
			}
		}

		@Override
		public RewardEntry addReward(UUID owner, String uniq, String reward, RewardEntry.State state) {
			// Both values are cut before the lookup and the insert, so the existence check sees
			// what the UNIQUE constraint sees; null means the key already existed.
			String cutUniq = cut(uniq, 128);
			String cutReward = cut(reward, 255);
			long now = System.currentTimeMillis();
			try {
				if (rewardId(owner, cutUniq) >= 0) return null;
				try {
					update("INSERT INTO " + tRewards + " (uuid, uniq, reward, state, created_at)"
						+ " VALUES (?, ?, ?, ?, ?)", owner.toString(), cutUniq, cutReward, state.id(), now);
				} catch (Fail f) {
					/* the UNIQUE (uuid, uniq) caught a concurrent insert: same result */
					if (duplicate(f.cause)) return null;
					throw f;
				}
				touched.add(owner);
				// The new id is looked up by key after the insert; the entry starts with delivered
				// time 0 and no server.
				return new RewardEntry(rewardId(owner, cutUniq), cutUniq, cutReward, state, now, 0, null);
			} catch (SQLException e) {
				throw new Fail(e);
			}
		}

		@Override
		public boolean moveReward(UUID owner, long id, RewardEntry.State from,
								  RewardEntry.State to, String deliveredOn) {
			// Compare-and-set on state: the row changes only while its state equals from, and true
			// means exactly one row was updated.
			touched.add(owner);
			String server = deliveredOn == null ? "" : deliveredOn;
			// Leaving DELIVERING also requires delivered_on to match: a reward marked by server
			// lobby cannot be completed by a call passing hub, and a null or empty deliveredOn
			// matches an empty or NULL column.
			boolean completing = from == RewardEntry.State.DELIVERING;
			/* completing: only if it still belongs to this server (or not to anyone) */
			String guard = completing ? " WHERE id = ? AND uuid = ? AND state = ?"
				+ (server.isEmpty() ? " AND (delivered_on = ? OR delivered_on IS NULL)" : " AND delivered_on = ?")
				: " WHERE id = ? AND uuid = ? AND state = ?";
			// Only the move to DELIVERED stamps delivered_at; the completing branches pass server
			// a second time to fill the extra delivered_on placeholder.
			if (to == RewardEntry.State.DELIVERED) {
				return completing
					? update("UPDATE " + tRewards + " SET state = ?, delivered_on = ?, delivered_at = ?" + guard,
					to.id(), server, System.currentTimeMillis(), id, owner.toString(), from.id(), server) == 1
					: update("UPDATE " + tRewards + " SET state = ?, delivered_on = ?, delivered_at = ?" + guard,
					to.id(), server, System.currentTimeMillis(), id, owner.toString(), from.id()) == 1;
			}
			return completing
				? update("UPDATE " + tRewards + " SET state = ?, delivered_on = ?" + guard,
				to.id(), server, id, owner.toString(), from.id(), server) == 1
				: update("UPDATE " + tRewards + " SET state = ?, delivered_on = ?" + guard,
				to.id(), server, id, owner.toString(), from.id()) == 1;
		}

		@Override
		public void deleteRewards(UUID owner, String uniqPrefix) {
			touched.add(owner);
			// Null removes all of the owner's rewards; otherwise LIKE prefix% removes those whose
			// uniq starts with it, with % and _ in the prefix acting as wildcards.
			if (uniqPrefix == null) {
				update("DELETE FROM " + tRewards + " WHERE uuid = ?", owner.toString());
			} else {
				update("DELETE FROM " + tRewards + " WHERE uuid = ? AND uniq LIKE ?",
					owner.toString(), uniqPrefix + "%");
			}
		}

		@Override
		public void deleteReward(UUID owner, long id) {
			touched.add(owner);
			update("DELETE FROM " + tRewards + " WHERE uuid = ? AND id = ?", owner.toString(), id);
		}

		@Override
		public void addPlaytime(UUID id, long millis) {
			// Uses neither ensure() nor touched, so a missing player is left as is and the change
			// is neither read back nor announced by a sync event.
			update("UPDATE " + tPlayers + " SET playtime = playtime + ? WHERE uuid = ?", millis, id.toString());
		}

		@Override
		public String meta(String key) {
			try {
				try (PreparedStatement ps = c.prepareStatement("SELECT v FROM " + tMeta + " WHERE k = ?")) {
					// Keys are cut to the 64-character column width on both read and write, so
					// lookups match what was stored.
					ps.setString(1, cut(key, 64));
					try (ResultSet rs = ps.executeQuery()) {
						return rs.next() ? rs.getString(1) : null;
					}
				}
			} catch (SQLException e) {
				throw new Fail(e);
			}
		}

		@Override
		public void meta(String key, String value) {
			// Null becomes an empty string and values are cut to 255; update-then-insert works on
			// both dialects, and if a concurrent insert wins, the duplicate error leads to a final
			// update.
			String clean = cut(value == null ? "" : value, 255);
			if (update("UPDATE " + tMeta + " SET v = ? WHERE k = ?", clean, cut(key, 64)) > 0) return;
			try {
				update("INSERT INTO " + tMeta + " (k, v) VALUES (?, ?)", cut(key, 64), clean);
			} catch (Fail f) {
				/* another writer inserted the row first: update it instead */
				if (!duplicate(f.cause)) throw f;
				update("UPDATE " + tMeta + " SET v = ? WHERE k = ?", clean, cut(key, 64));
			}
		}

		@Override
		public void event(String type, UUID target, String data) {
			// Without network mode the event is dropped silently, the same rule once() applies to
			// sync events.
			if (!network) return;
			try {
				insertEvent(c, type, target, data);
			} catch (SQLException e) {
				throw new Fail(e);
			}
		}
	}
}
