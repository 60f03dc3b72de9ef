package dev.ixdaren.flarereferrals.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal line-based YAML editing. Scalar values, list items and whole blocks are replaced
 * or added; comments, key order and formatting of all other lines stay as in the text.
 *
 * <p>Paths are dot-separated key paths (e.g. {@code "display.footer"}). Only the first
 * occurrence of a key path is handled.
 */
public final class YamlPatch {

    private YamlPatch() {
    }

    /**
     * Formats a string as a double-quoted YAML scalar.
     */
    static String quote(String s) {
        // Backslashes are escaped first. Escaping quotes first would have their added backslashes
        // doubled.
        String escaped = s.replace("\\", "\\\\").replace("\"", "\\\"");
        return '"' + escaped + '"';
    }

    /**
     * Sets a scalar value. Replaces everything after the key's colon on the key line
     * (inline comments are dropped). No-op if the path does not exist.
     */
    static String set(String text, String path, String scalar) {
        // The -1 limit keeps trailing empty strings, so a final newline survives the join.
        String[] lines = text.split("\n", -1);
        int index = find(lines, path);
        if (index < 0) {
            return text;
        }
        String line = lines[index];
        int colon = keyColon(line);
        // The colon index comes from find, which accepted this line only when keyColon was
        // non-negative.
        lines[index] = line.substring(0, colon + 1) + ' ' + scalar;
        return String.join("\n", lines);
    }

    /**
     * Sets a scalar value while keeping the trailing inline comment and the spaces before it.
     * Returns {@code null} when the path does not exist, the existing value is empty, or it is
     * a block scalar indicator (values on following lines).
     */
    static String setKeepComment(String text, String path, String scalar) {
        String[] lines = text.split("\n", -1);
        int index = find(lines, path);
        if (index < 0) {
            return null;
        }
        String line = lines[index];
        int colon = keyColon(line);
        String rest = line.substring(colon + 1);
        int comment = commentStart(rest);
        String value = (comment < 0 ? rest : rest.substring(0, comment)).trim();
        // An empty value means children follow, and '|' or '>' means a block scalar. Overwriting
        // either would orphan the lines below, so null tells the caller nothing was written.
        if (value.isEmpty() || value.startsWith("|") || value.startsWith(">")) {
            return null;
        }
        String tail = "";
        if (comment >= 0) {
            int i = comment;
            // This walks back over the spaces before the '#' so the original column alignment of
            // the comment is reused. A comment with no spaces before it gets a single space
            // instead.
            while (i > 0 && rest.charAt(i - 1) == ' ') {
                i--;
            }
            String alignment = comment > i ? rest.substring(i, comment) : " ";
            tail = alignment + rest.substring(comment).trim();
        }
        lines[index] = line.substring(0, colon + 1) + ' ' + scalar + tail;
        return String.join("\n", lines);
    }

