// Stand-in for a container block of the server's world behind org.bukkit.block.Block and its Chest/Barrel/ShulkerBox state.
package stubs.server;

import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A (double) chest, barrel or shulker box placed for a player by the {@code container} console word.
 */
final class StandInBlock implements Block {

    private final Material type;
    private final State state;

    StandInBlock(Material type, String customName) {
        this.type = type;
        if (type == Material.BARREL) {
            state = new BarrelState(customName);
        } else if (type == Material.SHULKER_BOX) {
            state = new ShulkerState(customName);
        } else {
            state = new ChestState(customName);
        }
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public BlockState getState() {
        return state;
    }

    /** The container state; its slots live as long as the block. */
    abstract static class State implements Container, InventoryHolder {

        private final String customName;
        private final Inventory inventory;

        State(String customName, String title, int size) {
            this.customName = customName;
            this.inventory = Inventories.create(this, size, customName != null ? customName : title);
        }

        @Override
        public String getCustomName() {
            return customName;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** A double chest, so that six-row menus fit. */
    private static final class ChestState extends State implements Chest {
        ChestState(String customName) {
            super(customName, "Large Chest", 54);
        }
    }

    private static final class BarrelState extends State implements Barrel {
        BarrelState(String customName) {
            super(customName, "Barrel", 27);
        }
    }

    private static final class ShulkerState extends State implements ShulkerBox {
        ShulkerState(String customName) {
            super(customName, "Shulker Box", 27);
        }
    }
}
