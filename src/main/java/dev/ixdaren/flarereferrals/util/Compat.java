package dev.ixdaren.flarereferrals.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Small compatibility shims for the handful of Bukkit APIs that only exist on some versions. They are resolved by reflection, so a missing one makes its helper fall back instead of failing to load.
 */
public final class Compat {

    private Compat() {
    }

    private static CommandMap commandMap;

    /**
     * The server's command map.
     */
    public static CommandMap commandMap() {
        if (commandMap != null) return commandMap;
        try {
            commandMap = (CommandMap) Bukkit.getServer().getClass()
                    .getMethod("getCommandMap").invoke(Bukkit.getServer());
        } catch (Throwable t) {
            throw new IllegalStateException("Can't reach the command map of this server", t);
        }
        return commandMap;
    }

    /**
     * Pushes the registered commands to the server, so tab completion learns a command added at runtime. Does nothing where the server has no such method.
     */
    public static void syncCommands() {
        try {
            // getDeclaredMethod finds only a method declared on the server's own class, and
            // setAccessible is needed because it may not be public.
            Method m = Bukkit.getServer().getClass().getDeclaredMethod("syncCommands");
            m.setAccessible(true);
            m.invoke(Bukkit.getServer());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes a command out of the command map: every label that still points at it, its plain name and, when given, its prefixed name, then unregisters it.
     */
    @SuppressWarnings("unchecked")
    public static void removeKnown(Command command, String fallbackPrefix) {
        try {
            CommandMap map = commandMap();
            Map<String, Command> known = null;
            try {
                known = (Map<String, Command>) CommandMap.class.getMethod("getKnownCommands").invoke(map);
            } catch (NoSuchMethodException ignored) {
                // no public accessor: look for the field up the class hierarchy
                Class<?> cls = map.getClass();
                while (cls != null && known == null) {
                    try {
                        Field field = cls.getDeclaredField("knownCommands");
                        field.setAccessible(true);
                        known = (Map<String, Command>) field.get(map);
                    } catch (NoSuchFieldException notDeclaredHere) {
                        cls = cls.getSuperclass();
                    }
                }
            }
            if (known != null) {
                List<String> dead = new ArrayList<>();
                for (Map.Entry<String, Command> entry : known.entrySet()) {
                    // Aliases and other labels point at the same Command object, so they are
                    // matched by identity rather than by name.
                    if (entry.getValue() == command) dead.add(entry.getKey());
                }
                String name = command.getName().toLowerCase(Locale.ROOT);
                if (known.get(name) == command) dead.add(name);
                if (fallbackPrefix != null && known.get(fallbackPrefix + ":" + name) == command) {
                    dead.add(fallbackPrefix + ":" + name);
                }
                // Labels are removed after the scan because removing while iterating entrySet
                // would throw a ConcurrentModificationException.
                for (String label : dead) known.remove(label);
            }
            command.unregister(map);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same without a namespace label.
     */
    public static void removeKnown(Command command) {
        removeKnown(command, null);
    }

    private static Method ifCached;
    private static boolean ifCachedChecked;
    private static volatile Map<String, UUID> savedNames;

    /**
     * The known player with this name, or null when the server has never seen them.
     *
     */
    public static OfflinePlayer knownPlayer(String name) {
        if (name == null || name.isEmpty()) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;

        // The reflective lookup is tried only once; on servers without the method every later call
        // goes straight to the name index.
        if (!ifCachedChecked) {
            ifCachedChecked = true;
            try {
                ifCached = Bukkit.getServer().getClass()
                        .getMethod("getOfflinePlayerIfCached", String.class);
            } catch (Throwable ignored) {
                ifCached = null;
            }
        }
        if (ifCached != null) {
            try {
                OfflinePlayer player = (OfflinePlayer)
                        ifCached.invoke(Bukkit.getServer(), name);
                // A cached profile of someone who never joined is passed over, so an unknown name
                // can still return null.
                if (player != null && player.hasPlayedBefore()) return player;
            } catch (Throwable ignored) {
            }
        }

        // The name index is built once from every saved player and never rebuilt, so players who
        // first join later are found only through the checks above.
        Map<String, UUID> index = savedNames;
        if (index == null) {
            index = new HashMap<>();
            for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
                String stored = player.getName();
                // Keys are lower-cased with Locale.ROOT so lookups ignore case and do not change
                // under a locale such as Turkish.
                if (stored != null) index.put(stored.toLowerCase(Locale.ROOT), player.getUniqueId());
            }
            savedNames = index;
        }
        UUID id = index.get(name.toLowerCase(Locale.ROOT));
        return id == null ? null : Bukkit.getOfflinePlayer(id);
    }

    /**
     * The holder of the inventory a player has open at the top.
     */
    public static Object topHolder(Player player) {
        try {
            // Called by reflection because getOpenInventory returns a class on some versions and
            // an interface on others, and a direct call compiled against one fails to link on the
            // other.
            Object view = Class.forName("org.bukkit.entity.HumanEntity")
                    .getMethod("getOpenInventory").invoke(player);
            Object top = Class.forName("org.bukkit.inventory.InventoryView")
                    .getMethod("getTopInventory").invoke(view);
            return top == null ? null : ((Inventory) top).getHolder();
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * Gives an item the enchantment glow, however this version is able to.
     */
    @SuppressWarnings("deprecation")
    public static void glow(ItemMeta meta) {
        try {
            ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class)
                    .invoke(meta, Boolean.TRUE);
            return;
        } catch (Throwable ignored) {
        }

        // no glint override: fall back to a hidden enchantment
        Enchantment enchant = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
        // Second choice if the unbreaking key is not known on this version.
        if (enchant == null) enchant = Enchantment.getByKey(NamespacedKey.minecraft("luck_of_the_sea"));
        if (enchant != null) {
            meta.addEnchant(enchant, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
    }

    /**
     * True when the item carries the glow this version gives it.
     */
    public static boolean hasGlow(ItemMeta meta) {
        // Any enchantment counts as glow, since the fallback in glow adds a hidden one.
        if (meta.hasEnchants()) return true;
        try {
            boolean set = (Boolean) ItemMeta.class
                    .getMethod("hasEnchantmentGlintOverride").invoke(meta);
            if (!set) return false;
            Object value = ItemMeta.class.getMethod("getEnchantmentGlintOverride").invoke(meta);
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Puts a base64 texture on the head, however this version expects it: through a player profile where one exists, otherwise through the authlib game profile.
     */
    public static void setTexture(SkullMeta meta, String base64) {
        // derived from the texture, so the same texture always gets the same id
        UUID id = UUID.nameUUIDFromBytes(base64.getBytes(StandardCharsets.UTF_8));

        try {
            // A texture whose decoded JSON has no http(s) url skips the profile route and goes
            // straight to the authlib one.
            String url = textureUrl(base64);
            if (url != null) {
                Object profile = Bukkit.class
                        .getMethod("createPlayerProfile", UUID.class, String.class)
                        .invoke(null, id, "FlareHead");
                Class<?> profileType = Class.forName("org.bukkit.profile.PlayerProfile");
                Class<?> texturesType = Class.forName("org.bukkit.profile.PlayerTextures");

                Object textures = profileType.getMethod("getTextures").invoke(profile);
                texturesType.getMethod("setSkin", URL.class).invoke(textures, new URL(url));
                profileType.getMethod("setTextures", texturesType).invoke(profile, textures);

                SkullMeta.class.getMethod("setOwnerProfile", profileType).invoke(meta, profile);
                return;
            }
        } catch (Throwable ignored) {
        }

        try {
            Class<?> gameProfile = Class.forName("com.mojang.authlib.GameProfile");
            Class<?> property = Class.forName("com.mojang.authlib.properties.Property");

            Object profile = gameProfile.getConstructor(UUID.class, String.class)
                    .newInstance(id, "FlareHead");
            Object properties = gameProfile.getMethod("getProperties").invoke(profile);
            Object textures = property.getConstructor(String.class, String.class)
                    .newInstance("textures", base64);
            properties.getClass().getMethod("put", Object.class, Object.class)
                    .invoke(properties, "textures", textures);

            try {
                // Older heads are set through a private setProfile; where it is missing, the
                // private profile field is written directly.
                Method put = meta.getClass().getDeclaredMethod("setProfile", gameProfile);
                put.setAccessible(true);
                put.invoke(meta, profile);
            } catch (NoSuchMethodException e) {
                Field field = meta.getClass().getDeclaredField("profile");
                field.setAccessible(true);
                field.set(meta, profile);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A recognisable name for the head, so two heads can be told apart in an inventory.
     */
    public static String describeHead(SkullMeta meta) {
        try {
            Class<?> profileType = Class.forName("org.bukkit.profile.PlayerProfile");
            Class<?> texturesType = Class.forName("org.bukkit.profile.PlayerTextures");
            Object profile = SkullMeta.class.getMethod("getOwnerProfile").invoke(meta);
            if (profile != null) {
                Object textures = profileType.getMethod("getTextures").invoke(profile);
                Object skin = texturesType.getMethod("getSkin").invoke(textures);
                if (skin != null) {
                    String url = skin.toString();
                    // The tail of the texture URL identifies the skin as well as the whole string does.
                    return "texture:" + url.substring(url.lastIndexOf('/') + 1);
                }
                Object owner = profileType.getMethod("getName").invoke(profile);
                if (owner != null) return "head:" + owner;
            }
        } catch (Throwable ignored) {
        }

        try { // where the profile is a plain field
            Field field = meta.getClass().getDeclaredField("profile");
            field.setAccessible(true);
            Object profile = field.get(meta);
            if (profile != null) {
                Object properties = profile.getClass().getMethod("getProperties").invoke(profile);
                Collection<?> textures = (Collection<?>) properties.getClass()
                        .getMethod("get", Object.class).invoke(properties, "textures");
                for (Object texture : textures) {
                    Object value;
                    try {
                        value = texture.getClass().getMethod("getValue").invoke(texture);
                    } catch (NoSuchMethodException e) {
                        // Newer authlib builds expose value() instead of getValue().
                        value = texture.getClass().getMethod("value").invoke(texture);
                    }
                    if (value != null) return "texture:" + value;
                }
                Object owner = profile.getClass().getMethod("getName").invoke(profile);
                if (owner != null) return "head:" + owner;
            }
        } catch (Throwable ignored) {
        }

        OfflinePlayer owner = meta.getOwningPlayer();
        return owner != null && owner.getName() != null ? "head:" + owner.getName() : null;
    }

    /**
     * The skin server address a texture points at.
     */
    private static final Pattern URL_IN_JSON =
            Pattern.compile("\"url\"\\s*:\\s*\"(https?://[^\"]+)\"");

    private static String textureUrl(String base64) {
        // Invalid base64 throws inside decode and yields null.
        try {
            String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
            Matcher match = URL_IN_JSON.matcher(json);
            return match.find() ? match.group(1) : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
