/*
 * A chained builder for menu items. Names and lore are Adventure components rendered through
 * Platform.item/items, so every line carries the leading reset that Platform.toEditable strips again.
 */
package dev.ixdaren.flarereferrals.util;

import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds one item. Each call changes this builder and returns it, so a builder can also be kept in a
 * variable and called step by step.
 */
public final class ItemBuilder {

    private final ItemStack item;
    /** Null for a material that is no item, such as air; every setter then does nothing. */
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this(new ItemStack(material));
    }

    public ItemBuilder(ItemStack item) {
        // A copy, so an item the caller keeps or caches is never changed.
        this.item = item.clone();
        this.meta = this.item.getItemMeta();
    }

    public ItemBuilder name(Component name) {
        if (meta != null) meta.setDisplayName(Platform.item(name));
        return this;
    }

    /** Replaces the lore. */
    public ItemBuilder lore(List<Component> lore) {
        if (meta != null) meta.setLore(Platform.items(lore));
        return this;
    }

    /** Adds lines under the lore the item already has. */
    public ItemBuilder addLore(List<Component> lore) {
        if (meta == null) return this;
        List<String> lines = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lines.addAll(Platform.items(lore));
        meta.setLore(lines);
        return this;
    }

    /** Adds the enchantment glow; false leaves the item as it is, real enchantments included. */
    public ItemBuilder glow(boolean glow) {
        if (glow && meta != null) Compat.glow(meta);
        return this;
    }

    public ItemBuilder hideFlags() {
        if (meta != null) meta.addItemFlags(ItemFlag.values());
        return this;
    }

    /** The stack size, kept within 1 to 64. */
    public ItemBuilder amount(int amount) {
        item.setAmount(Math.max(1, Math.min(64, amount)));
        return this;
    }

    /** Null clears it. */
    public ItemBuilder customModelData(Integer data) {
        // Guarded because older servers lack custom model data.
        try {
            if (meta != null) meta.setCustomModelData(data);
        } catch (Throwable ignored) {
        }
        return this;
    }

    public ItemStack build() {
        if (meta != null) item.setItemMeta(meta);
        return item;
    }
}
