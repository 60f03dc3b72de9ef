// Stand-in for the server's inventories behind org.bukkit.inventory.Inventory, PlayerInventory and InventoryView.
package stubs.server;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Inventories that hold item stacks, and the view a player has open.
 */
public final class Inventories {

    private Inventories() {
    }

    /** A new inventory for {@code Bukkit.createInventory}. */
    public static Inventory create(InventoryHolder holder, int size, String title) {
        return new Slots(holder, size, title);
    }

    /** Slots that hold items; an empty slot holds null. */
    static class Slots implements Inventory {

        private final InventoryHolder holder;
        private final ItemStack[] items;
        final String title;

        Slots(InventoryHolder holder, int size, String title) {
            this.holder = holder;
            this.items = new ItemStack[size];
            this.title = title;
        }

        @Override
        public int getSize() {
            return items.length;
        }

        @Override
        public synchronized ItemStack getItem(int index) {
            return items[index];
        }

        @Override
        public synchronized void setItem(int index, ItemStack item) {
            items[index] = item == null || item.getType().isAir() ? null : item;
        }

        @Override
        public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < stacks.length; i++) {
                ItemStack stack = stacks[i];
                int amount = stack.getAmount();
                for (int pass = 0; pass < 2 && amount > 0; pass++) {
                    // similar stacks are topped up first, then empty slots are used
                    for (int slot = 0; slot < items.length && amount > 0; slot++) {
                        ItemStack in = items[slot];
                        // Every item stops at 64 here, where Bukkit uses each item's own maximum
                        // stack size.
                        if (pass == 0 && in != null && in.isSimilar(stack) && in.getAmount() < 64) {
                            int move = Math.min(amount, 64 - in.getAmount());
                            in.setAmount(in.getAmount() + move);
                            amount -= move;
                        } else if (pass == 1 && in == null) {
                            ItemStack put = stack.clone();
                            put.setAmount(Math.min(amount, 64));
                            items[slot] = put;
                            amount -= put.getAmount();
                        }
                    }
                }
                if (amount > 0) {
                    ItemStack rest = stack.clone();
                    rest.setAmount(amount);
                    left.put(i, rest);
                }
            }
            return left;
        }

        @Override
        public synchronized ItemStack[] getStorageContents() {
            return items.clone();
        }

        @Override
        public synchronized void clear() {
            java.util.Arrays.fill(items, null);
        }

        @Override
        public InventoryHolder getHolder() {
            return holder;
        }
    }

    /** A player's 36 slots; slot 0 is the held one. */
    static final class Own extends Slots implements PlayerInventory {

        Own(HumanEntity owner) {
            super(owner, 36, "Inventory");
        }

        /**
         * The held slot is fixed at 0 here, while in Bukkit it follows the player's selected
         * hotbar slot.
         */
        @Override
        public ItemStack getItemInMainHand() {
            ItemStack held = getItem(0);
            return held == null ? new ItemStack(Material.AIR) : held;
        }
    }

    /** The top inventory over the player's own. */
    static final class View implements InventoryView {

        final Inventory top;
        private final StandInPlayer player;

        View(Inventory top, StandInPlayer player) {
            this.top = top;
            this.player = player;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return player.getInventory();
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }
    }
}
