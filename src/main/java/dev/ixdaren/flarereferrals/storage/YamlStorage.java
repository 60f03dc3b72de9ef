/*
 * Holds every player in a map supplied by the caller and persists it to one YAML file. loadAll
 * fills the map, backing up and rewriting files with an older data-version, and sets the reward id
 * counter. transaction runs a flow against the inner MemoryOps, which edits the map in place and
 * asks for a save on the next tick or after a second. flush copies the players on the calling
 * thread and serializes and writes them on an async task. A shared sequence number lets only the
 * newest snapshot reach the disk, through a temporary file that is then moved over the data file.
 */
package dev.ixdaren.flarereferrals.storage;

import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.data.RewardEntry;
import dev.ixdaren.flarereferrals.util.J8;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Keeps every player in memory and saves them to a YAML file. Saves work over copies of the players, so the live
 * map is never read from another thread.
 */
public final class YamlStorage implements Storage {

    /**
     * Files with a higher data-version are refused; lower ones that hold players are converted to
     * this layout and saved again.
     */
    public static final int VERSION = 2;

    private final Plugin plugin;
    private final File file;
    /**
     * The same map instance is cleared and refilled by loadAll and importAll and returned by
     * loadAll, so callers holding it see every change.
     */
    private final Map<UUID, PlayerData> players;
    /**
     * One lock for the file and a counter. The counter decides which write is allowed to touch the file, so a save
     * produced later can never be overwritten by one built earlier that went faster.
     */
    private final Object ioLock = new Object();
    /**
     * Each snapshot takes the next value at the moment it is built; writtenSeq starts at -1 so the
     * first write, numbered 1 or higher, always passes.
     */
    private final AtomicLong saveSeq = new AtomicLong();
    private long writtenSeq = -1;
    /**
     * Next reward id, shared by all players, so ids stay unique across the whole file.
     */
    private long nextId = 1;
    private boolean loaded;
    /**
     * These flags collapse repeated save requests into one scheduled task each; they are set by
     * flushSoon and flushNow and cleared when the task runs.
     */
    private boolean flushScheduled;
    private boolean urgentScheduled;

    public YamlStorage(Plugin plugin, File file, Map<UUID, PlayerData> players) {
        this.plugin = plugin;
        this.file = file;
        this.players = players;
    }

    @Override
    public String type() {
        return "yaml";
    }

    @Override
    public boolean remote() {
        return false;
    }

    @Override
    public void open() {
        final File dir = file.getParentFile();
        // Creates the data folder so the temporary file in write and the backups folder have a
        // parent.
        if (dir != null && !dir.exists()) dir.mkdirs();
    }

    @Override
    public void close() {
    }

    @Override
    public Map<UUID, PlayerData> loadAll() throws Exception {
        // The map and counter are reset before reading, so a missing file yields an empty map with
        // ids starting at 1.
        players.clear();
        nextId = 1;
        loaded = true;
        if (!file.exists()) return players;

        final YamlConfiguration yml = new YamlConfiguration();
        try {
            // By now the map is already empty, but the file itself has not been touched.
            yml.load(file);
        } catch (Exception ex) {
            throw new IllegalStateException("data.yml can't be read (" + ex.getMessage() + "). Fix the file or put "
                    + "back a copy from plugins/FlareReferrals/backups/. Nothing was changed.");
        }
        // A file without data-version is read as version 1.
        final int dataVersion = yml.getInt("data-version", 1);
        if (dataVersion > VERSION)
            throw new IllegalStateException("data.yml was saved by a newer FlareReferrals (data version "
                    + dataVersion + "). Install that version again: this one would damage the file.");

        final ConfigurationSection players = yml.getConfigurationSection("players");
        // Conversion only happens for an older file with at least one player key; an old but empty
        // file is read without backup or rewrite.
        final boolean convert = dataVersion < VERSION && players != null && !players.getKeys(false).isEmpty();
        // backup throws when the copy fails, which aborts loadAll before flushSync can overwrite
        // the old file.
        if (convert) backup("data-v" + dataVersion);

        if (players != null) for (String key : players.getKeys(false)) {
            final UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            final ConfigurationSection sec = players.getConfigurationSection(key);
            if (sec == null) continue;
            final PlayerData data = dataVersion < 2 ? readV1(uuid, sec) : readV2(uuid, sec);
            this.players.put(uuid, data);
        }

        // Example: rewards with ids 3 and 7 and a stored next-reward-id of 5 give nextId 8; a
        // stored value of 12 gives 12, so top ids freed by deletion are not reused.
        long floor = 0;
        for (PlayerData data : this.players.values())
            for (RewardEntry entry : data.rewards()) floor = Math.max(floor, entry.id());
        nextId = Math.max(floor + 1, yml.getLong("next-reward-id", 1));

        if (convert) {
            // Saves the converted data at once so the file is on version 2 even if nothing else
            // changes.
            flushSync();
            plugin.getLogger().info("data.yml converted to the new format (" + this.players.size()
                    + " players). A copy of the old file is in plugins/FlareReferrals/backups/.");
        }
        return this.players;
    }

