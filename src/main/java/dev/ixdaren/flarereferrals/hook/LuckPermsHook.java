package dev.ixdaren.flarereferrals.hook;

import java.util.UUID;

/**
 * Reads LuckPerms data (prefix/suffix and the primary group) with zero compile-time link, and
 * never touches it when the plugin is absent. If LuckPerms throws once, the hook disables itself.
 */
public final class LuckPermsHook {

    private LuckPermsHook() {}

    private static final String[] KEYS = {"%luckperms_prefix%", "%luckperms_suffix%", "%luckperms_primary_group_name%"};

    private static volatile Object manager;
    private static volatile java.lang.reflect.Method getUser;
    private static java.lang.reflect.Method cachedData;
    private static java.lang.reflect.Method metaData;
    private static java.lang.reflect.Method prefix;
    private static java.lang.reflect.Method suffix;
    private static java.lang.reflect.Method primaryGroup;
    private static Object groups;
    private static java.lang.reflect.Method getGroup;
    private static java.lang.reflect.Method friendlyName;
    private static volatile boolean broken;

    public static boolean installed() {
        org.bukkit.plugin.Plugin p = org.bukkit.Bukkit.getPluginManager().getPlugin("LuckPerms");
        return p != null && p.isEnabled();
    }

    /** Resolves {@code %luckperms_*%} for the player, substituting empty strings. */
    public static String fill(UUID uuid, String line) {
        // Cheap checks come first so lines without a LuckPerms placeholder never reach reflection.
        if (uuid == null || line == null || line.indexOf("%luckperms_") < 0 || broken || !installed()) return line;
        boolean any = false;
        for (String k : KEYS) any |= line.contains(k);
        if (!any) return line;
        try {
            java.lang.reflect.Method getUserMethod = getUser;
            Object userManager = manager;
            // Both handles are read once into locals so a concurrent reset cannot null them
            // between the check and the use.
            if (getUserMethod == null || userManager == null) {
                Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms");
                Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager");
                Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
                Class<?> cachedDataManagerClass = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
                Class<?> metaDataClass = Class.forName("net.luckperms.api.cacheddata.CachedMetaData");
                Object api = Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
                userManager = apiClass.getMethod("getUserManager").invoke(api);
                cachedData = Class.forName("net.luckperms.api.model.PermissionHolder").getMethod("getCachedData");
                metaData = cachedDataManagerClass.getMethod("getMetaData");
                prefix = metaDataClass.getMethod("getPrefix");
                suffix = metaDataClass.getMethod("getSuffix");
                primaryGroup = userClass.getMethod("getPrimaryGroup");
                // Friendly group names are optional; if the group API cannot be resolved, getGroup
                // stays null and raw group names are used.
                try {
                    Class<?> groupManagerClass = Class.forName("net.luckperms.api.model.group.GroupManager");
                    groups = apiClass.getMethod("getGroupManager").invoke(api);
                    getGroup = groupManagerClass.getMethod("getGroup", String.class);
                    friendlyName = Class.forName("net.luckperms.api.model.PermissionHolder").getMethod("getFriendlyName");
                } catch (Throwable ignored) { getGroup = null; }
                getUserMethod = userManagerClass.getMethod("getUser", UUID.class);
                // The volatile handles are published last, after every other reflected method is
                // assigned, so another thread seeing them non-null also sees the rest.
                manager = userManager;
                getUser = getUserMethod;
            }
            Object user = getUserMethod.invoke(userManager, uuid);
            // A user not in memory gets all known keys blanked rather than showing raw
            // placeholders.
            if (user == null) {
                String out = line;
                for (String k : KEYS) out = out.replace(k, "");
                return out;
            }
            Object meta = metaData.invoke(cachedData.invoke(user));
            line = line.replace(KEYS[0], text(prefix.invoke(meta)));
            line = line.replace(KEYS[1], text(suffix.invoke(meta)));
            // The group lookup is done only when its key is present, since it may cost a group
            // manager call.
            if (line.contains(KEYS[2])) {
                line = line.replace(KEYS[2], groupName(text(primaryGroup.invoke(user))));
            }
            return line;
        } catch (Throwable t) {
            // Once set, every later call returns lines unchanged until reset is called.
            broken = true; // never break the menu for a third party
            return line;
        }
    }

    /** Maps an internal group name to its configured friendly display name. */
    private static String groupName(String internal) {
        // An empty name is returned as is without asking the group manager.
        if (internal.isEmpty() || getGroup == null) return internal;
        try {
            Object group = getGroup.invoke(groups, internal);
            if (group == null) return internal;
            Object name = friendlyName.invoke(group);
            return name == null ? internal : name.toString();
        } catch (Throwable t) { return internal; }
    }

    /** Null maps to the empty string, never the "null" literal. */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Clears the cached API handle so it is resolved again on next use. */
    public static void reset() {
        // The other reflected methods are left in place; they are reassigned when the handles are
        // resolved again.
        manager = null;
        getUser = null;
        broken = false;
    }

    // Offline players have no cached LuckPerms user, so their ranks need an async load.
    private static final java.util.Set<UUID> LOADING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Loads LuckPerms users that are not in memory yet, then runs the callback on the main
     * thread so the caller can refresh its view. Returns true when something loads.
     */
    public static boolean load(org.bukkit.plugin.Plugin plugin, java.util.Collection<UUID> uuids, Runnable then) {
        if (uuids == null || uuids.isEmpty() || !installed()) return false;
        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms");
            Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager");
            Object api = providerClass.getMethod("get").invoke(null);
            Object userManager = apiClass.getMethod("getUserManager").invoke(api);
            java.lang.reflect.Method isLoaded = userManagerClass.getMethod("isLoaded", UUID.class);
            java.lang.reflect.Method loadUser = userManagerClass.getMethod("loadUser", UUID.class);
            java.util.List<java.util.concurrent.CompletableFuture<?>> futures = new java.util.ArrayList<>();
            for (UUID uuid : uuids) {
                if (uuid == null) continue;
                // Already loaded users are skipped, and the shared set stops two menus from
                // loading the same user at once.
                if ((boolean) isLoaded.invoke(userManager, uuid) || !LOADING.add(uuid)) continue;
                // The user leaves the loading set whether the load succeeds or fails.
                futures.add(((java.util.concurrent.CompletableFuture<?>) loadUser.invoke(userManager, uuid))
                        .whenComplete((u, ex) -> LOADING.remove(uuid)));
            }
            // Nothing new was started, so the caller must not expect a callback.
            if (futures.isEmpty()) return false;
            java.util.concurrent.atomic.AtomicBoolean fired = new java.util.concurrent.atomic.AtomicBoolean();
            Runnable once = () -> {
                // Runs the callback at most once, and only while the plugin is enabled.
                if (fired.compareAndSet(false, true) && plugin.isEnabled()) then.run();
            };
            java.util.concurrent.CompletableFuture
                    .allOf(futures.toArray(new java.util.concurrent.CompletableFuture[0]))
                    .whenComplete((v, ex) -> {
                        // Scheduling a task on a disabled plugin throws, so completion after
                        // shutdown is dropped.
                        if (!plugin.isEnabled()) return;
                        org.bukkit.Bukkit.getScheduler().runTask(plugin, once);
                    });
            // Fallback in case the loads do not complete in time.
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, once, 60L);
            return true;
        } catch (Throwable t) {
            // Any reflection failure means no load was started and no callback will run.
            return false;
        }
    }
}
