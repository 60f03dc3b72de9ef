// Stand-in for Bukkit's org.bukkit.plugin.RegisteredListener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * One @EventHandler method of a listener, with its priority.
 */
public class RegisteredListener {

    private final Listener listener;
    private final Method method;
    private final Class<?> eventClass;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    /**
     * Takes the handler method itself where Bukkit takes an EventExecutor; the event type is that
     * method's first parameter.
     */
    public RegisteredListener(Listener listener, Method method, EventPriority priority, Plugin plugin,
                              boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.eventClass = method.getParameterTypes()[0];
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Calls the method when the event has its type and is not skipped as cancelled. */
    public void callEvent(Event event) throws Throwable {
        if (!eventClass.isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // Rethrows the handler's own exception, while Bukkit's callEvent declares
            // EventException and wraps the failure in one.
            throw e.getCause();
        }
    }
}
