/*
 * Builds chest menus whose slots, items and title come from a named layout, and lets admins edit
 * that layout in place. build places the layout's decorations first, then the subclass's
 * buildElements fills element slots through element and list. In edit mode every placed item
 * carries a persistent-data tag holding an element id or a decoration index. On close,
 * saveFromInventory reads those tags back into the layout and saves it, and refuses when the
 * layout's version moved since open. chestItems renders the same layout as a slot map for a chest
 * editor, and a timer refreshes menus with updating decorations.
 */
package dev.ixdaren.flarereferrals.layout;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.gui.Menu;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.util.Heads;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.ItemSpec;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Subclasses supply the default title, palette and element placement; this class owns decorations,
 * editor tagging, click handling in the editor and writing the layout back.
 */
public abstract class LayoutMenu extends Menu
{
    // marks an item as a layout element (value = element id)
    private static NamespacedKey keyElement;
    // marks an item as a decoration (value = index into the layout's decorations)
    private static NamespacedKey keyDeco;

    /**
     * Key into plugin.layouts(); layout() looks it up again on every call, so nothing here holds a
     * stale layout object between builds.
     */
    protected final String layoutId;
    /**
     * Only editMode() sets this, so call it before open: title, build, click, drag and close
     * handling all branch on it.
     */
    protected boolean editMode = false;
    /**
     * Menu that {@link #goBack()} returns to. Null = just close.
     */
    protected Menu backTo;
    /**
     * Handle of the refresh timer; it is cancelled and nulled on restart, on close, and by the
     * task itself once the menu is no longer open.
     */
    private BukkitTask updater;
    /* Version of this layout at the moment the inventory was opened, to detect conflicts on save */
    private int openedVersion = -1;

    protected LayoutMenu(final FlareReferrals plugin, final Player viewer, final String layoutId)
    {
        super(plugin, viewer);
        this.layoutId = layoutId;
        // The keys are static and shared by every layout menu, created once by the first menu
        // constructed; isLayoutItem reports false until then.
        if (keyElement == null)
        {
            keyElement = new NamespacedKey(plugin, "layout_element");
            keyDeco = new NamespacedKey(plugin, "layout_deco");
        }
        // The codec is initialised with the plugin on every construction, before describe, keyOf
        // or chestItems can use it.
        ItemCodec.init(plugin);
    }

    /**
     * Sets the menu that {@link #goBack()} returns to; null is ignored.
     */
    public LayoutMenu backTo(final Menu backTo)
    {
        // A null argument keeps any back target set earlier, so chained calls with a missing menu
        // do not clear it.
        if (backTo != null)
            this.backTo = backTo;
        return this;
    }

    public String layoutId()
    {
        return this.layoutId;
    }
    public boolean editing()
    {
        return this.editMode;
    }

    /* Element ids that are laid out as lists, override in your subclass */
    public Set<String> lists()
    {
        // With the default empty set, chestItems numbers no slots and shows every element as a
        // plain button.
        return Collections.emptySet();
    }

    public LayoutMenu editMode()
    {
        // There is no way back out of edit mode on this instance; the flag is read at open, build
        // and every event.
        this.editMode = true;
        return this;
    }

    protected MenuLayout layout()
    {
        // Never cached here, so each caller sees whatever the layout registry returns at that
        // moment.
        return this.plugin.layouts().get(this.layoutId);
    }

    /** Title used when the layout sets no title */
    protected abstract Component defaultTitle();

    /** Build this menu's elements through {@link #element(String, ItemStack, String, List, boolean, Consumer, String...)} */
    protected abstract void buildElements();

    /**
     * Default material per element id.
     */
    public abstract Map<String, Material> palette();

    /** Placeholders replaced in titles/names/lore (default {@code %player%}, override if necessary) */
    protected String[] titlePlaceholders()
    {
        // Pairs of search text and replacement; element() appends the caller's own pairs after
        // these, so both sets are applied.
        return new String[] {"%player%", this.viewer.getName()};
    }
    /** The player whose head replaces a {@code head:%player%} element material (default viewer) */
    protected OfflinePlayer headOwner()
    {
        return this.viewer;
    }

    @Override
    protected Component title()
    {
        // The editor always shows the editor title, even when the layout defines its own.
        if (this.editMode)
            return this.lang().title("gui.layout.editor-title", this.viewer, "%menu%", this.layoutId);
        final String custom = layout().title();
        // A null or blank custom title falls back to defaultTitle(); placeholders are replaced
        // before Text.parse, so the replaced viewer name goes through parsing too.
        if (custom != null && !J8.blank(custom))
            return Text.parse(Text.replace(custom, titlePlaceholders()), this.viewer);
        return defaultTitle();
    }

