package dev.ixdaren.flarereferrals.data;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.storage.Ops;
import dev.ixdaren.flarereferrals.storage.SqlStorage;
import dev.ixdaren.flarereferrals.storage.Storage;
import dev.ixdaren.flarereferrals.storage.YamlStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds all player data in one cache and keeps it in step with the storage.
 *
 * <p>Local storage (yaml, sqlite) is written on the calling thread. Remote storage (mysql) is written by a single
 * writer thread, and the results are applied to the cache on the main thread. With networking, the changes of the
 * other servers are polled as events and applied here.</p>
 */
public final class DataManager
{

    private final FlareReferrals plugin;

    /** The live cache. Filled at start and by database reads. */
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    private Storage storage;
    private ExecutorService db;

    private boolean network;
    private String server = "";

    /** The network sync task, or null when networking is off. */
    private BukkitTask syncTask;
    private long lastEvent;
    private final Set<Long> seenEvents = new LinkedHashSet<>();
    private int polls;

    /** While true, only {@link #finish} transactions reach the storage. */
    private volatile boolean frozen;

    /** Rewards that were taken from their stored state but not handed to a scheduler task yet, keyed by id. */
    private final Map<Long, Object[]> handOff = new ConcurrentHashMap<>();

    public DataManager(FlareReferrals plugin)
    {
        this.plugin = plugin;
    }

    /**
     * Opens the storage (yaml is the default, sqlite and mysql are optional), fills the cache and, with networking,
     * starts syncing. Returns false when the storage cannot be used; then FlareReferrals stays off.
     */
    public boolean start()
    {
        final FileConfiguration config = this.plugin.getConfig();
        final String type = config.getString("storage.type", "yaml").trim().toLowerCase(Locale.ROOT);

        this.server = config.getString("network.server-name", "").trim();
        // Names longer than 32 characters are cut here, before the network checks, so the check
        // for an empty name and every later use see the same cut value.
        if (this.server.length() > 32)
        {
            this.plugin.getLogger().warning("network.server-name is longer than 32 characters, it is cut to: " + this.server.substring(0, 32));
            this.server = this.server.substring(0, 32);
        }

        this.network = config.getBoolean("network.enabled", false);
        // Networking reads and writes shared event rows, so it needs a storage that several
        // servers can open; yaml and sqlite are local to one server.
        if (this.network && !type.equals("mysql"))
        {
            this.plugin.getLogger().warning("network.enabled is true but storage.type is " + type + ": the network needs storage.type: mysql. Network mode stays off.");
            this.network = false;
        }
        // Events from this server are told apart from others only by this name, so with an empty
        // name no origin could be matched and networking stays off.
        if (this.network && this.server.isEmpty())
        {
            this.plugin.getLogger().severe("network.enabled is true but network.server-name is empty. Give every server its own name (lobby, skyblock, survival...). Network mode stays off.");
            this.network = false;
        }

        try
        {
            // This is not detached, so a yaml storage writes straight into the live cache.
            this.storage = create(type, this.network, false);
            this.storage.open();
            final Map<UUID, PlayerData> loaded = this.storage.loadAll();
            // A yaml storage can return the cache map itself; clearing it first would then empty
            // both.
            if (loaded != this.players)
            {
                this.players.clear();
                this.players.putAll(loaded);
            }
            if (this.network)
            {
                // The cursor starts at the newest event, so events written before this start are
                // never replayed.
                this.lastEvent = this.storage.lastEventId();
                // The 50-id overlap of the first poll reads some of those again: they count as seen.
                for (Storage.Event event : this.storage.events(Math.max(0, this.lastEvent - 50))) this.seenEvents.add(event.id);
            }
        }
        catch (Throwable e)
        {
            this.plugin.getLogger().severe("Could not open the " + type + " storage: " + e.getMessage());
            if (type.equals("mysql"))
            {
                this.plugin.getLogger().severe("Check storage.mysql in config.yml (host, port, database, username, password) and that the database server is running. FlareReferrals stays off so no data is split or lost.");
            }
            else
            {
                this.plugin.getLogger().severe("FlareReferrals stays off so no data is lost. See the Storage page of the FlareReferrals wiki on docs.example.");
            }
            // The storage may have been created and then failed in open or loadAll, so it is
            // closed before the reference is dropped.
            if (this.storage != null) this.storage.close();
            this.storage = null;
            return false;
        }

        // Only remote storage gets a writer thread; run writes local storage on the calling
        // thread.
        if (this.storage.remote())
        {
            this.db = Executors.newSingleThreadExecutor(runnable ->
            {
                final Thread thread = new Thread(runnable, "FlareReferrals-DB");
                // A daemon thread cannot keep the JVM alive if stop never shuts the executor down.
                thread.setDaemon(true);
                return thread;
            });
        }

        // This runs after the writer exists, so on mysql the run calls go through the queue
        // instead of being answered with null.
        recoverInterrupted();
        if (this.network) startSync();
        return true;
    }

