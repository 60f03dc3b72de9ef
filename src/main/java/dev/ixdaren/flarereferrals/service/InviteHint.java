/*
 * Sends repeated reminders to newly joined players that they can still enter an inviter's code.
 * join records a State per player holding the due time of the first hint. reload then starts a
 * repeating scheduler task that runs tick every 20 ticks. tick asks canEnter whether each due
 * player is still eligible, calls show, and then reschedules or drops the entry. The waiting map
 * is shared by join, quit and the timer task, and disabling through reload or calling shutdown
 * clears it and cancels the task.
 */
package dev.ixdaren.flarereferrals.service;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.reward.Display;
import dev.ixdaren.flarereferrals.util.Perms;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Reminds fresh players that they can still enter an inviter's code before the referral
 * window closes.
 */
public final class InviteHint {

    private final FlareReferrals plugin;

    /** Players waiting for their next hint, by UUID. */
    private final Map<UUID, State> waiting = new ConcurrentHashMap<>();

    /**
     * next is the epoch millis when this player's next hint is due; shown counts hints already
     * shown during this join.
     */
    private static final class State {
        long next;
        int shown;
    }

    /**
     * Null while hints are disabled or before any join or reload has started the timer.
     */
    private BukkitTask task;

    public InviteHint(FlareReferrals plugin) {
        this.plugin = plugin;
    }

    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    public boolean enabled() {
        return cfg().getBoolean("invite-hint.enabled", false);
    }

    public void reload() {
        if (!enabled()) {
            waiting.clear();
            if (task != null) task.cancel();
            task = null;
            return;
        }
        // The timer starts only when none is running, so calling reload on every join never stacks
        // timers.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        }
    }

    public void shutdown() {
        if (task != null) task.cancel();
        task = null;
        waiting.clear();
    }

    public void join(Player player, boolean firstJoin) {
        if (!enabled()) return;
        // A player is not tracked when hints are disabled, when only-first-join is set and this is
        // a rejoin, when they hold admin, or when they are past only-new-days.
        if (cfg().getBoolean("invite-hint.only-first-join", false) && !firstJoin) return;

        // Admins never get the hint.
        if (Perms.has(player, "admin")) return;
        if (!isNew(player)) return;

        State state = new State();
        // The delay is clamped to at least one second, so delay-seconds 0 gives next = now + 1000.
        state.next = System.currentTimeMillis()
                + Math.max(1, cfg().getInt("invite-hint.delay-seconds", 15)) * 1000L;
        // put replaces any earlier state, so rejoining resets the shown count.
        waiting.put(player.getUniqueId(), state);
        reload();
    }

    public void quit(Player player) {
        waiting.remove(player.getUniqueId());
    }

    /** Returns 0 = eligible, 1 = wait for playtime, 2 = too late/done. */
    public int canEnter(Player player) {
        // Disabled referrals, no use permission, or an existing inviter all return 2; bypass then
        // skips both the window check and the playtime check.
        if (!cfg().getBoolean("referral.enabled", true) || !Perms.has(player, "use")) return 2;
        PlayerData data = plugin.data().get(player.getUniqueId());
        if (data != null && data.referredBy() != null) return 2;
        if (Perms.has(player, "bypass")) return 0;

        int days = cfg().getInt("referral.max-days-after-first-join", 0);
        long first = plugin.referrals().firstSeen(player, data);
        // With days 7, a player first seen 8 days ago exceeds 7 × 86,400,000 ms and gets 2; an
        // unknown first-seen time (0 or less) never closes the window.
        if (days > 0 && first > 0 && System.currentTimeMillis() - first > days * 86_400_000L) return 2;

        int minPlaytime = cfg().getInt("referral.min-playtime-minutes", 0);
        // Returns 1 only when wait-for-playtime is on; otherwise low playtime still counts as
        // eligible.
        if (minPlaytime > 0 && cfg().getBoolean("invite-hint.wait-for-playtime", true)
                && plugin.referrals().playtimeMinutes(player, data) < minPlaytime) return 1;
        return 0;
    }

    private boolean isNew(Player player) {
        int onlyNewDays = cfg().getInt("invite-hint.only-new-days", 7);
        // A setting of 0 or less makes everyone new, and an unknown first-seen time also counts as
        // new.
        if (onlyNewDays <= 0) return true;
        long first = plugin.referrals().firstSeen(player, plugin.data().get(player.getUniqueId()));
        return first <= 0 || System.currentTimeMillis() - first <= onlyNewDays * 86_400_000L;
    }

