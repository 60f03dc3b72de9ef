// Stand-in for org.bukkit.inventory.ItemFactory (Bukkit API).
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Makes and compares item meta.
 */
public interface ItemFactory {

    /** Whether two metas are the same; null counts as empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2);
}
