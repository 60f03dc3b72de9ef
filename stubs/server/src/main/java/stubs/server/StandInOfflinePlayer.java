// Stand-in for the server's saved player record behind org.bukkit.OfflinePlayer.
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * What the server remembers of a player: name, id, first join, last address, op and set permissions.
 */
public final class StandInOfflinePlayer implements OfflinePlayer {

    final String name;
    final UUID id;
    long firstPlayed;
    String lastIp;
    boolean op;
    final Map<String, Boolean> permissions = new LinkedHashMap<>();

    StandInOfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return firstPlayed > 0;
    }

    @Override
    public Player getPlayer() {
        return Players.byUuid(id);
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        // Writes players.yml at once through Players, where the real server keeps operators in its
        // own operator list file.
        op = value;
        Players.save();
    }

    @Override
    public String toString() {
        return "OfflinePlayer{" + name + "}";
    }
}
