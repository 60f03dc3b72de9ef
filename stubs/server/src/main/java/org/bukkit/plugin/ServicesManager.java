// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers of services (such as an economy) that plugins offer each other.
 */
public class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    /** The provider with the highest priority (the first registered among equals), or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> rsp : providers) {
            if (rsp.getService() != service) continue;
            if (best == null || rsp.getPriority().compareTo(best.getPriority()) > 0) best = (RegisteredServiceProvider<T>) rsp;
        }
        return best;
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.removeIf(rsp -> rsp.getPlugin() == plugin);
    }
}
