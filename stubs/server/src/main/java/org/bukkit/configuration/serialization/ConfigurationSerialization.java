// Stand-in for org.bukkit.configuration.serialization.ConfigurationSerialization (Bukkit API).
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of {@link ConfigurationSerializable} classes. A serialized object is a map whose
 * {@value #SERIALIZED_TYPE_KEY} entry names the class by alias or full name.
 */
public final class ConfigurationSerialization {

    /** Map key naming the class of a serialized object. */
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> NAMES = new ConcurrentHashMap<>();

    static {
        // ItemStack registers itself and its meta when its class loads; the server has that done
        // before any YAML is read, as "==: ItemMeta" is built before the stack around it.
        try {
            Class.forName("org.bukkit.inventory.ItemStack", true, ConfigurationSerialization.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // no item stacks in this build
        }
    }

    private ConfigurationSerialization() {
    }

    /** Registers a class under an alias (and under its full name); the first alias is the one written out. */
    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        ALIASES.put(alias, clazz);
        ALIASES.put(clazz.getName(), clazz);
        NAMES.putIfAbsent(clazz, alias);
    }

    /** Registers a class under its full name. */
    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, clazz.getName());
    }

    /** Returns the class registered under the alias, or null. */
    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        return ALIASES.get(alias);
    }

    /** Returns the alias a class is written under: its first registered alias, else its full name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        return NAMES.getOrDefault(clazz, clazz.getName());
    }

    /** Builds the map form of an object: {@code "=="} first, then its fields. */
    public static Map<String, Object> serializeObject(ConfigurationSerializable object) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(SERIALIZED_TYPE_KEY, getAlias(object.getClass()));
        map.putAll(object.serialize());
        return map;
    }

    /**
     * Rebuilds an object from its map form by calling the class's static {@code deserialize(Map)}.
     *
     * @throws IllegalArgumentException if the map names no registered class or the class fails
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object type = args.get(SERIALIZED_TYPE_KEY);
        if (type == null) {
            throw new IllegalArgumentException("No '" + SERIALIZED_TYPE_KEY + "' key naming a class");
        }
        Class<? extends ConfigurationSerializable> clazz = ALIASES.get(type.toString());
        if (clazz == null) {
            clazz = loadClass(type.toString());
        }
        if (clazz == null) {
            throw new IllegalArgumentException("No class is known as " + type);
        }
        try {
            Method method = clazz.getDeclaredMethod("deserialize", Map.class);
            @SuppressWarnings("unchecked")
            Object result = method.invoke(null, (Map<String, Object>) args);
            return (ConfigurationSerializable) result;
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("Class " + clazz.getName() + " has no public static deserialize(Map)", e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e.getCause());
        }
    }

    private static Class<? extends ConfigurationSerializable> loadClass(String name) {
        try {
            Class<?> c = Class.forName(name);
            if (ConfigurationSerializable.class.isAssignableFrom(c)) {
                return c.asSubclass(ConfigurationSerializable.class);
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
            // not a class name
        }
        return null;
    }
}
