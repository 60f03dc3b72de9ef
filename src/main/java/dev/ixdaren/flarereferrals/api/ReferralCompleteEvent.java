package dev.ixdaren.flarereferrals.api;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called after a referral invite has been counted for the inviter. This is the
 * right event to reward the inviter: hook your reward plugin here.
 */
public final class ReferralCompleteEvent extends Event {

    /**
     * Bukkit finds an event's listeners through a static getHandlerList(), so this single list is
     * shared by every instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final String playerName;
    private final UUID inviter;
    private final String inviterName;
    /**
     * Holds the count after this referral was added, so the first counted referral gives 1.
     */
    private final int invites;

    /**
     * Create a new event for a counted referral.
     *
     * @param player the referred player
     * @param playerName the referred player's name, for convenience
     * @param inviter the inviter UUID
     * @param inviterName the inviter's name, for convenience
     * @param invites the inviter's invite count after counting this referral
     */
    public ReferralCompleteEvent(UUID player, String playerName, UUID inviter, String inviterName, int invites) {
        // Every field is final, so listeners can read the values but cannot change them.
        this.player = player;
        this.playerName = playerName;
        this.inviter = inviter;
        this.inviterName = inviterName;
        this.invites = invites;
    }

    /**
     * @return the referred player UUID
     */
    public UUID getPlayer() {
        return player;
    }

    /**
     * @return the referred player's name, for convenience
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * @return the inviter UUID
     */
    public UUID getInviter() {
        return inviter;
    }

    /**
     * @return the inviter's name, for convenience
     */
    public String getInviterName() {
        return inviterName;
    }

    /**
     * @return the inviter's invite count after counting this referral
     */
    public int getInvites() {
        return invites;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit handler list.
     *
     * @return the handler list for this event
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
