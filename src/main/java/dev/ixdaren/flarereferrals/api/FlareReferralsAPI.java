package dev.ixdaren.flarereferrals.api;

import dev.ixdaren.flarereferrals.FlareReferrals;
import dev.ixdaren.flarereferrals.data.PlayerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Public read API for plugins that want to query FlareReferrals data.
 *
 * <p>If FlareReferrals is not loaded and enabled, every getter returns a safe
 * default (0 / null / false / empty list) instead of throwing.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * if (FlareReferralsAPI.isReady()) {
 *     int invites = FlareReferralsAPI.getInvites(player.getUniqueId());
 * }
 * }</pre>
 */
public final class FlareReferralsAPI {

    private FlareReferralsAPI() {
    }

    /**
     * Whether FlareReferrals is loaded, enabled and its data is ready.
     * @return true when the API getters return real data
     */
    public static boolean isReady() {
        // The plugin is looked up by name on every call, so a disable or reload is seen at once
        // and no stale instance is kept.
        Plugin p = Bukkit.getPluginManager().getPlugin("FlareReferrals");
        // The instanceof check also rejects another plugin registered under the same name, which
        // keeps the casts below from failing.
        return p instanceof FlareReferrals && p.isEnabled() && ((FlareReferrals) p).data() != null;
    }

    private static PlayerData data(UUID uuid) {
        // A null uuid is answered like an unknown player instead of being passed to the store.
        if (!isReady() || uuid == null) {
            return null;
        }
        // Reached only after isReady(), so the lookup and cast here cannot fail.
        return ((FlareReferrals) Bukkit.getPluginManager().getPlugin("FlareReferrals")).data().get(uuid);
    }

    /**
     * Get a player's current invite count.
     * @param uuid the player UUID
     * @return the invite count, or 0 when not ready or the player is unknown
     */
    public static int getInvites(UUID uuid) {
        PlayerData d = data(uuid);
        return d == null ? 0 : d.invites();
    }

    /**
     * Get the UUID of the player who referred the given player.
     * @param uuid the player UUID
     * @return the inviter UUID, or null when not ready or none
     */
    public static UUID getInviter(UUID uuid) {
        PlayerData d = data(uuid);
        return d == null ? null : d.referredBy();
    }

    /**
     * Whether the given player was referred by someone.
     * @param uuid the player UUID
     * @return true when they have an inviter
     */
    public static boolean hasInviter(UUID uuid) {
        // This is false both when the player has no inviter and when the API is not ready.
        return getInviter(uuid) != null;
    }

    /**
     * Whether the given player still has a referral waiting for an accept.
     * @param uuid the player UUID
     * @return true when their referral is still pending
     */
    public static boolean isPending(UUID uuid) {
        PlayerData d = data(uuid);
        return d != null && d.pendingInvite();
    }

    /**
     * A compact top-list entry (only the fields API users normally need).
     */
    public static final class TopEntry {
        private final UUID uuid;
        private final String name;
        private final int invites;

        TopEntry(UUID uuid, String name, int invites) {
            this.uuid = uuid;
            this.name = name;
            this.invites = invites;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public int getInvites() {
            return invites;
        }
    }

    /**
     * Get the top invite holders; returns an empty list when not ready.
     * @param limit maximum number of entries
     * @return the top entries, or an empty list
     */
    public static List<TopEntry> getTop(int limit) {
        // A zero or negative limit returns the shared immutable empty list, as does a store that
        // is not ready.
        if (!isReady() || limit <= 0) {
            return Collections.emptyList();
        }
        // Entries are copied into a new list so callers never hold live PlayerData objects.
        List<TopEntry> out = new ArrayList<>();
        for (PlayerData d
                : ((FlareReferrals) Bukkit.getPluginManager().getPlugin("FlareReferrals")).data().top(limit)) {
            out.add(new TopEntry(d.uuid(), d.name(), d.invites()));
        }
        return out;
    }
}
