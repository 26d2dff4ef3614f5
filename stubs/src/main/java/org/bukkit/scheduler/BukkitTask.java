// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: due at a tick, then every period ticks when it repeats. */
public class BukkitTask {
    private static int nextId = 1;

    private final int id;
    private final Plugin owner;
    final Runnable runnable;
    final boolean async;
    final long period;
    volatile long nextRun;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, boolean async, long nextRun, long period) {
        synchronized (BukkitTask.class) {
            this.id = nextId++;
        }
        this.owner = owner;
        this.runnable = runnable;
        this.async = async;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
