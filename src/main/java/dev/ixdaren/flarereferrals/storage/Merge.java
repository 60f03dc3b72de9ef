package dev.ixdaren.flarereferrals.storage;

import dev.ixdaren.flarereferrals.data.PlayerData;
import dev.ixdaren.flarereferrals.data.RewardEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Merges the players of this server with an imported set of players into one result.
 *
 * <p>The rules:</p>
 * <ul>
 *   <li>A player missing on one side is copied as is.</li>
 *   <li>Rewards are kept by their unique key, so the same reward present on both sides stays one. Keys that start
 *       with <code>old-</code> or contain <code>@</code> came from converted old data: when both sides have them,
 *       the imported one is kept too under a <code>#m</code> suffix.</li>
 *   <li>Invites and playtime add up.</li>
 *   <li>The referral is borrowed when this side had none.</li>
 *   <li>When both sides have a referral, the earlier one is kept. If the two referrers differ, it is counted as a
 *       conflict. The invite the dropped referral had already given is taken back from its referrer.</li>
 *   <li>Reward ids are renumbered from 1 at the end.</li>
 * </ul>
 */
public final class Merge {

    /** merged players, keyed by uuid */
    public final Map<UUID, PlayerData> players = new LinkedHashMap<>();
    /**
     * Players found only in the imported set and copied whole.
     */
    public int added;
    /**
     * Players found on both sides and folded together.
     */
    public int joined;
    /**
     * Players whose two sides named different referrers.
     */
    public int conflicts;

    private Merge() {
    }

    /**
     * Neither input is changed: every player in the result is a copy. Players of onto come first,
     * in its order, then new imported ones in theirs.
     */
    public static Merge of(Map<UUID, PlayerData> onto, Collection<PlayerData> imported) {
        final Merge merge = new Merge();
        for (PlayerData data : onto.values())
            merge.players.put(data.uuid(), data.copy());

        // Invites to take back from referrers whose already counted referral was dropped in favour of the earlier one.
        final Map<UUID, Integer> takeBack = new HashMap<>();

        for (PlayerData foreign : imported) {
            final PlayerData own = merge.players.get(foreign.uuid());
            if (own == null) {
                merge.players.put(foreign.uuid(), foreign.copy());
                merge.added++;
                continue;
            }
            merge.joined++;
            if (own.rawName() == null) own.name(foreign.rawName());

            own.invites(own.invites() + foreign.invites());

            if (own.referredBy() == null) {
                if (foreign.referredBy() != null) {
                    own.referredBy(foreign.referredBy());
                    own.referredAt(foreign.referredAt());
                    own.status(foreign.status());
                }
            } else if (foreign.referredBy() != null) {
                // A referredAt of 0 counts as unknown, so a known time always wins over it; on a
                // tie this side is kept.
                final boolean foreignFirst = foreign.referredAt() > 0 && (own.referredAt() == 0 || foreign.referredAt() < own.referredAt());
                final String droppedStatus = foreignFirst ? own.status() : foreign.status();
                // The referrer whose referral is dropped; it may be the same uuid as the kept one,
                // in which case it still loses the invite it was counted twice for.
                final UUID loser = foreignFirst ? own.referredBy() : foreign.referredBy();
                if (!own.referredBy().equals(foreign.referredBy())) merge.conflicts++;

                if (foreignFirst) {
                    own.referredBy(foreign.referredBy());
                    own.referredAt(foreign.referredAt());
                    own.status(foreign.status());
                }
                // A pending referral had not given an invite yet, so only a non-pending dropped
                // one is taken back. Example: two verified referrals from A each counted an
                // invite, A ends with invites 2 - 1 = 1.
                if (!"pending".equals(foreignFirst ? droppedStatus : foreign.status())) {
                    takeBack.merge(loser, 1, Integer::sum);
                }
            }

            if (own.ipHash() == null) own.ipHash(foreign.ipHash());
            if (foreign.firstSeen() > 0 && (own.firstSeen() == 0 || foreign.firstSeen() < own.firstSeen()))
                own.firstSeen(foreign.firstSeen());
            own.playtime(own.playtime() + foreign.playtime());
            if (own.code() == null) own.code(foreign.code());

            for (RewardEntry entry : foreign.rewards()) {
                if (!own.hasUniq(entry.uniq())) {
                    own.rewards().add(entry.copy());
                    continue;
                }
                // Same key on both sides. A key from converted old data means "not the same reward": keep both.
                if (!entry.uniq().startsWith("old-") && !entry.uniq().contains("@")) continue;
                // Finds the first free suffix, so merging "old-pending:0" twice gives
                // "old-pending:0#m0" and then "old-pending:0#m1".
                int suffix = 0;
                while (own.hasUniq(entry.uniq() + "#m" + suffix)) suffix++;
                own.rewards().add(new RewardEntry(entry.id(), entry.uniq() + "#m" + suffix, entry.reward(),
                        entry.state(), entry.created(), entry.delivered(), entry.deliveredOn()));
            }
        }

        // Done after every player is merged, since the referrer may only arrive later in the
        // imported set. A referrer absent from the result loses nothing.
        for (Map.Entry<UUID, Integer> taken : takeBack.entrySet()) {
            final PlayerData data = merge.players.get(taken.getKey());
            if (data != null) data.invites(data.invites() - taken.getValue());
        }

        // Ids from the two sides can collide; renumbering makes them unique across all players, in
        // map order, starting at 1.
        long nextId = 1;
        for (PlayerData data : merge.players.values()) {
            final List<RewardEntry> rewards = new ArrayList<>(data.rewards());
            data.rewards().clear();
            for (RewardEntry entry : rewards)
                data.rewards().add(new RewardEntry(nextId++, entry.uniq(), entry.reward(), entry.state(),
                        entry.created(), entry.delivered(), entry.deliveredOn()));
        }
        return merge;
    }
}
