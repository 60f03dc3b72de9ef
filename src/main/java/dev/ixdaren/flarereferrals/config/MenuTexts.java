package dev.ixdaren.flarereferrals.config;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.util.Comments;
import dev.ixdaren.flarereferrals.util.Headers;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.SafeYaml;
import dev.ixdaren.flarereferrals.util.TextUpdates;
import dev.ixdaren.flarereferrals.util.YamlKeeper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Menu texts come from the menu files: each menu has a texts: section for its
 * static texts and an elements: section for the repeated ones (like the
 * rewards entry lines). Admin texts live in menus/admin.yml, which resolves
 * against its bundled copy, so a missing text falls back to the shipped one
 * and a kept value stays untouched.
 */
public final class MenuTexts {

    private final FlareReferrals plugin;
    private final Map<String, YamlConfiguration> jarCache = new HashMap<>();
    private YamlConfiguration admin;

    /**
     * Create the texts loader.
     *
     * @param plugin plugin instance
     */
    public MenuTexts(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    /**
     * Load menus/admin.yml, creating, syncing and repairing it.
     */
    public void load() {
        // Clearing the cache makes changes to bundled files visible again after a reload.
        jarCache.clear();
        File folder = new File(plugin.getDataFolder(), "menus");
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the menus folder");
        }

        File file = new File(folder, "admin.yml");
        if (!file.exists()) {
            plugin.saveResource("menus/admin.yml", false);
        }

        Headers.sync(plugin, file, "menus/admin.yml");
        YamlConfiguration loaded = SafeYaml.load(plugin, file, "menus/admin.yml");
        // A broken file on reload keeps the last good admin texts.
        if (loaded == null && admin != null) {
            return;
        }
        YamlConfiguration defaults = jar("menus/admin.yml");
        // On a first broken load the texts still resolve through the bundled defaults.
        if (loaded == null) {
            admin = new YamlConfiguration();
            if (defaults != null) {
                admin.setDefaults(defaults);
            }
            return;
        }
        admin = loaded;
        if (defaults == null) {
            return;
        }

        boolean changed = TextUpdates.renameCommand(admin);
        // The non-short-circuit |= makes apply run even after a rename already changed the file.
        changed |= TextUpdates.apply(plugin, admin, defaults, "menus/admin.yml");
        admin.setDefaults(defaults);

        List<String> newOnes = new ArrayList<>();
        for (String path : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(path) || admin.isSet(path)) {
                continue;
            }
            Comments.add(admin, defaults, path);
            newOnes.add(path);
            changed = true;
        }

        if (changed) {
            try {
                String template = null;
                try (InputStream r = plugin.getResource("menus/admin.yml")) {
                    if (r != null) {
                        template = new String(J8.readAll(r), StandardCharsets.UTF_8);
                    }
                }
                if (!YamlKeeper.update(file, admin, template, newOnes)) {
                    admin.save(file);
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("Could not update menus/admin.yml: " + ex.getMessage());
            }
        }
    }

    /**
     * Read a menu text. For the player menus the layout's texts: section is
     * checked first, then the bundled menu's texts: and elements: sections;
     * every other key is read from the admin file.
     *
     * @param key full key like gui.help.title or gui.confirm.name
     * @return configured value, or null when missing
     */
    public Object get(String key) {
        // For example gui.referral-rewards.entry.name gives section referral-rewards, menu rewards
        // and name entry.name.
        String rest = key.startsWith("gui.") ? key.substring(4) : key;
        int dot = rest.indexOf('.');
        String section = dot < 0 ? rest : rest.substring(0, dot);
        String name = dot < 0 ? "" : rest.substring(dot + 1);
        String menu = "player".equals(section) ? "main"
                : "referral-rewards".equals(section) ? "rewards"
                : "top".equals(section) ? "top"
                : "preview".equals(section) ? "preview"
                : "collect".equals(section) ? "collect"
                : "invited".equals(section) ? "invited" : null;
        // Unknown sections and bare section keys are read from admin.yml with the gui. prefix
        // removed.
        if (menu == null || name.isEmpty()) {
            return admin == null ? null : admin.get(rest);
        }
        // Titles come from the bundled menu file's title:
        if (name.equals("title")) {
            // Titles come only from the bundled file, so the layout's texts: section cannot change
            // them.
            YamlConfiguration src = jar("menus/" + menu + ".yml");
            return src == null ? null : src.getString("title");
        }
        Object fromFile = plugin.layouts() == null ? null
                : plugin.layouts().get(menu).texts().get(name);
        if (fromFile != null) {
            return fromFile;
        }
        // Fall back to the bundled menu: its texts: entry, then its elements: entry
        YamlConfiguration src = jar("menus/" + menu + ".yml");
        if (src == null) {
            return null;
        }
        if (src.isSet("texts." + name)) {
            return src.get("texts." + name);
        }
        // An entry.x name falls back to the older entries.x key, for example entry.lore becomes
        // entries.lore.
        String legacy = name.startsWith("entry.") ? "entries" + name.substring(5) : name;
        return src.get("elements." + legacy);
    }

    private YamlConfiguration jar(String path) {
        // Bundled files are read once and cached until the next load()
        return jarCache.computeIfAbsent(path, p -> {
            try (InputStream in = plugin.getResource(p)) {
                return in == null ? null : YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                return null;
            }
        });
    }
}
