package dev.ixdaren.flarereferrals.service;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.reward.Display;
import dev.ixdaren.flarereferrals.util.J8;
import dev.ixdaren.flarereferrals.util.Perms;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.ReferralLog;
import dev.ixdaren.flarereferrals.util.SafeYaml;
import dev.ixdaren.flarereferrals.util.Text;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Timed boosts applied on top of rewards.
 *
 * <p>A single global event ({@code events.enabled/max-multiplier}, {@code /referrals event}):
 * a multiplier such as {@code x2} applies to rewards during the event's window. Starting a new
 * event replaces the previous one. On a network the event is shared through storage meta.</p>
 *
 * <p>Which rewards get the bonus is set by {@code events.rewards.<key>}; all of them are boosted
 * by default.</p>
 *
 * <p>Persistence: the last event "ballot" is saved to {@code data/event.yml} and, on a network,
 * also in storage meta.</p>
 */
public final class ReferralEvents {

    private final FlareReferrals plugin;
    private final File file;

    /**
     * The multiplier stays stored after end passes, so bonus() can still credit invites made
     * inside the window.
     */
    private double multiplier = 1D;   // 1 = no event running
    private long start;               // epoch millis
    private long end;                 // epoch millis
    private String by = "";
    private String reason = "";

    private BossBar bar;
    private BukkitTask ticker;
    private long lastRemind;
    private int seconds;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public ReferralEvents(FlareReferrals plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/event.yml");
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    public boolean enabled() {
        return cfg().getBoolean("events.enabled", false);
    }

    /** An event is "active" only between its start and end; expired or none = no multiplier. */
    public boolean active() {
        // All three are needed: events enabled in config, a real boost, and time not yet past end.
        return enabled() && multiplier > 1D && System.currentTimeMillis() < end;
    }

    public double multiplier() {
        return active() ? multiplier : 1D;
    }

    public long millisLeft() {
        return active() ? Math.max(0, end - System.currentTimeMillis()) : 0L;
    }

    public String reason() {
        return reason;
    }

    /** Whether the sender may start and stop events (event or admin permission). */
    public boolean canManage(CommandSender sender) {
        return Perms.has(sender, "event") || Perms.has(sender, "admin");
    }

    /** Managers always see /referrals event; everyone else only while events are enabled. */
    public boolean visibleTo(CommandSender sender) {
        return canManage(sender) || enabled();
    }

    /** Bonus suffix for a reward given at {@code now} during the event window, or empty. */
    public String bonus(String key, long now) {
        // Checks the given time against the stored window and not against active(), so a reward
        // credited later for an invite made during the event keeps the bonus.
        if (!enabled() || multiplier <= 1D || now < start || now >= end) return "";
        if (!cfg().getBoolean("events.rewards." + key, true)) return "";
        // Produces a suffix like "|x1.5" for a multiplier of 1.5.
        return "|x" + format(multiplier);
    }

    // =========================================================================
    // Loading and sync
    // =========================================================================

    public void load() {
        YamlConfiguration yaml = SafeYaml.load(plugin, file, "data/event.yml");
        // The local file is applied first; on a network, the storage meta value then overrides it
        // once it arrives, if it is not null.
        if (yaml != null) apply(yaml.getString("event", ""), false);

        if (plugin.data().network()) {
            plugin.data().run(ops -> ops.meta("event"), value -> {
                if (value != null) apply(value, false);
            });
        }
    }

    /** For reload: re-render with the new config and update or cancel the task. */
    public void reload() {
        if (bar != null) {
            bar.removeAll();
            bar = null;
        }
        // Recreates the boss bar on the next tick so new colour, style and title settings take
        // effect.
        if (active()) startTicker();
        else stopTicker();
    }

    /**
     * Applies an encoded ballot. An empty or unreadable ballot => multiplier 1.
     *
     * @param announce if true, announce the event starting, or ending when it was active
     *                 before. On load the ballot is applied silently.
     */
    private void apply(String data, boolean announce) {
        // Read before the fields are reset, so an end is only announced when an event was actually
        // running.
        boolean wasActive = active();
        double prevMultiplier = multiplier;
        multiplier = 1D;
        start = 0L;
        end = 0L;
        by = "";
        reason = "";

        if (data != null && !data.isEmpty()) {
            // multiplier;start;end;by;reason(rest)
            String[] part = data.split(";", 5);
            try {
                // A fewer-than-three-field ballot throws ArrayIndexOutOfBounds, which is caught
                // here too. Any start or end already parsed is kept, but a multiplier of 1 means
                // the event is not active.
                multiplier = Double.parseDouble(part[0]);
                start = Long.parseLong(part[1]);
                end = Long.parseLong(part[2]);
            } catch (RuntimeException e) {
                multiplier = 1D;
            }
            by = part.length > 3 ? part[3] : "";
            reason = part.length > 4 ? part[4] : "";
        }

        // Save the last ballot even after the end: verify-after-minutes may credit invites
        // made during the event later, and those keep the bonus.
        save();

        if (active()) {
            // Announced first: that sets lastRemind, so the ticker's first run sends no reminder; a
            // silent apply (on load) counts from now the same way.
            if (announce) announceStart();
            else lastRemind = System.currentTimeMillis();
            startTicker();
        } else {
            stopTicker();
            if (announce && wasActive) announceEnd(prevMultiplier);
        }
    }

    private String encode() {
        // A ballot with no boost is saved as empty, which loads back as no event.
        if (multiplier <= 1D) return "";
        return format(multiplier) + ";" + start + ";" + end + ";" + by + ";" + reason.replace(";", ",");
    }

    private void save() {
        try {
            File folder = file.getParentFile();
            // The data folder may not exist on first run.
            if (folder != null && !folder.exists()) folder.mkdirs();
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("event", encode());
            J8.write(file.toPath(),
                    "# Last reward event (/referrals event). Don't edit: use /referrals event start / stop.\n"
                            + "# It stays here after the end: invites made during it that count later (verify-after-minutes) keep the bonus.\n"
                            + yaml.saveToString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save data/event.yml: " + e.getMessage());
        }
    }

    public void remote(String data) {
        apply(data, true);
    }

    // =========================================================================
    // /referrals event
    //   (no args / status) | start | stop
    // =========================================================================

    public void command(CommandSender sender, String label, String[] args) {
        // Unknown for senders who can't manage events while events are disabled.
        if (!visibleTo(sender)) {
            plugin.lang().send(sender, "general.unknown-command", "%label%", label);
            return;
        }
        String action = args.length >= 2 ? args[1].toLowerCase(java.util.Locale.ROOT) : "";

        if (action.equals("start") || action.equals("stop")) {
            if (!canManage(sender)) {
                plugin.lang().send(sender, "general.no-permission");
                return;
            }
            if (!enabled()) {
                plugin.lang().send(sender, "event.admin.disabled");
                return;
            }
        }

        if (action.equals("start")) {
            if (args.length < 4) {
                plugin.lang().send(sender, "event.admin.usage", "%label%", label);
                return;
            }
            // The floor of 1.1 leaves some valid range even when max-multiplier is set to 1 or
            // less.
            double max = Math.max(1.1, cfg().getDouble("events.max-multiplier", 10.0));
            // Rounded as the ballot stores it, so a value that rounds to 1 is refused.
            double value = Double.parseDouble(format(parseMultiplier(args[2])));
            if (value <= 1D || value > max) {
                plugin.lang().send(sender, "event.admin.bad-multiplier", "%input%", Text.safe(args[2]), "%max%", format(max));
                return;
            }
            long duration = parseTime(args[3]);
            if (duration <= 0) {
                plugin.lang().send(sender, "event.admin.bad-time", "%input%", Text.safe(args[3]));
                return;
            }

            if (active()) {
                plugin.lang().send(sender, "event.admin.replaced", "%multiplier%", format(multiplier), "%time%", duration(millisLeft()));
            }

            StringBuilder because = new StringBuilder();
            // Reason words from args[4] on are joined with single spaces.
            for (int i = 4; i < args.length; i++) because.append(i > 4 ? " " : "").append(args[i]);
            long now = System.currentTimeMillis();
            // Ballot layout: multiplier;start;end;by;reason. The reason has ';' swapped to ',' and
            // is cut to 120 chars so it stays one field.
            String data = format(value) + ";" + now + ";" + (now + duration)
                    + ";" + sender.getName() + ";" + cut(because.toString().replace(";", ","), 120);

            // Published before being applied locally so other servers get the same ballot.
            // remote() applies it there with announce set.
            publish(data);
            apply(data, true);
            plugin.lang().send(sender, "event.admin.started", "%multiplier%", format(value), "%time%", duration(duration));
            ReferralLog.log("EVENT", sender.getName() + " started x" + format(value) + " for " + duration(duration)
                    + (because.length() > 0 ? " (" + because + ")" : ""));
            return;
        }

        if (action.equals("stop")) {
            if (!active()) {
                plugin.lang().send(sender, "event.admin.not-running");
                return;
            }
            // Stopping = same ballot, but ending now, so invites made during it keep the bonus.
            String data = format(multiplier) + ";" + start + ";" + System.currentTimeMillis() + ";" + by + ";" + reason.replace(";", ",");
            publish(data);
            apply(data, true);
            plugin.lang().send(sender, "event.admin.stopped");
            ReferralLog.log("EVENT", sender.getName() + " stopped the event");
            return;
        }

        // Status for everyone who can see the command; usage for managers.
        if (active()) {
            plugin.lang().send(sender, "event.status", ph());
            if (!reason.isEmpty()) plugin.lang().send(sender, "event.reason", ph());
        } else {
            plugin.lang().send(sender, "event.none");
        }
        if (canManage(sender)) plugin.lang().send(sender, "event.admin.usage", "%label%", label);
    }

    private void publish(String data) {
        if (!plugin.data().network()) return;
        plugin.data().run(ops -> {
            ops.meta("event", data);
            // Besides storing the meta, this sends an event that reaches other servers through
            // remote().
            ops.event("event", null, data);
            return Boolean.TRUE;
        }, null);
    }

    // =========================================================================
    // Show
    // =========================================================================

    private String[] ph() {
        return new String[]{
                "%multiplier%", format(multiplier),
                "%time%", duration(millisLeft()),
                "%reason%", reason,
                "%by%", by
        };
    }

    private void announceStart() {
        FileConfiguration config = cfg();
        String[] ph = ph();

        for (Player player : Bukkit.getOnlinePlayers()) {
            String[] mine = concat(ph, "%player%", player.getName());
            if (config.getBoolean("events.show.chat", true)) {
                plugin.lang().send(player, "event.started", mine);
                if (!reason.isEmpty()) plugin.lang().send(player, "event.reason", mine);
            }
            if (config.getBoolean("events.show.title", true)) {
                Display display = new Display();
                display.title(plugin.lang().raw("event.title"));
                display.subtitle(plugin.lang().raw("event.subtitle"));
                display.times(
                        config.getInt("events.title.fade-in", 10),
                        config.getInt("events.title.stay", 70),
                        config.getInt("events.title.fade-out", 20));
                ScreenEffects.show(plugin, player, display, mine);
            }
            sound(player);
        }
        lastRemind = System.currentTimeMillis();
    }

    private void announceEnd(double prevMultiplier) {
        if (!cfg().getBoolean("events.show.chat", true)) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.lang().send(player, "event.ended", "%multiplier%", format(prevMultiplier), "%player%", player.getName());
        }
    }

    private void sound(Player player) {
        String sound = cfg().getString("events.show.sound", "");
        if (sound == null || sound.trim().isEmpty() || !cfg().getBoolean("sounds.enabled", true)) return;
        try {
            player.playSound(player.getLocation(),
                    sound.toLowerCase(java.util.Locale.ROOT), 1, 1);
        } catch (Exception ignored) {
        }
    }

    /** Join: add to the boss bar and send a delayed join message. */
    public void join(Player player) {
        if (!active()) return;
        if (bar != null) bar.addPlayer(player);
        if (cfg().getBoolean("events.show.join-message", true)) {
            // Check the event is still active at fire time: it may have ended meanwhile.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The 60-tick (3 s) delay lets the join finish first.
                if (player.isOnline() && active()) plugin.lang().send(player, "event.join", concat(ph(), "%player%", player.getName()));
            }, 60L);
        }
    }

    // =========================================================================
    // Bossbar ticker
    // =========================================================================

    private void startTicker() {
        if (ticker == null) ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        // Runs once right away so the bar shows without waiting a second.
        tick();
    }

    private void stopTicker() {
        if (ticker != null) ticker.cancel();
        ticker = null;
        if (bar != null) bar.removeAll();
        bar = null;
    }

    private void tick() {
        if (!active()) {
            // The event ran out while the ticker was running: announce the end once.
            boolean wasActive = multiplier > 1D && enabled() && ticker != null;
            stopTicker();
            if (wasActive) announceEnd(multiplier);
            return;
        }

        FileConfiguration config = cfg();
        String[] ph = ph();

        // Bossbar: drains from full (start) to empty (end).
        if (config.getBoolean("events.show.bossbar", true)) {
            String title = Platform.legacy(Text.parse(Text.replace(plugin.lang().raw("event.bossbar"), ph), null));
            if (bar == null) {
                bar = Bukkit.createBossBar(title,
                        ScreenEffects.color(config.getString("events.bossbar.color", "YELLOW")),
                        ScreenEffects.style(config.getString("events.bossbar.style", "PROGRESS")));
                for (Player player : Bukkit.getOnlinePlayers()) bar.addPlayer(player);
            } else {
                bar.setTitle(title);
            }
            // Guards against division by zero when start equals end. Example: 30 min left of 60
            // gives progress 0.5.
            long total = Math.max(1, end - start);
            // Clamped to 0..1, since setProgress rejects values outside that range.
            bar.setProgress(Math.max(0, Math.min(1, (double) millisLeft() / total)));
        } else if (bar != null) {
            bar.removeAll();
            bar = null;
        }

        seconds++;
        // Action bars are resent every second tick (about 2 s), which keeps them visible.
        if (config.getBoolean("events.show.actionbar", false) && seconds % 2 == 0) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                Platform.actionBar(player, Text.parse(Text.replace(plugin.lang().raw("event.actionbar"),
                        concat(ph, "%player%", player.getName())), player));
            }
        }

        int remind = config.getInt("events.remind-minutes", 0);
        // lastRemind is set when the event is announced, so the first reminder comes
        // remind-minutes after the start.
        if (remind > 0 && System.currentTimeMillis() - lastRemind >= remind * 60_000L) {
            lastRemind = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.lang().send(player, "event.remind", concat(ph, "%player%", player.getName()));
            }
        }
    }

    public void shutdown() {
        stopTicker();
    }

    // =========================================================================
    // Parsing / formatting
    // =========================================================================

    static double parseMultiplier(String input) {
        String value = input.trim().toLowerCase(java.util.Locale.ROOT).replace(',', '.');
        if (value.startsWith("x")) value = value.substring(1);
        try {
            double number = Double.parseDouble(value);
            // NaN and infinity count as invalid (0), so callers reject them like other bad input.
            return !Double.isNaN(number) && !Double.isInfinite(number) ? number : 0D;
        } catch (NumberFormatException e) {
            return 0D;
        }
    }

    /** Multiplier from an {@code xN} value, or 1 when absent or out of range. */
    public static double parse(String value) {
        if (value == null || !value.startsWith("x")) return 1D;
        double number = parseMultiplier(value);
        // Only "x"-prefixed values from 1 to 1000 (exclusive/inclusive) count. Anything else means
        // no boost.
        return number > 1D && number <= 1000D ? number : 1D;
    }

    private static final Pattern TIME = Pattern.compile("(\\d+)\\s*([dhms])");

    private static final long MAX_EVENT_MILLIS = 365L * 86_400_000L;

    /** Parses a duration into milliseconds: {@code 1d12h}, {@code 90m}, {@code 2h}, {@code 45s}. */
    static long parseTime(String input) {
        String value = input.trim().toLowerCase(java.util.Locale.ROOT);
        if (value.length() > 24) return 0; // Reject absurd input.

        // Plain number = minutes.
        if (value.matches("\\d{1,9}")) return Math.min(Long.parseLong(value) * 60_000L, MAX_EVENT_MILLIS);
        if (value.matches("\\d+")) return 0; // Very large pure-digit input.

        Matcher matcher = TIME.matcher(value);
        long total = 0;
        int matched = 0;
        while (matcher.find()) {
            // Cap each segment before Long.parseLong so huge numbers cannot overflow, then cap the total.
            if (matcher.group(1).length() > 9) return 0;
            long amount = Long.parseLong(matcher.group(1));
            switch (matcher.group(2)) {
                case "d": total += amount * 86_400_000L; break;
                case "h": total += amount * 3_600_000L; break;
                case "m": total += amount * 60_000L; break;
                default: total += amount * 1_000L; break;
            }
            matched += matcher.group().length();
        }
        // The matched segments must cover the whole input, with or without spaces, so stray text
        // such as "2h foo" returns 0.
        if (matched != value.replace(" ", "").length() && matched != value.length()) return 0;
        return Math.min(total, MAX_EVENT_MILLIS);
    }

    /** Compact multiplier: 2.0 to "2", 1.5 to "1.5". */
    public static String format(double value) {
        // Whole values print without decimals so the ballot stays compact. Casting to long is
        // exact here for multipliers in range.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // Use a dot regardless of locale: the ballot is parsed with Double.parseDouble and must round-trip.
        String text = String.format(java.util.Locale.US, "%.2f", value);
        while (text.endsWith("0")) text = text.substring(0, text.length() - 1);
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    /** Remaining time for display, localized. */
    public String duration(long millis) {
        long seconds = Math.max(0, millis / 1000L);
        long days = seconds / 86_400L;
        long hours = (seconds % 86_400L) / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long secs = seconds % 60L;

        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append(plugin.lang().raw("event.units.days")).append(' ');
        if (hours > 0) out.append(hours).append(plugin.lang().raw("event.units.hours")).append(' ');
        // Minutes are left out once days are shown, e.g. 1d 2h 30m prints as "1d 2h".
        if (minutes > 0 && days == 0) out.append(minutes).append(plugin.lang().raw("event.units.minutes")).append(' ');
        // Seconds show only under an hour, and zero time still prints as "0" with the seconds
        // unit.
        if (days == 0 && hours == 0 && (secs > 0 || out.length() == 0)) {
            out.append(secs).append(plugin.lang().raw("event.units.seconds"));
        }
        return out.toString().trim();
    }

    private static String cut(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static String[] concat(String[] base, String... extra) {
        String[] result = new String[base.length + extra.length];
        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(extra, 0, result, base.length, extra.length);
        return result;
    }
}
