/*
 * Holds one menu's configuration and converts it to and from Bukkit configuration sections. load
 * rebuilds every field from a menu file, taking title, rows, open-commands, open-permission,
 * elements and decorations from an optional base section when the file lacks them; texts come only
 * from the file. save writes the same keys back, and the static write/read pair converts a single
 * decoration to and from a plain map. parseSlots and formatSlots translate between slot strings
 * such as "0,4,13-16" and sorted integer lists, and both load and save rely on them.
 */
package dev.ixdaren.flarereferrals.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * Data model of a menu: title, rows, open commands, elements, decorations and
 * texts. Values missing from the menu file can be taken from a base section.
 */
public final class MenuLayout {

    /** A standard element (slot(s) + visual). */
    public static final class Element {
        /**
         * When filled by parseSlots the list is sorted, free of duplicates and limited to 0-53.
         */
        public List<Integer> slots = new ArrayList<>();
        public String material;
        public String name;
        public List<String> lore;
        /**
         * Boxed so that null means the key was absent; save then leaves glow out rather than
         * writing false.
         */
        public Boolean glow;
        /**
         * Null means the key was absent, and save then skips custom-model-data.
         */
        public Integer customModelData;
        public boolean adminOnly;
        /** False when the YAML had no admin-only key. */
        public transient boolean hasAdminOnlyKey = true;
    }

    /** A decoration: a free item placed in the menu. */
    public static final class Decoration {
        public List<Integer> slots = new ArrayList<>();
        public ItemStack item; // full item, used instead of the fields below when set
        /** Fields used when item is null. */
        public String material, name;
        public List<String> lore;
        public boolean glow;
        /**
         * readDecoration clamps this to 1-64, and write leaves it out when it is 1.
         */
        public int amount = 1;
        public boolean adminOnly;
        /** Custom model data or null. */
        public Integer customModelData;
        /**
         * Each entry is stored as a string; readDecoration applies String.valueOf to each list
         * item.
         */
        public List<String> actions = new ArrayList<>();
        /** Permission needed to see the item ("" = no condition). */
        public String permission = "";
        /** Whether the item is updated while the menu is open. */
        public boolean update;
        /** Decoration this one was copied from; not saved. */
        public transient Decoration origin;
    }

    private final String id;
    private String title = "", openPermission = "";
    private int rows = 6;
    /**
     * The had* flags start as true and are only recomputed by load, so a layout that was never
     * loaded reports both keys as present.
     */
    private boolean enabled = true, hadEnabledKey = true, hadOpenCommandsKey = true;
    private List<String> openCommands = new ArrayList<>();
    /**
     * Insertion order is kept, so after load the base's keys come first and the file-only keys
     * follow; save writes them in this order.
     */
    private final Map<String, Element> elements = new LinkedHashMap<>();
    private final List<Decoration> decorations = new ArrayList<>();
    /** Texts of the menu, by their full path under texts. */
    private final Map<String, Object> texts = new LinkedHashMap<>();

    public MenuLayout(String id) {
        this.id = id;
    }

    /**
     * Fills the layout from a menu file, falling back on {@code base} (may be
     * null) for what the file doesn't set. Elements of the base come first, each
     * overridden by the file's element of the same key; the file's other
     * elements follow.
     */
    public void load(ConfigurationSection section, ConfigurationSection base) {
        // Cleared first so that a second load does not pile new entries on top of the previous
        // ones.
        elements.clear();
        decorations.clear();
        texts.clear();
        // This local variable shadows the field, which is why the loop below writes through
        // this.texts.
        ConfigurationSection texts = section.getConfigurationSection("texts");
        if (texts != null) {
            // getKeys(true) walks nested keys, and only leaf values are stored, keyed by dotted
            // path such as "a.b"; save restores them under "texts.".
            for (String path : texts.getKeys(true)) {
                if (!texts.isConfigurationSection(path)) this.texts.put(path, texts.get(path));
            }
        }
        title = section.getString("title", base == null ? "" : base.getString("title", ""));
        // The value comes from the file, then the base, then 6, and is clamped to 1-6: rows 9
        // gives 6 and rows 0 gives 1.
        rows = Math.max(1, Math.min(6, section.getInt("rows", base == null ? 6 : base.getInt("rows", 6))));
        // Whether the file itself has these keys.
        hadEnabledKey = section.isSet("enabled");
        // Unlike the other keys, enabled never falls back on the base; a missing key means true.
        enabled = section.getBoolean("enabled", true);
        hadOpenCommandsKey = section.isSet("open-commands");
        // When the file sets open-commands, its list wins even if it is empty; the base list is
        // used only when the key is absent.
        openCommands = new ArrayList<>(hadOpenCommandsKey ? section.getStringList("open-commands")
                : base == null ? Collections.emptyList() : base.getStringList("open-commands"));
        openPermission = section.getString("open-permission",
                base == null ? "" : base.getString("open-permission", ""));

        ConfigurationSection emap = section.getConfigurationSection("elements");
        ConfigurationSection bmap = base == null ? null : base.getConfigurationSection("elements");
        if (bmap != null) {
            for (String key : bmap.getKeys(false)) {
                // The whole element section is taken from the file when the file has that key,
                // otherwise from the base; the two sections are never merged field by field.
                ConfigurationSection src = emap != null && emap.isConfigurationSection(key)
                        ? emap.getConfigurationSection(key) : bmap.getConfigurationSection(key);
                elements.put(key, readElement(src));
            }
        }
        if (emap != null) {
            for (String key : emap.getKeys(false)) {
                // Keys already filled from the base, possibly by the file's own section above, are
                // skipped here.
                if (!elements.containsKey(key)) elements.put(key, readElement(emap.getConfigurationSection(key)));
            }
        }
        // The file's decoration list replaces the base list as a whole whenever the key is set.
        List<?> list = section.isSet("decorations") ? section.getList("decorations")
                : base == null ? null : base.getList("decorations");
        if (list != null) {
            for (Object entry : list) {
                // Entries that are not maps are dropped without a warning.
                if (entry instanceof Map<?, ?> map) decorations.add(readDecoration(map));
            }
        }
    }

