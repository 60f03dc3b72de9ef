package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.gui.Menu;
import dev.ixdaren.flarereferrals.util.Comments;
import dev.ixdaren.flarereferrals.util.Headers;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.SafeYaml;
import dev.ixdaren.flarereferrals.util.TextUpdates;
import dev.ixdaren.flarereferrals.util.YamlKeeper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All menu layouts loaded from the plugin's {@code menus} folder: the six built-in ones
 * (main, rewards, top, preview, collect, invited) plus the custom menus. Missing built-in files
 * are recreated from the defaults; custom menus are loaded only while their file exists.
 */
public final class LayoutManager {

    /** Fixed order of the built-in menus. */
    public static final List<String> IDS = J8.list("main", "rewards", "top", "preview", "collect", "invited");
    /** Every reserved name: a custom menu may not use one of these. */
    public static final List<String> RESERVED = J8.list("main", "rewards", "top", "preview", "collect", "invited", "admin");

    /**
     * Owns the layouts, the custom-name set and the change counters; every other class reads and
     * writes menus only through these maps.
     */
    private final FlareReferrals plugin;
    private final File dir;
    /**
     * Insertion order keeps the built-in menus first, in IDS order, then the custom ones as
     * loadCustom adds them.
     */
    private final Map<String, MenuLayout> layouts = new LinkedHashMap<>();
    /**
     * Sorted so customIds() and allIds() list custom menus alphabetically without sorting on every
     * call.
     */
    private final TreeSet<String> custom = new TreeSet<>();
    /** Change counter per layout id. */
    private final Map<String, Integer> versions = new HashMap<>();

    /**
     * Resource path of the header written above custom menus; its first line also identifies a
     * file made as a custom menu.
     */
    static final String CUSTOM_HEADER = "templates/custom-menu.yml";