    public String daysLeft(Player player) {
        int days = cfg().getInt("referral.max-days-after-first-join", 0);
        // The empty string means no window is set; show uses it to pick hint.chat over
        // hint.chat-days.
        if (days <= 0) return "";
        long first = plugin.referrals().firstSeen(player, plugin.data().get(player.getUniqueId()));
        if (first <= 0) return String.valueOf(days);
        long left = days * 86_400_000L - (System.currentTimeMillis() - first);
        // Remaining time rounds up to whole days, with a minimum of 1. With 7 days and 2.5 days
        // elapsed, 4.5 days are left and the result is "5"; an expired window still gives "1".
        return String.valueOf(Math.max(1, (left + 86_399_999L) / 86_400_000L));
    }

    private void tick() {
        if (waiting.isEmpty()) return;
        long now = System.currentTimeMillis();
        int repeatMinutes = cfg().getInt("invite-hint.repeat-minutes", 10);
        int maxPerJoin = cfg().getInt("invite-hint.max-per-join", 3);

        // The ConcurrentHashMap iterator tolerates join and quit changing the map, and it supports
        // remove.
        for (Iterator<Map.Entry<UUID, State>> iterator = waiting.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<UUID, State> entry = iterator.next();
            State state = entry.getValue();
            if (now < state.next) continue;

            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }
            int status = canEnter(player);
            if (status == 2) {
                iterator.remove();
                continue;
            }
            if (status == 1) {
                // A player still short of playtime is re-checked a minute later, and no hint is
                // counted.
                state.next = now + 60_000L;
                continue;
            }

            show(player);
            state.shown++;
            // The entry is dropped after this hint when repeat-minutes is 0 or less, or when the
            // cap is reached: max-per-join 3 drops it after the third hint. A cap of 0 or less
            // means no limit.
            if (repeatMinutes <= 0 || (maxPerJoin > 0 && state.shown >= maxPerJoin)) {
                iterator.remove();
            } else {
                state.next = now + repeatMinutes * 60_000L;
            }
        }
    }

    public void show(Player player) {
        FileConfiguration config = cfg();
        // These placeholder pairs are shared by the chat message and the screen effects.
        String[] ph = {"%player%", player.getName(), "%days%", daysLeft(player)};
        if (config.getBoolean("invite-hint.show.chat", true)) {
            String key = daysLeft(player).isEmpty() ? "hint.chat" : "hint.chat-days";
            plugin.lang().send(player, key, ph);
        }
        // Each enabled channel adds to one Display, which goes to ScreenEffects.show with the same
        // placeholders.
        Display display = new Display();
        if (config.getBoolean("invite-hint.show.title", false)) {
            display.title(plugin.lang().raw("hint.title"));
            display.subtitle(plugin.lang().raw("hint.subtitle"));
            display.times(
                    config.getInt("invite-hint.title.fade-in", 10),
                    config.getInt("invite-hint.title.stay", 70),
                    config.getInt("invite-hint.title.fade-out", 20));
        }
        if (config.getBoolean("invite-hint.show.actionbar", false)) {
            display.actionbar(plugin.lang().raw("hint.actionbar"));
        }
        if (config.getBoolean("invite-hint.show.bossbar", false)) {
            display.bossbar(plugin.lang().raw("hint.bossbar"));
            display.bossbarColor(config.getString("invite-hint.bossbar.color", "PINK"));
            display.bossbarStyle(config.getString("invite-hint.bossbar.style", "PROGRESS"));
            display.bossbarSeconds(config.getInt("invite-hint.bossbar.seconds", 10));
        }
        ScreenEffects.show(plugin, player, display, ph);
        String sound = config.getString("invite-hint.show.sound", "");
        // The sound plays only when a name is set and sounds are enabled; any exception from
        // playSound is caught, so it never escapes show or tick.
        if (sound != null && !sound.trim().isEmpty() && config.getBoolean("sounds.enabled", true)) {
            try {
                player.playSound(
                        player.getLocation(), sound.toLowerCase(java.util.Locale.ROOT), 1F, 1F);
            } catch (Exception ignored) {
            }
        }
    }
}
