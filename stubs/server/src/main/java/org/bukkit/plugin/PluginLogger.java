// Stand-in for Bukkit's org.bukkit.plugin.PluginLogger.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;

/**
 * A plugin's logger: prefixes "[Name] " and hands records to the server logger.
 */
public class PluginLogger extends Logger {

    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getName(), null);
        prefix = "[" + context.getName() + "] ";
        setParent(Bukkit.getServer().getLogger());
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }
}
