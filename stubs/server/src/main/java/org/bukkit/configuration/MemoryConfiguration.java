// Stand-in for org.bukkit.configuration.MemoryConfiguration (Bukkit API).
package org.bukkit.configuration;

/** A configuration kept in memory only. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    private Configuration defaults;

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }
}
