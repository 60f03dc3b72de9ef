/*
 * Handles the plugin's main referral command and its tab completion. onCommand lowercases the
 * first argument and runs it through a chain of sub-command branches. Each branch checks the
 * sender type and access (Perms.has or plugin.canOpen), then opens a menu, prints chat output, or
 * hands off to the plugin's referrals, data, events or update services. A first word that matches
 * no sub-command falls through to a referral of that name. Admin changes to stored data go through
 * plugin.data().run, whose callback reports either the result or a database error. onTabComplete
 * applies the same access checks to decide which suggestions to offer.
 */
package dev.ixdaren.flarereferrals.command;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.config.Lang;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.data.RewardEntry;
import dev.ixdaren.flarereferrals.gui.CollectMenu;
import dev.ixdaren.flarereferrals.gui.InvitedMenu;
import dev.ixdaren.flarereferrals.gui.MilestoneListMenu;
import dev.ixdaren.flarereferrals.gui.PlayerMenu;
import dev.ixdaren.flarereferrals.gui.PreviewMenu;
import dev.ixdaren.flarereferrals.gui.ReferralRewardsMenu;
import dev.ixdaren.flarereferrals.gui.RewardSetMenu;
import dev.ixdaren.flarereferrals.gui.SettingsMenu;
import dev.ixdaren.flarereferrals.hook.LuckPermsHook;
import dev.ixdaren.flarereferrals.layout.ChestBuilder;
import dev.ixdaren.flarereferrals.layout.LayoutListMenu;
import dev.ixdaren.flarereferrals.layout.LayoutMenu;
import dev.ixdaren.flarereferrals.layout.LayoutMenus;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.Component;
import dev.ixdaren.flarereferrals.libs.kyori.adventure.text.event.ClickEvent;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.update.UpdateChecker;
import dev.ixdaren.flarereferrals.util.Compat;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.ReferralLog;
import dev.ixdaren.flarereferrals.util.SafeYaml;
import dev.ixdaren.flarereferrals.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Executor and tab completer for the referral command. Its only field is the plugin reference, so
 * all state lives in the plugin's services.
 */
@SuppressWarnings("ALL")
public final class ReferralCommand implements TabExecutor {

    /**
     * Every reserved first word, aliases included. onCommand uses it to decide when a lone word
     * might be a player name instead, and isSub exposes the same set to other code.
     */
    private static final Set<String> SUBS = new HashSet<>(Arrays.asList("info", "menu", "rewards", "top", "milestone",
            "milestones", "claim", "settings", "reload", "admin", "help", "cancel", "layout", "layouts", "migrate", "collect",
            "version", "ver", "about", "by", "invited", "event", "events"));

    private final FlareReferrals plugin;