    /* ---------------------------------------------------------------------------------------- read v1 */

    private PlayerData readV1(UUID uuid, ConfigurationSection sec) {
        final PlayerData data = readBase(uuid, sec);
        // Version 1 had no status: a stored referral counts as verified.
        if (data.referredBy() != null) data.status("verified");

        // A working copy, because matched marks are removed from it while walking the claimed
        // list.
        final List<Integer> claimable = new ArrayList<>(sec.getIntegerList("claimable"));
        final long at = System.currentTimeMillis();

        // Claimed milestones that are still listed as claimable stay claimable; the others count as delivered.
        for (int mark : sec.getIntegerList("claimed")) {
            // Example: claimed [5, 10], claimable [10, 10, 20] gives milestone:5 DELIVERED and
            // milestone:10 CLAIMABLE, then milestone:10@old0 and milestone:20@old1 for the
            // remaining [10, 20].
            final boolean live = claimable.remove(Integer.valueOf(mark));
            data.rewards().add(new RewardEntry(nextId++, "milestone:" + mark, "milestone:" + mark + "|-|-",
                    live ? RewardEntry.State.CLAIMABLE : RewardEntry.State.DELIVERED, at, 0, null));
        }
        // The @old and old- key forms are what Merge treats as converted data and keeps from both
        // sides under a #m suffix.
        int seq = 0;
        for (int mark : claimable)
            data.rewards().add(new RewardEntry(nextId++, "milestone:" + mark + "@old" + seq++, "milestone:" + mark + "|-|-",
                    RewardEntry.State.CLAIMABLE, at, 0, null));

        int i = 0;
        // Each stored command becomes the reward text of a PENDING entry keyed old-pending:0,
        // old-pending:1 and so on.
        for (String command : sec.getStringList("pending"))
            data.rewards().add(new RewardEntry(nextId++, "old-pending:" + i++, command, RewardEntry.State.PENDING, System.currentTimeMillis(), 0, null));
        return data;
    }

    /* ---------------------------------------------------------------------------------------- read v2 */

    private PlayerData readV2(UUID uuid, ConfigurationSection sec) {
        final PlayerData data = readBase(uuid, sec);
        // Without a stored status a referral reads as verified and no referral as none, the same
        // value clearClearReferrer writes.
        data.status(sec.getString("status", data.referredBy() == null ? "none" : "verified"));
        data.firstSeen(sec.getLong("first-seen"));
        data.playtime(sec.getLong("playtime"));
        data.code(sec.getString("code"));

        final ConfigurationSection rewards = sec.getConfigurationSection("rewards");
        // Section keys are the reward ids; a non-numeric key or an entry without uniq or reward is
        // dropped, absent times read as 0 and a missing on as null.
        if (rewards != null) for (String key : rewards.getKeys(false)) {
            final ConfigurationSection rs = rewards.getConfigurationSection(key);
            if (rs == null) continue;
            final long id;
            try {
                id = Long.parseLong(key);
            } catch (NumberFormatException ex) {
                continue;
            }
            final String uniq = rs.getString("uniq");
            final String reward = rs.getString("reward");
            if (uniq == null || reward == null) continue;
            data.rewards().add(new RewardEntry(id, uniq, reward, RewardEntry.State.of(rs.getString("state")),
                    rs.getLong("created"), rs.getLong("delivered"), rs.getString("on")));
        }
        return data;
    }