    /** The current change counter of a layout (0 when it never changed). */
    public int version(String id) { return versions.getOrDefault(id, 0); }
    /** Marks a layout as changed so every open instance rebuilds itself. */
    public void changed(String id) { versions.merge(id, 1, Integer::sum); }
    /** Closes every open layout editor on {@code id}. */
    public void closeEditors(String id) {
        // Only editors on this layout close; a player merely viewing the menu stays and rebuilds
        // through the change counter.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Menu open = Menu.openFor(player);
            if (open instanceof LayoutMenu && ((LayoutMenu) open).editing()
                    && id.equals(((LayoutMenu) open).layoutId())) {
                player.closeInventory();
            }
        }
    }

    public LayoutManager(FlareReferrals plugin) {
        this.plugin = plugin;
        this.dir = new File(plugin.getDataFolder(), "menus");
        // The item codec is set up before any layout loads, since completeFile and the palette
        // depend on it.
        ItemCodec.init(plugin);
    }

    public void load() {
        if (!dir.exists() && !dir.mkdirs()) {
            plugin.getLogger().warning("Could not create the menus folder");
        }
        // Mark every tracked layout as changed so open instances follow the loaded values.
        for (String stale : new ArrayList<>(layouts.keySet())) {
            changed(stale);
        }
        // Copies taken before clearing, so a built-in or custom file that now fails to parse can
        // fall back to the layout it had before.
        Map<String, MenuLayout> previousLayouts = new LinkedHashMap<>(layouts);
        TreeSet<String> previousCustom = new TreeSet<>(custom);
        layouts.clear();
        custom.clear();
        // An old custom menu named "invited" is moved out of the way of the built-in menu.
        keepOldCustom("invited");
        for (String id : IDS) {
            File file = new File(dir, id + ".yml");
            if (!file.exists()) {
                // replace=false: an existing file, even an edited one, is never overwritten here.
                plugin.saveResource("menus/" + id + ".yml", false);
            }
            Headers.sync(plugin, file, "menus/" + id + ".yml");
            YamlConfiguration defaults = defaults(id);
            YamlConfiguration yaml = SafeYaml.load(plugin, file, "menus/" + id + ".yml");
            if (yaml == null) {
                // On a broken file the last good layout is kept; on the very first load the
                // shipped defaults stand in, or an empty config when none ship.
                MenuLayout kept = previousLayouts.get(id);
                if (kept == null) {
                    kept = new MenuLayout(id);
                    kept.load(defaults == null ? new YamlConfiguration() : defaults, defaults);
                }
                layouts.put(id, kept);
                continue;
            }
            // Each patch runs on the raw YAML before MenuLayout reads it; |= makes sure every
            // patch runs even when an earlier one already changed something.
            boolean patched = TextUpdates.renameCommand(yaml);
            patched |= TextUpdates.apply(plugin, yaml, defaults, "menus/" + id + ".yml");
            patched |= borderColor(yaml, defaults);
            MenuLayout layout = new MenuLayout(id);
            layout.load(yaml, defaults);
            layouts.put(id, layout);
            // Write the material, name and lore of every item into the file so it can be edited.
            boolean complete = completeFile(layout, defaults);
            // Saved at most once per file, even when it was both completed and patched; the
            // completion message wins when both apply.
            if (complete || patched) {
                save(id);
                if (complete) {
                    plugin.getLogger().info("menus/" + id
                        + ".yml: added material / name / lore of every item so you can edit them.");
                } else {
                    plugin.getLogger().info("menus/" + id
                        + ".yml: texts and colors you never edited updated to the new version.");
                }
            }
        }
        // Runs after the built-in loop, so the RESERVED skip in loadCustom never overwrites a
        // built-in entry.
        loadCustom(previousLayouts, previousCustom);
    }

    /**
     * A file with a built-in menu's name whose first line is the custom-menu template's header
     * was made as a custom menu: it is moved to a free name so the built-in menu can use its own.
     */
    private void keepOldCustom(String id) {
        File mine = new File(dir, id + ".yml");
        if (!mine.isFile()) {
            return;
        }
        try {
            String content = new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_8);
            String header = Headers.of(plugin, CUSTOM_HEADER);
            // An empty template header has no first line to compare, and startsWith("") is true
            // for every file: treat that as "cannot tell" instead of moving our own menu away.
            String signature = header.isEmpty() ? null : header.split("\n", 2)[0];
            // A file without the template's first line is left where it is, so its built-in menu
            // loads from it.
            if (signature == null || !content.startsWith(signature)) {
                return; // genuinely our own menu: leave it alone
            }
            // Free names are "-menu", then "-menu-2", "-menu-3", ...
            String target = id + "-menu";
            // Picks the first free name, e.g. "invited-menu" is taken, so "invited-menu-2" is used
            // next.
            for (int next = 2; new File(dir, target + ".yml").exists(); next++) {
                target = id + "-menu-" + next;
            }
            // Files.move with no replace option: if the target appears in the meantime the move
            // throws and the IOException branch logs it.
            Files.move(mine.toPath(), new File(dir, target + ".yml").toPath());
            plugin.getLogger().warning("menus/" + id + ".yml was a menu made with the chest builder, but"
                + " FlareReferrals now uses this name for its own menu: your menu is now menus/" + target
                + ".yml (same open commands, same items).");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move menus/" + id + ".yml: " + e.getMessage());
        }
    }

    /** Every other menus/*.yml with a valid name is a custom menu. */
    private void loadCustom(Map<String, MenuLayout> kept, Set<String> wereCustom) {
        // The filter matches "*.yml" only, so reset's ".yml.bak" copies are never loaded as menus.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        // Sorting gives a stable load and log order; File ordering is by path name.
        Arrays.sort(files);
        for (File file : files) {
            // Drops the 4-character ".yml" suffix: "shop.yml" becomes "shop".
            String id = file.getName().substring(0, file.getName().length() - 4);
            if (RESERVED.contains(id)) {
                continue;
            }
            if (!validName(id)) {
                plugin.getLogger().warning("menus/" + file.getName()
                    + " is not loaded: menu names use only a-z, 0-9 and -, at most 32 characters.");
                continue;
            }
            Headers.sync(plugin, file, CUSTOM_HEADER);
            YamlConfiguration yaml = SafeYaml.load(plugin, file, "menus/" + file.getName());
            if (yaml == null) {
                // A broken file keeps the layout the menu had before, if it was already loaded.
                if (wereCustom.contains(id) && kept.get(id) != null) {
                    layouts.put(id, kept.get(id));
                    custom.add(id);
                }
                continue;
            }
            MenuLayout layout = new MenuLayout(id);
            // Custom menus have no defaults, so completeFile adds only the missing keys and the
            // item descriptions.
            layout.load(yaml, null);
            layouts.put(id, layout);
            custom.add(id);
            // Complete a hand-made file with the missing keys and item descriptions.
            if (completeFile(layout, null)) {
                save(id);
            }
        }
    }

    /** "players-online" -> "Players online" (custom menus have no localized default name). */
    public static String prettyName(String id) {
        String name = id.replace('-', ' ');
        // Only the first character is uppercased: "players-online" becomes "Players online", and
        // "" stays "".
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Whether a custom menu with this name would actually load: the same rule
     * {@link #loadCustom} applies.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9-]{1,32}");
    /**
     * Anchored match of 1 to 32 characters: "shop-2" is valid; "Shop", "" and a 33-character name
     * are not.
     */
    public static boolean validName(String id) { return id != null && NAME.matcher(id).matches(); }

    /** A file on disk, even a broken one that {@link #exists(String)} does not count. */
    public boolean fileExists(String id) { return new File(dir, id + ".yml").exists(); }

    /** Only custom menus may be removed from the GUIs. */
    public boolean isCustom(String id) { return id != null && custom.contains(id); }
    /**
     * A built-in id counts even when its file is broken, since load always keeps a layout for it.
     */
    public boolean exists(String id) { return id != null && (IDS.contains(id) || custom.contains(id)); }
    public List<String> customIds() { return new ArrayList<>(custom); }

    /** The built-in menus in order, then the custom ones alphabetically. */
    public List<String> allIds() {
        List<String> all = new ArrayList<>(IDS);
        all.addAll(custom);
        return all;
    }

    /** Registers a freshly built custom menu and saves it. */
    public void addCustom(MenuLayout layout) {
        layouts.put(layout.id(), layout);
        custom.add(layout.id());
        save(layout.id());
    }

    /**
     * Copies {@code id.yml} into backups/ ("menu-<id>-<timestamp>.yml") and returns that file name,
     * or null when there is nothing to back up or the copy failed.
     */
    public String backup(String id) {
        File source = new File(dir, id + ".yml");
        if (!source.exists()) {
            return null;
        }
        // Backups live next to menus/, not inside it.
        File backups = new File(plugin.getDataFolder(), "backups");
        if (!backups.exists() && !backups.mkdirs()) {
            return null;
        }
        // The timestamp has second precision, and REPLACE_EXISTING means two backups of one menu
        // in the same second leave only the later copy.
        String name = "menu-" + id + "-"
            + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".yml";
        try {
            Files.copy(source.toPath(), new File(backups, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return name;
        } catch (IOException e) {
            plugin.getLogger().warning("Could not copy menus/" + id + ".yml to backups/: " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes a custom menu. Copies menus/{@code id}.yml to backups/ first and returns that
     * backup's file name ("-" when there was no file to back up); returns null (and removes
     * nothing) for built-in or unknown menus, or when the live file exists but could not be
     * backed up or deleted.
     */
    public String removeCustom(String id) {
        if (!isCustom(id)) {
            return null;
        }
        // Close editors before anything is deleted.
        closeEditors(id);
        // Bumped before deletion so open viewers rebuild even if the removal then stops early.
        changed(id);
        // If backing up fails (disk full, I/O error) keep the menu instead of deleting it
        // without a way back.
        String backup = backup(id);
        File file = new File(dir, id + ".yml");
        if (backup == null && file.exists()) {
            return null;
        }
        // A file that is already gone is treated like a successful delete, and the menu is still
        // unregistered.
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete menus/" + id + ".yml");
            return null;
        }
        custom.remove(id);
        layouts.remove(id);
        // backup() is also null when there was no live file: "-" marks success without a backup.
        return backup == null ? "-" : backup;
    }

    /**
     * Fills in what an on-disk file is missing: the open-commands / enabled keys, the material,
     * name, lore and admin-only flag of elements and the texts from the defaults (when given),
     * and the material / name / lore of decorations stored as an encoded item. Returns whether
     * anything was added.
     */
    private boolean completeFile(MenuLayout layout, YamlConfiguration defaults) {
        // A missing open-commands or enabled key alone is enough to make the file be rewritten.
        boolean changed = !layout.hadOpenCommandsKey() || !layout.hadEnabledKey();
        if (defaults != null) {
            // Loaded with no defaults of its own, so "theirs" holds exactly what the shipped file
            // holds.
            MenuLayout full = new MenuLayout(layout.id());
            full.load(defaults, null);
            for (Map.Entry<String, MenuLayout.Element> entry : layout.elements().entrySet()) {
                MenuLayout.Element mine = entry.getValue();
                MenuLayout.Element theirs = full.elements().get(entry.getKey());
                if (theirs == null) {
                    continue;
                }
                if (mine.material == null && theirs.material != null) { mine.material = theirs.material; changed = true; }
                if (mine.name == null && theirs.name != null) { mine.name = theirs.name; changed = true; }
                // Copied, so later edits to this layout's lore never change the defaults' list.
                if (mine.lore == null && theirs.lore != null) { mine.lore = new ArrayList<>(theirs.lore); changed = true; }
                // Write the default admin-only flag explicitly into the file once
                if (!mine.hasAdminOnlyKey) {
                    mine.adminOnly = theirs.adminOnly;
                    mine.hasAdminOnlyKey = true;
                    changed = true;
                }
            }
        }
        if (defaults != null && defaults.isConfigurationSection("texts")) {
            ConfigurationSection texts = defaults.getConfigurationSection("texts");
            // getKeys(true) also yields parent sections; only leaf values are copied, and text
            // that already exists is never overwritten.
            for (String key : texts.getKeys(true)) {
                if (!texts.isConfigurationSection(key) && !layout.texts().containsKey(key)) {
                    layout.texts().put(key, texts.get(key));
                    changed = true;
                }
            }
        }
        // Decorations whose encoded item needs no full form are rewritten as material / name / lore
        for (int i = 0; i < layout.decorations().size(); i++) {
            MenuLayout.Decoration deco = layout.decorations().get(i);
            // Items that need the full encoded form stay encoded; anything else becomes editable
            // material / name / lore.
            if (deco.item != null && !ItemCodec.needsFull(deco.item)) {
                MenuLayout.Decoration described = LayoutMenu.describe(deco.item);
                // describe() returns only the look, so every behavior field is carried over by
                // hand.
                described.slots = deco.slots;
                described.actions = deco.actions;
                described.adminOnly = deco.adminOnly;
                described.permission = deco.permission;
                described.update = deco.update;
                layout.decorations().set(i, described);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A plain gray glass pane decoration whose slots match a red glass pane decoration in the
     * shipped defaults becomes red. Returns whether anything changed.
     */
    private static boolean borderColor(YamlConfiguration yaml, YamlConfiguration defaults) {
        if (defaults == null || !yaml.isList("decorations") || !defaults.isList("decorations")) {
            return false;
        }
        // getMapList returns raw maps; they are copied into String-keyed maps so the list can be
        // written back with yaml.set.
        List<Map<?, ?>> mine = yaml.getMapList("decorations");
        List<Map<?, ?>> theirs = defaults.getMapList("decorations");
        boolean changed = false;

        List<Map<String, Object>> updated = new ArrayList<>();
        for (Map<?, ?> deco : mine) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : deco.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            if ("GRAY_STAINED_GLASS_PANE".equals(String.valueOf(deco.get("material"))) && plain(deco)) {
                // Both sides go through parse and format, so slots that are written differently
                // but are the same compare equal.
                String slots = MenuLayout.formatSlots(MenuLayout.parseSlots(deco.get("slots")));
                for (Map<?, ?> shipped : theirs) {
                    if ("RED_STAINED_GLASS_PANE".equals(String.valueOf(shipped.get("material")))
                            && slots.equals(MenuLayout.formatSlots(MenuLayout.parseSlots(shipped.get("slots"))))) {
                        copy.put("material", "RED_STAINED_GLASS_PANE");
                        changed = true;
                        break;
                    }
                }
            }
            updated.add(copy);
        }
        if (changed) {
            // Set only on a change, so an untouched file keeps its original decoration nodes.
            yaml.set("decorations", updated);
        }
        return changed;
    }

    /** A decoration with no name, lore, actions, admin-only, glow or item. */
    private static boolean plain(Map<?, ?> deco) {
        Object name = deco.get("name");
        Object lore = deco.get("lore");
        Object actions = deco.get("actions");
        // A name of only spaces counts as no name, as with the " " name the palette gives new
        // glass panes.
        return (name == null || String.valueOf(name).trim().isEmpty())
            && (lore == null || lore instanceof List && ((List<?>) lore).isEmpty())
            && (actions == null || actions instanceof List && ((List<?>) actions).isEmpty())
            && !Boolean.TRUE.equals(deco.get("admin-only")) && !Boolean.TRUE.equals(deco.get("glow"))
            && deco.get("item") == null;
    }

    private YamlConfiguration defaults(String id) {
        // Reads the shipped copy from the plugin jar rather than the disk file; returns null when
        // none ships, as for custom ids.
        try (InputStream in = plugin.getResource("menus/" + id + ".yml")) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    public MenuLayout get(String id) {
        // An unknown id gets an empty layout that is kept in the map, yet save() still refuses it
        // because exists() is false.
        return layouts.computeIfAbsent(id, MenuLayout::new);
    }

    public boolean save(String id) {
        if (!exists(id)) { // never for a menu that used to exist but was removed in the GUI
            return false;
        }
        // SafeYaml.broken is checked by the resource-style path, the same key used in load and
        // forget.
        if (SafeYaml.broken("menus/" + id + ".yml")) {
            // Saving over a broken file would throw away the mistake instead of reporting it
            plugin.getLogger().warning("menus/" + id + ".yml was not saved because it has a mistake:"
                + " fix it and use /referrals reload.");
            return false;
        }
        MenuLayout layout = get(id);
        YamlConfiguration yaml = new YamlConfiguration();
        layout.save(yaml);
        // Keep the existing file when possible; otherwise it is written out in full below
        if (YamlKeeper.keep(new File(dir, id + ".yml"), yaml)) {
            return true;
        }
        // Rewritten built-in files take the comments of the default file along for every key
        // they share with it
        if (!isCustom(id)) {
            YamlConfiguration defaults = defaults(id);
            if (defaults != null) {
                for (String path : defaults.getKeys(true)) {
                    // "enabled" is left out, so its comment from the default file is not carried
                    // over.
                    if (!path.equals("enabled") && yaml.isSet(path)) {
                        Comments.copy(yaml, defaults, path);
                    }
                }
            }
        }
        String header = Headers.of(plugin, isCustom(id) ? "templates/custom-menu.yml" : "menus/" + id + ".yml");
        try {
            // The header text goes in front of the YAML, because saveToString writes only the
            // data.
            J8.write(new File(dir, id + ".yml").toPath(), header + yaml.saveToString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save menus/" + id + ".yml: " + e.getMessage());
            return false;
        }
    }

    /** Restores defaults; the old file is kept as menus/&lt;id&gt;.yml.bak. */
    public void reset(String id) {
        // Stop every editing instance first
        closeEditors(id);
        changed(id);
        File file = new File(dir, id + ".yml");
        // Clears any broken mark first, so the restored file can be saved again later.
        SafeYaml.forget("menus/" + id + ".yml");
        if (file.exists()) {
            try {
                // A failed backup is ignored and the defaults are still restored, so the .bak may
                // be missing or stale.
                Files.copy(file.toPath(), new File(dir, id + ".yml.bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
        }
        plugin.saveResource("menus/" + id + ".yml", true); // replace = restore defaults
        // Loaded directly, without SafeYaml or completeFile, since the file was just copied from
        // the jar.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        MenuLayout layout = new MenuLayout(id);
        layout.load(yaml, defaults(id));
        layouts.put(id, layout);
    }

}