    /**
     * Opens a storage object of the chosen type.
     *
     * @param detached if true, a yaml storage gets its own map instead of the live cache
     */
    public Storage create(final String type, final boolean networked, final boolean detached) throws Exception
    {
        final FileConfiguration config = this.plugin.getConfig();
        if (type.equals("sqlite"))
        {
            return SqlStorage.sqlite(this.plugin.getLogger(), new File(this.plugin.getDataFolder(), "data/data.db"), this.server);
        }
        if (type.equals("mysql"))
        {
            return SqlStorage.mysql(this.plugin.getLogger(),
                    config.getString("storage.mysql.host", "localhost"),
                    config.getInt("storage.mysql.port", 3306),
                    config.getString("storage.mysql.database", "flarereferrals"),
                    config.getString("storage.mysql.username", "root"),
                    config.getString("storage.mysql.password", ""),
                    config.getString("storage.mysql.properties", "useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8"),
                    config.getString("storage.mysql.table-prefix", "fr_"),
                    this.server,
                    networked);
        }
        if (!type.equals("yaml"))
        {
            this.plugin.getLogger().warning("storage.type '" + type + "' is unknown (yaml, sqlite, mysql): using yaml.");
        }
        return new YamlStorage(this.plugin, new File(this.plugin.getDataFolder(), "data.yml"),
                detached ? new HashMap<>() : this.players);
    }

    /**
     * If the server stopped right while a reward was being given, it is marked as given so it never runs twice.
     * Reported as a warning so a human checks whether it really arrived.
     */
    private void recoverInterrupted()
    {
        final List<Object[]> interrupted = new ArrayList<>();
        for (PlayerData data : this.players.values())
        {
            for (RewardEntry entry : data.rewards())
            {
                if (entry.state() != RewardEntry.State.DELIVERING) continue;
                // A null deliveredOn counts as an empty name, so when the server name is empty an
                // entry with no name is also taken as its own.
                final String on = entry.deliveredOn() == null ? "" : entry.deliveredOn();
                // Only handouts started by this server are recovered; a DELIVERING entry from
                // another server may still be running there.
                if (on.equals(this.server)) interrupted.add(new Object[] {data, entry});
            }
        }
        if (interrupted.isEmpty()) return;

        this.plugin.getLogger().warning(interrupted.size() + " reward(s) were being given when the server stopped. "
                + "They are marked as given; check these players and give them again by hand if they did not get them:");
        for (Object[] pair : interrupted)
        {
            final PlayerData data = (PlayerData) pair[0];
            final RewardEntry entry = (RewardEntry) pair[1];
            this.plugin.getLogger().warning("  " + data.name() + " - " + entry.key());
            // The move starts from DELIVERING, so the transition is stated exactly, from that
            // state to DELIVERED.
            run(ops -> ops.moveReward(data.uuid(), entry.id(), RewardEntry.State.DELIVERING, RewardEntry.State.DELIVERED, this.server), null);
        }
    }

