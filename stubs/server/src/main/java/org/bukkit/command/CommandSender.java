// Stand-in for Bukkit's org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.permissions.Permissible;

/**
 * Whoever runs a command: the console or a player.
 */
public interface CommandSender extends Permissible {

    void sendMessage(String message);

    String getName();

    CommandSender.Spigot spigot();

    /**
     * Chat components for this sender.
     */
    class Spigot {

        public void sendMessage(BaseComponent... components) {
        }
    }
}