    public ReferralCommand(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    /**
     * Read from the plugin on every call rather than kept in a field, so whichever Lang the plugin
     * currently holds is the one used.
     */
    private Lang lang() {
        return plugin.lang();
    }

    /**
     * Always returns true, including for permission failures routed through unknown and noPerm, so
     * Bukkit never prints the command's own usage text.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // With no arguments, a player sees their own info card if the info view is open to them;
        // the console gets the help listing instead.
        if (args.length == 0) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if (!plugin.canOpen(p, "info")) {
                    // A player without access to the info view gets the same unknown-command
                    // message as for every other view they can't open.
                    return unknown(sender, label);
                }

                sendInfo(p, p.getUniqueId(), p.getName());
            } else {
                help(sender, label);
            }

            return true;
        }

        // Lowercased with Locale.ROOT so matching against SUBS doesn't depend on the server's
        // default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // A lone sub-command word the sender can't use is treated as a player name to refer
        if (SUBS.contains(sub)) {
            // Example: a player without admin who types just "admin" gets a referral of a known
            // player called Admin instead of a permission message. This needs the sender to be a
            // player with "use", and namedPlayer must recognise the name. args[0] is passed in its
            // original case.
            if (args.length == 1 && sender instanceof Player && !canUse(sender, sub) && Perms.has(sender, "use") && namedPlayer(args[0])) {
                plugin.referrals().refer((Player) sender, args[0]);
                return true;
            }
        }

        // The explicit referral form takes the name from the second word, so it also works for
        // names equal to a sub-command word the sender is allowed to use.
        if ("by".equals(sub)) {
            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            if (!Perms.has(sender, "use")) {
                return noPerm(sender);
            }

            if (args.length < 2) {
                lang().send(sender, "usage.by", "%label%", label);
                return true;
            }

            plugin.referrals().refer((Player) sender, args[1]);
            return true;
        }

        // invited performs its own sender-type and permission checks, because the named and
        // own-list forms have different rules.
        if ("invited".equals(sub)) {
            invited(sender, label, args);
            return true;
        }

        // Both event words go to the events service, which parses the remaining words and checks
        // permissions itself.
        if ("event".equals(sub) || "events".equals(sub)) {
            plugin.events().command(sender, label, args);
            return true;
        }

        if ("help".equals(sub)) {
            help(sender, label);
            return true;
        }

        // Cancels a pending chat-input prompt. A console sender gets no reply at all, because only
        // players are checked.
        if ("cancel".equals(sub)) {
            if (sender instanceof Player && !plugin.chatInput().cancel((Player) sender)) {
                lang().send(sender, "input.nothing-to-cancel");
            }

            return true;
        }

        // With a name, the sender needs info.others and can be the console; without a name, only a
        // player can view their own card.
        if ("info".equals(sub)) {
            if (args.length >= 2) {
                if (!Perms.has(sender, "info.others")) {
                    return noPerm(sender);
                }

                // findData can create a stored record for a player who has joined before but has
                // no referral data yet.
                PlayerData data = findData(args[1]);
                if (data == null) {
                    lang().send(sender, "admin.player-not-found", "%player%", Text.safe(args[1]));
                } else {
                    sendInfo(sender, data.uuid(), data.name());
                }
            } else {
                if (sender instanceof Player) {
                    Player p = (Player) sender;
                    if (!plugin.canOpen(p, "info")) {
                        return unknown(sender, label);
                    }

                    sendInfo(p, p.getUniqueId(), p.getName());
                } else {
                    lang().send(sender, "general.players-only");
                }
            }

            return true;
        }

        if ("claim".equals(sub)) {
            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            Player p = (Player) sender;

            // With a number, one milestone is claimed. Text that doesn't parse becomes -1 and is
            // still passed to claim, and any false result gives the same nothing-to-claim message.
            if (args.length >= 2) {
                int amount;

                try {
                    amount = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    amount = -1;
                }

                if (!plugin.referrals().claim(p, amount, null)) {
                    lang().send(p, "milestone.nothing");
                }
            } else if (plugin.referrals().claimAll(p) == 0) {
                lang().send(p, "milestone.nothing");
            }

            return true;
        }

        if ("collect".equals(sub)) {
            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            Player p = (Player) sender;

            if (!plugin.canOpen(p, "collect")) {
                return unknown(sender, label);
            }

            // The collect menu gets a PlayerMenu parent only when the player may also open the
            // main menu; otherwise it gets null.
            new CollectMenu(plugin, p, plugin.canOpen(p, "menu") ? new PlayerMenu(plugin, p) : null).open();
            return true;
        }

        if ("rewards".equals(sub)) {
            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            Player p = (Player) sender;

            if (!plugin.canOpen(p, "rewards")) {
                return unknown(sender, label);
            }

            // The rewards menu always opens with a null parent.
            new ReferralRewardsMenu(plugin, p, null).open();
            return true;
        }

        if ("menu".equals(sub)) {
            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            Player p = (Player) sender;

            if (!plugin.canOpen(p, "menu")) {
                return unknown(sender, label);
            }

            new PlayerMenu(plugin, p).open();
            return true;
        }

        if ("top".equals(sub)) {
            // Unlike most views, top is checked against the plain CommandSender, so the console
            // can list it as well.
            if (!plugin.canOpen(sender, "top")) {
                return unknown(sender, label);
            }

            sendTop(sender);
            return true;
        }

        if ("milestone".equals(sub) || "milestones".equals(sub)) {
            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            Player p = (Player) sender;
            // Access needs admin, preview or menu. The branches below pick the richest view the
            // sender has.
            if (!(Perms.has(p, "admin") || plugin.canOpen(p, "preview") || plugin.canOpen(p, "menu"))) {
                return unknown(sender, label);
            }

            // With no amount, admins get the milestone list inside settings and menu users get the
            // player menu. A player with only preview access falls through to unknown.
            if (args.length < 2) {
                if (Perms.has(p, "admin")) {
                    new MilestoneListMenu(plugin, p, new SettingsMenu(plugin, p)).open();
                } else if (plugin.canOpen(p, "menu")) {
                    new PlayerMenu(plugin, p).open();
                } else {
                    return unknown(sender, label);
                }

                return true;
            }

            int amount;

            // A non-number prints not-a-number followed by usage; a number with no configured
            // milestone prints milestone-unknown.
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                lang().send(sender, "input.not-a-number", "%input%", Text.safe(args[1]));
                lang().send(sender, "usage.milestone", "%label%", label);
                return true;
            }

            Milestone milestone = plugin.rewards().milestone(amount);
            if (milestone == null) {
                lang().send(sender, "admin.milestone-unknown", "%amount%", Text.safe(args[1]));
                return true;
            }

            // An admin always gets the reward-set editor, with milestone list then settings as its
            // parent chain, even when preview is also allowed.
            if (Perms.has(p, "admin")) {
                new RewardSetMenu(plugin, p, milestone, new MilestoneListMenu(plugin, p, new SettingsMenu(plugin, p))).open();
            } else if (plugin.canOpen(p, "preview")) {
                new PreviewMenu(plugin, p, milestone, plugin.canOpen(p, "menu") ? new PlayerMenu(plugin, p) : null).open();
            } else {
                return unknown(sender, label);
            }

            return true;
        }

        if ("settings".equals(sub)) {
            // Permission is checked before sender type: a console without admin gets
            // no-permission, while a console with admin gets players-only.
            if (!Perms.has(sender, "admin")) {
                return noPerm(sender);
            }

            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            new SettingsMenu(plugin, (Player) sender).open();
            return true;
        }

        if ("reload".equals(sub)) {
            if (!Perms.has(sender, "admin")) {
                return noPerm(sender);
            }

            // A true result means some change needs a restart. That notice is sent last, after the
            // reloaded message and any file errors.
            boolean network = plugin.reloadAll();

            lang().send(sender, "admin.reloaded");

            // Each problem array holds the file, line, column and problem text in that order,
            // matching the placeholders filled here.
            for (String[] problem : SafeYaml.problems()) {
                lang().send(sender, "admin.file-error", "%file%", problem[0], "%line%", problem[1], "%column%", problem[2], "%problem%", problem[3]);
            }

            if (network) {
                lang().send(sender, "admin.restart-needed");
            }

            return true;
        }

        if ("admin".equals(sub)) {
            admin(sender, label, args);
            return true;
        }

        if ("about".equals(sub) || "version".equals(sub) || "ver".equals(sub)) {
            about(sender, label, args);
            return true;
        }

        if ("migrate".equals(sub)) {
            if (!Perms.has(sender, "admin")) {
                return noPerm(sender);
            }

            new MigrateCommand(plugin).run(sender, label, args);
            return true;
        }

        if ("layout".equals(sub) || "layouts".equals(sub)) {
            if (!Perms.has(sender, "admin")) {
                return noPerm(sender);
            }

            if (!(sender instanceof Player)) {
                lang().send(sender, "general.players-only");
                return true;
            }

            Player p = (Player) sender;

            // A second word from ChestBuilder.WORDS passes the whole argument array to
            // ChestBuilder. Any other second word is treated as a layout id and opened in edit
            // mode, and no second word opens the layout list under settings.
            if (args.length >= 2 && ChestBuilder.WORDS.contains(args[1].toLowerCase(Locale.ROOT))) {
                new ChestBuilder(plugin, label).run(p, args);
            } else if (args.length >= 2) {
                LayoutMenu menu = LayoutMenus.create(plugin, args[1].toLowerCase(Locale.ROOT), p, null);
                if (menu == null) {
                    lang().send(sender, "admin.layout-unknown", "%menu%", Text.safe(args[1]));
                } else {
                    menu.editMode().open();
                }
            } else {
                new LayoutListMenu(plugin, p, new SettingsMenu(plugin, p)).open();
            }

            return true;
        }

        // Fallback for any first word not matched above: it is treated as a player name to refer,
        // which only a player with "use" can do.
        if (!(sender instanceof Player)) {
            lang().send(sender, "general.players-only");
            return true;
        }

        Player p = (Player) sender;

        if (!Perms.has(p, "use")) {
            return noPerm(sender);
        }

        plugin.referrals().refer(p, args[0]);
        return true;
    }

    /**
     * Mirrors each branch's access check, for the name-fallback test in onCommand. "by", "help",
     * "cancel" and "claim" always count as usable, so they are never taken as names. Every word
     * not listed (settings, reload, admin, migrate, layout, layouts) requires admin.
     */
    private boolean canUse(CommandSender sender, String sub) {
        boolean admin = Perms.has(sender, "admin");

        switch (sub) {
            case "by": case "help": case "cancel": case "claim": return true;
            case "info": return plugin.canOpen(sender, "info");
            case "menu": return plugin.canOpen(sender, "menu");
            case "rewards": return plugin.canOpen(sender, "rewards");
            case "top": return plugin.canOpen(sender, "top");
            case "collect": return plugin.canOpen(sender, "collect");
            case "invited": return plugin.canOpen(sender, "invited");
            case "milestone": case "milestones": return admin || plugin.canOpen(sender, "preview") || plugin.canOpen(sender, "menu");
            case "about": case "version": case "ver": return canVersion(sender);
            case "event": case "events": return plugin.events().visibleTo(sender);

            default: return admin;
        }
    }

    /**
     * A name counts if stored referral data has it, or if the server knows a player by that exact
     * name who is online or has played before. Compat.knownPlayer is consulted only when no online
     * player matches exactly.
     */
    private boolean namedPlayer(String name) {
        if (plugin.data().byName(name) != null) {
            return true;
        }

        OfflinePlayer p = Bukkit.getPlayerExact(name);
        if (p == null) {
            p = Compat.knownPlayer(name);
        }

        return p != null && (p.isOnline() || p.hasPlayedBefore());
    }

    /**
     * named is true when a second word exists and isn't "chat"; chat is true when the last word is
     * "chat". So "invited X chat" prints X's list in chat, and "invited chat" prints the sender's
     * own list in chat.
     */
    private void invited(CommandSender sender, String label, String[] args) {
        boolean named = args.length >= 2 && !args[1].equalsIgnoreCase("chat");
        boolean chat = args.length >= 2 && args[args.length - 1].equalsIgnoreCase("chat");

        if (named) {
            if (!Perms.has(sender, "info.others")) {
                noPerm(sender);
                return;
            }

            PlayerData data = findData(args[1]);
            if (data == null) {
                lang().send(sender, "admin.player-not-found", "%player%", Text.safe(args[1]));
                return;
            }

            // When viewing another player, a player sender gets the menu with a null parent if the
            // invited layout is enabled and chat wasn't requested. The console always gets chat
            // output.
            if (sender instanceof Player && !chat && plugin.layouts().get("invited").enabled()) {
                new InvitedMenu(plugin, (Player) sender, data.uuid(), null).open();
            } else {
                sendInvited(sender, data.uuid(), data.name());
            }

            return;
        }

        if (!(sender instanceof Player)) {
            lang().send(sender, "general.players-only");
            return;
        }

        Player p = (Player) sender;

        // The own-list view requires the invited view; the named view above requires only
        // info.others.
        if (!plugin.canOpen(p, "invited")) {
            unknown(sender, label);
            return;
        }

        if (!chat && plugin.layouts().get("invited").enabled()) {
            new InvitedMenu(plugin, p, p.getUniqueId(), plugin.canOpen(p, "menu") ? new PlayerMenu(plugin, p) : null).open();
        } else {
            sendInvited(p, p.getUniqueId(), p.getName());
        }
    }

    /**
     * Prints a header with totals, one line per invitee up to a configured cap, and a count of the
     * rest. verified counts entries that are not pending, and pending is size minus verified; for
     * example, 5 invitees with 2 pending gives verified 3 and pending 2.
     */
    private void sendInvited(CommandSender sender, UUID uuid, String name) {
        List<PlayerData> list = plugin.data().invitedBy(uuid);

        SimpleDateFormat fmt = InvitedMenu.dateFormat(lang().raw("invited.date-format"));

        int verified = 0;
        for (PlayerData p : list) {
            if (!p.pendingInvite()) {
                verified++;
            }
        }

        lang().send(sender, "invited.header",
                "%player%", name,
                "%amount%", String.valueOf(list.size()),
                "%verified%", String.valueOf(verified),
                "%pending%", String.valueOf(list.size() - verified));

        // The header is still sent before the empty notice, so an empty list shows both.
        if (list.isEmpty()) {
            lang().send(sender, "invited.empty", "%player%", name);
        }

        int cap = Math.max(1, plugin.getConfig().getInt("invited.chat-lines", 20));

        for (int i = 0; i < list.size() && i < cap; i++) {
            PlayerData p = list.get(i);
            // A referredAt of zero or less is shown as "-" instead of being formatted as a date
            // near the epoch.
            lang().send(sender, "invited.line",
                    "%number%", String.valueOf(i + 1),
                    "%player%", p.name(),
                    "%date%", p.referredAt() > 0 ? fmt.format(new Date(p.referredAt())) : "-",
                    "%status%", lang().raw(p.pendingInvite() ? "invited.status.pending" : "invited.status.verified"));
        }

        if (list.size() > cap) {
            lang().send(sender, "invited.more", "%amount%", String.valueOf(list.size() - cap));
        }
    }

    /**
     * Returns true so onCommand can return its result directly.
     */
    private boolean unknown(CommandSender sender, String label) {
        lang().send(sender, "general.unknown-command", "%label%", label);
        return true;
    }

    /**
     * Returns true for the same reason as unknown, so callers can return it in one step.
     */
    private boolean noPerm(CommandSender sender) {
        lang().send(sender, "general.no-permission");
        return true;
    }

    /**
     * Each help line appears only if the sender passes the same check that guards that
     * sub-command. The refer line also needs a player sender, and the event line also needs an
     * event to be active.
     */
    private void help(CommandSender sender, String label) {
        lang().send(sender, "help.header", "%label%", label, "%version%", plugin.getDescription().getVersion());

        if (sender instanceof Player && Perms.has(sender, "use")) {
            lang().send(sender, "help.lines.refer", "%label%", label);
        }

        if (plugin.canOpen(sender, "info")) lang().send(sender, "help.lines.info", "%label%", label);
        if (plugin.canOpen(sender, "menu")) lang().send(sender, "help.lines.menu", "%label%", label);
        if (plugin.canOpen(sender, "collect")) lang().send(sender, "help.lines.collect", "%label%", label);
        if (plugin.canOpen(sender, "rewards")) lang().send(sender, "help.lines.rewards", "%label%", label);
        if (plugin.canOpen(sender, "top")) lang().send(sender, "help.lines.top", "%label%", label);
        if (plugin.canOpen(sender, "invited")) lang().send(sender, "help.lines.invited", "%label%", label);
        if (plugin.events().visibleTo(sender) && plugin.events().active()) lang().send(sender, "help.lines.event", "%label%", label);
        if (plugin.canOpen(sender, "preview")) lang().send(sender, "help.lines.milestone", "%label%", label);
        if (Perms.has(sender, "admin")) lang().send(sender, "help.admin", "%label%", label);

        if (canVersion(sender)) {
            lang().send(sender, "help.lines.version", "%label%", label);
        }

        lang().send(sender, "help.footer", "%label%", label);
    }

    /**
     * Version information is allowed by either command.version or admin. The same check gates the
     * about command, its help line and its tab suggestion.
     */
    private static boolean canVersion(CommandSender sender) {
        return Perms.has(sender, "command.version") || Perms.has(sender, "admin");
    }

    private void about(CommandSender sender, String label, String[] args) {
        if (!canVersion(sender)) {
            noPerm(sender);
            return;
        }

        // Any second word starting with "perm", such as "perms" or "permissions", lists
        // permissions instead of version details.
        if (args.length > 1 && args[1].toLowerCase(Locale.ROOT).startsWith("perm")) {
            permissions(sender);
            return;
        }

        UpdateChecker checker = plugin.updates();
        // A missing or disabled checker shows the check-off status at once, without calling check.
        if (checker == null || !checker.enabled()) {
            aboutLines(sender, label, "about.check-off");
            return;
        }

        // Set when the check finishes synchronously, so the "checking" notice is skipped
        boolean[] answered = {false};

        // The callback sends nothing for a player who has left by the time it runs. UPDATE maps to
        // outdated, LATEST to latest, and any other result to failed. A one-element array is used
        // because the lambda can only capture effectively final locals.
        checker.check(() -> {
            answered[0] = true;

            if (sender instanceof Player && !((Player) sender).isOnline()) {
                return;
            }

            UpdateChecker.Result r = checker.result();

            aboutLines(sender, label, r == UpdateChecker.Result.UPDATE ? "about.outdated" : r == UpdateChecker.Result.LATEST ? "about.latest" : "about.failed");
        });

        if (!answered[0]) {
            lang().send(sender, "about.checking");
        }
    }

    private void aboutLines(CommandSender sender, String label, String status) {
        UpdateChecker checker = plugin.updates();

        // Without a checker, the plugin's declared version and a fixed download address are used.
        // latest shows "?" both without a checker and while the checker has no latest value.
        String current = checker == null ? plugin.getDescription().getVersion() : checker.current();
        String latest = checker == null || checker.latest() == null ? "?" : checker.latest();
        String url = checker == null ? "https://downloads.example/flarereferrals/releases" : checker.downloadUrl();

        // The same substitutions go to the header and status lines, so either can use label,
        // version, latest or url.
        String[] subs = {"%label%", label, "%version%", current, "%latest%", latest, "%url%", url};

        lang().send(sender, "about.header", subs);
        lang().send(sender, status, subs);

        String mc = Bukkit.getBukkitVersion();
        // Keeps only the leading digits.digits with an optional .digits from the Bukkit version,
        // dropping any suffix after it; if nothing matches, the full string is shown.
        Matcher m = Pattern.compile("^(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(mc);
        if (m.find()) {
            mc = m.group(1);
        }

        // Empty unless storage reports network mode; in that case the network text is shown with
        // the server name filled in.
        String network = plugin.data().network()
                ? Text.replace(lang().raw("about.network"), "%server-name%", plugin.data().server()) : "";

        String sep = lang().raw("about.separator");

        // Hooks are listed in the fixed order PlaceholderAPI, Vault, LuckPerms. The separator goes
        // only between entries, and each entry shows hooked or missing according to enabled.
        StringBuilder h = new StringBuilder();
        for (String name : new String[]{"PlaceholderAPI", "Vault", "LuckPerms"}) {
            if (h.length() > 0) {
                h.append(sep);
            }

            h.append(Text.replace(lang().raw(enabled(name) ? "about.hooked" : "about.missing"), "%hook%", name));
        }

        // The notifier is reported as on only when a checker exists and is enabled, the same test
        // about uses before checking.
        boolean notif = checker != null && checker.enabled();

        lang().send(sender, "about.info",
                "%label%", label, "%version%", current, "%minecraft%", mc, "%server%", Bukkit.getName(),
                "%java%", System.getProperty("java.version", "?"), "%storage%", plugin.data().type(),
                "%network%", network, "%notifier%", lang().raw(notif ? "about.notifier-on" : "about.notifier-off"),
                "%hooks%", h.toString());
    }

    /**
     * A plugin that is installed but disabled is reported the same as one that isn't installed.
     */
    private static boolean enabled(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        return p != null && p.isEnabled();
    }

    /**
     * Lists each permission declared in the plugin description with its default mapped to a lang
     * label. Any default other than TRUE, OP or NOT_OP, such as FALSE, shows as nobody.
     */
    private void permissions(CommandSender sender) {
        lang().send(sender, "about.permissions.header");

        for (Permission perm : plugin.getDescription().getPermissions()) {
            String def;
            switch (perm.getDefault()) {
                case TRUE: def = lang().raw("about.permissions.everyone"); break;
                case OP: def = lang().raw("about.permissions.op"); break;
                case NOT_OP: def = lang().raw("about.permissions.not-op"); break;
                default: def = lang().raw("about.permissions.nobody"); break;
            }

            // A null or empty description is shown as "-" so the line never has a blank gap.
            String desc = perm.getDescription() == null || perm.getDescription().isEmpty() ? "-" : perm.getDescription();

            lang().send(sender, "about.permissions.line", "%permission%", perm.getName(), "%description%", desc, "%default%", def);
        }
    }

    /**
     * Names failing Text.validName are rejected before any lookup. Stored data is preferred.
     * Otherwise, a server-known player who is online or has played before gets a record through
     * getOrCreate, so info and admin actions can target players who joined but never touched
     * referrals. Unknown names give null.
     */
    private PlayerData findData(String name) {
        if (!Text.validName(name)) {
            return null;
        }

        PlayerData data = plugin.data().byName(name);
        if (data != null) {
            return data;
        }

        OfflinePlayer p = Bukkit.getPlayerExact(name);
        if (p == null) {
            p = Compat.knownPlayer(name);
        }

        if (p == null || (!p.isOnline() && !p.hasPlayedBefore())) {
            return null;
        }

        return plugin.data().getOrCreate(p.getUniqueId(), p.getName());
    }

    /**
     * Missing data counts as 0 invites and referrer nobody, and a referrer whose data is missing
     * shows "?". For example, 3 invites with a next target of 5 gives remaining 2. With no next
     * milestone, next shows no-next and remaining shows 0.
     */
    private void sendInfo(CommandSender sender, UUID uuid, String name) {
        PlayerData data = plugin.data().get(uuid);
        int invites = data == null ? 0 : data.invites();

        String by = lang().raw("info.nobody");
        if (data != null && data.referredBy() != null) {
            PlayerData r = plugin.data().get(data.referredBy());
            by = r == null ? "?" : r.name();
        }

        Milestone next = plugin.referrals().nextMilestone(invites);
        String target = next == null ? lang().raw("info.no-next") : String.valueOf(plugin.referrals().nextTarget(next, invites));
        String left = next == null ? "0" : String.valueOf(plugin.referrals().nextTarget(next, invites) - invites);

        String[] subs = {"%player%", name, "%invites%", String.valueOf(invites), "%referrer%", by, "%next%", target, "%remaining%", left};

        Player viewer = sender instanceof Player ? (Player) sender : null;

        // A line whose trimmed text is exactly %milestones% or {milestones} is replaced by the
        // milestone block. Every other line gets the placeholders and is parsed for the viewer,
        // which is null for the console.
        for (String line : lang().lines("info.lines")) {
            if (line.trim().equals("%milestones%") || line.trim().equals("{milestones}")) {
                sendMilestoneLines(sender, viewer, data, invites);
                continue;
            }

            Platform.send(sender, Text.parse(Text.replace(line, subs), viewer));
        }
    }

    /**
     * Does nothing when milestones.enabled is false (the default is true). Admins also see
     * disabled milestones. Preview users get the preview header, and menu users get a header that
     * runs "/referrals menu" when clicked, using that fixed word rather than the label.
     */
    private void sendMilestoneLines(CommandSender sender, Player viewer, PlayerData data, int invites) {
        if (!plugin.getConfig().getBoolean("milestones.enabled", true)) {
            return;
        }

        boolean manage = Perms.has(sender, "admin");

        List<Milestone> list = new ArrayList<>();
        for (Milestone m : plugin.rewards().milestones()) {
            if (m.enabled() || manage) {
                list.add(m);
            }
        }

        boolean preview = plugin.canOpen(sender, "preview");
        boolean menu = plugin.canOpen(sender, "menu");

        for (String header : lang().lines(preview ? "info.milestones-header" : "info.milestones-header-plain")) {
            Component c = Text.parse(header, viewer);

            if (menu) {
                c = c.clickEvent(ClickEvent.runCommand("/referrals menu"))
                        .hoverEvent(Text.parse(lang().raw("info.milestones-header-hover"), viewer));
            }

            Platform.send(sender, c);
        }

        if (list.isEmpty()) {
            lang().send(sender, "info.no-milestones");
            return;
        }

        for (Milestone m : list) {
            String status;

            // Status checks run in this order. Disabled comes first. A repeatable milestone shows
            // ready when its amount is claimable, and repeat otherwise. A one-time milestone shows
            // ready if claimable, claimed if invites have reached its amount, and locked
            // otherwise. For example, with 7 invites, an unclaimable milestone of 5 shows claimed
            // and one of 10 shows locked.
            if (!m.enabled()) {
                status = lang().raw("info.status.disabled");
            } else if (m.repeat() && data != null && data.claimable().contains(m.amount())) {
                status = lang().raw("info.status.ready");
            } else if (m.repeat()) {
                status = lang().raw("info.status.repeat");
            } else if (data != null && data.claimable().contains(m.amount())) {
                status = lang().raw("info.status.ready");
            } else {
                status = invites >= m.amount() ? lang().raw("info.status.claimed") : lang().raw("info.status.locked");
            }

            // Against the target from nextTarget, %invites% is capped at the goal and %remaining%
            // is floored at 0. For example, 12 invites against a goal of 10 shows 10 and 0.
            int goal = plugin.referrals().nextTarget(m, invites);

            String hover = lang().raw(manage ? "info.hover-admin" : "info.hover");

            String text = Text.replace(Text.replace(lang().raw("info.milestone-line"), "%hover%", hover),
                    "%status%", status,
                    "%name%", m.name(),
                    "%amount%", String.valueOf(m.amount()),
                    "%target%", String.valueOf(goal),
                    "%invites%", String.valueOf(Math.min(invites, goal)),
                    "%remaining%", String.valueOf(Math.max(0, goal - invites)));

            // The claim click is offered only on the sender's own card. An admin viewing someone
            // else's info gets the preview link or plain text instead.
            boolean ready = (data != null && data.claimable().contains(m.amount())) && (sender instanceof Player) && ((Player) sender).getUniqueId().equals(data.uuid());

            if (ready) {
                Component c = Text.parse(text, viewer)
                        .clickEvent(ClickEvent.runCommand("/referrals claim " + m.amount()))
                        .hoverEvent(Text.parse(lang().raw("info.hover-claim"), viewer));
                Platform.send(sender, c);
            } else {
                // Without the claim case, preview users get a click that opens that milestone;
                // everyone else gets plain text.
                if (plugin.canOpen(sender, "preview")) {
                    Component c = Text.parse(text, viewer).clickEvent(ClickEvent.runCommand("/referrals milestone " + m.amount())).hoverEvent(Text.parse(hover, viewer));
                    Platform.send(sender, c);
                } else {
                    Platform.send(sender, Text.parse(text, viewer));
                }
            }
        }
    }

    /**
     * Takes the top 10 from storage and notes which of them are offline. The send task checks
     * again that a player sender is still online, because it may run after the LuckPerms load.
     * Each line is parsed with the listed player, not the sender, as the placeholder subject.
     */
    private void sendTop(CommandSender sender) {
        List<PlayerData> top = plugin.data().top(10);

        List<UUID> offline = new ArrayList<>();
        for (PlayerData d : top) {
            if (Bukkit.getPlayer(d.uuid()) == null) {
                offline.add(d.uuid());
            }
        }

        Runnable send = () -> {
            if (sender instanceof Player && !((Player) sender).isOnline()) {
                return;
            }

            lang().send(sender, "top.header");

            if (top.isEmpty()) {
                lang().send(sender, "top.empty");
            }

            List<String> lines = lang().lines("top.line");

            for (int i = 0; i < top.size(); i++) {
                PlayerData d = top.get(i);
                OfflinePlayer listed = Bukkit.getOfflinePlayer(d.uuid());

                for (String line : lines) {
                    Platform.send(sender, Text.parseAbout(Text.replace(line, "%position%", String.valueOf(i + 1), "%player%", d.name(), "%invites%", String.valueOf(d.invites())), listed));
                }
            }

            lang().send(sender, "top.footer");
        };

        // Placeholders in the lines may need offline players' LuckPerms data loaded first
        if (!String.join("", lang().lines("top.line")).contains("%") || !LuckPermsHook.load(plugin, offline, send)) {
            // Runs at once when no line contains '%', or when LuckPermsHook.load returns false.
            // When load returns true, send is not run here and is left to the hook.
            send.run();
        }
    }

    /**
     * The second words admin accepts; unknown words get the overview usage. Tab completion lists
     * the same words from its own copy.
     */
    private static final List<String> ADMIN_ACTIONS = J8.list("set", "add", "remove", "reset", "resetclaimed");

    /**
     * The lang key is usage.admin. followed by the action, for example usage.admin.overview or
     * usage.admin.add.
     */
    private void adminUsage(CommandSender sender, String label, String action) {
        lang().send(sender, "usage.admin." + action, "%label%", label);
    }

    /**
     * Checks run in a fixed order: permission, action word, player name, then the work for that
     * action. Each missing piece prints its own message along with the matching usage.
     */
    private void admin(CommandSender sender, String label, String[] args) {
        if (!Perms.has(sender, "admin")) {
            noPerm(sender);
            return;
        }

        if (args.length < 2) {
            adminUsage(sender, label, "overview");
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        if (!ADMIN_ACTIONS.contains(action)) {
            lang().send(sender, "usage.admin.unknown", "%action%", Text.safe(args[1]));
            adminUsage(sender, label, "overview");
            return;
        }

        if (args.length < 3) {
            lang().send(sender, "usage.admin.missing-player");
            adminUsage(sender, label, action);
            return;
        }

        PlayerData data = findData(args[2]);
        if (data == null) {
            lang().send(sender, "admin.player-not-found", "%player%", Text.safe(args[2]));
            return;
        }

        // One storage task zeroes invites, clears the referrer and deletes all rewards, with null
        // as the filter. The callback gets null on failure. The menu is refreshed either way, but
        // only success is logged.
        if ("reset".equals(action)) {
            UUID uuid = data.uuid();
            String name = data.name();

            plugin.data().run(s -> {
                s.setInvites(uuid, 0);
                s.clearReferrer(uuid);
                s.deleteRewards(uuid, null);
                return Boolean.TRUE;
            }, done -> {
                if (done != null) {
                    ReferralLog.log("ADMIN", sender.getName() + ": reset " + name);
                }

                plugin.referrals().refreshMenu(uuid);
                lang().send(sender, done == null ? "general.database-error" : "admin.reset", "%player%", name);
            });

            return;
        }

        // Inside the storage task, the live record is read, and ids of delivered rewards tied to a
        // milestone (milestone above 0) are collected before any deletion. Rewards in any other
        // state, or not tied to a milestone, are kept. A missing record deletes nothing and still
        // counts as success.
        if ("resetclaimed".equals(action)) {
            UUID uuid = data.uuid();
            String name = data.name();

            plugin.data().run(s -> {
                PlayerData live = s.player(uuid);
                if (live != null) {
                    List<Long> ids = new ArrayList<>();
                    for (RewardEntry e : live.rewards()) {
                        if (e.milestone() > 0 && e.state() == RewardEntry.State.DELIVERED) {
                            ids.add(e.id());
                        }
                    }

                    for (Long id : ids) {
                        s.deleteReward(uuid, id);
                    }
                }

                return Boolean.TRUE;
            }, done -> {
                if (done != null) {
                    ReferralLog.log("ADMIN", sender.getName() + ": resetclaimed " + name);
                }

                plugin.referrals().refreshMenu(uuid);
                lang().send(sender, done == null ? "general.database-error" : "admin.reset-claimed", "%player%", name);
            });

            return;
        }

        // ADMIN_ACTIONS has already limited the action to these three words, so this is reached
        // only if a word is added there without a branch here.
        if (!("set".equals(action) || "add".equals(action) || "remove".equals(action))) {
            adminUsage(sender, label, "overview");
            return;
        }

        if (args.length < 4) {
            lang().send(sender, "usage.admin.missing-amount");
            adminUsage(sender, label, action);
            return;
        }

        int amount;

        try {
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            // Unparsable text becomes -1 so the next check rejects it. Zero is accepted only for
            // set: "set X 0" works, but "add X 0" gets the not-a-number message. Negative values
            // are rejected for every action.
            amount = -1;
        }

        if (amount < 0 || (amount == 0 && !action.equals("set"))) {
            lang().send(sender, "input.not-a-number", "%input%", Text.safe(args[3]));
            adminUsage(sender, label, action);
            return;
        }

        // before is taken from the record loaded before the change and is used only in the log
        // line and the reply.
        int before = data.invites();
        UUID uuid = data.uuid();
        String name = data.name();

        // A negative result signals a storage failure
        IntConsumer done = after -> {
            // The menu is refreshed whatever the outcome. A successful log line records the
            // sender, action, name, raw amount text and the change, for example "add X 3 (invites
            // 2 -> 5)".
            plugin.referrals().refreshMenu(uuid);

            if (after >= 0) {
                ReferralLog.log("ADMIN", sender.getName() + ": " + action + " " + name + " " + args[3] + " (invites " + before + " -> " + after + ")");
            }

            if (after < 0) {
                lang().send(sender, "general.database-error");
            } else {
                lang().send(sender, "admin.invites-updated", "%player%", name, "%invites%", String.valueOf(after), "%before%", String.valueOf(before));
            }
        };

        // amount is assigned in both try and catch, so it isn't effectively final; this copy is
        // what the lambdas capture.
        int amt = amount;

        // add goes through referrals().addInvites, which takes the done callback itself. remove
        // and set write storage directly, with a null result mapped to -1. remove reports the
        // value returned for the negative delta, and set reports amt.
        if (action.equals("add")) {
            plugin.referrals().addInvites(data, amt, done);
        } else if (action.equals("remove")) {
            plugin.data().run(s -> s.addInvites(uuid, -amt), v -> done.accept(v == null ? -1 : v));
        } else {
            plugin.data().run(s -> {
                s.setInvites(uuid, amt);
                return amt;
            }, v -> done.accept(v == null ? -1 : v));
        }
    }

    /**
     * Suggestions depend on the argument position, and each branch checks the same permission that
     * guards its sub-command. An empty list, not null, is returned when nothing applies, so Bukkit
     * doesn't fall back to suggesting player names.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        List<String> out = new ArrayList<>();
        boolean admin = Perms.has(sender, "admin");

        if (args.length == 1) {
            // help and claim are always offered, while views are offered only when canOpen allows
            // them. Online player names other than the sender's are added because the first word
            // may be a name to refer.
            List<String> subs = new ArrayList<>(J8.list("help", "claim"));

            for (String sub : J8.list("info", "menu", "rewards", "top", "collect", "invited")) {
                if (plugin.canOpen(sender, sub)) {
                    subs.add(sub);
                }
            }

            // event is offered to managers, or to anyone it is visible to while an event is
            // active.
            if (plugin.events().canManage(sender) || (plugin.events().visibleTo(sender) && plugin.events().active())) {
                subs.add("event");
            }

            if (plugin.canOpen(sender, "preview")) subs.add("milestone");

            if (admin) {
                subs.addAll(J8.list("settings", "layout", "reload", "admin", "migrate"));
            }

            if (canVersion(sender)) {
                subs.add("about");
            }

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.equals(sender)) {
                    subs.add(p.getName());
                }
            }

            filter(subs, args[0], out);
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);

            if (sub.equals("milestone") || sub.equals("milestones")) {
                List<String> names = new ArrayList<>();
                for (Milestone m : plugin.rewards().milestones()) {
                    names.add(String.valueOf(m.amount()));
                }

                filter(names, args[1], out);
            } else if (sub.equals("info") && Perms.has(sender, "info.others")) {
                filter(onlineNames(), args[1], out);
            } else if ((sub.equals("layout") || sub.equals("layouts")) && admin) {
                List<String> ids = new ArrayList<>(ChestBuilder.WORDS);
                ids.addAll(plugin.layouts().allIds());
                filter(ids, args[1], out);
            } else if ((sub.equals("about") || sub.equals("version") || sub.equals("ver")) && canVersion(sender)) {
                filter(J8.list("permissions"), args[1], out);
            } else if ((sub.equals("event") || sub.equals("events")) && plugin.events().canManage(sender)) {
                filter(J8.list("start", "stop"), args[1], out);
            } else if (sub.equals("invited")) {
                List<String> opts = new ArrayList<>();

                if (plugin.canOpen(sender, "invited")) {
                    opts.add("chat");
                }

                if (Perms.has(sender, "info.others")) {
                    opts.addAll(onlineNames());
                }

                filter(opts, args[1], out);
            } else if (sub.equals("migrate") && admin) {
                filter(J8.list("yaml", "sqlite", "mysql"), args[1], out);
            } else if (sub.equals("admin") && admin) {
                filter(J8.list("set", "add", "remove", "reset", "resetclaimed"), args[1], out);
            }
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("layout") || args[0].equalsIgnoreCase("layouts")) && admin) {
            // For the third word of layout: import or chest suggest every layout id, and remove
            // suggests only custom ids.
            String sub = args[1].toLowerCase(Locale.ROOT);
            if (sub.equals("import") || sub.equals("chest")) {
                filter(plugin.layouts().allIds(), args[2], out);
            } else if (sub.equals("remove")) {
                filter(plugin.layouts().customIds(), args[2], out);
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("layout") && args[1].equalsIgnoreCase("remove") && admin) {
            filter(J8.list("confirm"), args[3], out);
        } else if (args.length >= 3 && args[0].equalsIgnoreCase("migrate") && admin) {
            filter(J8.list("merge", "confirm"), args[args.length - 1], out);
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("event") || args[0].equalsIgnoreCase("events")) && args[1].equalsIgnoreCase("start") && plugin.events().canManage(sender)) {
            // Fixed sample values are offered for the third and fourth words of "event start".
            filter(J8.list("1.5", "2", "3"), args[2], out);
        } else if (args.length == 4 && (args[0].equalsIgnoreCase("event") || args[0].equalsIgnoreCase("events")) && args[1].equalsIgnoreCase("start") && plugin.events().canManage(sender)) {
            filter(J8.list("30m", "1h", "2h", "1d"), args[3], out);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("admin") && admin) {
            filter(onlineNames(), args[2], out);
        } else if (args.length == 4 && args[0].equalsIgnoreCase("admin") && admin && J8.list("set", "add", "remove")
                .contains(args[1].toLowerCase(Locale.ROOT))) {
            filter(J8.list("1", "3", "5", "10"), args[3], out);
        }

        return out;
    }

    /**
     * Unlike the first-word list, this includes the sender's own name.
     */
    private List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }

        return names;
    }

    /**
     * Adds options that match the prefix case-insensitively, keeping their original spelling; an
     * empty prefix matches everything. For example, "Re" matches "rewards" and "reload".
     */
    private void filter(List<String> options, String prefix, List<String> out) {
        String p = prefix.toLowerCase(Locale.ROOT);
        for (String s : options) {
            if (s.toLowerCase(Locale.ROOT).startsWith(p)) {
                out.add(s);
            }
        }
    }

    /**
     * Lowercases with Locale.ROOT before looking up SUBS, so aliases such as "ver" or "events"
     * count too.
     */
    public static boolean isSub(String token) {
        return SUBS.contains(token.toLowerCase(Locale.ROOT));
    }
}
