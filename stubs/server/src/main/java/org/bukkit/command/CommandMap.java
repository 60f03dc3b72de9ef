// Stand-in for Bukkit's org.bukkit.command.CommandMap.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

/**
 * Labels to commands.
 */
public interface CommandMap {

    /**
     * Registers the command under fallbackPrefix:name, its name and its aliases. False when the plain name was
     * already taken by another command (the prefixed label points here anyway).
     */
    boolean register(String fallbackPrefix, Command command);

    /** Runs a command line (without the slash); false when no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine);

    Command getCommand(String name);

    /**
     * What a client's TAB offers for the command line (without the slash): the labels the sender may use while the
     * line is one word, else the command's completions of its last word (empty for an unknown label).
     */
    List<String> tabComplete(CommandSender sender, String commandLine);

    /** The live label map. */
    Map<String, Command> getKnownCommands();
}
