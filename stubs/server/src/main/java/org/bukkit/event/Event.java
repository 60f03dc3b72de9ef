// Stand-in for Bukkit's org.bukkit.event.Event.
package org.bukkit.event;

/**
 * Base of every event; subclasses keep one static HandlerList.
 */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }
}
