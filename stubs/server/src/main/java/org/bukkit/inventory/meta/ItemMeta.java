// Stand-in for org.bukkit.inventory.meta.ItemMeta (Bukkit API), with the glint override of newer versions.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The data an item carries besides its type and amount. A copy: changes need {@code ItemStack.setItemMeta}.
 */
public interface ItemMeta extends Cloneable, ConfigurationSerializable {

    boolean hasDisplayName();

    String getDisplayName();

    /** Sets the name; null removes it. */
    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null. */
    List<String> getLore();

    /** Sets the lore; null or empty removes it. */
    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    /** Sets the model number; null removes it. */
    void setCustomModelData(Integer data);

    boolean hasEnchants();

    /** The enchantments with their levels, a copy. */
    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    void addItemFlags(ItemFlag... flags);

    void removeItemFlags(ItemFlag... flags);

    boolean hasItemFlag(ItemFlag flag);

    boolean hasEnchantmentGlintOverride();

    /** The glint override; only meaningful when {@link #hasEnchantmentGlintOverride()}. */
    Boolean getEnchantmentGlintOverride();

    /** Forces the glint on or off; null removes the override. */
    void setEnchantmentGlintOverride(Boolean override);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
