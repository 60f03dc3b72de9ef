// Stand-in for the server's org.bukkit.inventory.ItemFactory.
package stubs.server;

import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Compares item metas; null counts as empty meta.
 */
public final class StandInItemFactory implements ItemFactory {

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        return StandInItemMeta.same((StandInItemMeta) meta1, (StandInItemMeta) meta2);
    }
}
