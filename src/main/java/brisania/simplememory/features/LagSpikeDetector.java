/*
 * Runs a repeating main-thread check that samples TPS and heap use, records the extremes, and
 * raises an alert when TPS falls below or heap use rises above the configured thresholds.
 * initialize must run first: it loads and clamps the settings into the atomic fields, then
 * schedules checkPerformance. A shared cooldown timestamp throttles alerts. Each alert can be
 * enriched with entity, chunk and memory summaries from the helper methods, then sent to the
 * console log and to admins. getStats reads the same counters and timestamps, and shutdown cancels
 * the scheduled task.
 */
package brisania.simplememory.features;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Monitors server performance and detects lag spikes based on TPS drops and memory usage.
 * Provides detailed reports when performance issues are detected.
 */
public class LagSpikeDetector implements MemoryFeature {
    // Constants for monitoring thresholds and limits
    private static final double MIN_TPS_THRESHOLD = 10.0;
    /**
     * Bounds used by loadConfiguration's clamping: a configured TPS threshold of 25 becomes 20.0,
     * and one of 5 becomes 10.0.
     */
    private static final double MAX_TPS_THRESHOLD = 20.0;
    private static final int MIN_MEMORY_THRESHOLD = 50;
    private static final int MAX_MEMORY_THRESHOLD = 95;
    /**
     * Cooldown is in minutes; checkPerformance multiplies it by 60 * 1000, so the 1..30 range
     * spans 60,000 to 1,800,000 ms, well inside int.
     */
    private static final int MIN_ALERT_COOLDOWN = 1;
    private static final int MAX_ALERT_COOLDOWN = 30;
    /**
     * Multiplied by TICKS_PER_SECOND to give 100 ticks, used as both the initial delay and the
     * period of the monitor task.
     */
    private static final int DEFAULT_CHECK_INTERVAL = 5; // seconds
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Caps how many entity types the entity summary lists, largest counts first.
     */
    private static final int MAX_ENTITY_TYPES_TO_SHOW = 5;
    /**
     * Returned when the TPS read throws; since no clamped threshold exceeds 20.0 and the test is
     * strict less-than, a failed read never triggers a TPS alert on its own.
     */
    private static final double DEFAULT_TPS = 20.0;
    
    private final SimpleMemory plugin;
    private BukkitTask monitorTask;
    /**
     * Counts alerts that got past the cooldown, not every over-threshold sample.
     */
    private final AtomicInteger spikesDetected = new AtomicInteger(0);
    /**
     * Zero means no alert yet; now minus zero far exceeds any cooldown, so the first spike always
     * alerts.
     */
    private final AtomicLong lastAlertTime = new AtomicLong(0);
    
    // Configuration values
    private final AtomicReference<Double> tpsThreshold = new AtomicReference<>(16.0);
    /**
     * Defaults that hold only until loadConfiguration overwrites them.
     */
    private final AtomicReference<Integer> memoryThreshold = new AtomicReference<>(85);
    private final AtomicReference<Boolean> alertInGame = new AtomicReference<>(true);
    private final AtomicReference<Boolean> alertInConsole = new AtomicReference<>(true);
    private final AtomicReference<Integer> alertCooldown = new AtomicReference<>(5);
    private final AtomicReference<Boolean> includeEntityCounts = new AtomicReference<>(true);
    private final AtomicReference<Boolean> includeChunkInfo = new AtomicReference<>(true);
    private final AtomicReference<Boolean> includeMemoryDetails = new AtomicReference<>(true);
    private final AtomicReference<Boolean> alertOnTps = new AtomicReference<>(true);
    private final AtomicReference<Boolean> alertOnMemory = new AtomicReference<>(true);
    
    // Statistics
    private final AtomicInteger totalTpsSpikes = new AtomicInteger(0);
    private final AtomicInteger totalMemorySpikes = new AtomicInteger(0);
    private final AtomicLong lastTpsSpikeTime = new AtomicLong(0);
    private final AtomicLong lastMemorySpikeTime = new AtomicLong(0);
    /**
     * Starts at 20.0, so only readings below it are recorded; highest memory starts at 0, so any
     * positive percentage replaces it.
     */
    private final AtomicReference<Double> lowestTpsRecorded = new AtomicReference<>(20.0);
    private final AtomicReference<Integer> highestMemoryRecorded = new AtomicReference<>(0);
    
