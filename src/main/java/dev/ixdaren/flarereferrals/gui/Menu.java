package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.config.Lang;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.Compat;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for every GUI. Titles, item names and lore come from language
 * keys with {@code %placeholder%} tokens that are substituted before display.
 *
 * <p>Open menus are tracked per player, falling back to the player's current
 * top inventory holder.
 */
public abstract class Menu implements InventoryHolder {

    protected final FlareReferrals plugin;
    protected final Player viewer;

    private Inventory inventory;
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    /** viewer -> the menu they currently have open. */
    private static final Map<UUID, Menu> OPEN = new HashMap<>();

    /** The menu this player has open, resolved against their live inventory. */
    public static Menu openFor(Player viewer) {
        if (viewer == null) return null;
        Menu remembered = OPEN.get(viewer.getUniqueId());
        // The tracked menu wins over the live inventory holder.
        if (remembered != null) return remembered;
        Object holder = Compat.topHolder(viewer);
        return holder instanceof Menu ? (Menu) holder : null;
    }

    /** True when this very menu is still the one the player has open. */
    public boolean isOpen() {
        // Compares identity, so a newer instance of the same menu type does not count as this one.
        return viewer.isOnline() && openFor(viewer) == this;
    }

    static void closed(Player viewer, Menu menu) {
        // Removes the entry only if it still points to this menu, so closing an old menu does not
        // unregister a newer one.
        if (viewer != null && OPEN.get(viewer.getUniqueId()) == menu) OPEN.remove(viewer.getUniqueId());
    }

    public static void clearOpen() { OPEN.clear(); }

    protected Menu(FlareReferrals plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    protected abstract void build();

    protected Lang lang() { return plugin.lang(); }

    /** Creates the backing inventory using the menu-specific title and row count. */
    public void open() {
        // The inventory size is rows times nine, and this menu acts as its holder.
        inventory = Bukkit.createInventory(this, rows() * 9, Platform.legacy(title()));
        // Actions are rebuilt along with the items so no stale click handlers survive a reopen.
        actions.clear();
        build();
        viewer.openInventory(inventory);
        // Register only if the player actually got this menu (or no holder is known).
        Object holder = Compat.topHolder(viewer);
        // If opening was blocked or replaced, the menu is not registered.
        if (holder == null || holder == this) OPEN.put(viewer.getUniqueId(), this);
    }

    /** Opens the menu on the next tick, outside the click stack. */
    public void openLater() {
        // Opening from inside a click handler is deferred to the next tick.
        Bukkit.getScheduler().runTask(plugin, this::open);
    }

    /** Re-runs {@link #build()} on the open inventory. */
    public void refresh() {
        // Does nothing before the first open, because there is no inventory yet.
        if (inventory == null) return;
        inventory.clear();
        actions.clear();
        build();
    }

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> action) {
        // Slots outside the inventory are ignored silently.
        if (slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        // Passing a null action removes any handler left on that slot.
        if (action != null) actions.put(slot, action);
        else actions.remove(slot);
    }

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    protected ItemStack filler() {
        return new ItemBuilder(Material.RED_STAINED_GLASS_PANE).name(Component.text(" ")).hideFlags().build();
    }

    /** Fills the whole perimeter with filler panes. */
    protected void fillBorder() {
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            int col = slot % 9;
            boolean border = row == 0 || row == rows() - 1 || col == 0 || col == 8;
            // Slots that already hold items are never replaced by filler.
            if (border && inventory.getItem(slot) == null) inventory.setItem(slot, filler());
        }
    }

    /** Fills one row with filler panes. */
    protected void fillRow(int row) {
        for (int col = 0; col < 9; col++) {
            int slot = row * 9 + col;
            if (inventory.getItem(slot) == null) inventory.setItem(slot, filler());
        }
    }

    /** Builds a styled item from language keys {@code <base>.name} and {@code <base>.lore}. */
    protected ItemStack button(Material material, String base, String... placeholders) {
        return new ItemBuilder(material)
                .name(lang().item(base + ".name", viewer, placeholders))
                .lore(lang().lore(base + ".lore", viewer, placeholders))
                .hideFlags()
                .build();
    }

    /** Builds a styled item on a given material/skull. */
    protected ItemStack button(ItemStack material, String base, String... placeholders) {
        return new ItemBuilder(material)
                .name(lang().item(base + ".name", viewer, placeholders))
                .lore(lang().lore(base + ".lore", viewer, placeholders))
                .hideFlags()
                .build();
    }

    /** The standard "back" button — closes the menu, or returns to the parent one. */
    protected ItemStack back(Menu parent) {
        return button(Material.ARROW, parent == null ? "gui.common.close" : "gui.common.back");
    }

    /** Adds a back/close button that navigates to the parent menu (or closes). */
    protected void backButton(int slot, Menu parent) {
        set(slot, back(parent), e -> {
            if (parent == null) viewer.closeInventory();
            else parent.openLater();
        });
    }

    protected String status(boolean enabled) {
        return lang().raw(enabled ? "gui.common.enabled" : "gui.common.disabled");
    }

    protected java.util.List<String> list(String key) {
        return lang().lines(key);
    }

    public void handleClick(InventoryClickEvent event) {
        // Cancelled before any check, so items cannot move even from clicks that trigger no
        // action.
        event.setCancelled(true); // no item movement anywhere in our menus
        int slot = event.getRawSlot();
        // Clicks in the player's own inventory have raw slots past the top size and are ignored.
        if (slot < 0 || slot >= inventory.getSize()) return;
        ClickType clickType = event.getClick();
        // Only plain and shift left or right clicks run actions; number keys, drops and
        // double-clicks are ignored.
        if (clickType != ClickType.LEFT && clickType != ClickType.RIGHT
                && clickType != ClickType.SHIFT_LEFT && clickType != ClickType.SHIFT_RIGHT) return;
        Consumer<InventoryClickEvent> action = actions.get(slot);
        if (action != null) {
            plugin.referrals().sound(viewer, "click");
            action.accept(event);
        }
    }

    public void handleDrag(InventoryDragEvent event) {
        event.setCancelled(true);
    }

    /** Hands reclaimed items back to the viewer; anything that does not fit drops at their feet. */
    protected void giveBack(java.util.List<ItemStack> items) {
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) continue;
            // Each stack is cloned before it is added; whatever does not fit is dropped at the
            // player's location.
            for (ItemStack leftover : viewer.getInventory().addItem(item.clone()).values()) {
                viewer.getWorld().dropItemNaturally(viewer.getLocation(), leftover);
            }
        }
    }

    public void handleClose(InventoryCloseEvent event) {
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
