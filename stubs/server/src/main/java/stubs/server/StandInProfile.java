// Stand-in for the server's player profile behind org.bukkit.profile.PlayerProfile and PlayerTextures.
package stubs.server;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * A profile with an id, a name and a skin URL; it is its own textures object, handed out as copies.
 */
public final class StandInProfile implements PlayerProfile, PlayerTextures {

    private final UUID id;
    private final String name;
    private URL skin;

    public StandInProfile(UUID id, String name, URL skin) {
        this.id = id;
        this.name = name;
        this.skin = skin;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return new StandInProfile(id, name, skin);
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        skin = textures == null ? null : textures.getSkin();
    }

    @Override
    public URL getSkin() {
        return skin;
    }

    @Override
    public void setSkin(URL skin) {
        this.skin = skin;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name)
                && Objects.equals(String.valueOf(skin), String.valueOf(p.skin));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, String.valueOf(skin));
    }
}
