// Stand-in for org.bukkit.configuration.ConfigurationSection (Bukkit API).
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: ordered keys with values or child sections, addressed by
 * paths that use '.' as separator. Getters without a default fall back to the root's defaults.
 */
public interface ConfigurationSection {

    /** Returns the keys of this section; deep also lists the full paths below child sections. */
    Set<String> getKeys(boolean deep);

    /** Returns path to value; deep also lists the values below child sections (sections included). */
    Map<String, Object> getValues(boolean deep);

    /** Whether the path has a value of its own (defaults not counted). */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Stores the value as is, creating the sections on the way; null removes the path. */
    void set(String path, Object value);

    /** Creates an empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    /** The strings and scalars of the list at the path; an empty list when there is none. */
    List<String> getStringList(String path);

    /** The numbers of the list at the path; an empty list when there is none. */
    List<Integer> getIntegerList(String path);

    /** The maps of the list at the path; an empty list when there is none. */
    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** The comment lines above the path (null entries are blank lines); empty when none. */
    List<String> getComments(String path);

    /** The comment lines after the path's value on the same line; empty when none. */
    List<String> getInlineComments(String path);

    /** Sets the comment lines above an existing path. */
    void setComments(String path, List<String> comments);

    /** Sets the comment lines after an existing path's value. */
    void setInlineComments(String path, List<String> comments);
}
