package dev.ixdaren.flarereferrals.storage;

import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.data.RewardEntry;

import java.util.UUID;

/**
 * The operations a flow may request inside a {@link Storage#transaction}.
 */
public interface Ops {

    /**
     * Returns null for an unknown player.
     */
    PlayerData player(UUID uuid);

    /** Records/refreshes a player's identity. */
    PlayerData touch(UUID uuid, String name, String ipHash, long firstSeen);

    /**
     * Called before {@link #setReferrer}. Returns the referrer's own referrer, or <code>null</code>
     * when there is none yet.
     */
    default UUID lockPair(UUID referred, UUID referrer) {
        // The default only reads the current referrer and takes no lock; an implementation may
        // override it to hold the pair while the referral is written.
        final PlayerData data = player(referrer);
        return data == null ? null : data.referredBy();
    }

    /** Writes the referral. Returns <code>false</code> when the referred player already has one. */
    boolean setReferrer(UUID referred, UUID referrer, long at, String status);

    /**
     * Leaves the player with no referrer, a referredAt of 0 and the status "none"; nothing happens
     * for an unknown player.
     */
    void clearReferrer(UUID referred);

    /** Returns <code>true</code> when the referral was pending and is now verified. */
    boolean verify(UUID referred);

    /**
     * Returns the new invite count; delta may be negative.
     */
    int addInvites(UUID player, int delta);

    void setInvites(UUID player, int invites);

    /** Creates a reward. Returns <code>null</code> when the uniq is already taken (double-grant protection). */
    RewardEntry addReward(UUID player, String uniq, String reward, RewardEntry.State state);

    /** Moves a reward between states if it is still in <code>from</code>. Returns <code>true</code> on success. */
    boolean moveReward(UUID player, long id, RewardEntry.State from, RewardEntry.State to, String deliveredOn);

    /** @param uniqPrefix rewards whose uniq starts with this, or <code>null</code> for all of them. */
    void deleteRewards(UUID player, String uniqPrefix);

    /**
     * Does nothing when the player or the id is unknown.
     */
    void deleteReward(UUID player, long id);

    /**
     * Adds to the stored playtime in milliseconds; an unknown player is ignored.
     */
    void addPlaytime(UUID player, long millis);

    /** A shared value between servers, <code>null</code> when unset. By default nothing is stored. */
    default String meta(String key) {
        return null;
    }

    /** Sets a shared value between servers. By default nothing is stored. */
    default void meta(String key, String value) {
    }

    /** Announces a change to the other servers. */
    void event(String type, UUID player, String data);
}
