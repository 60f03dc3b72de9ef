// Stand-in for Bukkit's org.bukkit.event.Cancellable.
package org.bukkit.event;

/**
 * An event whose action a listener can stop.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