    /**
     * Stops the writer, waits for what is in the queue, puts unfinished reward handouts back and closes the
     * storage. Blocking, so everything reaches the disk.
     */
    public void stop()
    {
        if (this.syncTask != null) this.syncTask.cancel();
        this.syncTask = null;

        boolean gaveUp = false;
        if (this.db != null)
        {
            this.db.shutdown();
            try
            {
                // Queued writes get up to 10 seconds; after that shutdownNow interrupts the
                // running one and drops the rest.
                if (!this.db.awaitTermination(10, TimeUnit.SECONDS))
                {
                    this.plugin.getLogger().warning("Some database writes did not finish in 10 seconds.");
                    this.db.shutdownNow();
                    gaveUp = true;
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                gaveUp = true;
            }
            this.db = null;
        }

        if (this.storage != null)
        {
            // If the writer had to give up, the handouts are not put back: their delivering rows are reported at
            // the next start instead.
            if (!this.handOff.isEmpty() && gaveUp)
            {
                this.plugin.getLogger().warning(this.handOff.size()
                        + " reward(s) were not given: they are listed in the console at the next start.");
                this.handOff.clear();
            }
            // Handouts that never reached a scheduler task go back to the state they were taken from.
            if (!this.handOff.isEmpty())
            {
                try
                {
                    // This runs on the stopping thread, because the writer is already shut down.
                    this.storage.transaction(ops ->
                    {
                        for (Map.Entry<Long, Object[]> entry : this.handOff.entrySet())
                        {
                            // Each value holds {holder UUID, state before DELIVERING}, as stored
                            // by taken.
                            ops.moveReward((UUID) entry.getValue()[0], entry.getKey(),
                                    RewardEntry.State.DELIVERING, (RewardEntry.State) entry.getValue()[1], this.server);
                        }
                        return Boolean.TRUE;
                    });
                }
                catch (Exception e)
                {
                    this.plugin.getLogger().warning("Could not put back " + this.handOff.size() + " reward(s) not given yet: " + e.getMessage());
                }
                this.handOff.clear();
            }
            // flush first: while it runs it still writes through this object, close is the last step
            this.storage.flushSync();
            this.storage.close();
        }
    }

    /** Runs a storage transaction; the consumer gets its value, or null when nothing ran. Skipped while frozen. */
    public <T> void run(Function<Ops, T> work, Consumer<T> after)
    {
        run(work, after, false);
    }

    /** Like {@link #run(Function, Consumer)}, but also runs while frozen. */
    public <T> void finish(Function<Ops, T> work, Consumer<T> after)
    {
        run(work, after, true);
    }

    private final AtomicInteger inFlight = new AtomicInteger();

    /** Transactions that were handed to the writer but whose result is not applied to the cache yet. */
    public int inFlight()
    {
        return this.inFlight.get();
    }

    @SuppressWarnings("unchecked")
    private <T> void run(Function<Ops, T> work, Consumer<T> after, boolean whileFrozen)
    {
        // While frozen, the callback still runs with null so callers that wait on it are not left
        // hanging.
        if (this.storage == null || this.frozen && !whileFrozen)
        {
            if (after != null) after.accept(null);
            return;
        }

        if (!this.storage.remote())
        {
            // local storage: the memory is the storage as well, there is no writer queue that lags behind
            Object value = null;
            try
            {
                // On local storage the work runs at once on the calling thread, so after sees the
                // result before run returns.
                value = this.storage.transaction(work).value;
            }
            catch (Throwable e)
            {
                this.plugin.getLogger().severe("Could not save a change: " + e.getMessage());
            }
            if (after != null) after.accept((T) value);
            return;
        }

        if (this.db == null || this.db.isShutdown())
        {
            if (after != null) after.accept(null); // no writer
            return;
        }

        // The counter goes up before the task is queued and down only after its result is applied
        // on the main thread, or when the plugin is disabled.
        this.inFlight.incrementAndGet();
        this.db.execute(() ->
        {
            Storage.Result result = null;
            try
            {
                result = this.storage.transaction(work);
            }
            catch (Throwable e)
            {
                this.plugin.getLogger().severe("Database error: " + e.getMessage());
            }
            final Storage.Result finished = result;

            // Without this return the counter would never go down, because main drops the task
            // when the plugin is disabled.
            if (!this.plugin.isEnabled())
            {
                this.inFlight.decrementAndGet();
                return; // too late to reach the main thread: BukkitScheduler rejects new tasks during disable
            }
            main(() ->
            {
                try
                {
                    // players the transaction touched but did not return as changed are read again
                    final Set<UUID> unmerged = finished == null ? null : new HashSet<>(finished.touched);
                    if (finished != null)
                    {
                        for (Object changed : finished.changed)
                        {
                            final PlayerData data = (PlayerData) changed;
                            apply(data);
                            unmerged.remove(data.uuid());
                        }
                        // Players the transaction touched but did not return are read back from
                        // the database, so the cache does not keep stale values.
                        if (!unmerged.isEmpty()) reload(unmerged);
                    }
                    if (after != null) after.accept((T) (finished == null ? null : finished.value));
                }
                finally
                {
                    this.inFlight.decrementAndGet();
                }
            });
        });
    }

    /** Publishes a sync event so the other servers pick it up (no-op without networking). */
    public void publish(String type, UUID target, String data)
    {
        if (!this.network) return;
        run(ops ->
        {
            ops.event(type, target, data);
            return Boolean.TRUE;
        }, null);
    }

    /** Guarded scheduler calls, so nothing throws during shutdown. */
    private void main(Runnable runnable)
    {
        if (!this.plugin.isEnabled()) return;
        try
        {
            Bukkit.getScheduler().runTask(this.plugin, runnable);
        }
        catch (RuntimeException ignored) {} // shutting down
    }

    /** Reads players from the database on the writer thread and applies them to the cache on the main thread. */
    private void reload(final Set<UUID> uuids)
    {
        // If the writer is gone, the reload is dropped and the cache keeps its current values.
        if (this.db == null || this.db.isShutdown()) return;
        this.db.execute(() ->
        {
            final List<PlayerData> fresh = new ArrayList<>();
            for (UUID uuid : uuids)
            {
                try
                {
                    final PlayerData data = this.storage.load(uuid);
                    if (data != null) fresh.add(data);
                }
                catch (Exception e)
                {
                    this.plugin.getLogger().warning("Could not read " + uuid + " from the database: " + e.getMessage());
                }
            }
            // Players that are missing or failed to load are simply not applied; their cached
            // entries stay as they are.
            main(() -> fresh.forEach(this::apply));
        });
    }

    /**
     * Marks a reward as handed over: in the storage it is already DELIVERING, in the meantime it is in a scheduler
     * task. {@link #stop} needs this to put it back properly.
     */
    public void taken(UUID holder, final long id, RewardEntry.State was)
    {
        // The key is the reward id alone, so a second taken call with the same id replaces the
        // first.
        this.handOff.put(id, new Object[] {holder, was});
    }

    public void handed(final long id)
    {
        this.handOff.remove(id);
    }

    /** Pauses all storage transactions except {@link #finish} calls. */
    public void freeze()
    {
        this.frozen = true;
    }

    public void unfreeze()
    {
        this.frozen = false;
    }

    public boolean frozen()
    {
        return this.frozen;
    }

    /** The data as it is in the storage at this moment: a copy of the cache for local storage, a fresh read otherwise. */
    public List<PlayerData> currentData() throws Exception
    {
        if (this.storage == null) return new ArrayList<>();
        if (!this.storage.remote()) return snapshot();

        final List<PlayerData> out = new ArrayList<>();
        // Copies are returned so callers cannot change the objects that loadAll produced.
        for (PlayerData data : this.storage.loadAll().values()) out.add(data.copy());
        return out;
    }

    /** Updates the cached object in place, so code holding this object sees the change. */
    private void apply(final PlayerData fresh)
    {
        // The object is updated in place rather than replaced, so references held elsewhere stay
        // valid.
        final PlayerData existing = this.players.get(fresh.uuid());
        if (existing == null) this.players.put(fresh.uuid(), fresh);
        else existing.copyFrom(fresh);
    }

    private void startSync()
    {
        // Values below 1 are raised to 1 second; the timer counts 20 ticks per second, for example
        // 3 s gives 60 ticks.
        this.syncSeconds = Math.max(1, this.plugin.getConfig().getInt("network.sync-seconds", 3));
        final long ticks = this.syncSeconds * 20L;
        this.syncTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::poll, ticks, ticks);
    }

