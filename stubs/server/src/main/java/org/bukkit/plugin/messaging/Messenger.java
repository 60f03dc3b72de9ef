// Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger.
package org.bukkit.plugin.messaging;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.plugin.Plugin;

/**
 * Records the plugin message channels plugins register.
 */
public class Messenger {

    private final Set<String> outgoing = new HashSet<>();

    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // No channel name check here, unlike Bukkit's StandardMessenger, which rejects invalid
        // names.
        outgoing.add(plugin.getName() + "\0" + channel);
    }

    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + "\0" + channel);
    }
}