    private PlayerData readBase(UUID uuid, ConfigurationSection sec) {
        final PlayerData data = new PlayerData(uuid, sec.getString("name"));
        final String ref = sec.getString("referred-by");
        // A referred-by value that is not a UUID is ignored, leaving the player without a
        // referral.
        if (ref != null && !ref.isEmpty()) try {
            data.referredBy(UUID.fromString(ref));
        } catch (IllegalArgumentException ignored) {
        }
        data.referredAt(sec.getLong("referred-at"));
        data.invites(sec.getInt("invites"));
        data.ipHash(sec.getString("ip"));
        return data;
    }

    private void backup(String what) {
        try {
            // Copies go to a backups folder beside the data file, named after what plus a
            // timestamp to the second; two in the same second replace each other.
            final File dir = new File(file.getParentFile(), "backups");
            dir.mkdirs();
            final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            Files.copy(file.toPath(), new File(dir, what + "-" + stamp + ".yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // Without a copy there is no going back: better to stop before writing over it.
            throw new IllegalStateException("Could not back up data.yml before converting it: " + ex.getMessage()
                    + ". Nothing was changed.");
        }
    }

    @Override
    public PlayerData load(UUID uuid) {
        // Reads only the memory map, so it returns null for every player until loadAll has filled
        // it.
        return players.get(uuid);
    }

    @Override
    public <T> Result<T> transaction(Function<Ops, T> job) {
        // The job runs on the calling thread and edits the map directly; any operation other than
        // player, touch, addPlaytime and event marks the transaction urgent for a next-tick save
        // instead of the one-second one.
        final MemoryOps ops = new MemoryOps();
        final T value = job.apply(ops);
        if (ops.urgent) flushNow();
        else flushSoon();
        // Without a shared database there is no other server to inform, and the cache is already up to date.
        return new Result<>(value, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Returns the existing entry unchanged or inserts a new one; the name is used only when
     * creating.
     */
    private PlayerData create(UUID uuid, String name) {
        PlayerData data = players.get(uuid);
        if (data == null) {
            data = new PlayerData(uuid, name);
            players.put(uuid, data);
        }
        return data;
    }

    /**
     * The operations against the memory map. Changes are applied to the map directly.
     * <p>
     * Most changes save on the next tick. Identity and playtime updates wait a second and group up with the rest,
     * so a burst of them writes once.
     */
    private final class MemoryOps implements Ops {

        boolean urgent;

        @Override
        public PlayerData player(UUID uuid) {
            return players.get(uuid);
        }

        @Override
        public PlayerData touch(UUID uuid, String name, String ipHash, long firstSeen) {
            // The name is always overwritten, the IP hash only with a non-null value, and
            // firstSeen keeps the earliest positive time: stored 500 with 300 gives 300, while 0
            // is ignored.
            final PlayerData data = create(uuid, name);
            data.name(name);
            if (ipHash != null) data.ipHash(ipHash);
            if (firstSeen > 0 && (data.firstSeen() == 0 || data.firstSeen() > firstSeen)) data.firstSeen(firstSeen);
            return data;
        }

        @Override
        public boolean setReferrer(UUID referred, UUID referrer, long at, String status) {
            // Set before the check, so even a refused referral schedules a next-tick save.
            this.urgent = true;
            // An existing referral is never replaced; clearReferrer must run first.
            final PlayerData data = create(referred, null);
            if (data.referredBy() != null) return false;
            data.referredBy(referrer);
            data.referredAt(at);
            data.status(status);
            return true;
        }

        @Override
        public void clearReferrer(UUID referred) {
            this.urgent = true;
            final PlayerData data = players.get(referred);
            if (data == null) return;
            data.referredBy(null);
            data.referredAt(0);
            data.status("none");
        }

        @Override
        public boolean verify(UUID referred) {
            this.urgent = true;
            final PlayerData data = players.get(referred);
            // The status changes only for a known player whose pendingInvite() holds.
            if (data == null || !data.pendingInvite()) return false;
            data.status("verified");
            return true;
        }

        @Override
        public int addInvites(UUID player, int delta) {
            this.urgent = true;
            final PlayerData data = create(player, null);
            // The delta may be negative and no lower bound is applied; the new total is returned.
            data.invites(data.invites() + delta);
            return data.invites();
        }

        @Override
        public void setInvites(UUID player, int invites) {
            this.urgent = true;
            create(player, null).invites(invites);
        }

        @Override
        public RewardEntry addReward(UUID player, String uniq, String reward, RewardEntry.State state) {
            this.urgent = true;
            final PlayerData data = create(player, null);
            // The uniq check is per player, while the id comes from the shared counter.
            if (data.hasUniq(uniq)) return null;
            final RewardEntry entry = new RewardEntry(nextId++, uniq, reward, state, System.currentTimeMillis(), 0, null);
            data.rewards().add(entry);
            return entry;
        }

        @Override
        public boolean moveReward(UUID player, long id, RewardEntry.State from, RewardEntry.State to, String on) {
            this.urgent = true;
            final PlayerData data = players.get(player);
            final RewardEntry entry = data == null ? null : data.reward(id);
            // Acts like a compare-and-set on the state; deliveredOn is overwritten on every move,
            // the delivered time only on a move to DELIVERED.
            if (entry == null || entry.state() != from) return false;
            entry.state(to);
            entry.deliveredOn(on);
            if (to == RewardEntry.State.DELIVERED) entry.delivered(System.currentTimeMillis());
            return true;
        }

        @Override
        public void deleteRewards(UUID player, String uniqPrefix) {
            this.urgent = true;
            final PlayerData data = players.get(player);
            if (data == null) return;
            // A null prefix removes every reward of the player.
            if (uniqPrefix == null) data.rewards().clear();
            else data.rewards().removeIf(r -> r.uniq().startsWith(uniqPrefix));
        }

        @Override
        public void deleteReward(UUID player, long id) {
            this.urgent = true;
            final PlayerData data = players.get(player);
            if (data != null) data.rewards().removeIf(r -> r.id() == id);
        }

        @Override
        public void addPlaytime(UUID player, long millis) {
            // Neither creates unknown players nor marks the transaction urgent, so playtime waits
            // for the one-second save.
            final PlayerData data = players.get(player);
            if (data != null) data.playtime(data.playtime() + millis);
        }

        @Override
        public void event(String type, UUID player, String data) {
            // only one server writes this file: there is nobody to inform
        }
    }

    @Override
    public int count() throws Exception {
        // The first call reads the file when loadAll has not run yet, which also resets the map.
        if (!loaded) loadAll();
        return players.size();
    }

    @Override
    public void importAll(Collection<PlayerData> imported) {
        // If the backup fails it throws before the map is cleared.
        if (file.exists()) backup("data-before-import");
        players.clear();
        long floor = 0;
        for (PlayerData data : imported) {
            players.put(data.uuid(), data.copy());
            for (RewardEntry entry : data.rewards()) floor = Math.max(floor, entry.id());
        }
        // The counter restarts just above the highest imported id, regardless of the previous
        // value.
        nextId = floor + 1;
        flushSync();
    }

    /**
     * Optional fields that are null or zero are left out and read back as null or 0; rewards are
     * keyed by id, so two entries of one player with the same id would keep only the last.
     */
    private String serialize(Collection<PlayerData> snapshot, long nextRewardId) {
        final YamlConfiguration yml = new YamlConfiguration();
        yml.set("data-version", VERSION);
        yml.set("next-reward-id", nextRewardId);

        for (PlayerData data : snapshot) {
            final String uuid = data.uuid().toString();
            final String base = "players." + uuid;
            yml.set(base + ".name", data.rawName());
            if (data.referredBy() != null) {
                yml.set(base + ".referred-by", data.referredBy().toString());
                yml.set(base + ".referred-at", data.referredAt());
                yml.set(base + ".status", data.status());
            }
            yml.set(base + ".invites", data.invites());
            if (data.ipHash() != null) yml.set(base + ".ip", data.ipHash());
            if (data.firstSeen() > 0) yml.set(base + ".first-seen", data.firstSeen());
            if (data.playtime() > 0) yml.set(base + ".playtime", data.playtime());
            if (data.code() != null) yml.set(base + ".code", data.code());
            for (RewardEntry entry : data.rewards()) {
                final String path = base + ".rewards." + entry.id();
                yml.set(path + ".uniq", entry.uniq());
                yml.set(path + ".reward", entry.reward());
                yml.set(path + ".state", entry.state().id());
                yml.set(path + ".created", entry.created());
                if (entry.delivered() > 0) yml.set(path + ".delivered", entry.delivered());
                if (entry.deliveredOn() != null) yml.set(path + ".on", entry.deliveredOn());
            }
        }
        return yml.saveToString();
    }

    /**
     * Persists after a second, grouping up every flush that was going to happen in that window. The copy is taken
     * when the time comes, so it includes everything changed in between.
     */
    private void flushSoon() {
        // With the plugin disabled nothing can be scheduled: save synchronously.
        if (!plugin.isEnabled()) {
            // The scheduler cannot take tasks from a disabled plugin, so the save happens at once.
            flushSync();
            return;
        }
        if (flushScheduled) return;
        flushScheduled = true;
        // Changes made during the 20-tick wait are in the copy too, because flush copies only when
        // the task runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            flushScheduled = false;
            flush();
        }, 20L); // 1 second
    }

    /**
     * Saves on the next tick, for the changes that should not wait a second. Several of them in the same tick
     * write once.
     */
    private void flushNow() {
        if (!plugin.isEnabled()) {
            flushSync();
            return;
        }
        // Any number of urgent transactions in the same tick share one save.
        if (urgentScheduled) return;
        urgentScheduled = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            urgentScheduled = false;
            flush();
        });
    }

