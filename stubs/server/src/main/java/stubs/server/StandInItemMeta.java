// Stand-in for the server's item meta behind org.bukkit.inventory.meta.ItemMeta, with Bukkit's YAML keys.
package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Name, lore, model number, enchantments, flags, glint override and persistent data of an item.
 */
public class StandInItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private StandInDataContainer data = new StandInDataContainer();

    /** A copy of {@code source} (or empty meta when null), of the kind the type needs. */
    public static StandInItemMeta of(Material type, StandInItemMeta source) {
        // Only a player head gets skull meta here; any other material gets plain meta, where
        // Bukkit picks a meta kind per material, such as potion or book meta.
        StandInItemMeta meta = type == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
        if (source != null) {
            source.copyTo(meta);
        }
        return meta;
    }

    /** Copies every field into another meta. */
    void copyTo(StandInItemMeta meta) {
        meta.displayName = displayName;
        meta.lore = lore == null ? null : new ArrayList<>(lore);
        meta.customModelData = customModelData;
        meta.enchants = new LinkedHashMap<>(enchants);
        meta.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
        meta.glint = glint;
        meta.data = new StandInDataContainer();
        meta.data.values.putAll(data.values);
    }

    /** Whether two metas hold the same; null counts as empty. */
    public static boolean same(StandInItemMeta a, StandInItemMeta b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        return a.equals(b);
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchants.isEmpty()
                && flags.isEmpty() && glint == null && data.values.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        // Without a model number this returns 0, where Bukkit throws IllegalStateException and
        // callers must check hasCustomModelData first.
        return customModelData == null ? 0 : customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored, so any level is stored and the call returns whether the
        // level changed; Bukkit refuses a level outside the enchantment's start-to-max range
        // unless the flag is true, returning false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        flags.removeAll(List.of(itemFlags));
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glint != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glint;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = this instanceof StandInSkullMeta ? new StandInSkullMeta() : new StandInItemMeta();
        copyTo(copy);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInItemMeta)) {
            return false;
        }
        StandInItemMeta m = (StandInItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
                && flags.equals(m.flags) && Objects.equals(glint, m.glint) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchants, flags, glint, data);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("meta-type", this instanceof StandInSkullMeta ? "SKULL" : "UNSPECIFIC");
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (customModelData != null) {
            map.put("custom-model-data", customModelData);
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> out = new LinkedHashMap<>();
            enchants.forEach((e, level) -> out.put(e.getKey().toString(), level));
            map.put("enchants", out);
        }
        if (!flags.isEmpty()) {
            List<String> out = new ArrayList<>();
            flags.forEach(f -> out.add(f.name()));
            map.put("ItemFlags", out);
        }
        if (glint != null) {
            map.put("enchantment-glint-override", glint);
        }
        if (!data.values.isEmpty()) {
            Map<String, Object> out = new LinkedHashMap<>();
            data.values.forEach((k, v) -> out.put(k.toString(), v));
            map.put("PublicBukkitValues", out);
        }
        return map;
    }

    /** Rebuilds a meta from its YAML form (a SkullMeta when it names a skull owner or texture, or meta-type SKULL). */
    public static StandInItemMeta deserialize(Map<String, Object> args) {
        boolean skull = "SKULL".equals(args.get("meta-type")) || args.containsKey("skull-owner")
                || args.containsKey("skull-texture");
        StandInItemMeta meta = skull ? new StandInSkullMeta() : new StandInItemMeta();
        Object name = args.get("display-name");
        meta.displayName = name == null ? null : name.toString();
        if (args.get("lore") instanceof Collection) {
            List<String> lore = new ArrayList<>();
            for (Object line : (Collection<?>) args.get("lore")) {
                lore.add(String.valueOf(line));
            }
            meta.setLore(lore);
        }
        if (args.get("custom-model-data") instanceof Number) {
            meta.customModelData = ((Number) args.get("custom-model-data")).intValue();
        }
        if (args.get("enchants") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) args.get("enchants")).entrySet()) {
                Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(e.getKey())));
                if (enchantment != null && e.getValue() instanceof Number) {
                    meta.enchants.put(enchantment, ((Number) e.getValue()).intValue());
                }
            }
        }
        Object flags = args.get("ItemFlags");
        if (flags instanceof Map) {
            flags = ((Map<?, ?>) flags).keySet();
        }
        if (flags instanceof Collection) {
            for (Object flag : (Collection<?>) flags) {
                meta.flags.add(ItemFlag.valueOf(String.valueOf(flag)));
            }
        }
        if (args.get("enchantment-glint-override") instanceof Boolean) {
            meta.glint = (Boolean) args.get("enchantment-glint-override");
        }
        if (args.get("PublicBukkitValues") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) args.get("PublicBukkitValues")).entrySet()) {
                meta.data.values.put(NamespacedKey.fromString(String.valueOf(e.getKey())), e.getValue());
            }
        }
        if (skull && args.get("skull-owner") != null) {
            ((StandInSkullMeta) meta).setOwningPlayer(Players.offline(args.get("skull-owner").toString()));
        }
        if (skull && args.get("skull-texture") != null) {
            ((StandInSkullMeta) meta).texture(args.get("skull-texture").toString());
        }
        return meta;
    }

    @Override
    public String toString() {
        return "ItemMeta" + serialize();
    }
}
