/*
 * A palette that lets an editor choose what one slot of a layout shows: an element from the
 * editing menu's palette or one of the glass pane colors. Its items are built from a throwaway
 * LayoutMenu that supplies only the palette entries and element names. A click first strips the
 * target slot from the layout, then adds the new choice, saves the layout through the manager and
 * reopens the editor in edit mode. The back button reopens the editor without touching the layout.
 */
package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.gui.Menu;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Picks what a slot should show during editing: one element or a glass pane.
 * Writes directly to the layout (the slot is first cleared from every element and
 * decoration) and returns to the editor.
 */
public final class LayoutPaletteMenu extends Menu {

    /**
     * Eleven colors, exactly the number of free glass slots in build (28-34, 37-39 and 41).
     */
    private static final Material[] GLASS = {
        Material.BLACK_STAINED_GLASS_PANE, Material.GRAY_STAINED_GLASS_PANE,
        Material.LIGHT_GRAY_STAINED_GLASS_PANE, Material.WHITE_STAINED_GLASS_PANE,
        Material.RED_STAINED_GLASS_PANE, Material.ORANGE_STAINED_GLASS_PANE,
        Material.YELLOW_STAINED_GLASS_PANE, Material.LIME_STAINED_GLASS_PANE,
        Material.LIGHT_BLUE_STAINED_GLASS_PANE, Material.PURPLE_STAINED_GLASS_PANE,
        Material.PINK_STAINED_GLASS_PANE
    };

    private final String layoutId;
    private final int targetSlot;

    public LayoutPaletteMenu(FlareReferrals plugin, Player viewer, String layoutId, int targetSlot) {
        super(plugin, viewer);
        this.layoutId = layoutId;
        this.targetSlot = targetSlot;
    }

    @Override
    protected Component title() {
        return lang().title("gui.layout.palette-title", viewer, "%slot%", String.valueOf(targetSlot));
    }

    @Override
    protected int rows() { return 5; }

    /**
     * A new editor instance is built each time with no parent, so the reopened editor shows no
     * back button.
     */
    private void reopenEditor() {
        LayoutMenu editor = LayoutMenus.create(plugin, layoutId, viewer, null);
        if (editor != null) {
            editor.editMode().openLater();
        }
    }

    /**
     * Elements keep their entry even with no slots left; only decorations that end up with no
     * slots are removed.
     */
    private void clearTarget(MenuLayout layout) {
        for (MenuLayout.Element element : layout.elements().values()) {
            element.slots.remove(Integer.valueOf(targetSlot));
        }
        layout.decorations().removeIf(deco -> {
            deco.slots.remove(Integer.valueOf(targetSlot));
            return deco.slots.isEmpty(); // drop a decoration left without slots
        });
    }

    @Override
    protected void build() {
        // An unknown or null id yields no menu, so the palette stays empty with no buttons or
        // filler.
        LayoutMenu source = LayoutMenus.create(plugin, layoutId, viewer, null);
        if (source == null) {
            return;
        }
        MenuLayout layout = plugin.layouts().get(layoutId);

        // Elements fill 10-16 and 19-25, at most fourteen entries; any further palette entries are
        // not shown.
        int pos = 10;
        for (Map.Entry<String, Material> entry : source.palette().entrySet()) {
            if (pos == 17) pos = 19; // skip the row end / the next row start
            if (pos >= 26) break;
            String key = entry.getKey();
            // The count shows how many slots already hold this element; a count of 0 makes the
            // item glow.
            int placed = layout.elements().get(key) == null ? 0 : layout.elements().get(key).slots.size();
            set(pos++, new ItemBuilder(entry.getValue())
                    .name(Text.item(source.elementName(key), viewer))
                    .lore(lang().lore("gui.layout.palette-element", viewer, "%amount%", String.valueOf(placed)))
                    .glow(placed == 0)
                    .hideFlags()
                    .build(),
                event -> {
                    // Clearing before adding means the slot never belongs to two things at once.
                    clearTarget(layout);
                    layout.element(key).slots.add(targetSlot);
                    plugin.layouts().save(layoutId);
                    reopenEditor();
                });
        }

        // Glass fills 28-34 then 37-39 and 41; slot 40 stays free for the back button.
        int gpos = 28;
        for (Material glass : GLASS) {
            if (gpos == 35) gpos = 37; // skip the row end / the next row start
            if (gpos == 40) gpos = 41; // the back button's slot
            set(gpos++, new ItemBuilder(glass)
                    .name(lang().item("gui.layout.palette-glass.name", viewer))
                    .lore(lang().lore("gui.layout.palette-glass.lore", viewer))
                    .build(),
                event -> {
                    clearTarget(layout);
                    MenuLayout.Decoration deco = new MenuLayout.Decoration();
                    deco.material = glass.name();
                    deco.name = " ";
                    deco.lore = new ArrayList<>();
                    deco.slots.add(targetSlot);
                    layout.decorations().add(deco);
                    plugin.layouts().save(layoutId);
                    reopenEditor();
                });
        }

        set(4, button(Material.BOOK, "gui.layout.palette-help"));
        set(40, button(Material.ARROW, "gui.common.back"),
            event -> reopenEditor());

        // Runs last so it only fills slots left empty by the buttons above, across all 45 slots of
        // the five rows.
        for (int i = 0; i < 45; i++) {
            if (getInventory().getItem(i) == null) {
                getInventory().setItem(i, filler());
            }
        }
    }

}
