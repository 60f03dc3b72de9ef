// Stand-in for org.bukkit.configuration.Configuration (Bukkit API).
package org.bukkit.configuration;

/** The root section of a configuration, with an optional configuration of defaults. */
public interface Configuration extends ConfigurationSection {

    /** Returns the configuration that missing values fall back to, or null. */
    Configuration getDefaults();

    /** Sets the configuration that missing values fall back to. */
    void setDefaults(Configuration defaults);
}