    @Override
    protected int rows()
    {
        // Every slot bound below is rows() * 9; for example 3 rows allow slots 0 to 26, and stored
        // slots at 27 or above are skipped but kept.
        return layout().rows();
    }

    @Override
    protected final void build()
    {
        // Decorations are placed first and elements second, so where both claim a slot the
        // element's set call comes last.
        placeDecorations();
        buildElements();
    }

    /* ===================== decorations ===================== */

    private void placeDecorations()
    {
        final List<MenuLayout.Decoration> list = layout().decorations();
        for (int index = 0; index < list.size(); index++)
        {
            // The index is this decoration's position in the layout list; the editor stores it as
            // the deco tag so saveFromInventory can map the item back to this record.
            final MenuLayout.Decoration dec = list.get(index);
            /* outside of the editor admin-only items only appear to admins */
            if (dec.adminOnly && !this.editMode && !isAdmin())
                continue;
            /* a required permission hides the item from players that lack it (editor shows all) */
            if (!this.editMode && dec.permission != null && !dec.permission.isEmpty() && !this.viewer.hasPermission(dec.permission))
                continue;
            ItemStack item = decorationItem(dec);
            // A decoration whose item cannot be built fills no slot at all.
            if (item == null)
                continue;
            if (this.editMode && dec.adminOnly)
                item = markAdminOnly(item);
            // The admin marker is added before tagging; tag works on a clone, so the built item
            // itself stays untouched.
            if (this.editMode)
                item = tag(item, keyDeco, String.valueOf(index));
            final List actions = dec.actions;
            // Each slot gets its own clone. The click handler runs the decoration's actions with
            // the click type and the viewer placeholders; in the editor, or with no actions, the
            // slot has no handler.
            for (final int slot : dec.slots)
            {
                // Out-of-range slots stay in the layout; saveFromInventory carries them over
                // unchanged.
                if (slot >= rows() * 9)
                    continue; // outside of the current size
                set(slot,
                    item.clone(),
                    (this.editMode || actions.isEmpty())
                            ? null
                            : event -> MenuActions.run(this.plugin, this, this.viewer, actions, event.getClick(), titlePlaceholders()));
            }
        }
    }

    private ItemStack decorationItem(final MenuLayout.Decoration dec)
    {
        // A stored item is returned as a clone, with no name, lore, glow, amount or placeholder
        // handling applied.
        if (dec.item != null)
            return dec.item.clone();
        final ItemStack item = ItemSpec.build(this.plugin, dec.material, this.viewer);
        if (item == null)
            return null;
        // Built from the material spec: flags hidden, and glow and amount taken from the
        // decoration record.
        final ItemBuilder builder = new ItemBuilder(item).hideFlags().glow(dec.glow).amount(dec.amount);
        // An empty name becomes a single space, giving a blank name instead of the default one;
        // {prefix} is replaced before the viewer placeholders.
        if (dec.name != null)
            builder.name(Text.item(Text.replace(dec.name.isEmpty() ? " " : dec.name.replace("{prefix}", lang().prefix()), titlePlaceholders()), this.viewer));
        if (dec.lore != null)
            builder.lore(Text.items(Text.replace(dec.lore, titlePlaceholders()), this.viewer));
        if (dec.customModelData != null)
        	builder.customModelData(dec.customModelData);
        return builder.build();
    }

    /* ===================== elements ===================== */

    /** The slots assigned to an element that fit into the current size */
    protected List<Integer> slots(final String id)
    {
        // An unknown id yields an empty list, which makes element() and list() place nothing.
        final List<Integer> slots = new ArrayList<>();
        final MenuLayout.Element element = layout().elements().get(id);
        if (element == null)
            return slots;
        // Stored order is kept, and list() fills items in exactly this order.
        for (final int slot : element.slots)
            if (slot < rows() * 9)
                slots.add(slot);
        return slots;
    }

