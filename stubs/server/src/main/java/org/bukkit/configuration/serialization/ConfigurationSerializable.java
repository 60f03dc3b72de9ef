// Stand-in for org.bukkit.configuration.serialization.ConfigurationSerializable (Bukkit API).
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object that a configuration can store as a map. Implementations are registered with
 * {@link ConfigurationSerialization#registerClass(Class, String)} and have a
 * {@code public static X deserialize(Map<String, Object>)} method.
 */
public interface ConfigurationSerializable {

    /** Returns the fields of this object; values are plain YAML values or serializable objects. */
    Map<String, Object> serialize();
}
