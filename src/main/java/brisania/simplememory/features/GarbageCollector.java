package brisania.simplememory.features;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;
import brisania.simplememory.utils.MetricsCollector;

/**
 * An automatic garbage collection manager.
 * <p>
 * This class runs on a configurable interval and triggers System.gc() only when
 * specific conditions are met. It can also be triggered manually.
 */
public class GarbageCollector implements MemoryFeature {

    /**
     * A double, so the division keeps the fraction until the cast truncates; 1,610,612,736 bytes
     * gives 1536 MB.
     */
    private static final double MB_IN_BYTES = 1024 * 1024;

    private final SimpleMemory plugin;
    private BukkitTask task;

    // Config values
    private int intervalMinutes;
    private int memoryThresholdPercent;
    private int playerThreshold;
    private double tpsThreshold;
    private boolean alertAdmins;

    // Stats
    private final AtomicLong lastGcTime = new AtomicLong(0);
    private final AtomicInteger collectionsRun = new AtomicInteger(0);

    public GarbageCollector(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        loadConfig();
        // Minutes to ticks at 20 TPS: 30 minutes is 1800 seconds, or 36,000 ticks.
        long intervalTicks = TimeUnit.MINUTES.toSeconds(this.intervalMinutes) * 20L;

        // Asynchronous so System.gc() and the 200 ms pause do not block the main thread.
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, this::performScheduledGcCheck, intervalTicks, intervalTicks);

        plugin.getLogger().info(String.format("Automatic Garbage Collector enabled. Will run every %d minutes if conditions are met.", this.intervalMinutes));
    }

    private void loadConfig() {
        this.intervalMinutes = plugin.getConfig().getInt("garbage-collector.interval-minutes", 30);
        this.memoryThresholdPercent = plugin.getConfig().getInt("garbage-collector.memory-threshold-percent", 85);
        this.playerThreshold = plugin.getConfig().getInt("garbage-collector.player-threshold", 10);
        this.tpsThreshold = plugin.getConfig().getDouble("garbage-collector.tps-threshold", 18.5);
        this.alertAdmins = plugin.getConfig().getBoolean("garbage-collector.alert-admins", true);
    }

    @Override
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public String getName() {
        return "Automatic Garbage Collector";
    }

    @Override
    public String getStats() {
        long minutesSinceLastRun = 0;
        // A value of 0 means no run yet, reported as 0 minutes ago.
        if (lastGcTime.get() > 0) {
            minutesSinceLastRun = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastGcTime.get());
        }
        return String.format(Locale.ROOT, "Total Runs: %d, Last Run: %d min ago", collectionsRun.get(), minutesSinceLastRun);
    }

    /**
     * Manually triggers the garbage collection check from a command.
     * Always runs asynchronously to avoid impacting the server thread.
     * @param sender The command sender to receive feedback.
     */
    public void triggerGarbageCollection(CommandSender sender) {
        // A manual trigger goes through the same checks, cooldown included, so it can be refused.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String reason = checkConditions();
            if (reason == null) {
                executeGc();
                Messages.send(sender, "&aSuccessfully triggered garbage collection.");
            } else {
                Messages.send(sender, "&cGarbage collection was not triggered. Reason: " + reason);
            }
        });
    }

    /**
     * The main scheduled task. Checks if the conditions for a GC are met.
     * This method is always run asynchronously.
     */
    private void performScheduledGcCheck() {
        try {
            String reason = checkConditions();
            if (reason == null) {
                executeGc();
            } else {
                Messages.debug("Skipping automatic GC. Reason: " + reason);
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            plugin.getLogger().warning("An error occurred in the automatic garbage collection task: " + e.getMessage());
        }
    }

    /**
     * Checks all configured conditions to see if a GC should run.
     * @return null if all conditions are met, otherwise a string explaining which condition failed.
     */
    private String checkConditions() {
        // Condition 1: Cooldown. Prevent it from running too soon after a manual or automatic run.
        long timeSinceLastGc = System.currentTimeMillis() - this.lastGcTime.get();
        // Cooldown is half the interval, using integer division: 30 minutes gives 15, 15 gives 7,
        // 1 gives none. While lastGcTime is 0 this check always passes.
        if (timeSinceLastGc < TimeUnit.MINUTES.toMillis(this.intervalMinutes / 2L)) {
            return "On cooldown.";
        }

        MetricsCollector metrics = this.plugin.getMetricsCollector();
        if (metrics == null) {
            return "MetricsCollector is not available.";
        }

        // Condition 2: Player Count. Don't run on a busy server.
        int onlinePlayers = this.plugin.getServer().getOnlinePlayers().size();
        // Equal to the threshold still passes; only more players block.
        if (onlinePlayers > this.playerThreshold) {
            return String.format(Locale.ROOT, "Player count %d is above threshold %d.", onlinePlayers, this.playerThreshold);
        }

        // Condition 3: TPS. Don't add to a lag spike. Get the average from MetricsCollector.
        double currentTps = metrics.getAvgTps();
        if (currentTps < this.tpsThreshold) {
            return String.format(Locale.ROOT, "TPS %.2f is below threshold %.2f.", currentTps, this.tpsThreshold);
        }

        // Condition 4: Memory Usage. Only GC if we are actually under pressure. Get the usage from MetricsCollector.
        int memoryUsagePercent = metrics.getMemoryUsagePercent();
        // Usage exactly at the threshold passes.
        if (memoryUsagePercent < this.memoryThresholdPercent) {
            return String.format(Locale.ROOT, "Memory usage %d%% is below threshold %d%%.", memoryUsagePercent, this.memoryThresholdPercent);
        }

        // All conditions met.
        return null;
    }

    /**
     * Runs garbage collection, reports results, and updates stats.
     */
    private void executeGc() {
        Runtime runtime = Runtime.getRuntime();
        long memBefore = (long) ((runtime.totalMemory() - runtime.freeMemory()) / MB_IN_BYTES);

        plugin.getLogger().info("Conditions met. Triggering garbage collection...");
        System.gc();

        // Give the JVM a moment to reclaim memory before measuring again.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the pool thread; the second measurement is still
            // taken.
            Thread.currentThread().interrupt();
        }

        long memAfter = (long) ((runtime.totalMemory() - runtime.freeMemory()) / MB_IN_BYTES);

        // Set after the GC and the pause, so the cooldown counts from completion; manual and
        // scheduled runs share it.
        this.lastGcTime.set(System.currentTimeMillis());
        this.collectionsRun.incrementAndGet();

        String logMessage = String.format(Locale.ROOT, "&aGarbage collection complete. &7Memory freed: &f%d MB &7(from %d MB to %d MB).",
                (memBefore - memAfter), memBefore, memAfter);

        // With alerts off the result goes only to the console.
        if (this.alertAdmins) {
            Messages.broadcastToAdmins(logMessage);
        } else {
            // Strip MiniMessage tags and Bukkit color codes for the console.
            plugin.getLogger().info(logMessage.replaceAll("<[^>]*>", "").replaceAll("&[a-f0-9k-or]", ""));
        }
    }
}
