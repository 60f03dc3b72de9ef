// Stand-in for org.bukkit.inventory.ItemStack (Bukkit API), with Bukkit's YAML form.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.meta.ItemMeta;

import stubs.server.StandInItemMeta;

/**
 * A stack of items: type, amount and meta. The meta is held as a private copy.
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {

    static {
        ConfigurationSerialization.registerClass(ItemStack.class, "org.bukkit.inventory.ItemStack");
        ConfigurationSerialization.registerClass(StandInItemMeta.class, "ItemMeta");
    }

    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** True only when the meta holds something. */
    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (a SkullMeta for heads), or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? StandInItemMeta.of(type, null) : StandInItemMeta.of(type, meta);
    }

    /** Keeps a copy of the meta; null removes it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || type.isAir() ? null : StandInItemMeta.of(type, (StandInItemMeta) itemMeta);
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && StandInItemMeta.same(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        if (hasItemMeta()) {
            // written with its alias here, so heads (another meta class) share the "ItemMeta" name
            Map<String, Object> form = new LinkedHashMap<>();
            form.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, "ItemMeta");
            form.putAll(meta.serialize());
            map.put("meta", form);
        }
        return map;
    }

    /** Rebuilds a stack from its YAML form; {@code meta} may be an ItemMeta or a plain map. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown material " + args.get("type"));
        }
        Object amount = args.get("amount");
        ItemStack stack = new ItemStack(type, amount instanceof Number ? ((Number) amount).intValue() : 1);
        Object meta = args.get("meta");
        if (meta instanceof Map) {
            meta = StandInItemMeta.deserialize((Map<String, Object>) meta);
        }
        if (meta instanceof ItemMeta) {
            stack.setItemMeta((ItemMeta) meta);
        }
        return stack;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
