package dev.ixdaren.flarereferrals.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The data FlareReferrals keeps about one player. The UUID is the key, the name is only for display.
 */
public final class PlayerData
{

    /** Not referred by anyone. */
    public static final String NONE = "none";

    /** The invite is recorded but does not count yet. */
    public static final String PENDING = "pending";

    /** The invite counts. */
    public static final String VERIFIED = "verified";

    private final UUID uuid;

    /** The name for the display, the UUID is always with it. */
    private String name;

    /** The player who referred this one, null if nobody did. */
    private UUID referredBy;

    /** Milliseconds since the 1970 epoch, when {@link #referredBy} got the referral. */
    private long referredAt;

    /** Where this player stands in the invite system: {@link #NONE}, {@link #PENDING} or {@link #VERIFIED}. */
    private String status = NONE;

    /** The number of invites that count for this player, never below 0. */
    private int invites;

    /** A hash of the player's IP. */
    private String ipHash;

    /** Milliseconds since the 1970 epoch, when the data was first created (0 = unknown). */
    private long firstSeen;

    /** Total playtime, never below 0. */
    private long playtime;

    /** The personal referral code of this player, {@code null} while there is none. */
    private String code;

    /** All reward entries. */
    private final List<RewardEntry> rewards = new ArrayList<>();

    public PlayerData(UUID uuid, String name)
    {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID uuid()
    {
        return this.uuid;
    }

    /** For display, the start of the UUID is the fallback as long as no name has been written yet. */
    public String name()
    {
        // The fallback is the first 8 characters of the UUID string.
        return this.name == null ? this.uuid.toString().substring(0, 8) : this.name;
    }

    /** The raw name, {@code null} as long as it has never been written. */
    public String rawName()
    {
        return this.name;
    }

    public void name(String name)
    {
        // A null name is ignored, so copyFrom never erases a name that is already known.
        if (name != null) this.name = name;
    }

    public UUID referredBy()
    {
        return this.referredBy;
    }

    public void referredBy(UUID referredBy)
    {
        this.referredBy = referredBy;
    }

    public long referredAt()
    {
        return this.referredAt;
    }

    public void referredAt(long referredAt)
    {
        this.referredAt = referredAt;
    }

    public String status()
    {
        return this.status;
    }

    public void status(String status)
    {
        // A null status becomes NONE, so status is never null.
        this.status = status == null ? NONE : status;
    }

    public boolean pendingInvite()
    {
        return PENDING.equals(this.status);
    }

    public int invites()
    {
        return this.invites;
    }

    public void invites(int invites)
    {
        // Negative values are stored as 0.
        this.invites = Math.max(0, invites);
    }

    public String ipHash()
    {
        return this.ipHash;
    }

    public void ipHash(String ipHash)
    {
        this.ipHash = ipHash;
    }

    public long firstSeen()
    {
        return this.firstSeen;
    }

    public void firstSeen(long firstSeen)
    {
        this.firstSeen = firstSeen;
    }

    public long playtime()
    {
        return this.playtime;
    }

    public void playtime(long playtime)
    {
        this.playtime = Math.max(0, playtime);
    }

    public String code()
    {
        return this.code;
    }

    public void code(String code)
    {
        this.code = code;
    }

    public List<RewardEntry> rewards()
    {
        return this.rewards;
    }

    /** The entry with this id, {@code null} if unknown. */
    public RewardEntry reward(long id)
    {
        for (RewardEntry entry : this.rewards) if (entry.id() == id) return entry;
        return null;
    }

    public boolean hasUniq(String uniq)
    {
        // This assumes every entry has a non-null uniq.
        for (RewardEntry entry : this.rewards) if (entry.uniq().equals(uniq)) return true;
        return false;
    }

    /** The milestones of the entries that can be collected. */
    public List<Integer> claimable()
    {
        final List<Integer> out = new ArrayList<>();
        for (RewardEntry entry : this.rewards)
        {
            if (entry.state() == RewardEntry.State.CLAIMABLE && entry.milestone() > 0) out.add(entry.milestone());
        }
        return out;
    }

    /** The entries that can be collected. */
    public List<RewardEntry> claimableEntries()
    {
        return byState(RewardEntry.State.CLAIMABLE);
    }

    /** The entries that are not collectable yet. */
    public List<RewardEntry> pending()
    {
        return byState(RewardEntry.State.PENDING);
    }

    /** How many milestone entries this player has, not counting those whose uniq contains {@code @}. */
    public int claimedMilestones()
    {
        int count = 0;
        for (RewardEntry entry : this.rewards)
        {
            // Uniqs containing @ are left out of the count.
            if (entry.milestone() > 0 && entry.uniq().indexOf('@') < 0) count++;
        }
        return count;
    }

    public List<RewardEntry> byState(RewardEntry.State state)
    {
        final List<RewardEntry> out = new ArrayList<>();
        for (RewardEntry entry : this.rewards) if (entry.state() == state) out.add(entry);
        return out;
    }

    /** Copies all fields from {@code other} into this object. */
    public void copyFrom(PlayerData other)
    {
        // This goes through the setter, so a null name in other keeps the name here.
        name(other.name);
        this.referredBy = other.referredBy;
        this.referredAt = other.referredAt;
        this.status = other.status;
        this.invites = other.invites;
        this.ipHash = other.ipHash;
        this.firstSeen = other.firstSeen;
        this.playtime = other.playtime;
        this.code = other.code;
        // The list object is kept and refilled with copies, so the two objects never share
        // entries.
        this.rewards.clear();
        for (RewardEntry entry : other.rewards) this.rewards.add(entry.copy());
    }

    public PlayerData copy()
    {
        // copyFrom then copies every field into the clone, including copies of the rewards.
        final PlayerData clone = new PlayerData(this.uuid, this.name);
        clone.copyFrom(this);
        return clone;
    }

}
