/*
 * Turns a config head value into a player-head ItemStack, trying in order an embedded Base64
 * texture value, a 50 to 70 character hex texture hash (bare or after texture/), then a 3 to 16
 * character player name. Texture inputs are built at once, while a name is looked up on a worker
 * thread and handed back on the main thread. create reports through a callback that may fire
 * immediately or a tick later. now wraps it with a name cache and an in-flight set so callers
 * never wait, and of and setOwner build heads from an OfflinePlayer already in hand.
 */
package dev.ixdaren.flarereferrals.util;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * Resolves a {@code head:} value to an {@link ItemStack}, every way the config can name a head.
 * Asynchronous where a lookup is needed.
 *
 * <ul>
 *   <li>a Mojang player name -> a head of that player</li>
 *   <li>a Base64 <b>texture property</b> value -> a real textured head</li>
 *   <li>a Mojang <b>texture hash</b> (the long id after {@code /texture/} on minecraft.net) -> a textured head,
 *       no web calls at all</li>
 *   <li>a {@code http://textures.minecraft.net/texture/...} url -> a textured head</li>
 * </ul>
 */
public final class Heads {

    /**
     * Matches the first run that starts with eyJ and has at least 20 more Base64 characters; used
     * with find(), so surrounding text in the value is ignored.
     */
    private static final Pattern BASE64 = Pattern.compile("(eyJ[A-Za-z0-9+/=]{20,})");
    /**
     * Group 1 holds only the hex digits, so a textures url ending in texture/<hash> and the bare
     * hash yield the same group.
     */
    private static final Pattern TEXTURE_ID = Pattern.compile("(?:texture/)?([0-9a-fA-F]{50,70})");
    /**
     * Anchored, so only a value made entirely of 3 to 16 letters, digits or underscores counts as
     * a name.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    private Heads() {}

    /** Build the head for a config {@code head:} value. Runs async where needed, hands the item on main. */
    public static void create(Plugin plugin, String raw, Consumer<ItemStack> done) {
        String trimmed = raw == null ? "" : raw.trim();

        // 1. base64 texture property.
        Matcher base = BASE64.matcher(trimmed);
        // Checked before the hash pattern so a Base64 value that happens to contain a long hex run
        // is not taken for a bare hash; done runs synchronously on the caller's thread here.
        if (base.find()) { done.accept(fromTexture(base.group(1))); return; }

        // 2. bare Mojang texture hash, or a texture url -> same deterministic value, no lookups.
        Matcher id = TEXTURE_ID.matcher(trimmed);
        if (id.find() && !NAME.matcher(trimmed).matches()) {
            // Lowercasing makes upper- and lower-case spellings of one hash give an identical
            // value; the hash is placed in a textures.SKIN.url JSON object, Base64-encoded, and
            // then handled exactly like a pasted texture property.
            String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                    + id.group(1).toLowerCase() + "\"}}}";
            done.accept(fromTexture(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
            return;
        }

        // 3. otherwise it's a player name -> offline head (async).
        if (NAME.matcher(trimmed).matches()) {
            // The name lookup may block, so it runs on a scheduler worker; done is then always
            // called on the main thread through runTask, never on the worker.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                OfflinePlayer player;
                // A player Compat already knows wins, otherwise Bukkit resolves the name; any
                // exception gives a null player, so done receives null instead of the failure
                // escaping.
                try { player = Compat.knownPlayer(trimmed); if (player == null) player = offlineByName(trimmed); }
                catch (Throwable ignored) { player = null; }
                // A final copy, since player is reassigned above and the lambda can only capture
                // effectively final locals.
                OfflinePlayer fp = player;
                Bukkit.getScheduler().runTask(plugin, () -> done.accept(fp == null ? null : named(fp)));
            });
            return;
        }
        done.accept(null);
    }

    /** Cache so each {@code head:NAME} costs one successful lookup. */
    private static final java.util.Map<String, ItemStack> NAME_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Lowercased names whose lookup is in flight; Set.add returning false stops a second caller
     * from starting a duplicate lookup.
     */
    private static final java.util.Set<String> LOADING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The head, WITHOUT blocking: returns from cache if already resolved, otherwise kicks the lookup off
     *  and returns a placeholder this once. No web call ever happens on the server thread. */
    public static ItemStack now(Plugin plugin, String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        Matcher base = BASE64.matcher(trimmed);
        if (base.find()) return fromTexture(base.group(1));
        Matcher id = TEXTURE_ID.matcher(trimmed);
        if (id.find() && !NAME.matcher(trimmed).matches()) {
            String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                    + id.group(1).toLowerCase() + "\"}}}";
            return fromTexture(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        }
        // Texture inputs above are rebuilt on every call since they need no lookup; only names use
        // the cache, and any other value returns null.
        if (!NAME.matcher(trimmed).matches()) return null;
        // Names are case-insensitive here, so Notch and notch share one cache entry and one
        // lookup.
        String key = trimmed.toLowerCase();
        ItemStack cached = NAME_CACHE.get(key);
        // A clone, so a caller renaming the item or adding lore never alters the cached head.
        if (cached != null) return cached.clone();
        if (LOADING.add(key)) {
            // The callback arrives on the main thread after the async lookup and clears the
            // in-flight mark; until then every call returns the placeholder below.
            create(plugin, trimmed, result -> {
                LOADING.remove(key);
                if (result != null) NAME_CACHE.put(key, result); // a failed lookup isn't cached, so it's retried
            });
        }
        // An ownerless head stands in until a later call finds the resolved head in the cache.
        return new ItemStack(org.bukkit.Material.PLAYER_HEAD);
    }

    private static ItemStack named(OfflinePlayer player) {
        ItemStack item = new ItemStack(org.bukkit.Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof SkullMeta) {
            ((SkullMeta) meta).setOwningPlayer(player);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The head OF A PLAYER.
     *
     * <ul>
     *   <li><b>offline-mode players</b> (a version 3, name-based UUID): only while they're online and only on
     *       Paper, the head takes their live profile if it carries a skin texture; otherwise it gets no owner.</li>
     *   <li><b>everyone else</b>: the owner is set from the UUID.</li>
     * </ul>
     */
    public static ItemStack of(OfflinePlayer player) {
        ItemStack item = new ItemStack(org.bukkit.Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof SkullMeta && player != null) {
            setOwner((SkullMeta) meta, player);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Set just the owner, the caller decides the ItemStack wrapper. */
    public static void setOwner(SkullMeta meta, OfflinePlayer player) {
        // Version 3 is the name-based UUID kind; only these take the live-profile path below,
        // every other version is owned by UUID directly.
        boolean crackedCandidate = player.getUniqueId().version() == 3;
        if (!crackedCandidate) { // premium / unknown -> the normal uuid lookup works
            meta.setOwningPlayer(player);
            return;
        }
        Player online = player.getPlayer();
        if (online == null) return; // no live profile to copy a skin from while they're offline.

        // The Paper types are reached by name through reflection, so this loads on servers without
        // them; a missing class or method throws into the catch and leaves the meta untouched.
        try {
            // use the live Paper profile if the server already has the real skin.
            Class<?> profile = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
            Class<?> property = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
            Object live = Player.class.getMethod("getPlayerProfile").invoke(online);
            Collection<?> props = (Collection<?>) profile.getMethod("getProperties").invoke(live);
            boolean hasTextures = false;
            for (Object p : props) if ("textures".equals(property.getMethod("getName").invoke(p))) hasTextures = true;
            if (!hasTextures) return; // non-fatal. The head falls back to the default skin.
            // The setter is found by name and by whether its single parameter type accepts the
            // live profile object, so the first compatible overload is invoked and the loop ends.
            for (java.lang.reflect.Method m : SkullMeta.class.getMethods())
                if (m.getName().equals("setPlayerProfile") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(live)) { m.invoke(meta, live); return; }
        } catch (Throwable ignored) { /* not Paper, or the reflection failed: the head keeps no owner. */ }
    }

    private static org.bukkit.OfflinePlayer offlineByName(String name) {
        return Bukkit.getOfflinePlayer(name);
    }

    /**
     * The texture value goes to Compat.setTexture; the meta must be written back because
     * getItemMeta hands out a copy.
     */
    private static ItemStack fromTexture(String value) {
        ItemStack item = new ItemStack(org.bukkit.Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof SkullMeta) {
            Compat.setTexture((SkullMeta) meta, value);
            item.setItemMeta(meta);
        }
        return item;
    }
}
