/*
 * Builds a five-row dashboard for editing one reward set in place. The header toggles the set on
 * and off. Preview tiles summarise its items, currencies, commands, messages, broadcast lines and
 * screen display, and each opens a sub-editor. Milestones get extra buttons for repeat, amount,
 * name, icon and deletion. Every change is written to the set object and then
 * `plugin.rewards().save()` is called. Button clicks redraw with `refresh()`, while chat-input
 * answers reopen with `open()`. Sub-menus get this menu as their parent, and the line editors get
 * `save` as their change callback so their edits persist too.
 */
package dev.ixdaren.flarereferrals.gui;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.reward.Display;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.util.Heads;
import dev.ixdaren.flarereferrals.util.ItemBuilder;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Dashboard for editing one RewardSet (milestone or referral reward).
 */
public final class RewardSetMenu extends Menu {

    /**
     * Caps how many entries of a list are summarised in lore. With 7 items, 4 lines are shown,
     * followed by a "more" line with amount 3.
     */
    private static final int PREVIEW = 4;

    /**
     * Edited directly by every button here and by the sub-menus it is handed to.
     */
    private final RewardSet set;
    /**
     * Target of the back button. It may be null, and the delete path then builds a fresh milestone
     * list instead.
     */
    private final Menu parent;

    public RewardSetMenu(FlareReferrals plugin, Player viewer, RewardSet set, Menu parent) {
        super(plugin, viewer);
        this.set = set;
        this.parent = parent;
    }

    /** Name shown for a reward set: the milestone name, the inviter/invited label, or the id. */
    public static String displayName(FlareReferrals plugin, RewardSet set) {
        // The milestone check comes first, so a milestone always shows its own name. The inviter
        // and invited sets are matched by identity (`==`) against the plugin's instances, and any
        // other set falls back to its id.
        if (set instanceof Milestone m) return m.name();
        if (set == plugin.rewards().inviter()) return plugin.lang().raw("gui.names.inviter");
        if (set == plugin.rewards().invited()) return plugin.lang().raw("gui.names.invited");
        return set.id();
    }

    @Override
    protected Component title() {
        return lang().title("gui.rewardset.title", viewer, "%name%", displayName(plugin, set));
    }

    @Override
    protected int rows() {
        return 5;
    }

    /**
     * Persists the whole reward store, not only this set.
     */
    private void save() {
        plugin.rewards().save();
    }

    // ---- preview lore (short summary of the contents) ------------------