    /**
     * Places an element in all of its slots. Material, name, lore, glow and custom model data set in the layout
     * take precedence over {@code fallback} and the {@code langPath} language strings.
     *
     * @param id       element id
     * @param fallback base item (if the layout sets no material)
     * @param langPath language path from which name/lore come when the layout sets none
     * @param extra    lines appended at the end (stats/state etc.)
     * @param glow     glow effect
     * @param action   click action (ignored in editor)
     */
    protected void element(final String id,
                           final ItemStack fallback,
                           final String langPath,
                           final List<Component> extra,
                           final boolean glow,
                           final Consumer<InventoryClickEvent> action,
                           final String... placeholders)
    {
        final MenuLayout.Element element = layout().elements().get(id);
        if (element == null)
            return;
        // Admin-only elements are skipped for non-admins outside the editor; the editor shows them
        // with a marker.
        if (element.adminOnly && !this.editMode && !isAdmin())
            return;
        final List<Integer> slots = slots(id);
        if (slots.isEmpty())
            return;
        // For example, two default entries plus four from the caller make a six-entry array with
        // the default pairs first.
        final String[] all = concat(titlePlaceholders(), placeholders);
        final OfflinePlayer owner = headOwner();
        ItemStack item;
        /* a head:%player% material shows the head owner's head when that is not the viewer */
        if (element.material != null
                && owner != null
                && !this.viewer.getUniqueId().equals(owner.getUniqueId())
                && element.material.trim().toLowerCase(Locale.ROOT).matches("head:\\s*(\\{player\\}|%player%)"))
        {
            // For example, "HEAD: %player%" is trimmed and lowercased to "head: %player%", which
            // matches; when the head owner is the viewer, the material goes through ItemSpec.build
            // like any other.
            item = Heads.of(owner);
        }
        else
            item = (element.material == null) ? null : ItemSpec.build(this.plugin, element.material, this.viewer);
        // The fallback is used when no material is set or the spec builds nothing.
        if (item == null)
            item = fallback;
        // Layout name and lore win over the language file, which is read at langPath + ".name" and
        // langPath + ".lore".
        final String name = (element.name != null) ? element.name : this.lang().raw(langPath + ".name");
        final List<String> lore = (element.lore != null) ? element.lore : this.lang().lines(langPath + ".lore");
        // Glow is on when either the caller asks for it or the layout sets it to true; a null
        // layout glow counts as false.
        final ItemBuilder builder = new ItemBuilder(item)
                .name(Text.item(Text.replace(name.replace("{prefix}", lang().prefix()), all), this.viewer))
                .lore(Text.items(Text.replace(lore, all), this.viewer))
                .glow(glow || Boolean.TRUE.equals(element.glow))
                .hideFlags();
        if (element.customModelData != null)
            builder.customModelData(element.customModelData);
        // Extra lines go after the configured lore, so state or statistics lines always come last.
        if (extra != null && !extra.isEmpty())
            builder.addLore(extra);
        ItemStack built = builder.build();
        if (this.editMode && element.adminOnly)
            built = markAdminOnly(built);
        if (this.editMode)
            built = tag(built, keyElement, id);
        // One built item is cloned into each slot; in the editor no action is attached, so clicks
        // move items instead of running code.
        for (final int slot : slots)
            set(slot, built.clone(), this.editMode ? null : action);
    }

    /** The layout's definition of an element */
    protected MenuLayout.Element template(final String id)
    {
        return layout().element(id);
    }

    /** Slot (row-major) closest to the "centre of gravity" of the given slots */
    static int centerOf(final List<Integer> slots)
    {
        // Averages row (slot / 9) and column (slot % 9). For slots 0,1,2,9,10,11 the centre is row
        // 0.5, column 1.0; slots 1 and 10 both lie 0.25 away, and slot 1 wins.
        double rowSum = 0;
        double colSum = 0;
        for (final int slot : slots)
        {
            rowSum += slot / 9;
            colSum += slot % 9;
        }
        final double rowCentre = rowSum / slots.size();
        final double colCentre = colSum / slots.size();
        // Precondition: slots must not be empty, since get(0) and the division need at least one
        // entry; list() checks this before calling.
        int best = slots.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (final int slot : slots)
        {
            final double distance = Math.pow(slot / 9 - rowCentre, 2) + Math.pow(slot % 9 - colCentre, 2);
            // The small epsilon means a tie never replaces an earlier slot, so ties go to the slot
            // that comes first in the list.
            if (distance < bestDistance - 1.0E-9)
            {
                bestDistance = distance;
                best = slot;
            }
        }
        return best;
    }

    private static String[] concat(final String[] base, final String[] extra)
    {
        // The base entries are copied first and the extra entries after them, keeping search and
        // replacement pairs aligned.
        final String[] result = new String[base.length + extra.length];
        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(extra, 0, result, base.length, extra.length);
        return result;
    }

    /* ===================== lists (headers / tabs) ===================== */

