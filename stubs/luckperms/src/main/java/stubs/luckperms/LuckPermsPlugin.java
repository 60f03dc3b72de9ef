// Stand-in for the LuckPerms plug-in: registers a LuckPerms API implementation fed by plugins/LuckPerms/users.yml.
package stubs.luckperms;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves prefix, suffix, primary group and group display names through the real API. users.yml:
 * {@code users: {NAME: {prefix, suffix, group}}} and {@code groups: {GROUP: {display-name}}}.
 * Only the API members the plug-in reaches work; every other one throws UnsupportedOperationException.
 */
public final class LuckPermsPlugin extends JavaPlugin {

    /** Per player name: {prefix, suffix, primary group}. */
    private final Map<String, String[]> users = new HashMap<>();
    /** Per group name: display name, or null. */
    private final Map<String, String> groups = new HashMap<>();
    /** Users loaded through loadUser; online players are loaded as well. */
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "users.yml");
        YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        ConfigurationSection u = yaml.getConfigurationSection("users");
        if (u != null) {
            for (String name : u.getKeys(false)) {
                users.put(name, new String[]{u.getString(name + ".prefix"), u.getString(name + ".suffix"),
                        u.getString(name + ".group", "default")});
            }
        }
        ConfigurationSection g = yaml.getConfigurationSection("groups");
        if (g != null) {
            for (String name : g.getKeys(false)) groups.put(name, g.getString(name + ".display-name"));
        }
        // As in the real plug-in: the provider's register hook is not public, so it is called by reflection.
        provider("register", api());
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    private static void provider(String hook, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(hook,
                    args.length == 0 ? new Class<?>[0] : new Class<?>[]{LuckPerms.class});
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider." + hook, e);
        }
    }

    private LuckPerms api() {
        UserManager userManager = proxy(UserManager.class, Map.of(
                "getUser(UUID)", a -> isLoaded((UUID) a[0]) ? user((UUID) a[0]) : null,
                "isLoaded(UUID)", a -> isLoaded((UUID) a[0]),
                "loadUser(UUID)", a -> CompletableFuture.supplyAsync(() -> {
                    loaded.add((UUID) a[0]);
                    return user((UUID) a[0]);
                })));
        GroupManager groupManager = proxy(GroupManager.class, Map.of(
                "getGroup(String)", a -> groups.containsKey((String) a[0]) ? group((String) a[0]) : null));
        return proxy(LuckPerms.class, Map.of(
                "getUserManager()", a -> userManager,
                "getGroupManager()", a -> groupManager));
    }

    private boolean isLoaded(UUID uuid) {
        return loaded.contains(uuid) || Bukkit.getPlayer(uuid) != null;
    }

    /** The users.yml entry whose name is this player's; other players are in group default only. */
    private String[] data(UUID uuid) {
        for (Map.Entry<String, String[]> e : users.entrySet()) {
            if (Bukkit.getOfflinePlayer(e.getKey()).getUniqueId().equals(uuid)) return e.getValue();
        }
        return new String[]{null, null, "default"};
    }

    private User user(UUID uuid) {
        String[] data = data(uuid);
        CachedMetaData meta = proxy(CachedMetaData.class, Map.of(
                "getPrefix()", a -> data[0],
                "getSuffix()", a -> data[1]));
        CachedDataManager cached = proxy(CachedDataManager.class, Map.of("getMetaData()", a -> meta));
        return proxy(User.class, Map.of(
                "getCachedData()", a -> cached,
                "getPrimaryGroup()", a -> data[2]));
    }

    private Group group(String name) {
        String display = groups.get(name);
        return proxy(Group.class, Map.of(
                "getDisplayName()", a -> display,
                "getFriendlyName()", a -> display != null ? display : name));
    }

    /** An implementation of the interface where only the methods keyed "name(ParamType,...)" work. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            String key = method.getName() + Arrays.stream(method.getParameterTypes())
                    .map(Class::getSimpleName).collect(Collectors.joining(",", "(", ")"));
            Function<Object[], Object> answer = answers.get(key);
            if (answer != null) return answer.apply(args);
            switch (key) {
                case "equals(Object)": return self == args[0];
                case "hashCode()": return System.identityHashCode(self);
                case "toString()": return "stand-in " + type.getSimpleName();
                default: throw new UnsupportedOperationException(type.getSimpleName() + "." + key);
            }
        });
    }
}