    private List<Component> itemsPreview() {
        List<Component> out = new ArrayList<>();
        // The post-increment check breaks on the fifth entry, so at most PREVIEW lines are added
        // before the summary line.
        int n = 0;
        for (var item : set.items()) {
            if (n++ >= PREVIEW) break;
            Component line = Text.item(Text.replace(lang().raw("gui.rewardset.preview-line"), "%text%",
                    item.getAmount() + "x "), viewer);
            // An item's own display name is legacy-formatted text. Without one, the material name
            // is used, so DIAMOND_SWORD reads "diamond sword".
            var meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasDisplayName()) {
                line = line.append(Text.fromLegacy(meta.getDisplayName()));
            } else {
                line = line.append(Text.item("&f" + item.getType().name().toLowerCase().replace('_', ' '), viewer));
            }
            out.add(line);
        }
        // Adds the empty marker for zero items, or the hidden count when there are more than
        // PREVIEW.
        more(out, set.items().size());
        return out;
    }

    /**
     * Unlike the other previews, every currency entry is listed with no PREVIEW cap, and the empty
     * marker is added here directly.
     */
    private List<Component> currenciesPreview() {
        List<Component> out = new ArrayList<>();
        for (var entry : set.currencies().entrySet()) {
            out.add(Text.item(Text.replace(lang().raw("gui.rewardset.preview-line"), "%text%",
                    plugin.currencies().display(entry.getKey(), entry.getValue())), viewer));
        }
        if (out.isEmpty()) out.add(Text.item(lang().raw("gui.rewardset.preview-empty"), viewer));
        return out;
    }

    private List<Component> linesPreview(List<String> list, boolean prefixSlash) {
        List<Component> out = new ArrayList<>();
        int n = 0;
        for (String line : list) {
            if (n++ >= PREVIEW) break;
            // Commands get a "/" for display only. Text longer than 40 characters is cut to 40
            // plus "...", and `Text.raw` then wraps at width 60, possibly into several lore lines.
            String show = (prefixSlash ? "/" : "") + (line.length() > 40 ? line.substring(0, 40) + "..." : line);
            out.addAll(Text.raw(show, 60));
        }
        more(out, list.size());
        return out;
    }

    /**
     * A total of 0 adds the empty marker. A total above PREVIEW adds the hidden count, so 6 lines
     * give "%amount%" = 2. A total from 1 to PREVIEW adds nothing.
     */
    private void more(List<Component> out, int total) {
        if (total == 0) {
            out.add(Text.item(lang().raw("gui.rewardset.preview-empty"), viewer));
        } else if (total > PREVIEW) {
            out.add(Text.item(Text.replace(lang().raw("gui.rewardset.preview-more"),
                    "%amount%", String.valueOf(total - PREVIEW)), viewer));
        }
    }

    /**
     * Lore order is the key's own lore (filled with `vars`), then the preview lines, then the
     * shared click-to-edit footer. The name comes from "<key>.name" with the same vars.
     */
    private ItemStack withPreview(ItemStack base, String key, List<Component> preview, String... vars) {
        List<Component> lore = new ArrayList<>(lang().lore(key + ".lore", viewer, vars));
        lore.addAll(preview);
        lore.addAll(lang().lore("gui.rewardset.click-to-edit", viewer));
        return new ItemBuilder(base).name(lang().item(key + ".name", viewer, vars)).lore(lore).hideFlags().build();
    }

    // ---- build ---------------------------------------------------------

    @Override
    protected void build() {
        // Picks the header icon: the milestone's own icon, a player head for the inviter set, and
        // an emerald otherwise.
        boolean milestone = set instanceof Milestone;
        // header
        ItemStack headBase = milestone ? ((Milestone) set).icon()
                : new ItemStack(set == plugin.rewards().inviter() ? Material.PLAYER_HEAD : Material.EMERALD);
        set(4, new ItemBuilder(headBase)
                        .name(Text.item(displayName(plugin, set), viewer))
                        .lore(lang().lore("gui.rewardset.header.lore", viewer,
                                "%status%", status(set.enabled()),
                                "%type%", lang().raw(milestone ? "gui.rewardset.header.type-milestone"
                                        : set == plugin.rewards().inviter() ? "gui.rewardset.header.type-inviter"
                                        : "gui.rewardset.header.type-invited")))
                        .glow(set.enabled()).hideFlags().build(),
                e -> {
                    // Only switching a set on notifies the referral manager. Switching it off just
                    // saves, and `refresh` redraws the glow and status text.
                    set.enabled(!set.enabled());
                    save();
                    if (set.enabled()) plugin.referrals().rewardTurnedOn(set);
                    refresh();
                });

        // reward contents (with preview)
        set(20, withPreview(new ItemStack(Material.CHEST), "gui.rewardset.items", itemsPreview(),
                        "%amount%", String.valueOf(set.items().size())),
                e -> new ItemsMenu(plugin, viewer, set, this).openLater());
        set(21, withPreview(new ItemStack(Material.GOLD_INGOT), "gui.rewardset.currencies", currenciesPreview()),
                e -> new CurrencyMenu(plugin, viewer, set, this).openLater());
        set(22, withPreview(new ItemStack(Material.COMMAND_BLOCK), "gui.rewardset.commands",
                        linesPreview(set.commands(), true), "%amount%", String.valueOf(set.commands().size())),
                e -> new StringListMenu(plugin, viewer, set.commands(), "commands", this::save, this).openLater());
        set(23, withPreview(new ItemStack(Material.PAPER), "gui.rewardset.messages",
                        linesPreview(set.messages(), false), "%amount%", String.valueOf(set.messages().size())),
                e -> new StringListMenu(plugin, viewer, set.messages(), "messages", this::save, this).openLater());
        set(24, withPreview(new ItemStack(Material.BELL), "gui.rewardset.broadcast",
                        linesPreview(set.broadcast(), false), "%amount%", String.valueOf(set.broadcast().size())),
                e -> new StringListMenu(plugin, viewer, set.broadcast(), "broadcast", this::save, this).openLater());

        // milestone-only options
        if (set instanceof Milestone m) {
            set(10, button(m.repeat() ? Material.CLOCK : Material.FIREWORK_STAR, "gui.rewardset.repeat",
                            "%status%", status(m.repeat()), "%amount%", String.valueOf(m.amount())),
                    e -> {
                        // The repeat icon reflects the current state (clock when repeating,
                        // firework star otherwise), so the redraw changes it.
                        m.repeat(!m.repeat());
                        save();
                        refresh();
                    });
            set(11, button(Material.OAK_SIGN, "gui.rewardset.amount", "%amount%", String.valueOf(m.amount())),
                    e -> plugin.chatInput().ask(viewer, "input.milestone-amount", String.valueOf(m.amount()),
                            value -> {
                                try {
                                    // The input is trimmed before parsing. A false result from
                                    // `changeAmount` is reported with the milestone-exists
                                    // message, and non-numeric text with the not-a-number message.
                                    // The menu reopens in every case.
                                    int amount = Integer.parseInt(value.trim());
                                    if (!plugin.rewards().changeAmount(m, amount)) {
                                        lang().send(viewer, "admin.milestone-exists", "%amount%", value);
                                    }
                                } catch (NumberFormatException ex) {
                                    lang().send(viewer, "input.not-a-number", "%input%", value);
                                }
                                open();
                            }, this::open));
            set(15, button(Material.NAME_TAG, "gui.rewardset.rename", "%name%", m.name()),
                    e -> plugin.chatInput().ask(viewer, "input.milestone-name", m.name(), value -> {
                        // The chat text is stored as the name unchanged, then saved.
                        m.name(value);
                        save();
                        open();
                    }, this::open));
            set(16, button(m.icon(), "gui.rewardset.icon"), e -> {
                // Right-click asks for head input and `Heads.create` answers through a callback. A
                // null head is reported as invalid; otherwise it becomes the icon. The early
                // return keeps this path from also taking the held item.
                if (e.isRightClick()) {
                    plugin.chatInput().ask(viewer, "input.head", value ->
                            Heads.create(plugin, value, head -> {
                                if (head == null) lang().send(viewer, "admin.head-invalid", "%input%", value);
                                else {
                                    m.icon(head);
                                    save();
                                }
                                open();
                            }), this::open);
                    return;
                }
                // Any other click copies the item in the viewer's main hand as the icon. An empty
                // hand is rejected with a message.
                ItemStack hand = viewer.getInventory().getItemInMainHand();
                if (hand.getType().isAir()) {
                    lang().send(viewer, "admin.hold-item");
                    return;
                }
                m.icon(hand);
                save();
                refresh();
            });
            set(44, button(Material.BARRIER, "gui.rewardset.delete", "%amount%", String.valueOf(m.amount())),
                    e -> new ConfirmMenu(plugin, viewer, MilestoneListMenu.deleteQuestion(plugin, m.amount()),
                            () -> {
                                // Runs only after confirmation. It deletes the milestone by its
                                // amount, reports it, and returns to the parent, or to a new
                                // milestone list when there is no parent.
                                plugin.rewards().delete(m.amount());
                                lang().send(viewer, "admin.milestone-deleted", "%amount%", String.valueOf(m.amount()));
                                (parent != null ? parent : new MilestoneListMenu(plugin, viewer, null)).openLater();
                            }, this).openLater());
        }

        // screen display (title/actionbar/bossbar)
        Display d = set.display();
        // One status line each for the title, actionbar and bossbar parts of the display.
        List<Component> displayPreview = new ArrayList<>();
        displayPreview.add(Text.item(Text.replace(lang().raw("gui.rewardset.preview-line"),
                "%text%", lang().raw("gui.rewardset.screen.title-label") + " " + status(d.hasTitle())), viewer));
        displayPreview.add(Text.item(Text.replace(lang().raw("gui.rewardset.preview-line"),
                "%text%", lang().raw("gui.rewardset.screen.actionbar-label") + " " + status(d.hasActionbar())), viewer));
        displayPreview.add(Text.item(Text.replace(lang().raw("gui.rewardset.preview-line"),
                "%text%", lang().raw("gui.rewardset.screen.bossbar-label") + " " + status(d.hasBossbar())), viewer));
        set(31, withPreview(new ItemStack(Material.ENDER_EYE), "gui.rewardset.screen", displayPreview),
                e -> new DisplayMenu(plugin, viewer, set, this).openLater());

        // delivery
        String delivery = set.delivery();
        // `inMenu(set)` gives the effective mode. When the stored value is "default", it is
        // wrapped in the default template so the admin sees which mode that resolves to.
        String deliveryMode = plugin.referrals().inMenu(set)
                ? lang().raw("gui.rewardset.delivery.menu") : lang().raw("gui.rewardset.delivery.auto");
        set(30, button(Material.CHEST_MINECART, "gui.rewardset.delivery", "%mode%",
                        delivery.equals("default")
                                ? Text.replace(
                                lang().raw("gui.rewardset.delivery.default"), "%mode%", deliveryMode)
                                : deliveryMode),
                e -> {
                    // Cycles default → menu → auto → default. Any stored value other than
                    // "default" or "menu" also goes to "default".
                    set.delivery(delivery.equals("default") ? "menu"
                            : delivery.equals("menu") ? "auto" : "default");
                    save();
                    refresh();
                });

        // network: which servers this set is active on
        if (plugin.data().network()) {
            set(32, button(Material.COMPASS, "gui.rewardset.servers",
                            "%servers%", String.join(", ", set.servers())),
                    e -> plugin.chatInput().ask(viewer, "input.servers", String.join(", ", set.servers()),
                            value -> {
                                // Splits on runs of commas and whitespace, so "lobby, survival
                                // skyblock" becomes [lobby, survival, skyblock].
                                set.servers(Arrays.asList(value.split("[,\\s]+")));
                                save();
                                open();
                            }, this::open));
        }

        set(36, button(Material.ENDER_EYE, "gui.rewardset.preview"),
                e -> new PreviewMenu(plugin, viewer, set, this).openLater());

        backButton(40, parent);
        fillBorder();
    }
}
