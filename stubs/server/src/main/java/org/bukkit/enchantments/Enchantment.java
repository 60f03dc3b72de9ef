// Stand-in for org.bukkit.enchantments.Enchantment (Bukkit API): a few enchantments, looked up by key.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/**
 * An enchantment.
 */
public final class Enchantment {

    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"unbreaking", "luck_of_the_sea", "mending", "sharpness", "efficiency",
                "fortune", "silk_touch", "protection", "looting", "power"}) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            BY_KEY.put(key, new Enchantment(key));
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
