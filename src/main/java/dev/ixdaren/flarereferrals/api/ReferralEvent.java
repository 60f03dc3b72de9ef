package dev.ixdaren.flarereferrals.api;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called before a referral invite is counted for the inviter. Cancelling it
 * prevents this invite, so external systems can validate referrals before
 * they are counted.
 */
public final class ReferralEvent extends Event implements Cancellable {

    /**
     * One static list serves all instances, as Bukkit requires for getHandlerList().
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The referred player is a live Player, so this event is only created for an online player.
     */
    private final Player player;
    private final UUID inviter;
    private final String inviterName;
    /**
     * Starts false, so an invite is counted unless a listener cancels it.
     */
    private boolean cancelled;

    /**
     * Create a new cancellable event for a referral check.
     *
     * @param player the referred player
     * @param inviter the inviter UUID that would be counted
     * @param inviterName the inviter's last known name for display
     */
    public ReferralEvent(Player player, UUID inviter, String inviterName) {
        this.player = player;
        this.inviter = inviter;
        this.inviterName = inviterName;
    }

    /**
     * @return the referred player
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * @return the inviter that would be counted now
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

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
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
