/*
 * Samples server TPS, JVM heap figures and per-world chunk and entity counts on a timer, and keeps
 * the latest values in atomic holders so callers read them cheaply instead of recomputing. The
 * constructor starts a repeating asynchronous task every 600 ticks plus one immediate run. Each
 * run reads TPS and memory on its own thread, then hands the world count to the main thread, so
 * chunk and entity figures arrive slightly later than the rest. Getters fall back to defaults, and
 * lastCollectionTime feeds the staleness check.
 */
package brisania.simplememory.utils;

import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.SimpleMemory;

/**
 * Metrics collection for server performance monitoring
 * Uses timer-based collection and caches the results
 */
public class MetricsCollector {
    
    private final SimpleMemory plugin;
    /**
     * Kept so shutdown can cancel the repeating timer; it is set to null once cancelled.
     */
    private BukkitTask collectTask;
    
    // Cached metrics updated periodically
    private final AtomicReference<Double> avgTps = new AtomicReference<>(20.0);
    private final AtomicReference<Long> usedMemory = new AtomicReference<>(0L);
    private final AtomicReference<Long> totalMemory = new AtomicReference<>(0L);
    private final AtomicReference<Long> maxMemory = new AtomicReference<>(0L);
    private final AtomicReference<Long> freeMemory = new AtomicReference<>(0L);
    private final AtomicReference<Integer> loadedChunks = new AtomicReference<>(0);
    private final AtomicReference<Integer> entityCount = new AtomicReference<>(0);
    /**
     * Volatile because the collecting thread writes it and other threads read it; while it is
     * still 0, getTimeSinceLastCollection measures from the epoch, so metrics count as stale until
     * the first run completes.
     */
    private volatile long lastCollectionTime = 0L;
    private static final long COLLECTION_INTERVAL_MS = 30000L; // 30 seconds
    
    public MetricsCollector(SimpleMemory plugin) {
        this.plugin = plugin;
        // Collection starts as soon as the object is built, so the plugin must already be able to
        // schedule tasks.
        startCollection();
    }
    
    /**
     * Start async metrics collection
     * Updates metrics every 30 seconds
     */
    private void startCollection() {
        // Collect metrics every 30 seconds (600 ticks)
        collectTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::collectMetrics, 600L, 600L);
        
        // Initial collection
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::collectMetrics);
    }
    
    /**
     * Collect performance metrics asynchronously
     */
    private void collectMetrics() {
        try {
            // The timestamp is taken before the work, so staleness is measured from the start of
            // the run.
            long currentTime = System.currentTimeMillis();
            
            // Collect TPS
            updateTpsMetrics();
            
            // Collect memory metrics
            updateMemoryMetrics();
            
            // Collect world metrics on the main thread
            Bukkit.getScheduler().runTask(plugin, this::updateWorldMetrics);
            
            // This is recorded once the world update is only queued, so it can be newer than the
            // chunk and entity counts.
            lastCollectionTime = currentTime;
            
        } catch (Exception e) {
            // On failure the previous cached values stay in place and the timer keeps firing.
            plugin.getLogger().warning("Error collecting metrics: " + e.getMessage());
        }
    }
    
    private void updateTpsMetrics() {
        try {
            // Get TPS from Bukkit
            double[] tpsArray = Bukkit.getTPS();
            // Only the first entry is used; a null or empty array leaves the earlier value
            // untouched.
            if (tpsArray != null && tpsArray.length > 0) {
                avgTps.set(tpsArray[0]); // Use 1-minute average
            }
        } catch (Exception e) {
            // Fallback to default
            avgTps.set(20.0);
        }
    }
    
    private void updateMemoryMetrics() {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.freeMemory();
        long total = runtime.totalMemory();
        long max = runtime.maxMemory();
        // Usage is measured against the heap the JVM has claimed, not against max: for example,
        // total 2048 MB with free 512 MB gives 1536 MB used.
        long used = total - free;
        
        freeMemory.set(free);
        totalMemory.set(total);
        usedMemory.set(used);
        maxMemory.set(max);
    }
    
    private void updateWorldMetrics() {
        try {
            int chunks = 0;
            int entities = 0;
            
            // Totals are summed across all loaded worlds.
            for (World world : Bukkit.getWorlds()) {
                // Count loaded chunks
                chunks += world.getLoadedChunks().length;
                
                // Count entities
                entities += world.getEntities().size();
            }
            
            // Both counters are written only after every world has been counted, so an exception
            // partway through keeps the old pair.
            loadedChunks.set(chunks);
            entityCount.set(entities);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error updating world metrics: " + e.getMessage());
        }
    }
    
    /**
     * Stop metrics collection
     */
    public void shutdown() {
        // Only the repeating task is cancelled; a run or main-thread update already queued may
        // still execute.
        if (collectTask != null && !collectTask.isCancelled()) {
            collectTask.cancel();
            collectTask = null;
        }
    }
    
    // === Public accessor methods (return cached values) ===
    
    public double getAvgTps() {
        Double tps = avgTps.get();
        return tps != null ? tps : 20.0;
    }
    
    public long getUsedMemory() {
        Long memory = usedMemory.get();
        return memory != null ? memory : 0L;
    }
    
    public long getTotalMemory() {
        Long memory = totalMemory.get();
        return memory != null ? memory : 0L;
    }
    
    public long getMaxMemory() {
        Long memory = maxMemory.get();
        return memory != null ? memory : 0L;
    }
    
    public long getFreeMemory() {
        Long memory = freeMemory.get();
        return memory != null ? memory : 0L;
    }
    
    public int getLoadedChunks() {
        Integer chunks = loadedChunks.get();
        return chunks != null ? chunks : 0;
    }
    
    public int getEntityCount() {
        Integer count = entityCount.get();
        return count != null ? count : 0;
    }
    
    /**
     * Get formatted memory usage string
     */
    public String getMemoryUsageString() {
        long used = getUsedMemory();
        long total = getTotalMemory();
        long max = getMaxMemory();
        
        // Divides by 1024 × 1024, so 1610612736 bytes becomes 1536.0 MB.
        double usedMB = used / (1024.0 * 1024.0);
        double totalMB = total / (1024.0 * 1024.0);
        double maxMB = max / (1024.0 * 1024.0);
        
        return String.format("%.1f MB / %.1f MB (Max: %.1f MB)", usedMB, totalMB, maxMB);
    }
    
    /**
     * Get memory usage as percentage
     */
    public int getMemoryUsagePercent() {
        long max = getMaxMemory();
        long used = getUsedMemory();
        // Multiplying before dividing keeps precision, and the result is truncated: 1536 MB used
        // of a 4096 MB max gives 37.
        return max > 0 ? (int) ((used * 100L) / max) : 0;
    }
    
    /**
     * Get time since last collection
     */
    public long getTimeSinceLastCollection() {
        return System.currentTimeMillis() - lastCollectionTime;
    }
    
    /**
     * Check if metrics are stale (older than 1 minute)
     */
    public boolean areMetricsStale() {
        // 60 seconds is two missed 30-second collection periods.
        return getTimeSinceLastCollection() > 60000L;
    }
}
