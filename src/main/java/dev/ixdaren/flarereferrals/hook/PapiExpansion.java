/*
 * Answers PlaceholderAPI requests for leaderboard rows, referral event state and per-player
 * referral figures. registerAll registers it twice, under two identifiers, and both serve the same
 * keys. The full ranking and a tally of referrals per referrer are rebuilt at most every five
 * seconds and kept in volatile fields, so requests inside that window reuse one snapshot. Every
 * request goes through onRequest, which turns any runtime exception into an empty string.
 */
package dev.ixdaren.flarereferrals.hook;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.reward.Milestone;
import dev.ixdaren.flarereferrals.service.ReferralEvents;
import dev.ixdaren.flarereferrals.util.Platform;
import dev.ixdaren.flarereferrals.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Exposes the plugin's data to PlaceholderAPI. */
public final class PapiExpansion extends PlaceholderExpansion {

    private final FlareReferrals plugin;
    private final String id;

    public PapiExpansion(FlareReferrals plugin) {
        this(plugin, "flarereferrals");
    }

    /**
     * The id given here is returned as the PlaceholderAPI identifier.
     */
    public PapiExpansion(FlareReferrals plugin, String id) {
        this.plugin = plugin;
        this.id = id;
    }

    /** Registers the expansion under both ids. */
    public static void registerAll(FlareReferrals plugin) {
        new PapiExpansion(plugin).register();
        new PapiExpansion(plugin, "flaresrewards").register();
    }

