// Stand-in for org.bukkit.entity.Entity (Bukkit API): only what players and dropped items share.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Something that exists in a world.
 */
public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();
}
