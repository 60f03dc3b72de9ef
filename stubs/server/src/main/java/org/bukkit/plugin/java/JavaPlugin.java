// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/**
 * Base class of a plugin's main class. The server makes it with the no-arg constructor while it loads the plugin.
 */
public abstract class JavaPlugin implements Plugin {

    /** Description, resource base URL and data folder of the plugin being constructed on this thread. */
    private static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    private final URL base;
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        Object[] pending = PENDING.get();
        // Bukkit's constructor instead requires that a PluginClassLoader loaded the class and
        // initializes the plugin from it; here only a create call on this same thread supplies the
        // description, base URL and data folder.
        if (pending == null) throw new IllegalStateException("JavaPlugin requires the server to load it");
        description = (PluginDescriptionFile) pending[0];
        base = (URL) pending[1];
        dataFolder = (File) pending[2];
        configFile = new File(dataFolder, "config.yml");
        logger = new PluginLogger(this);
    }

    /** Loads a plugin from a jar; its data folder lies beside the jar. */
    public static JavaPlugin load(PluginDescriptionFile description, File jar) throws Exception {
        // Bukkit has no such static load; its plugin loader makes the class loader and data
        // folder, and like this code places that folder beside the jar under the plugin's name.
        ClassLoader loader = new PluginClassLoader(jar, JavaPlugin.class.getClassLoader());
        URL base = new URL("jar:" + jar.toURI().toURL() + "!/");
        return create(description, base, loader, new File(jar.getParentFile(), description.getName()));
    }

    /** Loads a plugin whose plugin.yml lies at base on the class path. */
    public static JavaPlugin load(PluginDescriptionFile description, URL base, File pluginsFolder) throws Exception {
        return create(description, base, Thread.currentThread().getContextClassLoader(),
                new File(pluginsFolder, description.getName()));
    }

    private static JavaPlugin create(PluginDescriptionFile description, URL base, ClassLoader loader, File dataFolder)
            throws Exception {
        Class<?> main = Class.forName(description.getMain(), true, loader);
        PENDING.set(new Object[] {description, base, dataFolder});
        try {
            return (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Sets the flag first, so isEnabled is true during onEnable and false during onDisable. */
    public final void setEnabled(boolean enabled) {
        // Public here, while Bukkit's setEnabled is protected and left to its plugin loader to
        // call.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults == null) return;
        try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", e);
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, configFile + " could not be written", e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a resource of the plugin into the data folder; an existing file is kept unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("Name the resource to save");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("No " + resourcePath + " in " + base);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream input = in) {
            outFile.getParentFile().mkdirs();
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, outFile + " is there already, so it is kept");
                return;
            }
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                input.transferTo(out);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, outFile + " could not be written", e);
        }
    }

    /** A file of the plugin's jar (or class path folder), or null. */
    @Override
    public InputStream getResource(String filename) {
        try {
            URLConnection connection = new URL(base, filename).openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The command of this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = Bukkit.getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = Bukkit.getServer().getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
