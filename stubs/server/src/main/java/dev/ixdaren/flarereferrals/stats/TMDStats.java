// Stand-in for the usage-statistics client the plug-in starts: keeps the values, prints them once, sends nothing.
package dev.ixdaren.flarereferrals.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import stubs.server.StandInServer;

/**
 * Collects named values; when enabled, prints each as {@code [stats] key=value} once, five seconds
 * (100 ticks) after start, on the main thread.
 */
public final class TMDStats {

    private final Map<String, Supplier<?>> values = new LinkedHashMap<>();
    private BukkitTask task;

    public TMDStats(Plugin plugin, String id, boolean enabled) {
        if (enabled) task = Bukkit.getScheduler().runTaskLater(plugin, this::print, 100L);
    }

    /** Keeps the supplier; it is read when the values are printed. */
    public synchronized void addValue(String key, Supplier<?> value) {
        values.put(key, value);
    }

    /** Cancels the pending print, if any. */
    public void shutdown() {
        if (task != null) task.cancel();
        task = null;
    }

    private synchronized void print() {
        task = null;
        for (Map.Entry<String, Supplier<?>> e : values.entrySet()) {
            Object v;
            try { v = e.getValue().get(); } catch (RuntimeException ex) { v = ex.getClass().getSimpleName(); }
            StandInServer.get().out("[stats] " + e.getKey() + "=" + v);
        }
    }
}
