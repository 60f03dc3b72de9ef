// Stand-in for org.bukkit.entity.Item (Bukkit API).
package org.bukkit.entity;

/**
 * An item lying on the ground.
 */
public interface Item extends Entity {
}
