// Stand-in for the server's one world behind org.bukkit.World.
package stubs.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * The world players stand in; dropped items are printed.
 */
public final class StandInWorld implements World {

    static final StandInWorld WORLD = new StandInWorld();

    private StandInWorld() {
    }

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Only prints the drop; the returned item keeps the exact location, where Bukkit adds a
        // random offset.
        StandInServer.get().out("[world] dropped " + StandInPlayer.describe(item) + " at " + location);
        UUID id = UUID.randomUUID();
        return new Item() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public Location getLocation() {
                return location;
            }

            @Override
            public World getWorld() {
                return StandInWorld.this;
            }
        };
    }
}