    /** Restarts the sync task when {@code network.sync-seconds} changed. */
    public void reloadSettings()
    {
        if (!this.network || this.syncTask == null) return;
        final int seconds = Math.max(1, this.plugin.getConfig().getInt("network.sync-seconds", 3));
        // This uses the same lower bound of 1 as startSync, so a setting of 0 equals a current
        // value of 1 and causes no restart.
        if (seconds == this.syncSeconds) return;
        this.syncTask.cancel();
        startSync();
    }

    private int syncSeconds;
    private volatile boolean polling;

    /** Reads the other servers' events since the last poll, keeps the cache in step and passes the events on. */
    private void poll()
    {
        // A poll is skipped while the last one is still running, so polls never pile up in the
        // queue.
        if (this.polling || this.db == null || this.db.isShutdown()) return;
        this.polling = true;
        // With the default of 3 s, every 100th poll is about every 5 minutes.
        final boolean prune = ++this.polls % 100 == 0;

        this.db.execute(() ->
        {
            try
            {
                // The read goes back 50 ids from the cursor; for example with lastEvent 1000 it
                // reads from 950, and seenEvents drops the repeats.
                final long since = Math.max(0, this.lastEvent - 50); // 50 ids of overlap: no event slips through the cursor
                final List<Storage.Event> events = this.storage.events(since);

                final List<Storage.Event> messages = new ArrayList<>();
                final Map<UUID, PlayerData> fresh = new HashMap<>();

                for (Storage.Event event : events)
                {
                    // seenEvents is only touched on the single writer thread, so a
                    // non-synchronized set is enough here.
                    if (!this.seenEvents.add(event.id)) continue;
                    this.lastEvent = Math.max(this.lastEvent, event.id);
                    // Own events still move the cursor forward; only their handling is skipped.
                    if (this.server.equals(event.origin)) continue; // own events are skipped

                    // Several sync events for one player in a poll cause a single load.
                    if ("sync".equals(event.type) && event.target != null)
                    {
                        if (!fresh.containsKey(event.target))
                        {
                            fresh.put(event.target, this.storage.load(event.target));
                        }
                        continue;
                    }

                    messages.add(event);
                }

                while (this.seenEvents.size() > 2000) this.seenEvents.remove(this.seenEvents.iterator().next());
                // Events older than 10 minutes are purged.
                if (prune) this.storage.purgeEvents(System.currentTimeMillis() - 10 * 60_000L);

                main(() ->
                {
                    for (PlayerData data : fresh.values())
                    {
                        // A load can return null for a player that is gone; remoteChange is still
                        // called for it below.
                        if (data != null) apply(data);
                    }
                    for (UUID uuid : fresh.keySet()) this.plugin.referrals().remoteChange(uuid);
                    for (Storage.Event event : messages) this.plugin.referrals().remoteEvent(event.type, event.target, event.data);
                });
            }
            catch (Throwable e)
            {
                this.plugin.getLogger().warning("Network sync failed: " + e.getMessage());
            }
            finally
            {
                // This is in finally, so a failed poll does not stop later polls.
                this.polling = false;
            }
        });
    }

