package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.util.Heads;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Lets an admin arrange the physical items granted by a {@link RewardSet}.
 * Items are shown as the actual stacks and persisted when the GUI closes.
 * The bottom row holds the help info and the add-head, save and clear buttons.
 */
public final class ItemsMenu extends Menu {

    /**
     * Slots 0 to 44 hold reward items; slots 45 to 53 form the locked control row.
     */
    private static final int STORAGE = 45;    // top 5 rows, fully draggable

    private final RewardSet set;
    private final Menu parent;
    private boolean saved = false;
    private final List<ItemStack> before = new ArrayList<>();

    public ItemsMenu(FlareReferrals plugin, Player viewer, RewardSet set, Menu parent) {
        super(plugin, viewer);
        this.set = set;
        this.parent = parent;
    }

    @Override protected Component title() {
        return lang().title("gui.items.title", viewer, "%name%", RewardSetMenu.displayName(plugin, set));
    }
    @Override protected int rows() { return 6; }

    @Override
    protected void build() {
        // Cleared on every build so the snapshot matches exactly what this open showed.
        before.clear();
        List<ItemStack> items = set.items();
        for (int i = 0; i < items.size() && i < STORAGE; i++) {
            getInventory().setItem(i, items.get(i).clone());
            before.add(items.get(i).clone());
        }

        set(45, button(Material.BOOK, "gui.items.help"));
        set(47, button(Material.PLAYER_HEAD, "gui.items.add-head"), e -> {
            // Saves first so arrangement changes are kept before the chat prompt closes the
            // inventory.
            saveItems();
            plugin.chatInput().ask(viewer, "input.head",
                    value -> Heads.create(plugin, value, head -> {
                        if (head == null) lang().send(viewer, "admin.head-invalid", "%input%", value);
                        else {
                            set.items().add(head);
                            plugin.rewards().save();
                            lang().send(viewer, "admin.head-added");
                        }
                        // A fresh menu is opened because this one has already saved and will not
                        // save again.
                        new ItemsMenu(plugin, viewer, set, parent).open();
                    }),
                    () -> new ItemsMenu(plugin, viewer, set, parent).open());
        });
        set(49, button(Material.LIME_CONCRETE, "gui.items.save"), e -> {
            saveItems();
            if (parent != null) parent.openLater();
            else viewer.closeInventory();
        });
        set(53, button(Material.RED_CONCRETE, "gui.items.clear"), e -> {
            // Clearing only empties the storage slots; the result is written when the menu saves
            // or closes.
            for (int i = 0; i < STORAGE; i++) getInventory().setItem(i, null);
        });

        fillRow(5);
    }

    /** Leaves the storage slots free to use; the control row stays locked. */
    @Override
    public void handleClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        int raw = e.getRawSlot();
        int size = getInventory().getSize();
        // Control-row clicks go to the base handler, which cancels them and runs button actions.
        if (raw >= STORAGE && raw < size) { super.handleClick(e); return; } // control row
        // Shift-clicks from the player's inventory are placed by hand into the first empty storage
        // slot, so they never land in the control row.
        if (raw >= size && e.isShiftClick()) { // item from the player's own inventory
            org.bukkit.inventory.ItemStack moving = e.getCurrentItem();
            e.setCancelled(true);
            if (moving == null || moving.getType().isAir()) return;
            for (int i = 0; i < STORAGE; i++) {
                if (getInventory().getItem(i) == null) {
                    getInventory().setItem(i, moving.clone());
                    e.setCurrentItem(null);
                    return;
                }
            }
            // With storage full the item stays with the player.
            return;
        }
        // Block double-click collect-to-cursor.
        if (e.getAction() == org.bukkit.event.inventory.InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
        }
    }

    @Override
    public void handleDrag(org.bukkit.event.inventory.InventoryDragEvent e) {
        for (int raw : e.getRawSlots()) {
            // A drag touching any control-row slot is cancelled entirely.
            if (raw >= STORAGE && raw < getInventory().getSize()) { e.setCancelled(true); return; }
        }
    }

    @Override
    public void handleClose(org.bukkit.event.inventory.InventoryCloseEvent e) {
        saveItems();
    }

    private void saveItems() {
        // Runs at most once per menu instance, because the save button and the later close event
        // both reach here.
        if (saved) return;
        saved = true;

        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < STORAGE; i++) {
            ItemStack it = getInventory().getItem(i);
            if (it != null && !it.getType().isAir()) items.add(it.clone());
        }
        // Items beyond the shown storage slots were never in the menu, so they stay after the shown ones.
        List<ItemStack> hidden = new ArrayList<>(set.items().subList(Math.min(STORAGE, set.items().size()), set.items().size()));
        set.items().clear();
        set.items().addAll(items);
        set.items().addAll(hidden);
        plugin.rewards().save();

        // Stacks that were not in storage when the menu opened are stored as copies
        // and handed back to the admin. Stacks already present are untouched.
        List<ItemStack> remaining = new ArrayList<>(before);
        List<ItemStack> withdrawn = new ArrayList<>();
        // Each saved stack is matched against one unused snapshot entry, so duplicates are counted
        // one for one.
        for (ItemStack saved : items) {
            boolean kept = false;
            for (int i = 0; i < remaining.size(); i++) {
                if (remaining.get(i).equals(saved)) { remaining.remove(i); kept = true; break; }
            }
            // Stacks that were added during this session are given back to the admin as copies, so
            // the inventory stays unchanged.
            if (!kept) withdrawn.add(saved);
        }
        giveBack(withdrawn);
        lang().send(viewer, "admin.items-saved", "%amount%", String.valueOf(items.size()));
    }
}
