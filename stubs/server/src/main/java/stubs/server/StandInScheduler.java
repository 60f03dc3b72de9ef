// Stand-in for the server's task scheduler (Bukkit's BukkitScheduler).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks by tick: the main thread calls tick() 20 times a second (and on the console word "tick N").
 * Async tasks run on a pool of daemon threads.
 */
public final class StandInScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    /** Every task not finished yet, pending, running or async. */
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /** One scheduled task. */
    private final class Task implements BukkitTask {

        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getFullName() + " failed", t);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or below becomes 1 here, so a negative period repeats every tick, unlike
        // CraftBukkit's scheduler, which turns 0 into 1 but runs a task with a negative period
        // only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin);
        Task t = new Task(plugin, task, false, -1);
        live.put(t.id, t);
        async.execute(() -> {
            if (!t.cancelled) t.run();
            live.remove(t.id);
        });
        return t;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        check(plugin);
        Task t = new Task(plugin, task, true, period);
        t.nextRun = currentTick + Math.max(1, delay);
        pending.add(t);
        live.put(t.id, t);
        return t;
    }

    private static void check(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is turned off and can't schedule tasks");
        }
    }

    /** One tick on the main thread: runs the due tasks in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            for (Task t : pending) if (t.nextRun <= now) due.add(t);
            pending.removeAll(due);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (!t.cancelled) t.run();
            if (t.period > 0 && !t.cancelled) {
                synchronized (this) {
                    t.nextRun = now + t.period;
                    pending.add(t);
                }
            } else {
                live.remove(t.id);
            }
        }
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task t = live.remove(taskId);
        if (t == null) return;
        t.cancelled = true;
        pending.remove(t);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : live.values()) if (t.owner == plugin) cancelTask(t.id);
    }

    /** Drops the pending tasks and waits a little for running async tasks. */
    void shutdown() {
        synchronized (this) {
            pending.clear();
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