    /**
     * Index of a {@code #} that starts an inline comment in the text after a key colon
     * ({@code -1} when there is none). Quoted regions are skipped; a {@code #} belongs to
     * a comment only when preceded by a space, mirroring YAML.
     */
    private static int commentStart(String s) {
        char quote = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Inside quotes every character is skipped until the same quote character closes the
            // region. An unclosed quote therefore hides any later '#'.
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
                continue;
            }
            // A quote after a letter or digit (it's) is plain text, not the start of a quoted scalar.
            if ((ch == '"' || ch == '\'') && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))) {
                quote = ch;
            } else if (ch == '#' && (i == 0 || s.charAt(i - 1) == ' ')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the entire block under {@code path} (or adds it when absent) with
     * {@code blockLines}. A {@code null} block removes the existing one. Sibling blocks,
     * comments and all surrounding text stay untouched.
     *
     * <p>{@code blockLines.get(0)} becomes the key line. When replacing, lines get the key's
     * indentation, and list items additionally keep the dash offset of the replaced block.
     * When added under a parent, lines get the indentation of the parent's children, or
     * {@code parent indent + 2} when it has none.
     */
    static String replaceBlock(String text, String path, List<String> blockLines) {
        String[] lines = text.split("\n", -1);
        int start = find(lines, path);
        List<String> out = new ArrayList<>();
        if (start >= 0) {
            int keyIndent = indent(lines[start]);
            int end = blockEnd(lines, start, keyIndent);
            // keep dash-items at the offset the file already uses for this list
            int contentIndent = 0;
            for (int i = start + 1; i < end; i++) {
                String trimmed = lines[i].trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                if (trimmed.startsWith("-")) {
                    // For example, key at 2 and first item at 4 gives offset 2. Items written
                    // flush with the key keep offset 0. Only the first non-blank, non-comment line
                    // is checked.
                    contentIndent = Math.max(0, indent(lines[i]) - keyIndent);
                }
                break;
            }
            // Dash offsets are applied only when the new block's second line is a list item. For
            // other blocks, every line gets the key's indentation.
            boolean dashes = blockLines != null && blockLines.size() > 1 && blockLines.get(1).startsWith("-");
            for (int i = 0; i < start; i++) {
                out.add(lines[i]);
            }
            if (blockLines != null) {
                for (int i = 0; i < blockLines.size(); i++) {
                    String content = blockLines.get(i);
                    int indent = keyIndent + ((dashes && i > 0) ? contentIndent : 0);
                    // Empty lines are written without indentation so no trailing whitespace
                    // appears.
                    out.add(content.isEmpty() ? content : repeat(' ', indent) + content);
                }
            }
            for (int i = end; i < lines.length; i++) {
                out.add(lines[i]);
            }
            return String.join("\n", out);
        }
        if (blockLines == null) {
            return text;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            // top-level: append at the end of the document
            int end = lines.length;
            // Trailing blank lines are dropped before appending, and one empty line is added after
            // the block. The document therefore ends with exactly one newline.
            while (end > 0 && lines[end - 1].trim().isEmpty()) {
                end--;
            }
            for (int i = 0; i < end; i++) {
                out.add(lines[i]);
            }
            out.addAll(blockLines);
            out.add("");
            return String.join("\n", out);
        }
        // nested path: the parent must exist, e.g. rewards.template_lore
        int parent = find(lines, path.substring(0, dot));
        if (parent < 0) {
            return null;
        }
        int parentIndent = indent(lines[parent]);
        String afterColon = lines[parent].substring(keyColon(lines[parent]) + 1).trim();
        // A parent with a scalar value on its line cannot take children, so null signals failure.
        if (!afterColon.isEmpty() && !afterColon.startsWith("#")) {
            return null;
        }
        int end = blockEnd(lines, parent, parentIndent);
        // use the indentation of the parent's first child line
        int childIndent = parentIndent + 2;
        for (int i = parent + 1; i < end; i++) {
            String trimmed = lines[i].trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                childIndent = indent(lines[i]);
                break;
            }
        }
        int insertAt = end;
        // New children go before the blank lines that separate the parent from the next section,
        // and never above the first child.
        while (insertAt > parent + 1 && lines[insertAt - 1].trim().isEmpty()) {
            insertAt--;
        }
        for (int i = 0; i < insertAt; i++) {
            out.add(lines[i]);
        }
        for (String content : blockLines) {
            out.add(content.isEmpty() ? content : repeat(' ', childIndent) + content);
        }
        for (int i = insertAt; i < lines.length; i++) {
            out.add(lines[i]);
        }
        return String.join("\n", out);
    }

    /**
     * Exclusive end index of a block starting at {@code start}: the first non-blank line
     * with indentation {@code <= parentIndent} (other than a dash item at that indentation)
     * ends the block, but blanks followed by deeper content are kept inside it.
     */
    private static int blockEnd(String[] lines, int start, int parentIndent) {
        int end = start + 1;
        while (end < lines.length) {
            String line = lines[end];
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                int j = end + 1;
                while (j < lines.length && lines[j].trim().isEmpty()) {
                    j++;
                }
                // A blank run stays inside the block only when the next real line is deeper, or is
                // a dash item at the key's own indentation. A comment line at any depth after
                // blanks ends the block, so the comment stays with what follows.
                boolean absorbed = j < lines.length
                        && ((indent(lines[j]) > parentIndent && !lines[j].trim().startsWith("#"))
                        || (lines[j].trim().startsWith("- ") && indent(lines[j]) == parentIndent));
                if (absorbed) {
                    end = j;
                    continue;
                }
                break;
            }
            int indent = indent(line);
            // block-style sequences are often indented like their parent key
            boolean dash = trimmed.startsWith("- ") || trimmed.equals("-");
            // A dash item at the key's indentation still belongs to the block, because block
            // sequences may sit at the same column as their key.
            if (indent > parentIndent || (dash && indent == parentIndent)) {
                end++;
                continue;
            }
            break;
        }
        return end;
    }

    /**
     * Replaces all items of a block list. An empty list is written as {@code []}. Items are
     * written quoted at {@code key indent + 2}.
     */
    static String setList(String text, String path, List<String> items) {
        String[] lines = text.split("\n", -1);
        int index = find(lines, path);
        if (index < 0) {
            return text;
        }
        String line = lines[index];
        int indent = indent(line);
        int colon = keyColon(line);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < index; i++) {
            out.add(lines[i]);
        }
        if (items.isEmpty()) {
            // The empty list is written inline so the key does not end up with no value.
            out.add(line.substring(0, colon + 1) + " []");
        } else {
            out.add(line.substring(0, colon + 1));
            String itemIndent = repeat(' ', indent + 2);
            for (String item : items) {
                out.add(itemIndent + "- " + quote(item));
            }
        }
        int i = index + 1;
        while (i < lines.length) {
            String raw = lines[i];
            String trimmed = raw.trim();
            // Old items are removed up to the first blank line, non-dash line or shallower line.
            // Items deeper than the key are included in that run, so they are replaced too.
            if (trimmed.isEmpty() || !trimmed.startsWith("- ") || indent(raw) < indent) {
                break;
            }
            i++;
        }
        for (; i < lines.length; i++) {
            out.add(lines[i]);
        }
        return String.join("\n", out);
    }

    /**
     * Adds a key path (and any missing parents) copied from {@code replacement} — the
     * default resource with real comments. Only the missing tail is taken from the replacement,
     * rebased to the indentation of the user's file.
     *
     * <p>When the leaf already exists, {@code replacement} is ignored — use
     * {@link #setKeepComment} to carry over a changed default value. No-op when the missing
     * key or its existing parent cannot be found in {@code replacement}.
     */
    public static String addMissing(String text, String replacement, String path) {
        String[] lines = text.split("\n", -1);
        String[] resource = replacement.split("\n", -1);
        if (find(lines, path) >= 0) {
            return text;
        }
        // walk down the key path and find the first key missing from the user's file
        String[] keys = path.split("\\.");
        String missing = null;
        String existing = null;
        {
            StringBuilder walk = new StringBuilder();
            for (String key : keys) {
                // The path of the last existing ancestor is recorded so the missing tail can be
                // rebased under it. It is null when the first key is already missing.
                String previous = walk.length() == 0 ? null : walk.toString();
                if (walk.length() > 0) {
                    walk.append('.');
                }
                walk.append(key);
                if (find(lines, walk.toString()) < 0) {
                    missing = walk.toString();
                    existing = previous;
                    break;
                }
            }
        }
        if (missing == null) {
            return text;
        }
        // locate a whole block for the missing key inside the replacement, to copy
        // its comments (found by full path, never by bare leaf name)
        int keyLine = find(resource, missing);
        if (keyLine < 0) {
            return text;
        }
        int keyIndent = indent(resource[keyLine]);
        // include comments directly above
        int from = keyLine;
        // Comment lines directly above the key in the replacement are copied with it. A blank line
        // stops the scan.
        while (from > 0 && resource[from - 1].trim().startsWith("#")) {
            from--;
        }
        int to = keyLine + 1;
        while (to < resource.length) {
            String raw = resource[to];
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                int j = to + 1;
                while (j < resource.length && resource[j].trim().isEmpty()) {
                    j++;
                }
                // This follows the same absorption rule as blockEnd, but without the
                // dash-at-same-indent case after blanks.
                if (j < resource.length && indent(resource[j]) > keyIndent && !resource[j].trim().startsWith("#")) {
                    to = j;
                } else {
                    break;
                }
                continue;
            }
            int indent = indent(raw);
            boolean dash = trimmed.startsWith("- ");
            if (indent > keyIndent || (dash && indent == keyIndent)) {
                to++;
            } else {
                break;
            }
        }
        // rebase from the missing key's current indentation to the user's indentation,
        // taken from the deepest existing ancestor
        int insertAt;
        List<String> block = new ArrayList<>();
        int shift = 0;
        if (existing == null) {
            // missing top-level group: append at the end of the document
            insertAt = lines.length;
            while (insertAt > 0 && lines[insertAt - 1].trim().isEmpty()) {
                insertAt--;
            }
            block.add("");
        } else {
            int anchor = find(lines, existing);
            int anchorResource = find(resource, existing);
            if (anchor < 0 || anchorResource < 0) {
                return text;
            }
            int anchorIndent = indent(lines[anchor]);
            // For example, a parent at 4 in the user's file and at 2 in the resource gives shift
            // 2. Every copied line is moved right by 2.
            shift = anchorIndent - indent(resource[anchorResource]);
            insertAt = anchor + 1;
            // The insertion point moves past every line deeper than the anchor, skipping blanks.
            // The new block therefore lands after the anchor's last existing child.
            for (int i = anchor + 1; i < lines.length; i++) {
                String trimmed = lines[i].trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                int indent = indent(lines[i]);
                boolean dash = trimmed.startsWith("- ") && indent(lines[i]) == anchorIndent;
                if (indent > anchorIndent || dash) {
                    insertAt = i + 1;
                } else {
                    break;
                }
            }
        }
        for (int i = from; i < to; i++) {
            block.add(reindent(resource[i], shift));
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < insertAt; i++) {
            out.add(lines[i]);
        }
        out.addAll(block);
        for (int i = insertAt; i < lines.length; i++) {
            out.add(lines[i]);
        }
        // When appending a top-level group, this keeps a blank line between it and whatever
        // follows, unless the output already ends with one.
        if (existing == null && (insertAt == lines.length || !lines[insertAt].trim().isEmpty())
                && !out.get(out.size() - 1).isEmpty()) {
            out.add("");
        }
        // collapse trailing blank lines into a single one
        while (out.size() > 1 && out.get(out.size() - 1).isEmpty() && out.get(out.size() - 2).trim().isEmpty()) {
            out.remove(out.size() - 1);
        }
        return String.join("\n", out);
    }

    private static String reindent(String line, int shift) {
        if (shift == 0 || line.trim().isEmpty()) {
            return line;
        }
        if (shift > 0) {
            return repeat(' ', shift) + line;
        }
        // The removal is capped at the line's own leading spaces. Lines shallower than the shift
        // lose only their indentation, never content.
        return line.substring(Math.min(-shift, indent(line)));
    }

    /**
     * Finds the first key line matching a full dot-separated path, tracked by indentation.
     * Blank lines, comments and list items are skipped.
     */
    private static int find(String[] lines, String path) {
        String[] keys = path.split("\\.");
        List<String> stack = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("- ")) {
                continue;
            }
            int colon = keyColon(line);
            if (colon < 0) {
                continue;
            }
            int indent = indent(line);
            // Popping every entry with indentation >= this line's makes the stack hold only true
            // ancestors. A sibling at the same indentation replaces the previous key instead of
            // nesting under it.
            while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                stack.remove(stack.size() - 1);
            }
            String key = line.substring(indent, colon).trim();
            // Surrounding double quotes are stripped so a quoted key matches the bare name in the
            // path. Single-quoted keys are compared with their quotes.
            if (key.startsWith("\"") && key.endsWith("\"") && key.length() > 1) {
                key = key.substring(1, key.length() - 1);
            }
            stack.add(key);
            indents.add(indent);
            if (stack.size() == keys.length) {
                boolean match = true;
                for (int k = 0; k < keys.length; k++) {
                    if (!keys[k].equals(stack.get(k))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Index of the key's {@code ':'} (followed by a space or end of line), or {@code -1} if
     * the line is not a key. Colons inside double-quoted text are ignored.
     */
    private static int keyColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Only double quotes toggle the quoted state. A colon or '#' inside single quotes is
            // still treated as syntax.
            if (c == '"') {
                quoted = !quoted;
            }
            if (!quoted && c == ':' && (i + 1 == line.length() || line.charAt(i + 1) == ' ')) {
                return i;
            }
            // A '#' outside quotes before any key colon means the line is a comment or has no key.
            if (!quoted && c == '#') {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Only spaces are counted. Tabs are treated as content.
     */
    static int indent(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
