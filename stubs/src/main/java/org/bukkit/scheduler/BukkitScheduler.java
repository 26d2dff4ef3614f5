// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Main-thread tasks run inside a tick; async tasks start on a worker pool when due. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Future<?>> started = new ConcurrentLinkedQueue<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    private BukkitTask add(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, async, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, false, delay, 0); }
    /**
     * Any period below 1 repeats every tick in this stub, whereas Bukkit's scheduler does that
     * only for 0 and runs a task with a negative period just once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, false, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, 0); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, 0); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, Math.max(1, period)); }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> { if (t.getOwner() == plugin) t.cancel(); });
    }

    /** Runs one tick: the due main-thread tasks here, the due async ones started on the pool. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks) {
            if (t.isCancelled()) tasks.remove(t);
            else if (t.nextRun <= currentTick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period > 0) t.nextRun = currentTick + t.period; else tasks.remove(t);
            if (t.async) started.add(pool.submit(() -> run(t))); else run(t);
        }
    }

    private void run(BukkitTask t) {
        try {
            t.runnable.run();
        } catch (Throwable e) {
            String owner = t.getOwner() == null ? "the server" : t.getOwner().getName();
            standin.Console.LOG.log(Level.WARNING, "Task #" + t.getTaskId() + " of " + owner + " generated an exception", e);
        }
    }

    /** Host: waits (at most the given seconds) for the async runs started so far to end. */
    public void awaitAsync(long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        Future<?> f;
        while ((f = started.poll()) != null) f.get(Math.max(1, end - System.nanoTime()), TimeUnit.NANOSECONDS);
    }

    public void shutdown() { pool.shutdownNow(); }
}
