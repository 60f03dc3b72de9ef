/*
 * Resolves a config item string into an ItemStack by prefix: head:, texture: and basehead- values
 * go to Heads.now, and anything else is looked up as a Material; only an unknown or non-item
 * material yields null.
 */
package dev.ixdaren.flarereferrals.util;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The shared "what item is this?" resolver:
 *
 * <ul>
 *   <li>{@code head:SomePlayer} the Mojang head of a PLAYER</li>
 *   <li>{@code head:&lt;base64&gt;} a CUSTOM texture head</li>
 *   <li>{@code texture:&lt;base64 or mojang hash&gt;} the same, explicitly</li>
 *   <li>{@code basehead-&lt;base64&gt;} the same, in the {@code basehead-} prefix form</li>
 *   <li>{@code DIAMOND_SWORD} any material</li>
 * </ul>
 *
 * Returns {@code null} for anything it can't make sense of, so a caller can skip it instead of giving an
 * item.
 */
public final class ItemSpec {

    private ItemSpec() {}

    /** Build the item for {@code spec}, or {@code null} if it names nothing real. */
    public static ItemStack build(Plugin plugin, String spec, Player whoEarns) {
        if (spec == null || J8.blank(spec)) return null;
        String s = spec.trim();
        // Locale.ROOT keeps the prefix checks independent of the server's language, where default
        // lowercasing can change letters such as I.
        String lower = s.toLowerCase(Locale.ROOT);

        if (lower.startsWith("head:")) {
            String name = s.substring(5).trim();
            // The placeholders stand for the earning player's own head; with no player only a
            // blank head can be given.
            if (name.equalsIgnoreCase("{player}") || name.equalsIgnoreCase("%player%")) {
                return whoEarns == null ? new ItemStack(Material.PLAYER_HEAD) : Heads.of(whoEarns);
            }
            ItemStack head = Heads.now(plugin, name);
            // An unrecognised value still gives a blank head, so a head: entry is never skipped.
            return head != null ? head : new ItemStack(Material.PLAYER_HEAD);
        }
        if (lower.startsWith("texture:") || lower.startsWith("basehead-")) {
            // The cut is the prefix length: texture: is 8 characters, basehead- is 9.
            int cut = lower.startsWith("texture:") ? 8 : 9;
            ItemStack head = Heads.now(plugin, s.substring(cut).trim());
            return head != null ? head : new ItemStack(Material.PLAYER_HEAD);
        }
        Material material = Material.matchMaterial(s);
        // Example: diamond_sword matches DIAMOND_SWORD, while air and materials that exist only as
        // blocks give null.
        if (material != null && material.isItem() && !material.isAir()) return new ItemStack(material);
        return null;
    }
}