    // ---- read helpers -------------------------------------------------------------------------------------

    public PlayerData get(UUID uuid)
    {
        return uuid == null ? null : this.players.get(uuid);
    }

    public PlayerData getOrCreate(UUID uuid, String name)
    {
        // The check and the put are not atomic, so this assumes callers on one thread.
        PlayerData data = this.players.get(uuid);
        if (data == null)
        {
            data = new PlayerData(uuid, name);
            this.players.put(uuid, data);
            final PlayerData fresh = data;
            run(ops ->
            {
                // The new row gets null and 0 for the remaining touch arguments.
                ops.touch(fresh.uuid(), fresh.rawName(), null, 0);
                return Boolean.TRUE;
            }, null);
        }
        return data;
    }

    public PlayerData byName(String name)
    {
        PlayerData best = null;
        for (PlayerData data : this.players.values())
        {
            if (data.rawName() == null || !data.rawName().equalsIgnoreCase(name)) continue;
            // Ties keep the first entry found, which depends on map order.
            if (best == null || data.firstSeen() > best.firstSeen()) best = data; // name changes: newest entry wins
        }
        return best;
    }

    public Collection<PlayerData> snapshotView()
    {
        return Collections.unmodifiableCollection(this.players.values());
    }

    public int size()
    {
        return this.players.size();
    }