    private static Element readElement(ConfigurationSection section) {
        Element element = new Element();
        // A null section yields a blank element with no slots and every optional field left unset.
        if (section == null) return element;
        element.slots = parseSlots(section.get("slots"));
        element.material = section.getString("material");
        element.name = section.getString("name");
        // Lore stays null unless the key holds a list, so a scalar lore value is dropped and
        // omitted on save.
        element.lore = section.isList("lore") ? section.getStringList("lore") : null;
        if (section.isSet("glow")) element.glow = section.getBoolean("glow");
        if (section.isSet("custom-model-data")) element.customModelData = section.getInt("custom-model-data");
        element.adminOnly = section.getBoolean("admin-only", false);
        element.hasAdminOnlyKey = section.isSet("admin-only");
        return element;
    }

    private static Decoration readDecoration(Map<?, ?> map) {
        Decoration deco = new Decoration();
        deco.slots = parseSlots(map.get("slots"));
        if (map.get("item") instanceof ItemStack item) deco.item = item;
        Object material = map.get("material");
        if (material != null) deco.material = String.valueOf(material);
        Object name = map.get("name");
        if (name != null) deco.name = String.valueOf(name);
        Object lore = map.get("lore");
        if (lore instanceof List<?> loreList) {
            deco.lore = new ArrayList<>();
            for (Object line : loreList) deco.lore.add(String.valueOf(line));
        }
        Object glow = map.get("glow");
        // Only a real Boolean true counts; a string such as "true" leaves glow false. admin-only
        // and update follow the same rule.
        deco.glow = glow instanceof Boolean && (boolean) glow;
        Object amount = map.get("amount");
        // Only numeric values are read: 100 becomes 64 and 0 becomes 1, while a non-number keeps
        // the default of 1.
        if (amount instanceof Number number) deco.amount = Math.max(1, Math.min(64, number.intValue()));
        Object adminOnly = map.get("admin-only");
        deco.adminOnly = adminOnly instanceof Boolean && (boolean) adminOnly;
        Object model = map.get("custom-model-data");
        if (model instanceof Number number) deco.customModelData = number.intValue();
        Object actions = map.get("actions");
        if (actions instanceof List<?> actionsList) for (Object action : actionsList) deco.actions.add(String.valueOf(action));
        Object permission = map.get("permission");
        if (permission != null) deco.permission = String.valueOf(permission).trim();
        Object update = map.get("update");
        deco.update = update instanceof Boolean && (boolean) update;
        return deco;
    }

    /** Config map of a decoration, without its {@code slots}. */
    public static Map<String, Object> write(Decoration deco) {
        Map<String, Object> map = new LinkedHashMap<>();
        // With a full item, none of the field-based keys are written, even if those fields hold
        // values.
        if (deco.item != null) {
            map.put("item", deco.item);
        } else {
            // A decoration with no material is written as STONE, so reading it back gives STONE
            // rather than null.
            map.put("material", deco.material == null ? "STONE" : deco.material);
            if (deco.name != null) map.put("name", deco.name);
            map.put("lore", deco.lore == null ? new ArrayList<>() : deco.lore);
            map.put("glow", deco.glow);
            if (deco.amount > 1) map.put("amount", deco.amount);
            if (deco.customModelData != null) map.put("custom-model-data", deco.customModelData);
        }
        map.put("admin-only", deco.adminOnly);
        if (deco.permission != null && !deco.permission.isEmpty()) map.put("permission", deco.permission);
        if (deco.update) map.put("update", true);
        map.put("actions", deco.actions);
        return map;
    }

    /** Decoration from its config map (inverse of {@link #write}). */
    public static Decoration read(Map<?, ?> map) {
        return readDecoration(map);
    }

