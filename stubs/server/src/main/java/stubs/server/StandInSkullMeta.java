// Stand-in for the server's skull meta behind org.bukkit.inventory.meta.SkullMeta.
package stubs.server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/**
 * The meta of a player head: the common meta plus an owner, written as {@code skull-owner} (the name), and a
 * profile whose skin URL is written as {@code skull-texture}.
 */
public final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private OfflinePlayer owner;
    private StandInProfile profile;

    @Override
    void copyTo(StandInItemMeta meta) {
        super.copyTo(meta);
        if (meta instanceof StandInSkullMeta) {
            ((StandInSkullMeta) meta).owner = owner;
            ((StandInSkullMeta) meta).profile = profile;
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null && profile == null;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer player) {
        // Owner and profile are separate fields here, so setting one leaves the other unchanged,
        // unlike CraftBukkit, which keeps both in one stored profile.
        owner = player;
        return true;
    }

    @Override
    public PlayerProfile getOwnerProfile() {
        return profile == null ? null : new StandInProfile(profile.getUniqueId(), profile.getName(), profile.getSkin());
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        // Only the id, name and skin are copied, so a cape or other textures of the given profile
        // are lost, whereas CraftBukkit keeps the full profile.
        this.profile = profile == null ? null
                : new StandInProfile(profile.getUniqueId(), profile.getName(), profile.getTextures().getSkin());
    }

    /** Sets a profile that shows the skin at this URL (from the YAML form). */
    void texture(String url) {
        try {
            profile = new StandInProfile(null, null, new URL(url));
        } catch (MalformedURLException e) {
            profile = null;
        }
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof StandInSkullMeta
                && Objects.equals(ownerId(), ((StandInSkullMeta) o).ownerId())
                && Objects.equals(profile, ((StandInSkullMeta) o).profile);
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31 + Objects.hashCode(ownerId())) * 31 + Objects.hashCode(profile);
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
        if (profile != null && profile.getSkin() != null) {
            map.put("skull-texture", profile.getSkin().toString());
        }
        return map;
    }
}
