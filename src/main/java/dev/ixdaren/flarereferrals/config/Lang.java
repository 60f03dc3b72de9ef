package dev.ixdaren.flarereferrals.config;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.Comments;
import dev.ixdaren.flarereferrals.util.Headers;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.SafeYaml;
import dev.ixdaren.flarereferrals.util.Text;
import dev.ixdaren.flarereferrals.util.TextUpdates;
import dev.ixdaren.flarereferrals.util.YamlKeeper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads the language file and formats messages with MiniMessage.
 * Menu texts live elsewhere: see {@link MenuTexts}.
 */
public final class Lang {

    /**
     * Bundled language files that are copied to the lang folder when missing.
     */
    private static final String[] BUNDLED = {"en"};

    private final FlareReferrals plugin;
    private YamlConfiguration cfg = new YamlConfiguration();
    // A bad edit on a running server must not wipe the configured language texts
    private boolean loadedOnce;

    /**
     * Create the language loader.
     *
     * @param plugin plugin instance
     */
    public Lang(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    /**
     * Load the configured language file, creating and repairing it if needed.
     */
    @SuppressWarnings("deprecation")
    public void load() {
        File folder = new File(plugin.getDataFolder(), "lang");
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create lang folder");
        }

        // Copy bundled languages that are missing
        for (String code : BUNDLED) {
            File f = new File(folder, code + ".yml");
            if (!f.exists()) {
                plugin.saveResource("lang/" + code + ".yml", false);
            }
        }

        // A missing language file falls back to en.yml, which is always copied from the jar above.
        String name = plugin.getConfig().getString("language", "en");
        File file = new File(folder, name + ".yml");
        if (!file.exists()) {
            plugin.getLogger().warning("Language file lang/" + name + ".yml not found, using en.yml");
            file = new File(folder, "en.yml");
        }

        Headers.sync(plugin, file, "lang/en.yml");
        YamlConfiguration loaded = SafeYaml.load(plugin, file, "lang/" + file.getName());
        // A broken file on the first load leaves an empty config with only the shipped defaults;
        // on a later load the last good config is kept.
        if (loaded == null && loadedOnce) {
            return;
        }
        boolean broken = loaded == null;
        if (!broken) {
            loadedOnce = true;
        }
        cfg = broken ? new YamlConfiguration() : loaded;

        // With no bundled en.yml there are no defaults and nothing is upgraded, but the loaded
        // config is still used.
        try (InputStream jar = plugin.getResource("lang/en.yml")) {
            if (jar == null) {
                return;
            }
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(jar, StandardCharsets.UTF_8));
            cfg.setDefaults(defaults);

            // Upgrade the file on disk: a newer lang-version resets the menu
            // sections, leftover gui texts are dropped and missing messages
            // are added
            if (!broken) {
                boolean changed = false;
                List<String> newOnes = new ArrayList<>();
                // A file without lang-version counts as version 1, so a shipped version 2 or
                // higher triggers the reset below.
                int oldLang = cfg.isSet("lang-version") ? cfg.getInt("lang-version") : 1;
                int newLang = defaults.getInt("lang-version");

                if (oldLang < newLang) {
                    // The backup is named after the old version, for example en.yml.v1.bak, and
                    // overwrites any earlier backup of that name.
                    File backup = new File(file.getParentFile(), file.getName() + ".v" + oldLang + ".bak");
                    Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    cfg.set("gui", null);
                    cfg.set("input", null);
                    cfg.set("help", null);
                    cfg.set("info", null);
                    cfg.set("usage", null);
                    cfg.set("lang-version", newLang);
                    changed = true;
                    plugin.getLogger().info("Menu texts updated to the new version (old file saved as " + backup.getName() + ").");
                }

                if (cfg.isSet("gui")) {
                    // This backup is written only once, so a later run does not overwrite the
                    // first copy.
                    File backup = new File(file.getParentFile(), file.getName() + ".before-menus.bak");
                    if (!backup.exists()) {
                        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    cfg.set("gui", null);
                    changed = true;
                    plugin.getLogger().info("Menu texts moved from lang/" + file.getName() + " to the files in menus/ (old file: " + backup.getName() + ").");
                }

                if (TextUpdates.renameCommand(cfg)) {
                    changed = true;
                }
                if (TextUpdates.apply(plugin, cfg, defaults, "lang/en.yml")) {
                    changed = true;
                }

                for (String path : defaults.getKeys(true)) {
                    // Only leaf values are added; sections appear on their own when their keys are
                    // set.
                    if (defaults.isConfigurationSection(path) || cfg.isSet(path)) {
                        continue;
                    }
                    // add the text with its shipped note, not a bare line
                    Comments.add(cfg, defaults, path);
                    newOnes.add(path);
                    changed = true;
                }

                if (changed) {
                    // If YamlKeeper.update reports no change, a plain save writes the file, losing
                    // its comment layout.
                    if (!YamlKeeper.update(file, cfg, resourceText("lang/en.yml"), newOnes)) {
                        cfg.save(file);
                    }
                    plugin.getLogger().info("Added new messages to lang/" + file.getName());
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not load default language: " + ex.getMessage());
        }
    }

    /**
     * Read a bundled file as text.
     *
     * @param path resource path
     * @return content, or null when missing or unreadable
     */
    private String resourceText(String path) {
        try (InputStream jar = plugin.getResource(path)) {
            return jar == null ? null : new String(J8.readAll(jar), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * @return configured message prefix
     */
    public String prefix() {
        return cfg.getString("prefix", "");
    }

    private Object value(String key) {
        // gui.* keys are served from the menu files
        if (key.startsWith("gui.") && plugin.menuTexts() != null) {
            return plugin.menuTexts().get(key);
        }
        return cfg.get(key);
    }

    private String pre(String value) {
        // Both %prefix% and {prefix} are replaced
        return value.replace("%prefix%", prefix()).replace("{prefix}", prefix());
    }

    /**
     * Return a raw single line message.
     *
     * @param key message key
     * @return message text
     */
    public String raw(String key) {
        Object value = value(key);
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            // When a list is read as one line, only its first entry is used and an empty list
            // gives an empty string.
            return list.isEmpty() ? "" : pre(String.valueOf(list.get(0)));
        }
        // A missing key returns a visible red marker instead of null, so mistakes show up in game.
        return value == null ? "<red>Missing text: " + key : pre(String.valueOf(value));
    }

    /**
     * Return raw lines for a key.
     *
     * @param key message key
     * @return message lines
     */
    public List<String> lines(String key) {
        List<String> out = new ArrayList<>();
        Object value = value(key);
        if (value instanceof List) {
            for (Object line : (List<?>) value) {
                out.add(pre(String.valueOf(line)));
            }
        } else if (value == null) {
            out.add("<red>Missing text: " + key);
        } else if (!String.valueOf(value).isEmpty()) {
            out.add(pre(String.valueOf(value)));
        }
        return out;
    }

    /**
     * Send a parsed message.
     *
     * @param sender target sender
     * @param key message key
     * @param replacements placeholder pairs
     */
    public void send(CommandSender sender, String key, String... replacements) {
        Player player = sender instanceof Player ? (Player) sender : null;
        for (String line : lines(key)) {
            // Placeholders are replaced before parsing, so replacement values are parsed as
            // MiniMessage too.
            Platform.send(sender, Text.parse(Text.replace(line, replacements), player));
        }
    }

    /**
     * Send a custom formatted message. Uses the same prefix rules as messages.
     *
     * @param sender target sender
     * @param lines message lines, blank lines are skipped
     * @param replacements placeholder pairs
     */
    public void sendRaw(CommandSender sender, List<String> lines, String... replacements) {
        Player player = sender instanceof Player ? (Player) sender : null;
        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            line = line.replace("%prefix%", prefix()).replace("{prefix}", prefix());
            Platform.send(sender, Text.parse(Text.replace(line, replacements), player));
        }
    }

    /**
     * Build a parsed GUI item name.
     *
     * @param key message key
     * @param player current player
     * @param replacements placeholder pairs
     * @return parsed component
     */
    public Component item(String key, Player player, String... replacements) {
        return Text.item(Text.replace(raw(key), replacements), player);
    }

    /**
     * Build parsed GUI lore lines.
     *
     * @param key message key
     * @param player current player
     * @param replacements placeholder pairs
     * @return parsed components
     */
    public List<Component> lore(String key, Player player, String... replacements) {
        return Text.items(Text.replace(lines(key), replacements), player);
    }

    /**
     * Build a parsed GUI title.
     *
     * @param key message key
     * @param player current player
     * @param replacements placeholder pairs
     * @return parsed component
     */
    public Component title(String key, Player player, String... replacements) {
        return Text.parse(Text.replace(raw(key), replacements), player);
    }
}
