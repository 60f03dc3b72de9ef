package dev.ixdaren.flarereferrals.util;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Load a YAML file into typed nodes and, at save time, patch the edited values into
 * the file's EXISTING text in place, so the file keeps its exact layout and every
 * untouched line stays byte-for-byte identical.
 *
 * Bukkit's config object is used only to READ values (type-correct, by path). The
 * resulting file is produced by targeted text patches: each value whose node changed
 * is re-rendered as a scalar or a small YAML fragment and spliced in at its path —
 * anything not on a changed path is copied untouched. If a patch can't be done
 * safely, keep() and update() return false and nothing is written.
 */
public final class YamlKeeper {

    private YamlKeeper() {}

    /**
     * Patch {@code cfg}'s values into {@code file}'s existing text so it keeps its
     * layout. Returns true once the changes are applied (or there are none); false
     * if a patch couldn't be done safely (a spliced result that doesn't match the
     * config is never written).
     */
    public static boolean keep(File file, YamlConfiguration cfg) {
        if (file == null || !file.isFile()) return false;
        try {
            String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String patched = patch(original, cfg);
            if (patched == null) return false;                 // unsafe -> nothing written
            // The read text is compared with CRLF folded to LF, so a CRLF file whose values are
            // unchanged is not rewritten.
            if (!patched.equals(original.replace("\r\n", "\n")))
                J8.write(file.toPath(), patched, StandardCharsets.UTF_8);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Bring {@code existing} up to the current schema while keeping the user's
     * edits: first add any missing template lines ({@code missingPaths} injected from
     * {@code template}), then patch the merged {@code cfg}'s values into place.
     * Returns false if a patch couldn't be done safely (write skipped).
     */
    public static boolean update(File existing, YamlConfiguration cfg, String template,
                                 Collection<String> missingPaths) {
        if (existing == null || !existing.isFile()) return false;
        try {
            String original = new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
            String text = original;
            // 1) inject newly-added template lines (comment + default, nested in place)
            if (template != null && missingPaths != null) {
                String tpl = template.replace("\r\n", "\n");
                for (String path : missingPaths) text = YamlPatch.addMissing(text, tpl, path);
            }
            // 2) patch merged config values into place
            //    reparse cfg so the caller's configuration object is never mutated
            org.bukkit.configuration.file.YamlConfiguration save = new org.bukkit.configuration.file.YamlConfiguration();
            // The round-trip through text gives an independent copy; patch() reads it only, but
            // cfg stays untouched either way.
            save.loadFromString(cfg.saveToString());
            String patched = patch(text, save);
            if (patched == null) return false;
            // original was already LF-normalized here, so a file that needed only line-ending
            // changes is not rewritten.
            if (!patched.equals(original)) J8.write(existing.toPath(), patched, StandardCharsets.UTF_8);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Pure core: patch {@code cfg}'s values into {@code original}'s existing text,
     * preserving layout. Returns the patched text, or null if the edit is unsafe
     * or the result doesn't reproduce the config's leaves.
     */
    public static String patch(String original, YamlConfiguration cfg) {
        try {
            String text = original.replace("\r\n", "\n");
            YamlConfiguration orig = new YamlConfiguration();
            orig.loadFromString(text);

            String[] holder = { text };
            // The list indent is sampled from the file itself so re-rendered lists match the
            // file's existing "- " style.
            if (!section(orig, cfg, "", holder, listIndent(text))) return null;

            YamlConfiguration result = new YamlConfiguration();
            result.loadFromString(holder[0]);
            // Every splice is verified by reparsing the result: if any leaf differs from cfg
            // (extra, missing or unequal), the whole patch is dropped.
            if (!sameLeaves(leaves(result), leaves(cfg))) return null;
            return holder[0];
        } catch (Throwable ignored) {
            return null;                                       // e.g. parse error
        }
    }

    private static boolean section(ConfigurationSection orig, ConfigurationSection next,
                                   String prefix, String[] holder, int indentSize) {
        Set<String> children = new LinkedHashSet<>();
        ConfigurationSection os = prefix.isEmpty() ? orig : orig.getConfigurationSection(prefix);
        ConfigurationSection ns = prefix.isEmpty() ? next : next.getConfigurationSection(prefix);
        if (os != null) children.addAll(os.getKeys(false));
        if (ns != null) children.addAll(ns.getKeys(false));

        for (String key : children) {
            // Bukkit paths use '.' as separator, so such a key couldn't be addressed; the whole
            // patch is refused instead of guessing.
            if (key.contains(".")) return false;  // a key with a literal '.' is ambiguous in YAML paths
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object ov = orig.get(path);
            Object nv = next.get(path);

            // Only when both sides are sections is the walk recursive; a section turning into a
            // scalar, or the reverse, replaces the whole block.
            if (ov instanceof ConfigurationSection && nv instanceof ConfigurationSection) {
                if (!section(orig, next, path, holder, indentSize)) return false;
                continue;
            }
            if (ov != null && nv != null && equal(ov, nv)) continue;  // unchanged leaf

            // Prefer a surgical value-only edit (keeps comments); fall back to
            // re-rendering the whole block only when the value can't be scalar-patched.
            String patchedText = null;
            if (ov != null && nv != null && scalar(ov) && scalar(nv)) {
                String rendered = scalarText(nv);
                if (rendered != null) patchedText = YamlPatch.setKeepComment(holder[0], path, rendered);
            }
            if (patchedText == null) {
                // A null render for a key removed from cfg asks replaceBlock to drop that block.
                List<String> render = (nv == null) ? null : fragment(key, nv, indentSize);
                patchedText = YamlPatch.replaceBlock(holder[0], path, render);
            }
            if (patchedText == null) return false;
            holder[0] = patchedText;
        }
        return true;
    }

    // ---- value rendering --------------------------------------------------

    private static boolean scalar(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean;
    }

    /** A scalar's single-line text for a surgical edit, or null when it can't be
     *  safely rendered inline (then the caller falls back to a block re-render). */
    private static String scalarText(Object v) {
        if (v instanceof String) {
            String s = (String) v;
            if (s.contains("\n")) return null;                 // block scalar -> re-render instead
            return YamlPatch.quote(s);
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // Whole floats below 1e15 print without ".0", so 3.0 is written as 3; larger or
            // fractional values keep String.valueOf's form.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
        }
        return String.valueOf(v);                              // Integer/Long/Boolean/number-as-string
    }

    /** Render {@code key: value} as a block fragment via a self-contained hand
     *  emitter, falling back to Bukkit's dump if needed. */
    private static List<String> fragment(String key, Object value, int indentSize) {
        List<String> lines = new ArrayList<>();
        if (!emit(key, plain(value), 0, indentSize, lines)) {
            // fall back to Bukkit's dump for an unhandled shape
            lines.clear();
            org.bukkit.configuration.file.YamlConfiguration one =
                    new org.bukkit.configuration.file.YamlConfiguration();
            one.set(key, plain(value));
            for (String ln : one.saveToString().split("\\n", -1)) lines.add(ln);
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        return lines;
    }

    /** Emit {@code key: value} at {@code ind}; list items at {@code ind+ls}. */
    private static boolean emit(String key, Object v, int ind, int ls, List<String> out) {
        String pad = YamlPatch.repeat(' ', ind);
        // Keys that YAML could read as a boolean, null or other non-plain token are quoted, so
        // "on" stays a string key rather than true.
        String k = key.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*") && !key.matches("(?i)y|n|yes|no|on|off|true|false|null|~")
                ? key : YamlPatch.quote(key);
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.isEmpty()) { out.add(pad + k + ": {}"); return true; }
            out.add(pad + k + ":");
            for (Map.Entry<?, ?> e : m.entrySet())
                if (!emit(String.valueOf(e.getKey()), e.getValue(), ind + 2, ls, out)) return false;
            return true;
        }
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            if (l.isEmpty()) { out.add(pad + k + ": []"); return true; }
            boolean seq = true;
            // Only lists of scalars or non-empty maps are hand-emitted; nested lists, empty maps
            // or other objects go through Bukkit's dump.
            for (Object el : l) if (!(scalar(el) || (el instanceof Map && !((Map<?, ?>) el).isEmpty()))) { seq = false; break; }
            if (!seq) return bukkit(k, v, pad, out);  // other element shapes -> Bukkit dump
            out.add(pad + k + ":");
            String dash = YamlPatch.repeat(' ', ind + ls);
            for (Object el : l) {
                if (el instanceof Map && !((Map<?, ?>) el).isEmpty()) {
                    List<String> sub = new ArrayList<>();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) el).entrySet())
                        if (!emit(String.valueOf(e.getKey()), e.getValue(), ind + ls + 2, ls, sub)) return false;
                    // fold the first key onto the dash, keep the remaining keys aligned under it
                    String first = sub.get(0);
                    // The map's keys were emitted at ind+ls+2; the first is re-prefixed with the
                    // dash so the "- " sits at ind+ls and its text stays aligned with the
                    // remaining keys.
                    sub.set(0, dash + "- " + first.substring(dash.length() + 2));
                    out.addAll(sub);
                } else {
                    String s = scalarText(el);
                    if (s == null) return false;
                    out.add(dash + "- " + s);
                }
            }
            return true;
        }
        if (scalar(v)) {
            String s = scalarText(v);
            if (s == null) return false;
            out.add(pad + k + ": " + s);
            return true;
        }
        return bukkit(k, v, pad, out);   // other object -> Bukkit dump (safe fallback)
    }

    private static boolean bukkit(String k, Object v, String pad, List<String> out) {
        org.bukkit.configuration.file.YamlConfiguration one =
                new org.bukkit.configuration.file.YamlConfiguration();
        one.set("k", v);
        String[] dumpLines = one.saveToString().split("\\n", -1);
        // The dump is expected to start with the placeholder key "k:"; the placeholder is then
        // swapped for the real key, keeping the rest of that first line.
        if (dumpLines.length == 0 || !dumpLines[0].startsWith("k:")) return false;
        out.add(pad + k + dumpLines[0].substring(1));
        // Dump lines after the first are re-indented by pad so the fragment nests under its
        // parent; blank lines are dropped.
        for (int i = 1; i < dumpLines.length; i++) if (!dumpLines[i].isEmpty()) out.add(pad + dumpLines[i]);
        return true;
    }

    /** Indent step for list items: a key's sequence items are indented this much past it. */
    private static int listIndent(String text) {
        String prev = null;
        for (String l : text.split("\\n", -1)) {
            String s = l.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            if (prev != null && s.startsWith("- ") && prev.trim().endsWith(":"))
                return Math.max(0, YamlPatch.indent(l) - YamlPatch.indent(prev));
            prev = l;
        }
        return 2;
    }

    // ---- value normalization ----------------------------------------------

    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection) {
            Map<String, Object> m = new LinkedHashMap<>();
            ConfigurationSection s = (ConfigurationSection) v;
            for (String k : s.getKeys(false)) m.put(k, plain(s.get(k)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object el : (List<?>) v) l.add(plain(el));
            return l;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(e.getKey(), plain(e.getValue()));
            return m;
        }
        return v;
    }

    private static String dump(Object v) {
        org.bukkit.configuration.file.YamlConfiguration y =
                new org.bukkit.configuration.file.YamlConfiguration();
        y.set("v", plain(v));
        return y.saveToString();
    }

    /** Normalize for render comparison so Long(1) == Int(1), 2.0 == 2, etc. */
    private static Object normalize(Object v) {
        Object p = plain(v);
        if (p instanceof Number && !(p instanceof BigDecimal)) {
            double d = ((Number) p).doubleValue();
            // Integral values below 1e15 become Long so Integer 2, Long 2 and Double 2.0 compare
            // equal; BigDecimal is left as is.
            return (d == Math.rint(d) && Math.abs(d) < 1e15) ? (Object) (long) d : (Object) d;
        }
        if (p instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object el : (List<?>) p) l.add(normalize(el));
            return l;
        }
        if (p instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) p).entrySet()) m.put(e.getKey(), normalize(e.getValue()));
            return m;
        }
        return p;
    }

    // ---- verification -----------------------------------------------------

    private static Map<String, Object> leaves(ConfigurationSection s) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : s.getValues(true).entrySet())
            if (e.getValue() instanceof ConfigurationSection) {
                // Empty sections are recorded as "{}" so an emptied section still counts as a leaf
                // and its loss is caught.
                if (((ConfigurationSection) e.getValue()).getKeys(false).isEmpty())
                    out.put(e.getKey(), "{}");
            } else out.put(e.getKey(), e.getValue());
        return out;
    }

    private static boolean sameLeaves(Map<String, Object> a, Map<String, Object> b) {
        // Differing key sets mean a path was lost or added by the splice, which always fails
        // verification.
        if (!a.keySet().equals(b.keySet())) return false;
        for (Map.Entry<String, Object> e : a.entrySet())
            if (!equal(e.getValue(), b.get(e.getKey()))) return false;
        return true;
    }

    /**
     * Value equality that tolerates safe, lossless type differences (YAML scalar ->
     * typed node): same numeric value (Long(2)==2.0d), and for everything else the
     * same YAML dump. Genuine wording changes still register as unequal.
     */
    private static boolean equal(Object left, Object right) {
        Object a = normalize(left), b = normalize(right);
        if (a == null || b == null) return a == b;
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map<?, ?>) a, mb = (Map<?, ?>) b;
            if (ma.size() != mb.size()) return false;
            for (Map.Entry<?, ?> e : ma.entrySet())
                if (!mb.containsKey(e.getKey()) || !equal(e.getValue(), mb.get(e.getKey()))) return false;
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a, lb = (List<?>) b;
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!equal(la.get(i), lb.get(i))) return false;
            return true;
        }
        if (a instanceof Number && b instanceof Number) return a.equals(b);
        // Strings and booleans must match exactly, so "1" and 1 are unequal here.
        if (a instanceof String || a instanceof Boolean) return a.equals(b);
        try { if (a.equals(b)) return true; } catch (Throwable ignored) {}
        // otherwise compare by resolving both through a neutral YAML round-trip,
        // which is symmetric.
        try {
            String da = dump(a), db = dump(b);
            // If the raw dumps differ, each is reparsed and dumped again, so differences that
            // disappear once read back as YAML still count as equal.
            return da.equals(db) || dump(reread(da)).equals(dump(reread(db)));
        } catch (Throwable ignored) {
            // Returning false makes section() re-render the value, and patch() then verifies the
            // result.
            return false;   // un-renderable node -> treat as unequal (safe: skip the edit)
        }
    }

    /** Parse a dumped value back to its generic plain form, for cross-type compare. */
    private static Object reread(String dumped) throws Exception {
        org.bukkit.configuration.file.YamlConfiguration y =
                new org.bukkit.configuration.file.YamlConfiguration();
        y.loadFromString(dumped);
        return y.get("v");
    }
}
