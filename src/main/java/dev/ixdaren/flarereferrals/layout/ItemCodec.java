package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.util.Compat;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Platform;

import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Reads back what the builder saved onto each item and normalizes inventories for saving.
 *
 * <p>The builder writes a hidden tag (in the item's persistent data). When an admin moves items in
 * the editor, we re-read each one so plain items that merely <i>look</i> like a decoration are
 * picked up correctly.</p>
 */
public final class ItemCodec {

    /** Actions that run when a slot is clicked; everything else is shown as text in the lore. */
    public static final java.util.List<String> ACTIONS = J8.list(
            "close", "open", "back", "refresh",
            "player", "console", "chat", "message", "broadcast",
            "actionbar", "title", "sound", "delay", "server");

    /** The click requirements a single action line can carry. */
    public static final java.util.List<String> CLICKS
            = J8.list("left", "right", "shift-left", "shift-right");

    /** Colour and formatting codes, so a button's command never hides behind them. */
    private static final Pattern CODES = Pattern.compile("(?i)§[0-9A-FK-ORX]");

    /** The codes a plugin lore prepends to a line, so {@code [open rewards]} is found under them. */
    private static final Pattern LEADING_CODES =
            Pattern.compile("^(?:\\s*(?:&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]))+");

    private static NamespacedKey keyDef;
    private static NamespacedKey keySig;
    private static NamespacedKey keyRows;
    private static NamespacedKey keyButton;
    private static String namespace = "flarereferrals";

    private ItemCodec() { }

    /** Wires the codec to the plugin. Safe to call more than once. */
    static void init(final org.bukkit.plugin.Plugin plugin) {
        if (keyDef != null) {
            return;
        }
        keyDef = new NamespacedKey(plugin, "builder_def");
        keySig = new NamespacedKey(plugin, "builder_sig");
        keyRows = new NamespacedKey(plugin, "builder_rows");
        keyButton = new NamespacedKey(plugin, "builder_button");
        namespace = keyDef.getNamespace();
    }

    /**
     * What an item reveals when an admin edits the inventory.
     *
     * <p>{@link #rows} is the menu's own size; check it with {@code > 0} to know it was loaded.
     * Exactly one of {@link #button} or {@link #deco} is set per slot.</p>
     */
    public static final class Read {

        /** The button this item opens, or {@code null}. */
        public String button;

        /** The item itself; read this when {@link #button} is {@code null}. */
        public MenuLayout.Decoration deco;

        /** The button's own look when it has a display name; {@code null} otherwise. */
        public MenuLayout.Decoration look;

        /** Whether the button was marked admin-only. */
        public Boolean buttonAdminOnly;

        /** The menu's size, or {@code 0} when this is not the saved layout. */
        public int rows;

        /** Bracketed lines that are neither an option nor a known action, so an admin can be told. */
        public final java.util.List<String> unknown = new java.util.ArrayList<>();
    }

    /** Reads back what the builder saved, choosing the full item or a portable description. */
    public static Read read(final ItemStack stack) {
        final Read out = new Read();
        final ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            final PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // Items from before init have no keys, so every read of a key is guarded; rows stays 0
            // when the item was not saved by the builder.
            final Integer rows = keyRows == null ? null : pdc.get(keyRows, PersistentDataType.INTEGER);
            if (rows != null) {
                out.rows = rows;
            }

            // A marked slot opens the button the admin chose, not the item that was typed there.
            final String button = keyButton == null
                    ? null : pdc.get(keyButton, PersistentDataType.STRING);
            // A button tag wins over everything else on the item, so its lore and options are
            // never parsed.
            if (button != null) {
                out.button = button;
                return out;
            }

            // A slot tagged but not typed is the item as the admin last saw it.
            final String data = keyDef == null ? null : pdc.get(keyDef, PersistentDataType.STRING);
            final String sig = keySig == null ? null : pdc.get(keySig, PersistentDataType.STRING);
            // The saved definition is used only while the item still matches the signature taken
            // at tagging, so an item edited by hand since then falls through to its lore.
            if (data != null && sig != null && sig.equals(signature(stack))) {
                final MenuLayout.Decoration decoded = decode(data);
                // YAML that no longer decodes is treated like an untagged item, not as an error.
                if (decoded != null) {
                    out.deco = decoded;
                    return out;
                }
            }
        }

        // Otherwise the lore holds everything there is to know, from the console or by hand.
        final java.util.List<String> bodyLore = new java.util.ArrayList<>();
        final MenuLayout.Decoration options = new MenuLayout.Decoration();
        if (meta != null && meta.hasLore() && meta.getLore() != null) {
            for (String line : meta.getLore()) {
                final String text = Platform.toEditable(line);
                // Leading colour codes are stripped only to find the tag; a body line is kept
                // exactly as written.
                final String core = LEADING_CODES.matcher(text).replaceFirst("").trim();

                // An escaped line was a plain body line that only looked like an action.
                if (core.startsWith("\\[")) {
                    // Only the first escaped bracket loses its backslash, undoing the single one
                    // escape() inserts.
                    bodyLore.add(line.replaceFirst("\\\\\\[", "["));
                    continue;
                }

                // A line with an opening bracket but no closing one is plain body text.
                if (core.startsWith("[") && core.indexOf(']') >= 0) {
                    final String key = core.substring(1, core.indexOf(']'))
                            .trim().toLowerCase(java.util.Locale.ROOT);
                    // The action keeps its case, since URLs and names are case-sensitive.
                    final String action = core.substring(core.indexOf(']') + 1).trim();
                    if (key.equals("button")) {
                        // Button ids are matched in lower case, while the arguments of other
                        // actions keep their case.
                        out.button = action.toLowerCase(java.util.Locale.ROOT);
                    } else if (key.equals("permission")) {
                        options.permission = action;
                    } else if (key.equals("admin-only")) {
                        options.adminOnly = true;
                    } else if (key.equals("update")) {
                        options.update = true;
                    } else {
                        // A named tag that is neither an option nor an action is a slip an admin
                        // can be told about.
                        if (!validAction(core)) {
                            // Unknown tags are still kept as actions, so a typo is reported and
                            // never silently dropped.
                            out.unknown.add(core);
                        }
                        options.actions.add(core);
                    }
                    continue;
                }
                bodyLore.add(line);
            }
        }

        // A button slot keeps only its admin-only mark from the options.
        if (out.button != null) {
            // Permission, update and actions found under a button are discarded; only admin-only
            // carries over.
            out.buttonAdminOnly = options.adminOnly;
            // A named button also carries its own look.
            if (meta != null && meta.hasDisplayName()) {
                out.look = describe(stack, bodyLore);
            }
            return out;
        }

        // The body lore excludes every tag line, so the saved item never carries its actions
        // twice.
        final MenuLayout.Decoration parsed = needsFull(stack) ? full(stack, bodyLore) : describe(stack, bodyLore);
        parsed.permission = options.permission;
        parsed.adminOnly = options.adminOnly;
        parsed.update = options.update;
        parsed.actions = options.actions;
        out.deco = parsed;
        return out;
    }

    /** Whether a line is a valid tag, with or without a leading click requirement. */
    public static boolean validAction(final String action) {
        final String text = action.trim();
        String tag = tag(text);
        // A side prefix is only valid once, followed by a real action.
        if (tag != null && CLICKS.contains(tag)) {
            tag = tag(text.substring(text.indexOf(']') + 1).trim());
        }
        return tag != null && ACTIONS.contains(tag);
    }

    /** The tag at the start of a line, or {@code null} when there is none. */
    public static String tag(final String line) {
        if (line != null && line.startsWith("[") && line.indexOf(']') >= 0) {
            return line.substring(1, line.indexOf(']')).trim().toLowerCase(java.util.Locale.ROOT);
        }
        return null;
    }

    /** Builds a portable description of an item, with the given lore lines. */
    public static MenuLayout.Decoration describe(final ItemStack stack, final java.util.List<String> lore) {
        final MenuLayout.Decoration d = new MenuLayout.Decoration();
        final ItemMeta meta = stack.getItemMeta();

        String mat = stack.getType().name();
        final String plain = meta != null && meta.hasDisplayName() ? plain(meta.getDisplayName()) : "";
        if (meta instanceof SkullMeta) {
            // A head named {player} or %player% is saved as the viewer's head, whatever skin it
            // currently shows.
            if (plain.trim().equalsIgnoreCase("{player}")
                    || plain.trim().equalsIgnoreCase("%player%")) {
                mat = "head:{player}";
            } else {
                final String head = Compat.describeHead((SkullMeta) meta);
                if (head != null) {
                    mat = head;
                }
            }
        }
        d.material = mat;

        // A glass pane without a name reads back as a blank name.
        if (meta != null && meta.hasDisplayName()) {
            d.name = Platform.toEditable(meta.getDisplayName());
        } else {
            // An unnamed pane gets the name " ", so it keeps showing a blank name and not the
            // default item name.
            d.name = stack.getType().name().endsWith("GLASS_PANE") ? " " : null;
        }

        // Every line given is kept.
        d.lore = new java.util.ArrayList<>();
        if (lore != null) {
            for (final String line : lore) {
                d.lore.add(Platform.toEditable(line));
            }
        }

        if (meta != null) {
            // The enchant glint is read back as a flag.
            d.glow = Compat.hasGlow(meta);
            // Custom model data calls are guarded because older servers lack them.
            try {
                // Missing data has to read back as missing.
                if (meta.hasCustomModelData()) {
                    d.customModelData = meta.getCustomModelData();
                }
            } catch (final Throwable ignored) { }
        }
        // An amount below 1 is saved as 1, so a described item never reads back empty.
        d.amount = Math.max(1, stack.getAmount());
        return d;
    }

    /** Keeps the item whole, with the given lore and without the plugin's own keys. */
    private static MenuLayout.Decoration full(final ItemStack stack, final java.util.List<String> lore) {
        final MenuLayout.Decoration d = new MenuLayout.Decoration();
        final ItemStack keep = stack.clone();
        final ItemMeta cm = keep.getItemMeta();
        if (cm != null) {
            // An empty lore is cleared to null rather than set to an empty list.
            cm.setLore(lore == null || lore.isEmpty() ? null : lore);
            // The builder's own markers are not part of the item.
            removeOwnKeys(cm.getPersistentDataContainer());
            keep.setItemMeta(cm);
        }
        d.item = keep;
        return d;
    }

    /** The tidiest saved form for an item, chosen the same way {@link #read} chooses it. */
    public static MenuLayout.Decoration of(final ItemStack stack) {
        final ItemMeta meta = stack.getItemMeta();
        final java.util.List<String> lore = meta != null
                && meta.hasLore() && meta.getLore() != null
                ? meta.getLore() : new java.util.ArrayList<>();
        return needsFull(stack) ? full(stack, lore) : describe(stack, lore);
    }

    /**
     * Whether an item carries anything a description cannot keep.
     *
     * <p>The test removes from a copy of the metadata everything a description keeps, then asks
     * Bukkit whether what is left still differs from bare metadata.</p>
     */
    public static boolean needsFull(final ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        try {
            final ItemMeta meta = stack.getItemMeta();
            if (meta == null) {
                return false;
            }

            // Leave only what a description cannot keep, then ask whether anything is left.
            meta.setDisplayName(null);
            meta.setLore(null);

            // Custom model data beyond a single whole number cannot be described, so keep those items whole.
            if (complexModelData(meta)) {
                return true;
            }

            try {
                meta.setCustomModelData(null);
            } catch (final Throwable ignored) { }

            // A single hidden level-1 enchant is only a glow, which a description keeps.
            if (meta.hasEnchants() && meta.getEnchants().size() == 1
                    && meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS)
                    && meta.getEnchants().values().iterator().next() == 1) {
                for (final Enchantment enchantment : new java.util.ArrayList<>(meta.getEnchants().keySet())) {
                    meta.removeEnchant(enchantment);
                }
            }

            // A glint override reads back as the glow option.
            try {
                // Reflection is used because the glint override exists only on newer servers;
                // where it is missing nothing is cleared.
                ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class)
                        .invoke(meta, new Object[]{ null });
            } catch (final Throwable ignored) { }

            // Item flags are not counted.
            for (final ItemFlag flag : ItemFlag.values()) {
                meta.removeItemFlags(flag);
            }

            // The plugin's own markers are not counted either.
            removeOwnKeys(meta.getPersistentDataContainer());

            // A head a description can name is not counted.
            if (meta instanceof SkullMeta && Compat.describeHead((SkullMeta) meta) != null) {
                clearHead((SkullMeta) meta);
            }

            // Comparing with null asks whether the meta equals empty meta for the type; if
            // anything is left, the full item is kept. Any failure counts as describable.
            return !Bukkit.getServer().getItemFactory().equals(meta, null);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether this carries more custom model data than a single whole number can hold.
     *
     * <p>The component is read through reflection, since only newer servers have it; any failure
     * counts as not complex.</p>
     */
    private static boolean complexModelData(final ItemMeta meta) {
        try {
            try {
                // Where this check is missing the code goes straight to the getter; any later
                // failure returns false.
                final Object has = ItemMeta.class.getMethod("hasCustomModelDataComponent").invoke(meta);
                if (!Boolean.TRUE.equals(has)) {
                    return false;
                }
            } catch (final NoSuchMethodException ignored) {
                // Without the check, try the getter directly.
            }
            final Object cmd = ItemMeta.class.getMethod("getCustomModelDataComponent").invoke(meta);
            final Class<?> api = Class.forName("org.bukkit.inventory.meta.components.CustomModelDataComponent");
            final java.util.List<?> floats = (java.util.List<?>) api.getMethod("getFloats").invoke(cmd);
            final java.util.List<?> strings = (java.util.List<?>) api.getMethod("getStrings").invoke(cmd);
            final java.util.List<?> flags = (java.util.List<?>) api.getMethod("getFlags").invoke(cmd);
            final java.util.List<?> colors = (java.util.List<?>) api.getMethod("getColors").invoke(cmd);
            if (!strings.isEmpty() || !flags.isEmpty() || !colors.isEmpty() || floats.size() > 1) {
                return true;
            }
            if (floats.size() == 1) {
                final float value = ((Number) floats.get(0)).floatValue();
                // One float counts as simple only when it is a whole number: 3.0 is simple, 3.5 is
                // not.
                return value != (float) Math.floor(value);
            }
            return false;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /** Clears a skull's profile, falling back to clearing its owning player. */
    private static void clearHead(final SkullMeta meta) {
        try {
            // setOwnerProfile is looked up by reflection because PlayerProfile exists only on
            // newer servers.
            SkullMeta.class.getMethod("setOwnerProfile", Class.forName("org.bukkit.profile.PlayerProfile"))
                    .invoke(meta, new Object[]{ null });
        } catch (final Throwable ignored) {
            try {
                meta.setOwningPlayer(null);
            } catch (final Throwable unsupported) { }
        }
    }

    /** Removes everything in the plugin's own namespace, so an item keeps only its author's data. */
    private static void removeOwnKeys(final PersistentDataContainer pdc) {
        try {
            // The keys are copied first so that removing them does not change the set being
            // iterated.
            for (final NamespacedKey key : new java.util.ArrayList<>(pdc.getKeys())) {
                // namespace defaults to the plugin's id before init and is replaced by the key's
                // real namespace in init.
                if (key.getNamespace().equals(namespace)) {
                    pdc.remove(key);
                }
            }
        } catch (final Throwable unsupported) { }
    }

    /**
     * Returns text safe to put back as an inventory name or lore line.
     *
     * <p>A line reading {@code [open hub]} would be read back as a button tag, so anything that looks
     * like one gets a backslash before its bracket, which {@link #read} removes again.</p>
     */
    public static String escape(final String text) {
        if (text == null) {
            return "";
        }
        // A line opens with codes before any tag, so the check looks past them.
        final java.util.regex.Matcher codes = LEADING_CODES.matcher(text);
        // The prefix only counts when it starts the string, since the pattern is anchored with ^;
        // with no codes, head is 0.
        final int head = codes.find() ? codes.end() : 0;
        final String body = text.substring(head);
        if (!body.trim().startsWith("[")) {
            return text;
        }
        // The escape goes in front of the tag, because only a leading bracket is read back as one.
        final int open = body.indexOf('[');
        // Whitespace before the bracket is kept; "&a  [open x]" becomes "&a  \[open x]".
        return text.substring(0, head) + body.substring(0, open) + "\\" + body.substring(open);
    }

    /** {@link #escape} for text with legacy section-sign codes. */
    public static String escapeLegacy(final String text) {
        // The tag is looked for after stripping section-sign codes, but the backslash goes before
        // the first bracket of the raw text.
        if (text == null || !plain(text).trim().startsWith("[")) {
            return text;
        }
        final int open = text.indexOf('[');
        return text.substring(0, open) + "\\" + text.substring(open);
    }

    /** Strips colour and formatting codes, for reading an item's text as plain words. */
    public static String plain(final String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    /** Marks a stack with a decoration, saving the real settings and not what shows on the item. */
    public static ItemStack tagDecoration(final ItemStack stack, final MenuLayout.Decoration deco, final int rows) {
        final ItemStack out = stack.clone();
        final ItemMeta meta = out.getItemMeta();
        if (meta == null) {
            return out;
        }
        // keyRows and keyDef are null before init, and set() would then fail, so tagging needs the
        // codec initialised.
        meta.getPersistentDataContainer().set(keyRows, PersistentDataType.INTEGER, rows);
        meta.getPersistentDataContainer().set(keyDef, PersistentDataType.STRING, encode(deco));
        out.setItemMeta(meta);

        // The signature hashes the finished item, so it is stored and read with the same shape.
        final ItemMeta fixed = out.getItemMeta();
        // The signature is taken after the definition is saved and only then stored, because it
        // must match the item read() later sees, and signature() ignores the data container.
        fixed.getPersistentDataContainer().set(keySig, PersistentDataType.STRING, signature(out));
        out.setItemMeta(fixed);
        return out;
    }

    /** Marks a stack as the given button, so it is read back as that button. */
    public static ItemStack tagButton(final ItemStack stack, final String button, final int rows) {
        final ItemStack out = stack.clone();
        final ItemMeta meta = out.getItemMeta();
        if (meta == null) {
            return out;
        }
        meta.getPersistentDataContainer().set(keyRows, PersistentDataType.INTEGER, rows);
        meta.getPersistentDataContainer().set(keyButton, PersistentDataType.STRING, button);
        out.setItemMeta(meta);
        return out;
    }

    /** The option and action lines carried under an item; empty when there are none. */
    public static java.util.List<String> optionLines(final MenuLayout.Decoration deco) {
        final java.util.List<String> out = new java.util.ArrayList<>();
        // The order here (permission, admin-only, update, actions) is the form read() parses back.
        if (deco.permission != null && !deco.permission.isEmpty()) {
            out.add("[permission] " + deco.permission);
        }
        if (deco.adminOnly) {
            out.add("[admin-only]");
        }
        if (deco.update) {
            out.add("[update]");
        }
        for (final String action : deco.actions) {
            out.add(action);
        }
        return out;
    }

    // --- Decoration <-> YAML conversion ---

    static String encode(final MenuLayout.Decoration d) {
        final YamlConfiguration y = new YamlConfiguration();
        y.set("d", MenuLayout.write(d));
        return y.saveToString();
    }

    static MenuLayout.Decoration decode(final String yaml) {
        try {
            final YamlConfiguration y = new YamlConfiguration();
            y.loadFromString(yaml);
            final ConfigurationSection sec = y.getConfigurationSection("d");
            if (sec == null) {
                return null;
            }
            return MenuLayout.read(sec.getValues(false));
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private static String signature(final ItemStack stack) {
        final ItemMeta meta = stack.getItemMeta();
        // The signature covers type, amount, name, lore and enchants, so a change to any of these
        // drops the saved definition.
        final StringBuilder b = new StringBuilder(stack.getType().name()).append('|').append(stack.getAmount());
        if (meta != null) {
            b.append('|').append(meta.hasDisplayName() ? meta.getDisplayName() : "");
            b.append('|').append(meta.hasLore() ? String.valueOf(meta.getLore()) : "");
            b.append('|').append(meta.getEnchants());
        }
        // Adding the length alongside the hash makes a match by chance less likely; it is not a
        // security check.
        return Integer.toHexString(b.toString().hashCode()) + ":" + b.length();
    }

    /** A stable string for deduping decorations, including their actions and options. */
    static String key(final MenuLayout.Decoration d) {
        // A whole item is keyed by its full YAML, so two items differing in any data are kept
        // apart.
        if (d.item != null) {
            return "item|" + encode(d);
        }
        return d.material + "|" + d.name + "|" + d.lore + "|" + d.glow + "|" + d.amount
                + "|" + d.customModelData + "|" + d.actions
                + "|" + d.adminOnly + "|" + d.permission + "|" + d.update;
    }

    static boolean isAir(final ItemStack s) {
        // getType().isAir() also covers the other air types, not only AIR.
        return s == null || s.getType() == Material.AIR || s.getType().isAir();
    }
}