    @Override public @NotNull String getIdentifier() { return id; }
    @Override public @NotNull String getAuthor() { return "IxdaRen"; }
    @Override public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }
    @Override public boolean persist() { return true; }

    /**
     * Replaced as a whole list on refresh, never edited in place.
     */
    private volatile List<PlayerData> topCache = new ArrayList<>();
    private volatile long topAt;

    /**
     * The cache is rebuilt when more than 5000 ms have passed; topAt starts at zero, so the first
     * call always rebuilds.
     */
    private List<PlayerData> top() {
        long now = System.currentTimeMillis();
        if (now - topAt > 5_000L) {
            topCache = plugin.data().top(Integer.MAX_VALUE);
            topAt = now;
        }
        return topCache;
    }

    // Referral tally, rebuilt at most every five seconds.
    private volatile Map<UUID, int[]> invitedCache = new HashMap<>();
    private volatile long invitedAt;

    /** {count, pending} of people referred by this player. */
    private int[] invited(UUID uuid) {
        // Same five-second rule as top(), applied to invitedAt.
        long now = System.currentTimeMillis();
        if (now - invitedAt > 5_000L) {
            Map<UUID, int[]> map = new HashMap<>();
            for (PlayerData d : plugin.data().snapshotView()) {
                if (d.referredBy() == null) continue;
                // Counts are keyed by the referrer: three players with the same referredBy, one of
                // them still pending, give {3, 1}.
                int[] c = map.computeIfAbsent(d.referredBy(), k -> new int[2]);
                c[0]++;
                if (d.pendingInvite()) c[1]++;
            }
            invitedCache = map;
            invitedAt = now;
        }
        int[] counts = invitedCache.get(uuid);
        // A player with no referrals gets a new zeroed array, which is not stored in the cache.
        return counts != null ? counts : new int[2];
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Any runtime failure yields an empty value.
        try {
            return value(player, params);
        } catch (RuntimeException ex) { return ""; }
    }

    private String text(String key, String def) {
        // Reads placeholders.<key> from the config, falling back to def.
        return plugin.getConfig().getString("placeholders." + key, def);
    }

    /** Expands placeholders of the configured text in the about-player context. */
    private static String colored(String text, OfflinePlayer about) {
        // A null about is passed for generic text that does not concern any one player.
        return Platform.legacy(Text.parseAbout(text, about));
    }

    private String bool(boolean v) {
        return colored(v ? text("true-text", "Yes") : text("false-text", "No"), null);
    }

    private String value(OfflinePlayer player, String params) {
        // Lower-casing makes the keys case-insensitive.
        String p = params.toLowerCase(Locale.ROOT);

        if (p.startsWith("top_")) {
            // "top_3_name" splits into three parts; any other count returns "". A field other than
            // invites or line falls to the default case and returns the name.
            String[] part = p.split("_");
            if (part.length != 3) return "";
            int pos;
            try { pos = Integer.parseInt(part[1]); } catch (NumberFormatException e) { return ""; }
            // A position below 1 never touches the cache and goes straight to the out-of-range
            // branch.
            List<PlayerData> top = pos >= 1 ? top() : new ArrayList<>();
            if (pos < 1 || pos > top.size()) {
                // Position out of range.
                if (part[2].equals("invites")) return "0";
                if (part[2].equals("line")) return ""; // a blank row
                return colored(text("nobody", "-"), null);
            }
            PlayerData d = top.get(pos - 1);
            switch (part[2]) {
                case "invites": return String.valueOf(d.invites());
                case "line": {
                    OfflinePlayer about = Bukkit.getOfflinePlayer(d.uuid());
                    // The about player makes the configured line resolve placeholders for that
                    // entry's player.
                    return colored(Text.replace(text("top-line",
                                    "&#ff7a6b#{position} &f{player} &7- &#ff7a6b{invites}"),
                            "%position%", String.valueOf(pos), "%player%", d.name(),
                            "%invites%", String.valueOf(d.invites())), about);
                }
                default: return d.name();
            }
        }

        // Event keys need no player; an unknown event_ key returns null, which PlaceholderAPI
        // treats as unrecognised.
        if (p.startsWith("event_")) {
            ReferralEvents ev = plugin.events();
            boolean on = ev != null && ev.active();
            switch (p) {
                case "event_active": return bool(on);
                case "event_multiplier": return on ? ReferralEvents.format(ev.multiplier()) : "1";
                case "event_time": return on ? ev.duration(ev.millisLeft()) : "";
                case "event_reason": return on ? ev.reason() : "";
                default: return null;
            }
        }

        // Player keys need a player; d is null for players without data, and the count keys then
        // report 0.
        if (player == null) return "";
        PlayerData d = plugin.data().get(player.getUniqueId());
        switch (p) {
            case "invites": return String.valueOf(d == null ? 0 : d.invites());
            case "claimable": return String.valueOf(d == null ? 0 : d.claimable().size());
            case "claimed": return String.valueOf(d == null ? 0 : d.claimedMilestones());
            case "position": {
                // Linear scan of the cached ranking, so the position can be up to five seconds
                // old.
                List<PlayerData> top = top();
                for (int i = 0; i < top.size(); i++) {
                    if (top.get(i).uuid().equals(player.getUniqueId())) return String.valueOf(i + 1);
                }
                return colored(text("nobody", "-"), null);
            }
            case "next_milestone": {
                int inv = d == null ? 0 : d.invites();
                Milestone next = plugin.referrals().nextMilestone(inv);
                // Shows the target of the next milestone, or "-" when there is none.
                return next == null ? "-" : String.valueOf(plugin.referrals().nextTarget(next, inv));
            }
            case "next_remaining": {
                int inv = d == null ? 0 : d.invites();
                Milestone next = plugin.referrals().nextMilestone(inv);
                // With a target of 10 and 7 invites this gives 3.
                return next == null ? "0" : String.valueOf(plugin.referrals().nextTarget(next, inv) - inv);
            }
            case "referrer": {
                if (d == null || d.referredBy() == null) return colored(plugin.lang().raw("info.nobody"), null);
                PlayerData ref = plugin.data().get(d.referredBy());
                // A referrer with no stored data shows "?".
                return ref == null ? "?" : ref.name();
            }
            case "referred": return bool(d != null && d.referredBy() != null);
            case "pending_invites": return String.valueOf(invited(player.getUniqueId())[1]);
            case "invited_count": return String.valueOf(invited(player.getUniqueId())[0]);
            case "can_enter": {
                Player pl = player.getPlayer();
                // Only a zero result from canEnter counts as yes; an offline player or missing
                // hints gives the false text.
                return bool(pl != null && plugin.hints() != null && plugin.hints().canEnter(pl) == 0);
            }
            default: return null;
        }
    }
}
