package dev.ixdaren.flarereferrals.data;

import java.util.Locale;

/**
 * One reward of a player and where it stands in its delivery.
 */
public final class RewardEntry
{

    /** The life of a reward entry. */
    public enum State
    {
        /** Not collectable yet. */
        PENDING,
        /** Collectable. */
        CLAIMABLE,
        /** A server is handing it over right now. */
        DELIVERING,
        /** Handed over. */
        DELIVERED;

        public String id()
        {
            return name().toLowerCase(Locale.ROOT);
        }

        public static State of(final String id)
        {
            // A null id, or an id that matches no state, gives PENDING instead of an error.
            if (id == null) return PENDING; // missing or unknown states count as pending
            try
            {
                // The id is trimmed and uppercased, so " Delivered " gives DELIVERED.
                return valueOf(id.trim().toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException unknown)
            {
                return PENDING;
            }
        }
    }

    private final long id;
    private final String uniq;
    private final String reward;
    private State state;
    private final long created;
    private long delivered;
    private String deliveredOn;

    public RewardEntry(final long id, String uniq, String reward, State state, final long created, final long delivered, final String deliveredOn)
    {
        this.id = id;
        this.uniq = uniq;
        this.reward = reward;
        this.state = state;
        this.created = created;
        this.delivered = delivered;
        this.deliveredOn = deliveredOn;
    }

    public RewardEntry copy()
    {
        return new RewardEntry(this.id, this.uniq, this.reward, this.state, this.created, this.delivered, this.deliveredOn);
    }

    public long id()
    {
        return this.id;
    }

    public String uniq()
    {
        return this.uniq;
    }

    public String reward()
    {
        return this.reward;
    }

    public State state()
    {
        return this.state;
    }

    public void state(State state)
    {
        this.state = state;
    }

    public long created()
    {
        return this.created;
    }

    public long delivered()
    {
        return this.delivered;
    }

    public void delivered(long delivered)
    {
        this.delivered = delivered;
    }

    public String deliveredOn()
    {
        return this.deliveredOn;
    }

    public void deliveredOn(String deliveredOn)
    {
        this.deliveredOn = deliveredOn;
    }

    /** The key of the reward, the part before the first {@code |}. */
    public String key()
    {
        // A reward with no | is its own key; for example "milestone:5|x" gives "milestone:5".
        final int pipe = this.reward.indexOf('|');
        return pipe < 0 ? this.reward : this.reward.substring(0, pipe);
    }

    /** The milestone of this entry, {@code -1} if it is not one. */
    public int milestone()
    {
        final String key = key();
        if (!key.startsWith("milestone:")) return -1;
        try
        {
            // For example "milestone:5" gives 5 and "milestone:x" gives -1; a negative number such
            // as "milestone:-2" parses as -2.
            return Integer.parseInt(key.substring("milestone:".length()));
        }
        catch (NumberFormatException unknown)
        {
            return -1;
        }
    }

}
