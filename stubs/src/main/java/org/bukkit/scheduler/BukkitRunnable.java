// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A Runnable that schedules itself and can cancel its own task. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * A second scheduling replaces the held task in this stub, unlike Bukkit, which throws
     * IllegalStateException when the runnable is already scheduled.
     */
    private BukkitTask set(BukkitTask scheduled) {
        this.task = scheduled;
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin) { return set(Bukkit.getScheduler().runTask(plugin, this)); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { return set(Bukkit.getScheduler().runTaskLater(plugin, this, delay)); }
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin) { return set(Bukkit.getScheduler().runTaskAsynchronously(plugin, this)); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) { return set(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this, delay)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period)); }

    public boolean isCancelled() { return task != null && task.isCancelled(); }

    public void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
}
