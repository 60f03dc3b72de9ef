package dev.ixdaren.flarereferrals;

import dev.ixdaren.flarereferrals.command.ReferralCommand;
import dev.ixdaren.flarereferrals.config.Lang;
import dev.ixdaren.flarereferrals.config.MenuTexts;
import dev.ixdaren.flarereferrals.currency.CurrencyManager;
import dev.ixdaren.flarereferrals.data.DataManager;
import dev.ixdaren.flarereferrals.gui.Menu;
import dev.ixdaren.flarereferrals.gui.MenuListener;
import dev.ixdaren.flarereferrals.hook.PapiExpansion;
import dev.ixdaren.flarereferrals.input.ChatInput;
import dev.ixdaren.flarereferrals.layout.LayoutManager;
import dev.ixdaren.flarereferrals.layout.MenuCommands;
import dev.ixdaren.flarereferrals.listener.PlayerListener;
import dev.ixdaren.flarereferrals.reward.RewardManager;
import dev.ixdaren.flarereferrals.reward.RewardSet;
import dev.ixdaren.flarereferrals.service.InviteHint;
import dev.ixdaren.flarereferrals.service.ReferralEvents;
import dev.ixdaren.flarereferrals.service.ReferralService;
import dev.ixdaren.flarereferrals.stats.TMDStats;
import dev.ixdaren.flarereferrals.update.UpdateChecker;
import dev.ixdaren.flarereferrals.util.Comments;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.Text;
import dev.ixdaren.flarereferrals.util.YamlPatch;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class FlareReferrals extends JavaPlugin {

    private Lang lang;
    private CurrencyManager currencies;
    private RewardManager rewards;
    private LayoutManager layouts;
    private MenuCommands menuCommands;
    private MenuTexts menuTexts;
    private DataManager data;
    private ReferralService referrals;
    private ChatInput chatInput;
    private ReferralEvents events;
    private InviteHint hints;
    private UpdateChecker updates;
    private TMDStats stats;

    /** Set when the plugin turns itself off at startup (old server or a broken file): onDisable then skips its cleanup. */
    private boolean unsupported;
    /** The old milestones.claim-in-menu option was on: finishMigration() switches the inviter and invited
     *  delivery from "default" to "auto" once and clears the flag. */
    private boolean keepReferralRewardsAuto;

    @Override
    public void onLoad() {
        // the plugin was renamed FlaresRewards -> FlareReferrals: if this is a fresh FlareReferrals with no data yet but the
        // old plugins/FlaresRewards folder exists, copy it over before any data loads
        // (files are copied, never moved: the old jar and folder stay untouched).
        File folder = getDataFolder();
        // Only the sibling folder named FlaresRewards next to this plugin's data folder is looked
        // at; the copy runs once, because after it the data folder exists and the check below
        // fails.
        File old = new File(folder.getParentFile(), "FlaresRewards");
        // A folder that already exists is never merged into, even when it is empty, so a partial
        // earlier copy is not redone.
        if (!folder.exists() && old.isDirectory()) {
            try (java.util.stream.Stream<Path> walk = Files.walk(old.toPath())) {
                Path src = old.toPath();
                Path dst = folder.toPath();
                // Files.walk lists a parent before its children, so each directory exists before
                // the files inside it are copied. The walk's stream is closed with the try.
                walk.forEach(path -> {
                    try {
                        // The relative path goes through toString() so it resolves against dst,
                        // which is where the copies must land.
                        Path out = dst.resolve(src.relativize(path).toString());
                        if (Files.isDirectory(path)) Files.createDirectories(out);
                        else Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException exception) {
                        // Lambdas cannot throw checked IOExceptions; this wraps them, and the
                        // outer catch turns any failure into one warning instead of a failed load.
                        throw new UncheckedIOException(exception);
                    }
                });
                // This also logs when nothing was copied. If a copy fails partway, the new folder
                // stays half filled and is not retried on the next start.
                getLogger().info("Copied your settings and data from plugins/FlaresRewards (old name) to plugins/FlareReferrals. "
                        + "You can delete the old folder and the old FlaresRewards jar.");
            } catch (Exception exception) {
                // The onLoad failure is only logged; onEnable then runs on whatever was copied, or
                // on fresh defaults.
                getLogger().warning("Could not copy plugins/FlaresRewards to plugins/FlareReferrals: " + exception.getMessage());
            }
        }
    }

    /** The plugin needs 1.16.5+. Servers on an older version are turned off with one clear reason.
     *  Unreadable versions are trusted, never disabled by mistake. */
    private static boolean supportedServer() {
        String version = Bukkit.getBukkitVersion(); // 1.16.5-R0.1-SNAPSHOT
        // This splits on every run of non-digits, so "1.16.5-R0.1-SNAPSHOT" gives [1, 16, 5, 0,
        // 1]. A version string with a leading non-digit would give an empty parts[0], which fails
        // to parse and is trusted.
        String[] parts = version.split("[^0-9]+");
        try {
            // A major version other than 1 means a different version scheme, so no minor or patch
            // limit applies.
            if (Integer.parseInt(parts[0]) != 1) return true; // major other than 1: trust
            // A version with no minor reads as 1.0 and is turned off.
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            // the patch only counts when it is in a "1.x.y" spot: "1.16-R0.1" must not read its R0 as the patch
            int patch = parts.length > 2 && version.startsWith("1." + minor + ".") ? Integer.parseInt(parts[2]) : 0;
            // The check reads minor > 16 || (minor == 16 && patch >= 5), because && binds tighter
            // than ||. So 1.17.0 passes, 1.16.5 passes and 1.16.4 does not.
            return minor > 16 || minor == 16 && patch >= 5;
        } catch (RuntimeException exception) {
            // This also catches a NumberFormatException from a number too large for an int.
            return true;
        }
    }

    @Override
    public void onEnable() {
        if (!supportedServer()) {
            // The flag must be set before disablePlugin, because that call runs onDisable at once
            // and every manager there is still null.
            unsupported = true;
            // show only the part before the first dash ("1.16.4-R0.1-SNAPSHOT" -> "1.16.4")
            String raw = org.bukkit.Bukkit.getBukkitVersion();
            int dash = raw.indexOf('-');
            if (dash > 0) raw = raw.substring(0, dash);
            getLogger().severe("FlareReferrals needs Minecraft 1.16.5 or newer, this server is " + raw
                    + ": the plugin is turned off. (Players on older clients can join a 1.16.5+ server with ViaVersion.)");
            // The return below is needed: once disabled, the rest of onEnable must not register
            // listeners or tasks.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // the old FlaresRewards jar would load alongside this one with the same commands.
        // The data was copied in onLoad(): only the jar needs removing.
        if (Bukkit.getPluginManager().getPlugin("FlaresRewards") != null) {
            // This is only a warning. Both plugins keep running until the old jar is removed.
            getLogger().severe("The old FlaresRewards jar is also installed: remove it from plugins/ and restart, "
                    + "FlareReferrals replaces it (same commands, data already copied).");
        }
        long started = System.currentTimeMillis();

        // Writes the bundled config.yml only when none exists yet, so the readability check below
        // always has a file to read.
        saveDefaultConfig();
        // start with no broken-file warnings from a previous run
        dev.ixdaren.flarereferrals.util.SafeYaml.clear();
        // top-of-file header comments follow the bundled copy
        dev.ixdaren.flarereferrals.util.Headers.sync(this, new File(getDataFolder(), "config.yml"), "config.yml");
        // a broken config.yml is never rewritten with defaults: the admin's mistake stays untouched,
        // the plugin tells where and waits (rewards.yml has its own gate below)
        if (!configReadable()) {
            waitForFix("config.yml");
            return;
        }
        // updateConfig may write config.yml, so it only runs after the file is known to parse.
        updateConfig();

        boolean hasPapi = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");

        // The PlaceholderAPI hook is set before any text is loaded or parsed. It is turned on
        // again later if DependencyInstaller brings PlaceholderAPI in.
        Text.setPapi(hasPapi);

        lang = new Lang(this);
        lang.load();
        currencies = new CurrencyManager(this);
        currencies.load();
        rewards = new RewardManager(this);
        rewards.load();
        // rewards.yml is checked only after rewards.load(), because that load is what records
        // whether the file was broken.
        if (dev.ixdaren.flarereferrals.util.SafeYaml.broken("rewards.yml")) {
            waitForFix("rewards.yml");
            return;
        }
        // Runs after rewards.load(), because it changes the loaded inviter and invited rewards and
        // saves them.
        finishMigration();
        // The layouts come before menuCommands.refresh() and before any menu can open, so canOpen
        // sees the enable toggles.
        layouts = new LayoutManager(this);
        layouts.load();
        menuTexts = new MenuTexts(this);
        menuTexts.load();
        menuCommands = new MenuCommands(this);
        menuCommands.refresh();
        data = new DataManager(this);
        if (!data.start()) {
            // storage unusable: disable, don't run half-broken
            data = null;
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        referrals = new ReferralService(this);
        // Needs data to be started first, and the same holds for every step below that reads data.
        referrals.checkServers();
        events = new ReferralEvents(this);
        events.load();
        hints = new InviteHint(this);
        hints.reload();
        // the referral log is started here because it needs the storage type and server name
        dev.ixdaren.flarereferrals.util.ReferralLog.start(this,
                getConfig().getBoolean("logs.referrals", true),
                data.network() ? data.server() : "");
        chatInput = new ChatInput(this);

        Bukkit.getPluginManager().registerEvents(new MenuListener(), this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(chatInput, this);

        PluginCommand cmd = getCommand("referrals");
        if (cmd != null) {
            ReferralCommand executor = new ReferralCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }

        // When PlaceholderAPI is already enabled it is hooked here. Otherwise the callback below
        // hooks it if it is installed later.
        if (hasPapi) PapiExpansion.registerAll(this);

        // installs missing dependencies; hooks PlaceholderAPI once it is enabled
        new dev.ixdaren.flarereferrals.install.DependencyInstaller(this).run(name -> {
            if (name.equalsIgnoreCase("PlaceholderAPI")) {
                if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    Text.setPapi(true);
                    PapiExpansion.registerAll(this);
                }
            }
        });

        // 40 ticks is about 2 seconds at 20 ticks per second, so plugins that enable after this
        // one can register their currencies first.
        Bukkit.getScheduler().runTaskLater(this, () -> currencies.checkAll(), 40L); // shortly after startup
        // 6000 ticks = 300 s = 5 min at 20 ticks per second. The tasks only start after data has
        // been checked above, so the lambdas never see a null data.
        Bukkit.getScheduler().runTaskTimer(this, () -> data.save(), 6000L, 6000L); // save every 5 min
        // 1200 ticks = 60 s.
        Bukkit.getScheduler().runTaskTimer(this, () -> referrals.minute(), 1200L, 1200L); // every minute

        // players already online (reload): their join never fired, run it now
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Runs last, after listeners, commands and storage are ready, so a player is never
            // handled half set up.
            referrals.join(online);
        }

        startMetrics();
        banner(hasPapi, System.currentTimeMillis() - started);

        updates = new UpdateChecker(this);
        updates.startup();
    }

    @Override
    public void onDisable() {
        // This covers both an unsupported server and waitForFix. In those cases the managers were
        // never created, or only some of them were.
        if (unsupported) return; // onEnable turned the plugin off early: nothing to stop
        if (stats != null) stats.shutdown();
        if (events != null) events.shutdown();
        if (hints != null) hints.shutdown();
        dev.ixdaren.flarereferrals.service.ScreenEffects.clear();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Menus are closed before storage stops, so closing one cannot reach a stopped data
            // manager.
            if (Menu.openFor(online) != null) online.closeInventory();
        }
        if (menuCommands != null) { // a reload must not keep the old command set
            try { menuCommands.unregisterAll(); } catch (Throwable ignored) {} // never let it abort the disable
        }
        // Stopped last among the managers, after everything that might still write to it.
        if (data != null) data.stop();
        dev.ixdaren.flarereferrals.util.ReferralLog.stop();
        // Cleared after the inventories are closed, because Menu.openFor reads this registry.
        Menu.clearOpen();
    }

    /** One-time finish of the milestones.claim-in-menu migration (see updateConfig): inviter and invited
     *  rewards still on "default" delivery are set to "auto", then the rewards are saved. */
    private void finishMigration() {
        // rewards == null covers a call made before the rewards are loaded. The flag is cleared at
        // once, so a reload never runs the migration again.
        if (!keepReferralRewardsAuto || rewards == null) return;
        keepReferralRewardsAuto = false;
        // Only rewards still on "default" are changed. An explicit delivery the admin chose is
        // left as it is.
        if (rewards.inviter().delivery().equals("default")) { rewards.inviter().delivery("auto"); }
        if (rewards.invited().delivery().equals("default")) { rewards.invited().delivery("auto"); }
        rewards.save();
    }

    /** Turns the plugin off for a file with a mistake in it: says where, and keeps a "/referrals"
     *  that explains instead of "unknown command". */
    private void waitForFix(String file) {
        // marked like an unsupported server so onDisable skips its cleanup
        unsupported = true;
        String where = "";
        for (String[] problem : dev.ixdaren.flarereferrals.util.SafeYaml.problems()) {
            // When several problems are recorded for the file, the last one wins. problem[1] is
            // the line and problem[3] the reason.
            if (problem[0].equals(file)) where = " around line " + problem[1] + " (" + problem[3] + ")";
        }
        String why = "FlareReferrals is off: " + file + " has a mistake" + where + ". Fix it and restart the server.";
        getLogger().severe(why);
        PluginCommand cmd = getCommand("referrals");
        if (cmd != null) {
            cmd.setExecutor((sender, command, label, args) -> { sender.sendMessage("§c" + why); return true; });
            cmd.setTabCompleter((sender, command, label, args) -> new java.util.ArrayList<>());
        }
    }

    /** True when config.yml is usable YAML; otherwise SafeYaml records the problem. */
    private boolean configReadable() {
        return dev.ixdaren.flarereferrals.util.SafeYaml.load(this, new File(getDataFolder(), "config.yml"), "config.yml") != null;
    }

    /** Saves through YamlKeeper when it can, otherwise with the plain save.
     *  A config.yml that could not be read (broken) is never saved over. */
    @Override
    public void saveConfig() {
        // A broken file is never saved over, so the admin's text survives until it is fixed.
        if (dev.ixdaren.flarereferrals.util.SafeYaml.broken("config.yml")) {
            getLogger().warning("config.yml was not saved because it has a mistake: fix it and use /referrals reload.");
            return;
        }
        try {
            YamlConfiguration fresh = new YamlConfiguration();
            // A round trip through YAML text gives YamlKeeper a separate copy of the current
            // values. If it declines or throws, the plain Bukkit save runs.
            fresh.loadFromString(getConfig().saveToString());
            if (dev.ixdaren.flarereferrals.util.YamlKeeper.keep(new File(getDataFolder(), "config.yml"), fresh)) return;
        } catch (Exception exception) {
            // plain save below
        }
        super.saveConfig();
    }

    /** The jar's own config.yml text, for updateConfig()'s splice. */
    private String defaultConfigText() {
        try (java.io.InputStream in = getResource("config.yml")) {
            // getResource can return null: treat it as "no default"
            return in == null ? null : new String(dev.ixdaren.flarereferrals.util.J8.readAll(in), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Updates config.yml after plugin upgrades: an old option name is migrated,
     * then any option the jar ships as a default but the file still lacks is spliced
     * into the file text, or else added with its comment from the defaults.
     */
    private void updateConfig() {
        FileConfiguration config = getConfig();
        org.bukkit.configuration.Configuration defaults = config.getDefaults();
        // With no defaults there is nothing to compare against, so nothing is migrated either.
        if (defaults == null) return;

        boolean edited = false;

        // migration: milestones.claim-in-menu is replaced by rewards.collect-menu; the value is carried over,
        // then the old key is removed
        if (config.isSet("milestones.claim-in-menu")) {
            boolean value = config.getBoolean("milestones.claim-in-menu");
            if (!config.isSet("rewards.collect-menu")) {
                // This is read before the set call, because the set creates the rewards section.
                boolean addedSection = !config.isSet("rewards");
                config.set("rewards.collect-menu", value);
                if (addedSection) Comments.copy(config, defaults, "rewards");
                Comments.copy(config, defaults, "rewards.collect-menu");
                // finishMigration() then sets the inviter/invited delivery to auto
                if (value) keepReferralRewardsAuto = true;
            }
            // The old key is dropped even when rewards.collect-menu already existed, and then the
            // new value wins.
            config.set("milestones.claim-in-menu", null);
            edited = true;
        }

        // This save goes through the overridden saveConfig, so the migration is written before the
        // file text is read below.
        if (edited) saveConfig();

        List<String> missing = missingOptions(config, defaults);
        if (!missing.isEmpty()) {
            File file = new File(getDataFolder(), "config.yml");
            String jar = defaultConfigText();
            try {
                // Line endings are normalised to \n in both texts, so YamlPatch matches the lines
                // the same way on every platform.
                String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
                String patched = text;
                if (jar != null) {
                    String source = jar.replace("\r\n", "\n");
                    for (String option : missing) patched = YamlPatch.addMissing(patched, source, option);
                }
                // only written when something was added and the result still parses
                if (!patched.equals(text)) {
                    // This parse only validates. If it throws, the catch skips the write and the
                    // old file stays untouched.
                    new YamlConfiguration().loadFromString(patched); // throws if broken - old file stays untouched
                    dev.ixdaren.flarereferrals.util.J8.write(file.toPath(), patched, StandardCharsets.UTF_8);
                    // The config is reloaded so that missingOptions below sees what the splice
                    // added.
                    reloadConfig();
                    config = getConfig();
                    edited = true;
                }
            } catch (Exception exception) {
                getLogger().fine("New options added the other way: " + exception.getMessage());
            }
            // whatever is still missing is set from the defaults together with its comment
            boolean addedFromDefaults = false;
            // The list is recomputed here, so only the options the splice could not place are
            // added this way.
            for (String option : missingOptions(config, defaults)) {
                Comments.add(config, defaults, option);
                addedFromDefaults = true;
            }
            if (addedFromDefaults) {
                // super.saveConfig is used because Comments.add has just set the comments on this
                // config object.
                super.saveConfig(); // plain save, not through YamlKeeper
                edited = true;
            }
        }

        if (edited) getLogger().info("config.yml updated with the new options of this version.");
    }

    /**
     * Default options the config does not have yet. Default keys under "currencies" and
     * "auto-install.plugins" are skipped once the admin has that section.
     */
    private static List<String> missingOptions(FileConfiguration config, org.bukkit.configuration.Configuration defaults) {
        List<String> missing = new ArrayList<>();
        for (String path : defaults.getKeys(true)) {
            // Only leaf values are compared. A section counts as present through its keys.
            if (defaults.isConfigurationSection(path)) continue;
            String section = path.startsWith("currencies.") ? "currencies"
                    : path.startsWith("auto-install.plugins.") ? "auto-install.plugins" : null;
            // Once the admin has a currencies or auto-install.plugins section, the bundled example
            // entries are not forced back in.
            if (section != null && config.isSet(section)) continue;
            if (!config.isSet(path)) missing.add(path);
        }
        return missing;
    }

    /**
     * Whether the sender may open the given menu: a disabled layout closes it for everyone,
     * admins may open the rest, others need the player-access option and the permission.
     */
    public boolean canOpen(CommandSender sender, String key) {
        // Menu keys that are not in this list skip the layout check and go straight to the
        // permission checks below.
        String topId = "menu".equals(key) ? "main"
                : "rewards".equals(key) ? "rewards"
                : "preview".equals(key) ? "preview"
                : "topmenu".equals(key) ? "top"
                : "collect".equals(key) ? "collect"
                : "invited".equals(key) ? "invited"
                : null;
        // This runs before the admin check, so a disabled page stays closed even to admins.
        if (topId != null && layouts != null && !layouts.get(topId).enabled()) return false; // disabled pages: no menu, no command
        // The layout id "top" is also the key for the player-access option and for the permission.
        if (key.equals("topmenu")) key = "top"; // the config/permission key

        if (Perms.has(sender, "admin")) return true;
        // the invited list is off by default, everything else on
        return getConfig().getBoolean("player-access." + key, !"invited".equals(key)) && Perms.has(sender, key);
    }

    public boolean checkOpen(CommandSender sender, String key) {
        return canOpen(sender, key);
    }

    /** Reloads config, lang, rewards and menus without a restart.
     *  Returns whether changed storage/network settings need a restart to take effect. */
    public boolean reloadAll() {
        // Taken before the reload, so a storage or network change can be detected and reported.
        String storedBefore = storageSettings();
        dev.ixdaren.flarereferrals.util.SafeYaml.clear();
        dev.ixdaren.flarereferrals.util.Headers.sync(this, new File(getDataFolder(), "config.yml"), "config.yml");
        // When config.yml is broken, the previous values stay in memory and updateConfig is
        // skipped. The rest still reloads.
        if (configReadable()) {
            reloadConfig();
            updateConfig();
        }
        lang.load();
        if (data != null) dev.ixdaren.flarereferrals.util.ReferralLog.start(this,
                getConfig().getBoolean("logs.referrals", true),
                data.network() ? data.server() : "");
        currencies.load();
        currencies.checkAll();
        // snapshot which rewards were off before this load: only the ones just turned back on must catch up
        Set<String> wasOff = offRewards();
        rewards.load();
        finishMigration();
        referrals.checkServers(); // before the catch-up below
        for (RewardSet reward : allRewards()) {
            // Only rewards that go from off to on get a catch-up. Rewards that were already on, or
            // are newly added, do not.
            if (reward.enabled() && wasOff.contains(reward.id())) referrals.rewardTurnedOn(reward);
        }
        layouts.load(); // enable toggles + labels applied before menus are (re)built
        menuTexts.load();
        menuCommands.refresh();
        // storage and network settings are start-time only: they wait for a restart
        data.reloadSettings();
        dev.ixdaren.flarereferrals.hook.LuckPermsHook.reset();
        events.reload();
        hints.reload();
        // The settings are compared as text fingerprints, so a value that changes only in type
        // still counts as changed.
        boolean restart = !storedBefore.equals(storageSettings());
        if (restart) {
            getLogger().warning("Storage / network settings changed: restart the server to use them.");
        }
        return restart;
    }

    /** Every reward of the plugin, in one list (inviter, invited, milestones). */
    private List<RewardSet> allRewards() {
        List<RewardSet> all = new ArrayList<>();
        all.add(rewards.inviter());
        all.add(rewards.invited());
        all.addAll(rewards.milestoneList());
        return all;
    }

    /** The ids whose reward is switched off right now (the snapshot reloadAll() compares against). */
    private Set<String> offRewards() {
        Set<String> ids = new HashSet<>();
        for (RewardSet reward : allRewards()) {
            if (!reward.enabled()) ids.add(reward.id());
        }
        return ids;
    }

    /** Fingerprint of the storage and network settings, which only a restart applies. */
    private String storageSettings() {
        FileConfiguration config = getConfig();
        StringBuilder all = new StringBuilder();
        for (String path : new String[]{"storage.type", "storage.mysql.host", "storage.mysql.port",
                "storage.mysql.database", "storage.mysql.username", "storage.mysql.password",
                "storage.mysql.properties", "storage.mysql.table-prefix", "network.enabled", "network.server-name"}) {
            // A missing value becomes "". The '|' separators keep adjacent fields from running
            // together.
            all.append(config.getString(path, "")).append('|');
        }
        return all.toString();
    }

    /** Anonymous usage stats (TMDStats), opt-out via stats: false in config. A failure here must never
     *  cost the plugin its startup, hence the catch-all. */
    private void startMetrics() {
        // Throwable is caught here, not only Exception, so that a missing class is also caught.
        try {
            stats = new TMDStats(this, "flarereferrals", getConfig().getBoolean("stats", true));
            // These suppliers are read later by TMDStats, and they read the managers' state at
            // that time.
            stats.addValue("milestone_mode", () -> referrals.claimMode() ? "Collect in menu" : "Automatic");
            stats.addValue("collect_menu", () -> getConfig().getBoolean("rewards.collect-menu", true) ? "On" : "Off");
            stats.addValue("milestones", () -> rewards.milestones().size());
            stats.addValue("storage", () -> data.type());
            stats.addValue("network", () -> data.network() ? "Network" : "Single server");
            stats.addValue("invite_hint", () -> hints.enabled() ? "On" : "Off");
            stats.addValue("events", () -> events.enabled() ? "On" : "Off");
            stats.addValue("invited_list", () -> getConfig().getBoolean("player-access.invited", false) ? "On" : "Off");
        } catch (Throwable throwable) {
            getLogger().fine("TMDStats not started: " + throwable.getMessage());
        }
    }

    private void banner(boolean hasPapi, long startupMs) {
        boolean hasVault = Bukkit.getPluginManager().isPluginEnabled("Vault");
        String[] lines = {
                "",
                "<gradient:#ff5f6d:#ffc371>  ███████╗██╗      █████╗ ██████╗ ███████╗</gradient>",
                "<gradient:#ff5f6d:#ffc371>  ██╔════╝██║     ██╔══██╗██╔══██╗██╔════╝</gradient>",
                "<gradient:#ff5f6d:#ffc371>  █████╗  ██║     ███████║██████╔╝█████╗  </gradient>",
                "<gradient:#ff5f6d:#ffc371>  ██╔══╝  ██║     ██╔══██║██╔══██╗██╔══╝  </gradient>",
                "<gradient:#ff5f6d:#ffc371>  ██║     ███████╗██║  ██║██║  ██║███████╗</gradient>",
                "<gradient:#ff5f6d:#ffc371>  ╚═╝     ╚══════╝╚═╝  ╚═╝╚═╝  ╚═╝╚══════╝</gradient>",
                "<gray>         R E F E R R A L S  <dark_gray>|  <white>v" + getDescription().getVersion(),
                "",
                "<gray>  Developed by <gradient:#ff5f6d:#ffc371><bold>Ashgrove Labs</bold></gradient>",
                "<gray>  Milestones: <white>" + rewards.milestones().size()
                        + " <dark_gray>| <gray>Currencies: <white>" + currencies.all().size()
                        + " <dark_gray>| <gray>Players: <white>" + data.size(),
                "<gray>  Storage: <white>" + data.type()
                        + (data.network() ? " <dark_gray>| <gray>Network: <green>on <gray>as <white>" + data.server() : ""),
                "<gray>  PlaceholderAPI: " + (hasPapi ? "<green>hooked" : "<red>not found")
                        + " <dark_gray>| <gray>Vault: " + (hasVault ? "<green>found" : "<red>not found"),
                "<gray>  Enabled in <white>" + startupMs + "ms",
                "",
        };
        // The console gets gradient and markup formatting through Text.parse. A null player means
        // no placeholders are tied to a player.
        for (String line : lines) Platform.send(Bukkit.getConsoleSender(), Text.parse(line, null));
    }

    public Lang lang() { return lang; }

    public CurrencyManager currencies() { return currencies; }

    public RewardManager rewards() { return rewards; }

    public LayoutManager layouts() { return layouts; }

    public MenuCommands menuCommands() { return menuCommands; }

    public MenuTexts menuTexts() { return menuTexts; }

    public DataManager data() { return data; }

    public ReferralService referrals() { return referrals; }

    public ChatInput chatInput() { return chatInput; }

    public ReferralEvents events() { return events; }

    public InviteHint hints() { return hints; }

    public UpdateChecker updates() { return updates; }

    /** Tells an admin about a newer version, 80 ticks after joining, with the update.join message. */
    public void updateNotice(Player player) {
        // updates is only set at the very end of onEnable, so a join during startup or after a
        // failed start gets no notice.
        if (updates == null || !updates.enabled()) return;
        if (!Perms.has(player, "admin")) return;
        // 80 ticks is about 4 seconds after joining.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) return; // left before the check: no notice
            updates.check(() -> {
                // The online check is repeated because the update check may finish after the
                // player has left.
                if (player.isOnline() && updates.result() == UpdateChecker.Result.UPDATE) {
                    lang.send(player, "update.join", "%version%", updates.current(), "%latest%", updates.latest(), "%url%", updates.downloadUrl());
                }
            });
        }, 80L);
    }
}
