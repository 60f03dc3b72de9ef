// Stand-in for org.bukkit.Material (Bukkit API): the item and block types the plug-in, its resources and tests name.
package org.bukkit;

import java.util.Locale;

/**
 * An item or block type.
 */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, FIRE,
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, GLASS, GLASS_PANE, SAND, GRAVEL, OBSIDIAN, BEDROCK,
    ANVIL, ARROW, BARREL, BARRIER, BELL, BOOK, CHEST, CHEST_MINECART, CLOCK, COMMAND_BLOCK, COMPARATOR, COMPASS,
    DRAGON_HEAD, EMERALD, ENDER_CHEST, ENDER_EYE, ENDER_PEARL, EXPERIENCE_BOTTLE, FIREWORK_ROCKET, FIREWORK_STAR,
    GOLD_INGOT, GOLD_NUGGET, HOPPER, IRON_BARS, IRON_DOOR, ITEM_FRAME, KNOWLEDGE_BOOK, LANTERN, LAVA_BUCKET, MAP,
    NAME_TAG, NETHER_STAR, NOTE_BLOCK, OAK_SIGN, PAINTING, PAPER, PLAYER_HEAD, REPEATER, SPECTRAL_ARROW, STRUCTURE_VOID,
    WRITABLE_BOOK, SHULKER_BOX, TRAPPED_CHEST, BUCKET, WATER_BUCKET,
    DIAMOND, DIAMOND_BLOCK, DIAMOND_SWORD, DIAMOND_PICKAXE, IRON_INGOT, IRON_BLOCK, IRON_SWORD, GOLD_BLOCK,
    EMERALD_BLOCK, NETHERITE_INGOT, COAL, REDSTONE, LAPIS_LAZULI, QUARTZ, BREAD, APPLE, GOLDEN_APPLE,
    ENCHANTED_GOLDEN_APPLE, COOKED_BEEF, TOTEM_OF_UNDYING, ELYTRA, BEACON, ENCHANTED_BOOK, CAKE, TORCH, STICK, SUNFLOWER,
    WHITE_DYE, ORANGE_DYE, MAGENTA_DYE, LIGHT_BLUE_DYE, YELLOW_DYE, LIME_DYE, PINK_DYE, GRAY_DYE,
    LIGHT_GRAY_DYE, CYAN_DYE, PURPLE_DYE, BLUE_DYE, BROWN_DYE, GREEN_DYE, RED_DYE, BLACK_DYE,
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE,
    YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, PINK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    LIGHT_GRAY_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, BLUE_STAINED_GLASS_PANE,
    BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE,
    PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE, PURPLE_CONCRETE, BLUE_CONCRETE, BROWN_CONCRETE,
    GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE;

    /** Whether this type can be held as an item (false for liquids, fire and the air variants of blocks). */
    public boolean isItem() {
        switch (this) {
            case CAVE_AIR:
            case VOID_AIR:
            case WATER:
            case LAVA:
            case FIRE:
                return false;
            default:
                return true;
        }
    }

    /** Whether this is one of the air types. */
    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** The type with this name, ignoring case, spaces as underscores and an optional {@code minecraft:} prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        key = key.replaceAll("\\s+", "_");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
