// Stand-in for the server's player list: online players and the players it remembers (players.yml).
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Static registry of online and known players. Ids are offline-mode ids, made from {@code "OfflinePlayer:" + name}.
 */
public final class Players {

    private static final Map<UUID, StandInOfflinePlayer> KNOWN = new LinkedHashMap<>();
    private static final Map<UUID, StandInPlayer> ONLINE = new LinkedHashMap<>();
    private static File file;

    private Players() {
    }

    /** The players online now, a copy. */
    public static synchronized Collection<StandInPlayer> online() {
        return new ArrayList<>(ONLINE.values());
    }

    /** The online player with this id, or null. */
    public static synchronized Player byUuid(UUID id) {
        return ONLINE.get(id);
    }

    /** The online player with this name, ignoring case, or null. */
    public static synchronized StandInPlayer exact(String name) {
        for (StandInPlayer player : ONLINE.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player with this id: online, remembered, or else an unknown one without a name. Never null. */
    public static synchronized OfflinePlayer offline(UUID id) {
        Player online = ONLINE.get(id);
        if (online != null) {
            return online;
        }
        StandInOfflinePlayer known = KNOWN.get(id);
        return known != null ? known : new StandInOfflinePlayer(id, null);
    }

    /** The player with this name: online, remembered, or else a new one with the offline-mode id. Never null. */
    public static synchronized OfflinePlayer offline(String name) {
        Player online = exact(name);
        if (online != null) {
            return online;
        }
        StandInOfflinePlayer known = known(name);
        return known != null ? known : new StandInOfflinePlayer(offlineId(name), name);
    }

    /** Every player who has joined before. */
    public static synchronized OfflinePlayer[] offlineAll() {
        List<OfflinePlayer> out = new ArrayList<>();
        for (StandInOfflinePlayer record : KNOWN.values()) {
            if (record.hasPlayedBefore()) {
                out.add(record);
            }
        }
        return out.toArray(new OfflinePlayer[0]);
    }

    /** The remembered record of a name, made and remembered when new. */
    static synchronized StandInOfflinePlayer record(String name) {
        StandInOfflinePlayer known = known(name);
        if (known == null) {
            known = new StandInOfflinePlayer(offlineId(name), name);
            KNOWN.put(known.id, known);
        }
        return known;
    }

    /** Puts a player online, recording the first join and the address. */
    static synchronized StandInPlayer join(String name, String ip) {
        StandInOfflinePlayer record = record(name);
        boolean playedBefore = record.hasPlayedBefore();
        if (!playedBefore) {
            record.firstPlayed = System.currentTimeMillis();
        }
        record.lastIp = ip;
        StandInPlayer player = new StandInPlayer(record, ip, playedBefore);
        ONLINE.put(record.id, player);
        save();
        return player;
    }

    static synchronized void quit(StandInPlayer player) {
        ONLINE.remove(player.getUniqueId());
    }

    private static StandInOfflinePlayer known(String name) {
        for (StandInOfflinePlayer record : KNOWN.values()) {
            if (record.name != null && record.name.equalsIgnoreCase(name)) {
                return record;
            }
        }
        return null;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads players.yml of the server folder. */
    public static synchronized void load(File folder) {
        file = new File(folder, "players.yml");
        KNOWN.clear();
        ONLINE.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            StandInOfflinePlayer record = new StandInOfflinePlayer(UUID.fromString(section.getString("uuid")), key);
            record.firstPlayed = section.getLong("first-played");
            record.lastIp = section.getString("last-ip");
            record.op = section.getBoolean("op");
            for (String node : section.getStringList("allowed")) {
                record.permissions.put(node, true);
            }
            for (String node : section.getStringList("denied")) {
                record.permissions.put(node, false);
            }
            KNOWN.put(record.id, record);
        }
    }

    /** Writes players.yml; does nothing before {@link #load}. */
    public static synchronized void save() {
        if (file == null) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        for (StandInOfflinePlayer record : KNOWN.values()) {
            ConfigurationSection section = yaml.createSection(record.name);
            section.set("uuid", record.id.toString());
            section.set("first-played", record.firstPlayed);
            section.set("last-ip", record.lastIp);
            section.set("op", record.op);
            // nodes hold dots, the path separator, so they are kept as lists
            List<String> allowed = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            record.permissions.forEach((node, value) -> (value ? allowed : denied).add(node));
            if (!allowed.isEmpty()) {
                section.set("allowed", allowed);
            }
            if (!denied.isEmpty()) {
                section.set("denied", denied);
            }
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            StandInServer.get().out("[SEVERE] Could not save " + file + ": " + e);
        }
    }
}
