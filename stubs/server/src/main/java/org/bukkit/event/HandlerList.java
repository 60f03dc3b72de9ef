// Stand-in for Bukkit's org.bukkit.event.HandlerList.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The handlers of one event type, kept by priority.
 */
public class HandlerList {

    /**
     * Bukkit's HandlerList refuses a listener that is already registered, by throwing
     * IllegalStateException. This stub has no such check, so a listener added twice stays in its
     * slot twice and runs twice.
     */
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) slots.put(priority, new ArrayList<>());
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        slots.get(listener.getPriority()).add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getPlugin() == plugin)) baked = null;
        }
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getListener() == listener)) baked = null;
        }
    }

    /** The handlers in the order they run. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] now = baked;
        if (now != null) return now;
        synchronized (this) {
            List<RegisteredListener> all = new ArrayList<>();
            for (List<RegisteredListener> list : slots.values()) all.addAll(list);
            baked = all.toArray(new RegisteredListener[0]);
            return baked;
        }
    }

    /** Removes every handler of the plugin from every event. */
    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) list.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL) {
            for (HandlerList list : ALL) list.unregister(listener);
        }
    }
}
