package dev.ixdaren.flarereferrals.storage;

import dev.ixdaren.flarereferrals.data.PlayerData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * The backend that holds player data. Writes go through transaction, so each backend decides how
 * they reach its store and whether other servers are told.
 */
public interface Storage {

    /**
     * The result of a {@link #transaction(Function)}: the value the job returned, together with the players that
     * changed and the players that were touched.
     */
    final class Result<T> {
        public final T value;
        /**
         * Players whose data other servers or caches should refresh; empty when nothing needs to
         * be spread.
         */
        public final List<PlayerData> changed;
        public final List<UUID> touched;

        public Result(T value, List<PlayerData> changed, List<UUID> touched) {
            this.value = value;
            this.changed = changed;
            this.touched = touched;
        }
    }

    String type();

    /** Whether the data lives in a remote database rather than a local file. */
    boolean remote();

    void open() throws Exception;

    void close();

    /** Loads everything, keyed by uuid. */
    Map<UUID, PlayerData> loadAll() throws Exception;

    /** Fetches one player. Returns <code>null</code> for an unknown player. */
    PlayerData load(UUID uuid) throws Exception;

    /**
     * Runs a flow's writes. On YAML it runs against memory and returns instantly.
     *
     * @see Result
     */
    <T> Result<T> transaction(Function<Ops, T> job) throws Exception;

    /** Batched best-effort persist. */
    void flush();

    /** Blocking persist. */
    void flushSync();

    /**
     * Number of stored players.
     */
    int count() throws Exception;

  /** Largest event id known to exist. */
  default long lastEventId() throws Exception {
    // 0 means no events exist, the value for backends without a shared event log.
    return 0L;
  }

  /** Announcements posted after <code>after</code>. */
  default List<Event> events(long after) throws Exception {
    // Only events with an id greater than after are returned.
    return Collections.emptyList();
  }

  /** Forgets announcements older than <code>before</code>. */
  default void purgeEvents(long before) throws Exception {
  }

  /** Wipes the store and replaces it with the given players. */
  void importAll(Collection<PlayerData> players) throws Exception;

  /** One announcement from a server. */
  final class Event {
    public final long id;
    /** the server that wrote it */
    public final String origin;
    public final String type;
    public final UUID target;
    public final String data;

    public Event(long id, String origin, String type, UUID target, String data) {
      this.id = id;
      this.origin = origin;
      this.type = type;
      this.target = target;
      this.data = data;
    }
  }
}