    /**
     * Fills the element's slots with list items in slot order. In the editor every list slot gets a numbered
     * placeholder item instead.
     *
     * @param stacks     items in slot order
     * @param actions    click per slot (can be null)
     * @param empty      item shown in the centre slot when there are no items (can be null)
     * @return amount of items that were placed
     */
    protected int list(final String id, final List<ItemStack> stacks, final List<Consumer<InventoryClickEvent>> actions, final ItemStack empty)
    {
        final List<Integer> slots = slots(id);
        if (this.editMode)
        {
            // Each pane carries the element tag, so saving records the slot as part of the list.
            // The amount shows the 1-based position capped at 64; the seventieth slot shows 64.
            for (int index = 0; index < slots.size(); index++)
                set(slots.get(index), tag(new ItemBuilder(Material.ORANGE_STAINED_GLASS_PANE)
                        .name(this.lang().item("gui.layout.list-slot.name", this.viewer, "%element%", elementName(id), "%number%", String.valueOf(index + 1)))
                        .lore(this.lang().lore("gui.layout.list-slot.lore", this.viewer))
                        .amount(Math.min(64, index + 1))
                        .hideFlags()
                        .build(), keyElement, id));
            // Nothing real is placed in the editor, so the count is 0.
            return 0;
        }
        // The empty item goes to the central slot with no click action, and only when there are no
        // stacks at all.
        if (stacks.isEmpty() && empty != null && !slots.isEmpty())
        {
            set(centerOf(slots), empty);
            return 0;
        }
        int placed = 0;
        // Places min(slots, stacks) items: 5 slots and 8 stacks place 5 and drop 3. Slots beyond
        // the end of actions get no click handler.
        for (int index = 0; index < slots.size() && index < stacks.size(); index++)
        {
            set(slots.get(index), stacks.get(index), (actions != null && index < actions.size()) ? actions.get(index) : null);
            placed++;
        }
        return placed;
    }

    /* ===================== admin-only marker ===================== */

    protected boolean isAdmin()
    {
        // Every admin-only check in this class goes through this permission test.
        return Perms.has(this.viewer, "admin");
    }

    private ItemStack markAdminOnly(final ItemStack item)
    {
        // Appends the language tag lines to the end of the lore; only the editor calls this.
        return new ItemBuilder(item)
                .addLore(this.lang().lore("gui.layout.admin-only-tag", this.viewer))
                .build();
    }

    /** An element's name, from the language file or a capitalised variant of its id as fallback */
    public String elementName(final String id)
    {
        final String name = this.lang().raw("gui.layout.elements." + id);
        // A raw value starting with "<red>Missing" counts as absent. For example, id "top-menu"
        // becomes "top menu", shown as "&fTop menu".
        if (name.startsWith("<red>Missing"))
        {
            final String nice = id.replace('-', ' ');
            return "&f" + Character.toUpperCase(nice.charAt(0)) + nice.substring(1);
        }
        return name;
    }

    /** Open another menu (for example buttons from the start menu going to it) */
    public void openOther(final String menu)
    {
        // Custom layouts are checked against their own settings; all other names use the plugin's
        // open check.
        if (this.plugin.layouts().isCustom(menu))
        {
            /* custom layout: only when enabled (or for admins) and the open permission is met */
            final MenuLayout layout = this.plugin.layouts().get(menu);
            // A disabled layout still opens for admins.
            if (!layout.enabled() && !isAdmin())
                return;
            final String perm = layout.openPermission();
            // An empty open permission means no permission is needed.
            if (!perm.isEmpty() && !this.viewer.hasPermission(perm))
                return;
        }
        else
        {
            /* built-in menus go through the plugin's open check */
            final String key = "main".equals(menu) ? "menu" : "top".equals(menu) ? "topmenu" : menu;
            // Built-in names are mapped first: "main" becomes "menu", "top" becomes "topmenu", and
            // any other name is passed unchanged.
            if (!this.plugin.checkOpen(this.viewer, key))
                return;
        }
        // This menu is passed to the factory; when the factory returns null, nothing opens.
        final LayoutMenu next = LayoutMenus.create(this.plugin, menu, this.viewer, this);
        if (next != null)
            next.openLater();
    }

    /**
     * Leaves this menu to the {@code backTo} menu if set, otherwise closes the inventory.
     */
    public void goBack()
    {
        if (this.backTo == null)
        {
            this.viewer.closeInventory();
            return;
        }
        // With a back target, that menu is opened later instead of closing the inventory first.
        this.backTo.openLater();
    }

    /* ===================== updater / editor ===================== */

    @Override
    public void open()
    {
        // The version is captured before super.open, so the baseline predates any edit made in
        // this session; only the editor records it.
        if (this.editMode)
            this.openedVersion = this.plugin.layouts().version(this.layoutId);
        super.open();
        if (this.editMode)
        {
            this.lang().send(this.viewer, "admin.layout-editing", "%menu%", this.layoutId);
            return;
        }
        // The editor never starts the refresh timer, so moved items are not overwritten by a
        // redraw.
        startUpdater();
    }

