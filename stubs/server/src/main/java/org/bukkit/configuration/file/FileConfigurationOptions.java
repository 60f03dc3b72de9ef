// Stand-in for org.bukkit.configuration.file.FileConfigurationOptions (Bukkit API).
package org.bukkit.configuration.file;

/** Options of a {@link FileConfiguration}. */
public class FileConfigurationOptions {

    private boolean parseComments = true;

    /** Whether comments are read on load and written on save (default true). */
    public boolean parseComments() {
        return parseComments;
    }

    /** Sets whether comments are read on load and written on save. */
    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