    public List<PlayerData> top(int amount)
    {
        final List<PlayerData> out = new ArrayList<>();
        for (PlayerData data : this.players.values())
        {
            if (data.invites() > 0) out.add(data);
        }
        // Ordered by invites, highest first, then by display name ignoring case; position must
        // keep this same order.
        out.sort((first, second) -> first.invites() != second.invites()
                ? Integer.compare(second.invites(), first.invites()) : first.name().compareToIgnoreCase(second.name()));
        // A copy of the sublist is returned, so the result does not depend on out.
        return out.size() > amount ? new ArrayList<>(out.subList(0, amount)) : out;
    }

    /** Players referred by this player, newest first. */
    public List<PlayerData> invitedBy(UUID uuid)
    {
        final List<PlayerData> out = new ArrayList<>();
        if (uuid == null) return out;
        for (PlayerData data : this.players.values())
        {
            if (uuid.equals(data.referredBy())) out.add(data);
        }
        out.sort((first, second) -> Long.compare(second.referredAt(), first.referredAt()));
        return out;
    }

    /** 1-based leaderboard position, 0 for players without invites. */
    public int position(UUID uuid)
    {
        final PlayerData data = uuid == null ? null : this.players.get(uuid);
        if (data == null || data.invites() <= 0) return 0;
        int place = 1;
        for (PlayerData other : this.players.values())
        {
            // Each player with more invites, or equal invites and a name that sorts earlier, moves
            // this one down by one.
            if (other == data) continue;
            if (other.invites() > data.invites()) place++;
            else if (other.invites() == data.invites() && other.name().compareToIgnoreCase(data.name()) < 0) place++;
        }
        return place;
    }

    /** Reward entries of this milestone that are not delivered yet. */
    public int waiting(int milestone)
    {
        int count = 0;
        for (PlayerData data : this.players.values())
        {
            for (RewardEntry reward : data.rewards())
            {
                if (reward.milestone() == milestone && reward.state() != RewardEntry.State.DELIVERED) count++;
            }
        }
        return count;
    }

    /** A deep copy of all players. */
    public List<PlayerData> snapshot()
    {
        final List<PlayerData> out = new ArrayList<>();
        for (PlayerData data : this.players.values()) out.add(data.copy());
        return out;
    }

    /** Runs background work on the writer if it is alive, otherwise on a new daemon thread. */
    public void background(Runnable runnable)
    {
        // Work on the writer runs in order after queued writes.
        if (this.db != null && !this.db.isShutdown()) this.db.execute(runnable);
        else
        {
            final Thread thread = new Thread(runnable, "FlareReferrals-Migrate");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Runs a task on the main thread (guarded). */
    public void callMain(Runnable runnable)
    {
        main(runnable);
    }

    /** Forces everything to the disk (local storage only, a no-op otherwise). */
    public void save()
    {
        if (this.storage != null && !this.storage.remote()) this.storage.flush();
    }

    public boolean network()
    {
        return this.network;
    }

    public boolean remote()
    {
        return this.storage != null && this.storage.remote();
    }

    public String server()
    {
        return this.server;
    }

    public String type()
    {
        return this.storage == null ? "none" : this.storage.type();
    }

}