    @Override
    public void flush() {
        // The copy is made on the calling thread so the async serializer never reads the live map;
        // the sequence number is taken at the same moment, so its order matches the order of the
        // snapshots.
        final List<PlayerData> snapshot = new ArrayList<>(players.size());
        for (PlayerData data : players.values()) snapshot.add(data.copy());
        final long nextRewardId = nextId;
        final long seq = saveSeq.incrementAndGet();

        if (plugin.isEnabled()) Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> write(serialize(snapshot, nextRewardId), seq));
        else write(serialize(snapshot, nextRewardId), seq);
    }

    @Override
    public void flushSync() {
        // Takes a new sequence number, so it is never skipped as stale by an earlier save.
        write(serialize(players.values(), nextId), saveSeq.incrementAndGet());
    }

    private void write(String data, long seq) {
        synchronized (ioLock) {
            // A save produced later is already on disk: writing this one would erase it.
            if (seq < writtenSeq) return;
            // Recorded before the attempt, so a failed write still keeps older snapshots from
            // landing afterwards.
            writtenSeq = seq;
            try {
                // Writing to a temporary file and moving it over the target leaves the previous
                // data file intact if writing stops halfway.
                final File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
                J8.write(tmp.toPath(), data, StandardCharsets.UTF_8);
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                // Only logged; the data stays in memory and the next save tries again.
                plugin.getLogger().severe("Could not save " + file.getName() + ": " + ex.getMessage());
            }
        }
    }
}
