// Stand-in for org.bukkit.configuration.MemorySection (Bukkit API).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section kept in memory, in insertion order, with comments per key. */
public class MemorySection implements ConfigurationSection {

    /** The value of one key and the comments around it. */
    private static final class Entry {
        Object value;
        List<String> comments = Collections.emptyList();
        List<String> inlineComments = Collections.emptyList();

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Creates the root section; only a {@link Configuration} does this. */
    protected MemorySection() {
        // Bukkit throws IllegalStateException when a section that is not a Configuration is built
        // as a root; here the cast throws ClassCastException instead.
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    /** Creates a child section called {@code key} under {@code parent}. */
    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Removes every key of this section. */
    protected void clear() {
        map.clear();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Bukkit also adds the defaults' keys when the root's copyDefaults option is on; this stub
        // has no options and never adds them.
        Set<String> out = new LinkedHashSet<>();
        collect(this, "", deep, out, null);
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // As with getKeys, the defaults' values are never merged in, where Bukkit merges them
        // under copyDefaults.
        Map<String, Object> out = new LinkedHashMap<>();
        collect(this, "", deep, null, out);
        return out;
    }

    private static void collect(ConfigurationSection section, String prefix, boolean deep,
                                Set<String> keys, Map<String, Object> values) {
        Map<String, Object> own = section instanceof MemorySection
                ? ((MemorySection) section).own() : section.getValues(false);
        for (Map.Entry<String, Object> e : own.entrySet()) {
            String path = prefix + e.getKey();
            if (keys != null) keys.add(path);
            if (values != null) values.put(path, e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                collect((ConfigurationSection) e.getValue(), path + ".", true, keys, values);
            }
        }
    }

    private Map<String, Object> own() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> e : map.entrySet()) out.put(e.getKey(), e.getValue().value);
        return out;
    }

    @Override
    public boolean isSet(String path) {
        // Bukkit answers with contains, which counts defaults, when copyDefaults is on; this stub
        // ignores defaults in every case.
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.', whereas Bukkit takes it from the root's options, so a
        // configuration with another separator resolves paths differently there.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Entry entry = map.get(path);
            return entry == null ? def : entry.value;
        }
        Entry entry = map.get(path.substring(0, dot));
        if (entry == null || !(entry.value instanceof ConfigurationSection)) return def;
        return ((ConfigurationSection) entry.value).get(path.substring(dot + 1), def);
    }

    /** The value at the same path in the root's defaults, or null. */
    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("A value needs a key path, not an empty one");
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                Entry entry = map.get(path);
                if (entry == null) map.put(path, new Entry(value));
                else entry.value = value;
            }
            return;
        }
        String node = path.substring(0, dot);
        ConfigurationSection sub = getConfigurationSection(node);
        if (sub == null) {
            if (value == null) return;
            sub = createSection(node);
        }
        sub.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path.isEmpty()) throw new IllegalArgumentException("A section needs a key path, not an empty one");
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection result = new MemorySection(this, path);
            map.put(path, new Entry(result));
            return result;
        }
        String node = path.substring(0, dot);
        ConfigurationSection sub = getConfigurationSection(node);
        if (sub == null) sub = createSection(node);
        return sub.createSection(path.substring(dot + 1));
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean && (Boolean) def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean ? (Boolean) val : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number ? ((Number) val).longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List ? (List<?>) val : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Number) {
                out.add(((Number) o).intValue());
            } else if (o instanceof Character) {
                out.add((int) (Character) o);
            } else if (o instanceof String) {
                try {
                    out.add(Integer.valueOf((String) o));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Map) out.add((Map<?, ?>) o);
        }
        return out;
    }

    /**
     * The section at the path. As in Bukkit, a path that only the defaults have as a section
     * gets an empty section created here.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection ? (ConfigurationSection) val : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        Entry entry = entry(path);
        return entry == null ? Collections.emptyList() : entry.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry entry = entry(path);
        return entry == null ? Collections.emptyList() : entry.inlineComments;
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.comments = frozen(comments);
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.inlineComments = frozen(comments);
    }

    private static List<String> frozen(List<String> comments) {
        return comments == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(comments));
    }

    /** The entry holding the path's value and comments, or null; defaults are not consulted. */
    private Entry entry(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Entry parent = map.get(path.substring(0, dot));
        if (parent == null || !(parent.value instanceof MemorySection)) return null;
        return ((MemorySection) parent.value).entry(path.substring(dot + 1));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