    private void startUpdater()
    {
        // Any earlier timer is cancelled first, so opening again never leaves two timers running.
        if (this.updater != null)
            this.updater.cancel();
        this.updater = null;
        boolean any = false;
        // The timer is only needed if at least one decoration has its update flag set.
        for (final MenuLayout.Decoration dec : layout().decorations())
            any |= dec.update;
        if (!any)
            return;
        /* refresh once a second while the menu is open and some decoration asks for updates */
        this.updater = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            // The task starts after 20 ticks and repeats every 20 ticks; it stops itself as soon
            // as isOpen() is false, in addition to the stop in handleClose.
            if (!isOpen())
            {
                if (this.updater != null)
                    this.updater.cancel();
                this.updater = null;
                return;
            }
            refresh();
        }, 20L, 20L);
    }

    @Override
    public void handleClick(final InventoryClickEvent event)
    {
        // Outside the editor the base menu handles the click, including any cancelling and slot
        // actions.
        if (!this.editMode)
        {
            super.handleClick(event);
            return;
        }
        /* editor: items are moved around freely, only dropping is off */
        if (event.getAction().name().startsWith("DROP"))
        {
            // Covers every inventory action whose name starts with DROP, so layout items never
            // land in the world.
            event.setCancelled(true);
            return;
        }
        final int raw = event.getRawSlot();
        // A raw slot below the top inventory size is inside the menu; raw slots at or above it
        // belong to the player inventory.
        final int topSize = getInventory().getSize();
        final ItemStack on = event.getCurrentItem();
        final boolean empty = (on == null || on.getType().isAir());
        /* shift + right click an empty slot: the palette opens to place something there */
        if (raw >= 0 && raw < topSize && empty && event.isShiftClick() && event.isRightClick())
        {
            // Cancelled so the click moves nothing; the raw slot tells the palette where to place
            // the chosen item.
            event.setCancelled(true);
            new LayoutPaletteMenu(this.plugin, this.viewer, this.layoutId, raw).openLater();
            return;
        }
        /* shift + right click occupied slot: toggle admin-only for this slot and save right away */
        if (raw >= 0 && raw < topSize && !empty && event.isShiftClick() && event.isRightClick())
        {
            event.setCancelled(true);
            // The on-screen arrangement is saved first, so the toggle applies to a layout that
            // matches what the editor shows; false means the version changed since open.
            if (!saveFromInventory())
            {
                /* layout changed meanwhile: close the editor */
                this.viewer.closeInventory();
                return;
            }
            final MenuLayout layout = layout();
            Boolean to = null;
            // Elements are checked first, and the first one holding the slot is toggled.
            for (final MenuLayout.Element element : layout.elements().values())
            {
                if (element.slots.contains(raw))
                {
                    element.adminOnly = !element.adminOnly;
                    to = element.adminOnly;
                    break;
                }
            }
            // Decorations are only looked at when no element owns the clicked slot.
            if (to == null)
            {
                for (int index = 0; index < layout.decorations().size(); index++)
                {
                    final MenuLayout.Decoration dec = layout.decorations().get(index);
                    if (!dec.slots.contains(raw))
                        continue;
                    /* a decoration shared by several slots is split so only the clicked slot is toggled */
                    MenuLayout.Decoration target = dec;
                    // For example, slots [3, 4, 5] with slot 4 clicked: the original keeps [3, 5]
                    // and a new one-slot record for 4 is inserted right after it.
                    if (dec.slots.size() > 1)
                    {
                        final MenuLayout.Decoration split = copyOf(dec);
                        // copyOf points origin at its source; that link is only meant for
                        // saveFromInventory, so it is cleared here.
                        split.origin = null;
                        split.slots = new ArrayList<>(Collections.singletonList(raw));
                        dec.slots.remove(Integer.valueOf(raw));
                        layout.decorations().add(index + 1, split);
                        target = split;
                    }
                    target.adminOnly = !target.adminOnly;
                    to = target.adminOnly;
                    break;
                }
            }
            this.plugin.layouts().save(this.layoutId);
            // The version is read again after this save, so the later save on close does not see
            // its own write as a conflict.
            this.openedVersion = this.plugin.layouts().version(this.layoutId);
            if (to != null)
                this.lang().send(this.viewer, to ? "admin.layout-admin-only-on" : "admin.layout-admin-only-off");
            // Redraws the menu so the marker reflects the new admin-only state.
            refresh();
            return;
        }
    }

    @Override
    public void handleDrag(final InventoryDragEvent event)
    {
        // Returns without cancelling, so editor drags go through untouched by the base handler.
        if (this.editMode)
            return; // editor: drags are allowed
        super.handleDrag(event);
    }

    @Override
    public void handleClose(final InventoryCloseEvent event)
    {
        /* outside the editor only the auto-refresh has to stop */
        if (!this.editMode)
        {
            // Without this the timer would run until its own isOpen check stops it.
            if (this.updater != null)
                this.updater.cancel();
            this.updater = null;
            return;
        }
        // Compared before saveFromInventory runs, so the message reflects the state found at
        // close.
        final boolean changed = (this.openedVersion != this.plugin.layouts().version(this.layoutId));
        final boolean saved = saveFromInventory();
        /* layout items never stay in the player inventory or on the cursor */
        final PlayerInventory pInventory = this.viewer.getInventory();
        // Tagged items taken out of the editor are deleted from the player's inventory and cursor
        // instead of being kept.
        for (int index = 0; index < pInventory.getSize(); index++)
            if (isLayoutItem(pInventory.getItem(index)))
                pInventory.setItem(index, null);
        if (isLayoutItem(this.viewer.getItemOnCursor()))
            this.viewer.setItemOnCursor(null);
        // The message is saved when writing succeeded, changed when it failed after a version
        // move, and not-saved otherwise.
        if (saved)
            this.lang().send(this.viewer, "admin.layout-saved", "%menu%", this.layoutId);
        else if (changed)
            this.lang().send(this.viewer, "admin.layout-changed", "%menu%", this.layoutId);
        else
            this.lang().send(this.viewer, "admin.layout-not-saved", "%menu%", layoutId);
    }

    /**
     * Writes contents of the opened editor back into the layout, elements and decorations per
     * marked slot, unmarked items go back to the player. Returns the save result (false on a version conflict).
     */
    private boolean saveFromInventory()
    {
        final MenuLayout layout = layout();
        final Inventory inventory = getInventory();
        // A version conflict writes nothing to the layout.
        if (this.openedVersion != this.plugin.layouts().version(this.layoutId))
        {
            /* layout changed since opening: nothing is written, unmarked items go back to the player */
            final List<ItemStack> loose = new ArrayList<>();
            for (int index = 0; index < inventory.getSize(); index++)
            {
                final ItemStack i = inventory.getItem(index);
                if (i == null || i.getType().isAir())
                    continue;
                // Tagged items stay in the editor; only untagged items are taken out and handed
                // back.
                if (read(i, keyElement) == null && read(i, keyDeco) == null)
                {
                    loose.add(i.clone());
                    inventory.setItem(index, null);
                }
            }
            giveBack(loose);
            return false;
        }
        // Snapshot taken because deco tags are indexes into the list as it was when built, and the
        // live list is rebuilt below.
        final List<MenuLayout.Decoration> oldDecorations = new ArrayList<>(layout.decorations());
        // Seeded with every known element, so an element with no tagged item left on screen ends
        // up with only its out-of-range slots instead of its old ones.
        final Map<String, List<Integer>> newSlots = new LinkedHashMap<>();
        for (final String id : layout.elements().keySet())
            newSlots.put(id, new ArrayList<>());
        // Slots at or above this size cannot be seen in the editor, so their old assignments are
        // carried over unchanged.
        final int size = inventory.getSize();
        /* element slots beyond the current size are kept */
        for (final Map.Entry<String, MenuLayout.Element> entry : layout.elements().entrySet())
            for (final int slot : entry.getValue().slots)
                if (slot >= size)
                    newSlots.get(entry.getKey()).add(slot);
        final List<MenuLayout.Decoration> newDecorations = new ArrayList<>();
        final List<ItemStack> returned = new ArrayList<>();
        for (int slot = 0; slot < size; slot++)
        {
            final ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir())
                continue;
            final String elementId = read(item, keyElement);
            if (elementId != null)
            {
                // computeIfAbsent also covers a tagged id that was not in the seeded map.
                newSlots.computeIfAbsent(elementId, id -> new ArrayList<>()).add(slot);
                continue;
            }
            final String decoIndex = read(item, keyDeco);
            MenuLayout.Decoration origin = null;
            // A tag that does not parse, or an index outside the snapshot, leaves origin null.
            if (decoIndex != null)
                try
                {
                    origin = oldDecorations.get(Integer.parseInt(decoIndex));
                }
                catch (final Exception ignored)
                {
                }
            if (origin != null)
            {
                /* copies of the same old decoration are merged into one record */
                MenuLayout.Decoration target = null;
                // Compared by identity with the record copyOf stored, so two equal-looking old
                // decorations never merge.
                for (final MenuLayout.Decoration candidate : newDecorations)
                    if (candidate.origin == origin)
                        target = candidate;
                if (target == null)
                {
                    target = copyOf(origin);
                    newDecorations.add(target);
                }
                // copyOf does not copy slots, so a record's slots are exactly the ones collected
                // here.
                target.slots.add(slot);
                continue;
            }
            /* an unmarked item becomes a new decoration, merged with equal-looking new ones;
             * the item itself goes back to the player */
            returned.add(item.clone());
            // Equal-looking items merge by codec key: three identical panes dropped into the
            // editor become one new record with three slots.
            final MenuLayout.Decoration deco = ItemCodec.of(item);
            final String key = keyOf(deco);
            MenuLayout.Decoration target = null;
            for (final MenuLayout.Decoration candidate : newDecorations)
                if (candidate.origin == null && keyOf(candidate).equals(key))
                    target = candidate;
            if (target == null)
            {
                target = deco;
                newDecorations.add(target);
            }
            target.slots.add(slot);
        }
        /* old decoration slots beyond the current size are kept as their own records */
        for (final MenuLayout.Decoration old : oldDecorations)
        {
            // Out-of-range slots of each old decoration go into a separate copy rather than the
            // on-screen record.
            final List<Integer> hidden = new ArrayList<>();
            for (final int slot : old.slots)
                if (slot >= size)
                    hidden.add(slot);
            if (!hidden.isEmpty())
            {
                final MenuLayout.Decoration copy = copyOf(old);
                copy.slots.addAll(hidden);
                newDecorations.add(copy);
            }
        }
        // Every element's slot list is replaced, including elements that now have no slots.
        for (final Map.Entry<String, List<Integer>> entry : newSlots.entrySet())
            layout.element(entry.getKey()).slots = entry.getValue();
        // The rebuilt list follows on-screen slot order, with the out-of-range copies after it;
        // old indexes no longer apply once this runs.
        layout.decorations().clear();
        for (final MenuLayout.Decoration dec : newDecorations)
        {
            dec.origin = null; // transient, not written
            layout.decorations().add(dec);
        }
        // The save result is returned as is; the item cleanup and hand-back below run either way.
        final boolean saved = this.plugin.layouts().save(this.layoutId);
        /* unmarked leftovers are removed from the editor; they were handed back above */
        for (int index = 0; index < size; index++)
        {
            // Tagged items stay in the editor; untagged ones were already cloned into the returned
            // list.
            final ItemStack item = inventory.getItem(index);
            if (item != null && !item.getType().isAir() && read(item, keyElement) == null && read(item, keyDeco) == null)
                inventory.setItem(index, null);
        }
        giveBack(returned);
        return saved;
    }

    /* ===================== codec ===================== */

    /** Turns an item into a layout decoration */
    static MenuLayout.Decoration describe(final ItemStack item)
    {
        // A missing meta or missing lore is passed to the codec as an empty list, never as null.
        final ItemMeta meta = item.getItemMeta();
        final List<String> lore = (meta == null || !meta.hasLore() || meta.getLore() == null) ? new ArrayList<>() : meta.getLore();
        return ItemCodec.describe(item, lore);
    }

    /** Key under which equal-looking decorations are merged */
    private static String keyOf(final MenuLayout.Decoration decoration)
    {
        // Two decorations with the same key are treated as the same look when merging.
        return ItemCodec.key(decoration);
    }

    private static MenuLayout.Decoration copyOf(final MenuLayout.Decoration original)
    {
        // Every option is copied except slots; item, lore and actions are copied so later edits do
        // not reach the original.
        final MenuLayout.Decoration copy = new MenuLayout.Decoration();
        copy.item = (original.item == null) ? null : original.item.clone();
        copy.material = original.material;
        copy.name = original.name;
        copy.lore = (original.lore == null) ? null : new ArrayList<>(original.lore);
        copy.glow = original.glow;
        copy.amount = original.amount;
        copy.customModelData = original.customModelData;
        /* all options live per decoration record, so copies keep them as well */
        copy.actions = new ArrayList<>(original.actions);
        copy.adminOnly = original.adminOnly;
        copy.permission = original.permission;
        copy.update = original.update;
        copy.origin = original; // old = new mapping (see saveFromInventory())
        return copy;
    }

    /* ===================== chest editor ===================== */

    /**
     * The entire menu as chest slot map: decorations as they appear in the live menu,
     * elements as button items tagged through {@link ItemCodec#tagButton}.
     */
    public Map<Integer, ItemStack> chestItems()
    {
        // Decorations are put first and elements after, so an element button replaces a decoration
        // that shares its slot in the map.
        final Map<Integer, ItemStack> result = new LinkedHashMap<>();
        final int rows = rows();
        final int size = rows * 9;
        final MenuLayout layout = layout();
        for (final MenuLayout.Decoration dec : layout.decorations())
        {
            final ItemStack built = chestItem(dec);
            if (built == null)
                continue;
            // Tagged once per decoration together with the row count, then cloned into each
            // in-range slot.
            final ItemStack item = ItemCodec.tagDecoration(built, dec, rows);
            for (final int slot : dec.slots)
                if (slot < size)
                    result.put(slot, item.clone());
        }
        final Map<String, Material> defaults = palette();
        for (final Map.Entry<String, MenuLayout.Element> entry : layout.elements().entrySet())
        {
            final String id = entry.getKey();
            final MenuLayout.Element element = entry.getValue();
            // List elements get numbered slot items; all other elements get their normal button
            // face.
            final boolean list = lists().contains(id);
            int index = 0;
            for (final int slot : element.slots)
            {
                if (slot >= size)
                    continue;
                // Only in-range slots are counted, so numbering starts at 1 and has no gaps.
                index++;
                // Stone is used when the palette has no material for this id.
                final Material fallback = (defaults.get(id) == null) ? Material.STONE : defaults.get(id);
                final ItemStack button = buttonItem(id, element, fallback, list ? index : 0);
                result.put(slot, ItemCodec.tagButton(button, id, rows));
            }
        }
        return result;
    }

    /**
     * Button face of an element: its configured material (or the fallback material) with its name, lore,
     * glow and custom model data, plus a {@code [button]} marker line. List slots get a numbered item instead
     * (amount = position index).
     */
    private ItemStack buttonItem(final String id, final MenuLayout.Element element, final Material fallback, final int listIndex)
    {
        // List slots ignore the configured material and always use the palette material.
        ItemStack base = (element.material != null && listIndex <= 0) ? ItemSpec.build(this.plugin, element.material, this.viewer) : null;
        if (base == null)
            base = new ItemStack(fallback);
        final ItemBuilder builder = new ItemBuilder(base).hideFlags();
        if (listIndex > 0)
        {
            builder.name(this.lang().item("gui.layout.list-slot.name", this.viewer, "%element%", elementName(id), "%number%", String.valueOf(listIndex)));
            // The amount shows the position, capped at the stack maximum of 64.
            builder.amount(Math.min(64, listIndex));
        }
        else
        {
            // A configured name has {prefix} replaced; without one, the element's display name is
            // used.
            builder.name(Text.itemAbout(element.name != null ? element.name.replace("{prefix}", this.lang().prefix()) : elementName(id), null));
            if (element.lore != null)
                builder.lore(Text.itemsAbout(element.lore, null));
            if (Boolean.TRUE.equals(element.glow))
                builder.glow(true);
            if (element.customModelData != null)
                builder.customModelData(element.customModelData);
        }
        // A blank line, then "[button] " followed by the element id.
        final List<String> marker = new ArrayList<>();
        marker.add("");
        marker.add("[button] " + id);
        return withLines(builder.build(), marker);
    }

    /** How a decoration appears in the chest editor, with its option lines appended */
    private ItemStack chestItem(final MenuLayout.Decoration deco)
    {
        ItemStack item;
        // A stored item is used as a clone; only its lore escaping and option lines change below.
        if (deco.item != null)
            item = deco.item.clone();
        else
        {
            final ItemStack built = ItemSpec.build(this.plugin, deco.material, this.viewer);
            if (built == null)
                return null;
            final ItemBuilder builder = new ItemBuilder(built).hideFlags().glow(deco.glow).amount(deco.amount);
            if (deco.name != null)
                builder.name(Text.itemAbout(deco.name.isEmpty() ? " " : deco.name.replace("{prefix}", this.lang().prefix()), null));
            if (deco.lore != null)
                builder.lore(Text.itemsAbout(deco.lore, null));
            if (deco.customModelData != null)
                builder.customModelData(deco.customModelData);
            item = builder.build();
        }
        /* legacy color codes in the lore are escaped */
        final ItemMeta meta = item.getItemMeta();
        // Each lore line is escaped through the codec before the option lines are added.
        if (meta != null && meta.hasLore() && meta.getLore() != null)
        {
            final List<String> lines = new ArrayList<>();
            for (final String line : meta.getLore())
                lines.add(ItemCodec.escapeLegacy(line));
            meta.setLore(lines);
            item.setItemMeta(meta);
        }
        // The option lines describing the decoration's settings are appended last.
        return withLines(item, ItemCodec.optionLines(deco));
    }

    private static ItemStack withLines(final ItemStack item, final List<String> lines)
    {
        // With no lines to add, or an item without meta, the item is returned unchanged.
        if (lines.isEmpty())
            return item;
        final ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return item;
        final List<String> lore = (meta.hasLore() && meta.getLore() != null) ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        // Each non-empty line gets the legacy section-sign colour prefix; empty lines stay empty
        // so blank separators remain blank.
        for (final String line : lines)
            lore.add(line.isEmpty() ? "" : "\u00a78" + line);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /* ===================== NBT ===================== */

    private static ItemStack tag(final ItemStack item, final NamespacedKey key, final String value)
    {
        // The caller's item is never modified; a clone is tagged and returned.
        final ItemStack clone = item.clone();
        final ItemMeta meta = clone.getItemMeta();
        // An item without meta comes back as an untagged clone, so read() later finds no tag on
        // it.
        if (meta == null)
            return clone;
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
        clone.setItemMeta(meta);
        return clone;
    }

    private static String read(final ItemStack item, final NamespacedKey key)
    {
        // Returns null for a null item, an item without meta, or a missing key.
        if (item == null || !item.hasItemMeta())
            return null;
        final ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return null;
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private static boolean isLayoutItem(final ItemStack item)
    {
        // False until the first menu has created the keys, and for any item that has neither tag.
        return (keyElement != null && (read(item, keyElement) != null || read(item, keyDeco) != null));
    }
}
