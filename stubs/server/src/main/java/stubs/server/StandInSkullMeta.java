// Stand-in for the server's skull meta behind org.bukkit.inventory.meta.SkullMeta.
package stubs.server;

import java.util.Map;
import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The meta of a player head: the common meta plus an owner, written as {@code skull-owner} (the name).
 */
public final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private OfflinePlayer owner;

    @Override
    void copyTo(StandInItemMeta meta) {
        super.copyTo(meta);
        if (meta instanceof StandInSkullMeta) {
            ((StandInSkullMeta) meta).owner = owner;
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        return true;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof StandInSkullMeta
                && Objects.equals(ownerId(), ((StandInSkullMeta) o).ownerId());
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(ownerId());
    }

    private Object ownerId() {
        return owner == null ? null : owner.getUniqueId();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null && owner.getName() != null) {
            map.put("skull-owner", owner.getName());
        }
        return map;
    }
}
