package dev.ixdaren.flarereferrals.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Carries the explanation block a shipped YAML opens with into a copy that is already on disk.
 */
public final class Headers {

    private Headers() {
    }

    /**
     * Reads the explanation block a shipped YAML opens with, followed by one blank line. Empty when the resource does not exist or has no such block.
     */
    public static String of(Plugin plugin, String resource) {
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) return "";
            // Index 0 is the header block; the body part is not used here.
            return split(new String(J8.readAll(in), StandardCharsets.UTF_8))[0];
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Puts the shipped explanation block above whatever the file opens with, and leaves the rest untouched. Files that already carry the shipped one are not written at all.
     */
    public static void sync(Plugin plugin, File file, String resource) {
        if (!file.exists()) return;
        String header = of(plugin, resource);
        if (header.isEmpty()) return;
        try {
            String current = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // a file that is not valid YAML is left alone
            YamlConfiguration probe = new YamlConfiguration();
            try {
                probe.loadFromString(current);
            } catch (Exception broken) {
                return;
            }
            String updated = withHeader(current.replace("\r\n", "\n"), header);
            // Both sides are compared with LF line endings, so a file that only uses CRLF is not
            // rewritten for that alone.
            if (updated.equals(current.replace("\r\n", "\n"))) return;
            // Whenever the file is written, its CRLF line endings have been turned into LF.
            J8.write(file.toPath(), updated, StandardCharsets.UTF_8);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not update the explanations of " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * The file with the shipped explanation block at its top, whatever it started with. Only the file's own opening comment is replaced, so a line commented out further down survives. Every other line stays exactly as the administrator wrote it.
     */
    static String withHeader(String text, String header) {
        String[] lines = text.split("\n", -1);
        int at = 0;
        // Drop the old header lines ("#", "#  ..." and blank lines) at the top of the file; other leading comments are kept.
        StringBuilder old = new StringBuilder();
        // The scan stops at the first line that is neither a comment nor blank, so comments
        // further down are never touched.
        while (at < lines.length && (lines[at].startsWith("#") || J8.blank(lines[at]))) {
            String line = lines[at];
            // Only lines that are "#", start with "#" and two spaces, or are blank count as the
            // old header; a line such as "#key: 1" does not match and is kept below the new
            // header.
            boolean own = line.equals("#") || line.startsWith("#  ") || J8.blank(line);
            if (!own) old.append(line).append('\n');
            at++;
        }
        StringBuilder body = new StringBuilder();
        for (int i = at; i < lines.length; i++) {
            body.append(lines[i]);
            if (i < lines.length - 1) body.append('\n');
        }
        return header + old + body;
    }

    /**
     * Splits a file into its leading comment block and the rest that follows.
     */
    private static String[] split(String text) {
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        int start = 0;
        while (start < lines.length && (lines[start].startsWith("#") || J8.blank(lines[start]))) start++;
        // Blank lines at the end of the block are trimmed, and exactly one blank line is added
        // after the block.
        int end = start - 1;
        while (end >= 0 && J8.blank(lines[end])) end--;

        StringBuilder head = new StringBuilder();
        for (int i = 0; i <= end; i++) head.append(lines[i]).append('\n');
        // No separator when the file has no leading comments, so an empty header stays empty and
        // sync does nothing.
        if (head.length() > 0) head.append('\n');
        StringBuilder body = new StringBuilder();
        for (int i = start; i < lines.length; i++) {
            body.append(lines[i]);
            if (i < lines.length - 1) body.append('\n');
        }
        return new String[]{head.toString(), body.toString()};
    }
}
