/*
 * Edits a caller-owned list of lines in place: commands, messages or broadcast lines, selected by
 * `type`. The type also picks the language keys, the icon and whether a leading slash is stripped.
 * Entries sit in slots 9 onward, one per line with the stack size showing the line number. Every
 * change calls `onChange` before redrawing or reopening, so the owner can persist the list.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Editing a list of lines — commands, messages, broadcast.
 * Click: edit (chat input), Shift+click: move up, Right-click: delete.
 */
public final class StringListMenu extends Menu {

    /**
     * Limits the list to 36 lines, which fill slots 9 to 44 (four rows).
     */
    private static final int MAX = 36;
    /**
     * Wrap width for the raw text shown in each entry's lore.
     */
    private static final int RAW_WIDTH = 38;

    private final List<String> lines;
    private final String type;
    private final Runnable onChange;
    private final Menu parent;

    public StringListMenu(FlareReferrals plugin, Player viewer, List<String> lines,
                          String type, Runnable onChange, Menu parent) {
        super(plugin, viewer);
        this.lines = lines;
        this.type = type;
        this.onChange = onChange;
        this.parent = parent;
    }

    @Override
    protected Component title() {
        return lang().title("gui.lines." + type + ".title", viewer, "%amount%", String.valueOf(lines.size()));
    }

    @Override
    protected int rows() {
        return 6;
    }

    private boolean isCommand() {
        return type.equals("commands");
    }

    /** A typed line as it is stored: a command line loses its leading slash. */
    private String asLine(String input) {
        // Only command lines lose one leading slash, so "/give x" is stored as "give x". Messages
        // keep their text as typed.
        return input.startsWith("/") && isCommand() ? input.substring(1) : input;
    }

    @Override
    protected void build() {
        Material icon = isCommand() ? Material.COMMAND_BLOCK
                : type.equals("broadcast") ? Material.BELL : Material.PAPER;

        // Lines past MAX are not drawn.
        for (int i = 0; i < lines.size() && i < MAX; i++) {
            int index = i;
            String line = lines.get(i);
            // messages are previewed with the viewer's name and sample numbers filled in
            Component name = isCommand()
                    ? Text.raw("/" + line, 200).get(0)
                    : Text.item(Text.replace(line.replace("%prefix%", lang().prefix())
                                    .replace("{prefix}", lang().prefix()),
                            "%player%", viewer.getName(), "%invites%", "3", "%milestone%", "3",
                            "%inviter%", viewer.getName(), "%invited%", viewer.getName()), viewer);

            // The lore holds the 1-based line number, the unformatted stored text wrapped at
            // RAW_WIDTH, and the action hints.
            List<Component> lore = new ArrayList<>(lang().lore("gui.lines.entry.header", viewer,
                    "%line%", String.valueOf(i + 1)));
            lore.addAll(Text.raw(line, RAW_WIDTH));
            lore.addAll(lang().lore("gui.lines.entry.actions", viewer));

            set(9 + i, new ItemBuilder(icon).name(name).lore(lore).amount(i + 1).hideFlags().build(), e -> {
                if (e.isShiftClick()) {
                    if (index > 0) {
                        // Shift-click swaps the line with the one above it. The first line does
                        // nothing.
                        lines.set(index, lines.get(index - 1));
                        lines.set(index - 1, line);
                        onChange.run();
                        refresh();
                    }
                } else if (e.isRightClick()) {
                    // Right-click removes the line, shifting later lines up.
                    lines.remove(index);
                    onChange.run();
                    refresh();
                } else {
                    plugin.chatInput().ask(viewer, "input.line-edit", line, input -> {
                        // The list may have shrunk while the chat answer was pending, so an
                        // out-of-range index is skipped. `onChange` still runs.
                        if (index < lines.size()) lines.set(index, asLine(input));
                        onChange.run();
                        open();
                    }, this::open, "%line%", String.valueOf(index + 1));
                }
            });
        }

        if (lines.isEmpty()) set(22, button(Material.STRUCTURE_VOID, "gui.lines.empty"));

        set(0, button(Material.BOOK, "gui.lines." + type + ".help"));
        set(4, button(Material.LIME_DYE, "gui.lines.add"), e -> {
            // Refuses new lines once MAX is reached.
            if (lines.size() >= MAX) {
                lang().send(viewer, "admin.list-full", "%max%", String.valueOf(MAX));
                return;
            }
            // Commands start from an empty suggestion, and other lines start with "{prefix}".
            plugin.chatInput().ask(viewer, "input.line-add", isCommand() ? "" : "{prefix}",
                    input -> {
                        lines.add(asLine(input));
                        onChange.run();
                        open();
                    }, this::open);
        });
        if (!lines.isEmpty()) {
            set(8, button(Material.LAVA_BUCKET, "gui.lines.clear"), e -> {
                // Clearing needs a shift-click so a plain click cannot wipe the list.
                if (!e.isShiftClick()) return;
                lines.clear();
                onChange.run();
                refresh();
            });
        }

        backButton(49, parent);
        fillRow(0);
        fillRow(5);
    }
}