    /**
     * Only stores the plugin; nothing is scheduled until initialize.
     */
    public LagSpikeDetector(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        try {
            // Settings are loaded before the timer is scheduled, so the first check already uses
            // the configured thresholds.
            loadConfiguration();
            monitorTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::checkPerformance,
                TICKS_PER_SECOND * DEFAULT_CHECK_INTERVAL,
                TICKS_PER_SECOND * DEFAULT_CHECK_INTERVAL
            );
            
            plugin.getLogger().info(String.format(
                "Lag Spike Detector initialized with TPS threshold: %.1f, Memory threshold: %d%%",
                tpsThreshold.get(), memoryThreshold.get()
            ));
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize Lag Spike Detector: " + e.getMessage());
            // The failure is logged, then rethrown so the caller still sees it.
            throw e;
        }
    }
    
    /**
     * Loads and validates configuration values
     */
    private void loadConfiguration() {
        // TPS threshold
        tpsThreshold.set(clamp(
            plugin.getConfig().getDouble("lag-detector.tps-threshold", 16.0),
            MIN_TPS_THRESHOLD, MAX_TPS_THRESHOLD
        ));
        
        // Memory threshold
        memoryThreshold.set(clamp(
            plugin.getConfig().getInt("lag-detector.memory-threshold", 85),
            MIN_MEMORY_THRESHOLD, MAX_MEMORY_THRESHOLD
        ));
        
        // Alert cooldown
        alertCooldown.set(clamp(
            plugin.getConfig().getInt("lag-detector.alert-cooldown", 5),
            MIN_ALERT_COOLDOWN, MAX_ALERT_COOLDOWN
        ));
        
        // Alert types
        alertOnTps.set(plugin.getConfig().getBoolean("lag-detector.alert-on-tps", true));
        alertOnMemory.set(plugin.getConfig().getBoolean("lag-detector.alert-on-memory", true));
        
        // Alert destinations
        alertInGame.set(plugin.getConfig().getBoolean("lag-detector.alert-in-game", true));
        alertInConsole.set(plugin.getConfig().getBoolean("lag-detector.alert-in-console", true));
        
        // Report details
        includeEntityCounts.set(plugin.getConfig().getBoolean("lag-detector.include-entity-counts", true));
        includeChunkInfo.set(plugin.getConfig().getBoolean("lag-detector.include-chunk-info", true));
        includeMemoryDetails.set(plugin.getConfig().getBoolean("lag-detector.include-memory-details", true));
    }
    
    /**
     * Clamps a value between min and max bounds
     */
    private static double clamp(double value, double min, double max) {
        // For example, clamp(25.0, 10.0, 20.0) gives max(25, 10) = 25, then min(25, 20) = 20.0.
        return Math.min(Math.max(value, min), max);
    }
    
    /**
     * Clamps an integer value between min and max bounds
     */
    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }
    
    @Override
    public void shutdown() {
        try {
            // The guard makes a second call, or a call before initialize, a no-op; clearing the
            // field keeps a cancelled task from being cancelled again.
            if (monitorTask != null && !monitorTask.isCancelled()) {
                monitorTask.cancel();
                monitorTask = null;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error during Lag Spike Detector shutdown: " + e.getMessage());
        }
    }
    
    @Override
    public String getName() {
        return "Lag Spike Detector";
    }
    
    @Override
    public String getStats() {
        long currentTime = System.currentTimeMillis();
        // Elapsed whole seconds since the last spike of each type; a stored timestamp of 0 means
        // no spike yet and yields 0, which the format prints as never.
        long tpsTimeDiff = lastTpsSpikeTime.get() == 0 ? 0 : (currentTime - lastTpsSpikeTime.get()) / 1000;
        long memoryTimeDiff = lastMemorySpikeTime.get() == 0 ? 0 : (currentTime - lastMemorySpikeTime.get()) / 1000;
        
        return String.format(
            "Total spikes: %d (TPS: %d, Memory: %d) | Lowest TPS: %.1f | Highest Memory: %d%% | Last TPS spike: %s | Last Memory spike: %s",
            spikesDetected.get(), totalTpsSpikes.get(), totalMemorySpikes.get(),
            lowestTpsRecorded.get(), highestMemoryRecorded.get(),
            tpsTimeDiff == 0 ? "never" : tpsTimeDiff + "s ago",
            memoryTimeDiff == 0 ? "never" : memoryTimeDiff + "s ago"
        );
    }

    /**
     * Checks server performance metrics and generates alerts if thresholds are exceeded
     */
    private void checkPerformance() {
        try {
            // The lowest-TPS record is updated on every run, whether or not alerts are enabled or
            // cooling down.
            double currentTps = getTps();
            if (currentTps < lowestTpsRecorded.get()) {
                lowestTpsRecorded.set(currentTps);
            }
            
            // Calculate memory usage percentage
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            // Multiplying before dividing keeps precision, and the share is taken of maxMemory
            // rather than totalMemory: 3,221,225,472 bytes used of a 4,294,967,296 max gives 75.
            int memoryPercentage = (int) ((usedMemory * 100) / maxMemory);
            if (memoryPercentage > highestMemoryRecorded.get()) {
                highestMemoryRecorded.set(memoryPercentage);
            }
            
            // Check for performance issues based on enabled alert types
            boolean tpsSpike = alertOnTps.get() && currentTps < tpsThreshold.get();
            boolean memorySpike = alertOnMemory.get() && memoryPercentage > memoryThreshold.get();
            
            // Only proceed if any enabled threshold is exceeded
            if (!tpsSpike && !memorySpike) {
                return;
            }
            
            // Check cooldown to prevent alert spam
            long now = System.currentTimeMillis();
            // With a 5-minute cooldown the window is 300,000 ms; a spike two minutes after the
            // last alert returns here without touching any counter.
            if (now - lastAlertTime.get() < alertCooldown.get() * 60 * 1000) {
                return;
            }
            
            // The cooldown timestamp is updated as soon as an alert is accepted, before the
            // message is built.
            lastAlertTime.set(now);
            spikesDetected.incrementAndGet();
            
            // Update specific spike counters
            if (tpsSpike) {
                totalTpsSpikes.incrementAndGet();
                lastTpsSpikeTime.set(now);
            }
            
            if (memorySpike) {
                totalMemorySpikes.incrementAndGet();
                lastMemorySpikeTime.set(now);
            }
            
            // Generate alert message with formatting
            String alertType = generateAlertType(tpsSpike, memorySpike);
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            StringBuilder message = new StringBuilder();
            // Lines are joined with newline characters and carry ampersand colour codes; the whole
            // text goes as is to Messages.broadcastToAdmins.
            message.append("&c⚠ ").append(alertType).append(" detected at ").append(timestamp).append("\n");
            message.append("&7➤ Current TPS: &f").append(String.format("%.2f", currentTps));
            message.append(" &7| Memory: &f").append(memoryPercentage).append("%");
            
            if (includeEntityCounts.get()) {
                message.append("\n&7➤ Entity counts: ").append(getEntityCounts());
            }
            
            if (includeChunkInfo.get()) {
                message.append("\n&7➤ Loaded chunks: ").append(getChunkInfo());
            }
            
            if (includeMemoryDetails.get()) {
                message.append("\n&7➤ Memory details: ").append(getMemoryDetails());
            }
            
            // Output to configured destinations
            if (alertInConsole.get()) {
                // The console line carries only the type, TPS and percentage; the optional detail
                // sections go only into the in-game message.
                plugin.getLogger().warning(String.format(
                    "Lag spike detected: %s | TPS: %.2f | Memory: %d%%",
                    alertType, currentTps, memoryPercentage
                ));
            }
            
            if (alertInGame.get()) {
                Messages.broadcastToAdmins(message.toString());
            }
            
            // The debug flag is read from the config on each run instead of being stored by
            // loadConfiguration.
            if (plugin.getConfig().getBoolean("general.debug")) {
                plugin.getLogger().info(String.format(
                    "[Debug] Lag spike details - TPS: %.2f, Memory: %d%%, Alert type: %s",
                    currentTps, memoryPercentage, alertType
                ));
            }
        } catch (Exception e) {
            // Any failure ends this run with a warning instead of propagating out of the scheduled
            // task.
            plugin.getLogger().warning("Error checking performance: " + e.getMessage());
        }
    }
    
    /**
     * Generates a descriptive alert type based on which thresholds were exceeded
     */
    private String generateAlertType(boolean tpsSpike, boolean memorySpike) {
        // Only called when at least one flag is true, so the final branch means a memory spike
        // alone.
        if (tpsSpike && memorySpike) {
            return "TPS drop and high memory usage";
        } else if (tpsSpike) {
            return "TPS drop";
        } else {
            return "High memory usage";
        }
    }
    
    /**
     * Gets formatted counts of the most common entity types
     */
    private String getEntityCounts() {
        try {
            // EnumMap iterates in enum declaration order, and the stable sort below keeps that
            // order among types with equal counts.
            Map<EntityType, Integer> counts = new EnumMap<>(EntityType.class);
            
            // Count entities across all worlds
            for (World world : Bukkit.getWorlds()) {
                world.getEntities().forEach(entity -> 
                    counts.merge(entity.getType(), 1, Integer::sum)
                );
            }
            
            // Format the top entity types by count
            StringBuilder sb = new StringBuilder();
            // Sorted by count descending and cut to five, e.g. "ZOMBIE: 300, DROPPED_ITEM: 120";
            // with no entities the result is an empty string.
            counts.entrySet().stream()
                .sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
                .limit(MAX_ENTITY_TYPES_TO_SHOW)
                .forEach(entry -> {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(entry.getKey().name()).append(": ").append(entry.getValue());
                });
            
            return sb.toString();
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting entity counts: " + e.getMessage());
            return "Error counting entities";
        }
    }
    
    /**
     * Gets information about loaded chunks across all worlds
     */
    private String getChunkInfo() {
        try {
            // HashMap order is unspecified, so worlds may be listed in any order, e.g. "250 total
            // (world: 200, world_nether: 50)"; with no worlds the result is "0 total ()".
            Map<String, Integer> chunksByWorld = new HashMap<>();
            int totalChunks = 0;
            
            // Count chunks across all worlds
            for (World world : Bukkit.getWorlds()) {
                int worldChunks = world.getLoadedChunks().length;
                chunksByWorld.put(world.getName(), worldChunks);
                totalChunks += worldChunks;
            }
            
            // Format the chunk information
            StringBuilder sb = new StringBuilder();
            sb.append(totalChunks).append(" total (");
            boolean first = true;
            for (Map.Entry<String, Integer> entry : chunksByWorld.entrySet()) {
                if (!first) sb.append(", ");
                sb.append(entry.getKey()).append(": ").append(entry.getValue());
                first = false;
            }
            sb.append(")");
            
            return sb.toString();
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting chunk info: " + e.getMessage());
            return "Error counting chunks";
        }
    }
    
    /**
     * Gets detailed memory usage information
     */
    private String getMemoryDetails() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Each figure is truncated to whole megabytes before the subtraction, so used memory
            // can differ by one MB from the exact byte difference.
            long totalMemory = runtime.totalMemory() / 1024 / 1024;
            long freeMemory = runtime.freeMemory() / 1024 / 1024;
            long usedMemory = totalMemory - freeMemory;
            long maxMemory = runtime.maxMemory() / 1024 / 1024;
            
            return String.format("Used: %d MB / Total: %d MB / Max: %d MB", 
                                 usedMemory, totalMemory, maxMemory);
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting memory details: " + e.getMessage());
            return "Error getting memory details";
        }
    }
    
    /**
     * Gets the current TPS with error handling
     */
    private double getTps() {
        try {
            // Uses the first element of the array that getTPS returns.
            return Bukkit.getTPS()[0];
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting TPS: " + e.getMessage());
            return DEFAULT_TPS;
        }
    }
}
