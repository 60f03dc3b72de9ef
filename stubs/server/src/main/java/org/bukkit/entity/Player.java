// Stand-in for org.bukkit.entity.Player (Bukkit API) with Spigot's chat component methods.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * A player who is online.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    /** The address the player connected from. */
    InetSocketAddress getAddress();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, String sound, float volume, float pitch);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void giveExp(int amount);

    void giveExpLevels(int amount);

    /** The block the player looks at within the distance, or null. */
    Block getTargetBlockExact(int maxDistance);

    /** Runs a command as this player, without the slash. */
    boolean performCommand(String command);

    /** Says something in chat, or runs a command when it starts with a slash. */
    void chat(String message);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** Resends the command list to the client. */
    void updateCommands();

    Spigot spigot();

    /**
     * Spigot's extra methods: chat components, also for the action bar.
     */
    class Spigot extends CommandSender.Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
        }
    }
}