    /** Writes the layout into the section; keys it doesn't write are left as they are. */
    public void save(ConfigurationSection root) {
        root.set("enabled", enabled);
        root.set("title", title);
        root.set("rows", rows);
        root.set("open-commands", new ArrayList<>(openCommands));
        root.set("open-permission", openPermission == null ? "" : openPermission);
        // The old elements section is wiped first so that elements removed from this layout do not
        // survive in the file.
        root.set("elements", null);
        ConfigurationSection eroot = root.createSection("elements");
        for (Map.Entry<String, Element> entry : elements.entrySet()) {
            Element element = entry.getValue();
            ConfigurationSection section = eroot.createSection(entry.getKey());
            section.set("slots", formatSlots(element.slots));
            if (element.material != null) section.set("material", element.material);
            if (element.name != null) section.set("name", element.name);
            if (element.lore != null) section.set("lore", element.lore);
            if (element.glow != null) section.set("glow", element.glow);
            if (element.customModelData != null) section.set("custom-model-data", element.customModelData);
            // admin-only is always written, even when false, whereas the optional element keys
            // above are written only when set.
            section.set("admin-only", element.adminOnly);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Decoration deco : decorations) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("slots", formatSlots(deco.slots));
            map.putAll(write(deco));
            list.add(map);
        }
        root.set("decorations", list);
        // Each text goes back under its dotted path; other keys under texts are left as they are.
        for (Map.Entry<String, Object> entry : texts.entrySet()) {
            root.set("texts." + entry.getKey(), entry.getValue());
        }
    }

    /** Slot set "0,4,13-16,27" (single number, list or range accepted); keeps 0-53. */
    public static List<Integer> parseSlots(Object value) {
        // The TreeSet sorts and removes duplicates across numbers, lists and strings alike.
        TreeSet<Integer> slots = new TreeSet<>();
        if (value == null) return new ArrayList<>();
        if (value instanceof Number number) {
            slots.add(number.intValue());
        } else if (value instanceof List<?> list) {
            for (Object entry : list) slots.addAll(parseSlots(entry));
        } else {
            // Example: "0,4,13-16,27" splits into four parts; "13-16" adds 13, 14, 15 and 16,
            // giving [0,4,13,14,15,16,27].
            for (String part : String.valueOf(value).split(",")) {
                part = part.trim();
                if (part.isEmpty()) continue;
                try {
                    int dash = part.indexOf('-');
                    // A dash at index 0, as in "-5", is not treated as a range: parseInt reads -5,
                    // which the bounds filter then drops. Reversed ranges such as "16-13" still
                    // add 13 to 16.
                    if (dash > 0) {
                        int a = Integer.parseInt(part.substring(0, dash).trim());
                        int b = Integer.parseInt(part.substring(dash + 1).trim());
                        for (int s = Math.min(a, b); s <= Math.max(a, b); s++) slots.add(s);
                    } else {
                        slots.add(Integer.parseInt(part));
                    }
                } catch (NumberFormatException ignored) {
                    // Invalid part: skipped.
                }
            }
        }
        // Keeps 0-53, the slot range of a six-row chest of nine columns, whatever the layout's own
        // row count.
        slots.removeIf(slot -> slot < 0 || slot > 53);
        return new ArrayList<>(slots);
    }

    /** Inverse: list -> "0,4,13-16". */
    public static String formatSlots(List<Integer> slots) {
        // Sorts and dedups first: [27,13,14,15,16,0,4] becomes "0,4,13-16,27". An empty list gives
        // "".
        List<Integer> sorted = new ArrayList<>(new TreeSet<>(slots));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < sorted.size(); ) {
            int start = sorted.get(i), end = start;
            while (i + 1 < sorted.size() && sorted.get(i + 1) == end + 1) end = sorted.get(++i);
            if (out.length() > 0) out.append(',');
            out.append(start == end ? String.valueOf(start) : start + "-" + end);
            i++;
        }
        return out.toString();
    }

    // queries / mutations
    public String id() { return id; }
    public String title() { return title; }
    /**
     * A null title is stored as "".
     */
    public void title(String title) { this.title = title == null ? "" : title; }
    public int rows() { return rows; }

    public boolean enabled() { return enabled; }
    public void enabled(boolean enabled) { this.enabled = enabled; }
    /** False when the menu file had no enabled key. */
    public boolean hadEnabledKey() { return hadEnabledKey; }
    /**
     * Returns the live list, so changes made through it change this layout directly; elements(),
     * decorations() and texts() behave the same way.
     */
    public List<String> openCommands() { return openCommands; }
    public String openPermission() { return openPermission; }
    public void openPermission(String openPermission) {
        // A null permission is stored as "", and other values are trimmed.
        this.openPermission = openPermission == null ? "" : openPermission.trim();
    }
    /** False when the menu file had no open-commands key. */
    public boolean hadOpenCommandsKey() { return hadOpenCommandsKey; }
    /** Row count, kept within 1-6. */
    public void rows(int rows) { this.rows = Math.max(1, Math.min(6, rows)); }
    public Map<String, Element> elements() { return elements; }
    /**
     * An unknown key creates a blank element and inserts it into the map, so calling this with a
     * new key adds an element that save will write.
     */
    public Element element(String key) { return elements.computeIfAbsent(key, k -> new Element()); }
    public List<Decoration> decorations() { return decorations; }
    public Map<String, Object> texts() { return texts; }
}
