/*
 * Periodically picks busy-looking loaded chunks, counts their redstone, observer, clock-named,
 * hopper and entity content, and flags chunks over configured thresholds as lag machines. A
 * main-thread timer calls scanForLagMachines, which ranks chunks via prioritizeChunks and
 * calculateChunkPriority and takes the top batch from getHighPriorityChunks. It then builds or
 * reuses cached ChunkData, runs the three checks in a fixed order and hands hits to
 * handleDetectedLagMachines for notification, logging and optional disabling. Disabling removes
 * blocks or entities, and the removed block states are kept in each LagMachineInfo so
 * restoreDisabledBlocks can put them back. A second timer, cleanupExpiredMachines, expires
 * detections, restores their blocks and trims the priority map and chunk cache, and shutdown
 * restores every tracked machine. initialize must run first, since it loads the configuration and
 * whitelist and schedules both timers.
 */
package brisania.simplememory.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Implements the plugin's MemoryFeature lifecycle; all mutable state lives in concurrent maps,
 * sets and atomics, so scans, the cleanup timer and the public methods share it without extra
 * locking.
 */
public class LagMachineDetector implements MemoryFeature {
    private static final long CACHE_EXPIRY_TIME = 30000; // 30 seconds
    /**
     * Minimum gap between two scans that get past the TPS checks; it matters mainly for forceScan,
     * since the timer period is at least 60 seconds.
     */
    private static final long MIN_SCAN_INTERVAL = 30000; // 30 seconds between scans
    /**
     * Age in milliseconds after which getChunkData rebuilds a chunk's ChunkData and the cleanup
     * drops the cached entry.
     */
    private static final long CACHE_DURATION = 60000; // 1 minute
    /**
     * Caps on the chunk cache and on tracked detections; above them the cleanup evicts the oldest
     * entries first.
     */
    private static final int MAX_CACHED_CHUNKS = 1000;
    private static final int MAX_DETECTED_MACHINES = 1000;
    /**
     * Priority entries older than this are dropped by the cleanup, though prioritizeChunks also
     * clears and rebuilds the map on every scan that passes the gates.
     */
    private static final int CHUNK_PRIORITY_CACHE_DURATION = 5 * 60 * 1000; // 5 minutes
    /**
     * Most chunks examined per scan.
     */
    private static final int SCAN_BATCH_SIZE = 20;
    /**
     * Seconds each per-chunk future is waited on; because the futures run inline and are complete
     * before the wait, get returns without waiting.
     */
    private static final int SCAN_TIMEOUT = 5; // seconds
    /**
     * Scans run only when the average TPS lies within 16 to 18 inclusive: above 18 the scan is
     * skipped silently, below 16 it is skipped with a debug message.
     */
    private static final double MIN_TPS_FOR_SCAN = 16.0;
    private static final double MAX_TPS_FOR_SCAN = 18.0;
    
    private final SimpleMemory plugin;
    private BukkitTask scanTask;
    private BukkitTask cleanupTask;
    /**
     * Tracked detections keyed by "world:chunkX:chunkZ"; a chunk present here is skipped by later
     * scans until the cleanup expires or evicts it.
     */
    private final Map<String, LagMachineInfo> detectedMachines = new ConcurrentHashMap<>();
    /**
     * Time of the last admin notification; starting at 0 lets the first detection notify at once.
     */
    private final AtomicLong lastNotification = new AtomicLong(0);
    /**
     * Priority per chunk key, rebuilt on each scan; only chunks scoring above zero are stored.
     */
    private final Map<String, ChunkPriorityData> chunkPriorities = new ConcurrentHashMap<>();
    /**
     * Chunk keys in "world:chunkX:chunkZ" form that scans skip; filled from config by
     * loadWhitelist and changed at runtime by addToWhitelist and removeFromWhitelist.
     */
    private final Set<String> whitelistedLocations = ConcurrentHashMap.newKeySet();
    
    // Metrics
    private final AtomicInteger totalDetections = new AtomicInteger(0);
    /**
     * Per-type counts, each bumped once per chunk when that type is the first check to match;
     * reported by getStats.
     */
    private final AtomicInteger redstoneLoopsDetected = new AtomicInteger(0);
    private final AtomicInteger entityClustersDetected = new AtomicInteger(0);
    private final AtomicInteger hopperChainsDetected = new AtomicInteger(0);
    /**
     * Counts exceptions in a chunk check, in waiting for a chunk future, or in the scan as a
     * whole.
     */
    private final AtomicInteger failedScans = new AtomicInteger(0);
    
    // Configuration
    private final AtomicReference<Integer> redstoneThreshold = new AtomicReference<>(50);
    /**
     * Defaults match loadConfiguration's fallbacks; thresholds are raised to at least 1 when
     * loaded.
     */
    private final AtomicReference<Integer> entityThreshold = new AtomicReference<>(100);
    private final AtomicReference<Integer> hopperThreshold = new AtomicReference<>(30);
    private final AtomicReference<Boolean> detectRedstoneLoops = new AtomicReference<>(true);
    private final AtomicReference<Boolean> detectEntityClusters = new AtomicReference<>(true);
    private final AtomicReference<Boolean> detectHopperChains = new AtomicReference<>(true);
    private final AtomicReference<Boolean> notifyAdmins = new AtomicReference<>(true);
    private final AtomicReference<Boolean> logCoordinates = new AtomicReference<>(true);
    private final AtomicReference<Boolean> disableTemporarily = new AtomicReference<>(true);
    /**
     * Age after which the cleanup drops a detection and restores its blocks; loaded from
     * expiration-minutes with a one-minute floor.
     */
    private final AtomicReference<Long> machineExpirationTime = new AtomicReference<>(3600000L); // 1 hour in milliseconds
    private final AtomicReference<String> notificationPermission = new AtomicReference<>("simplememory.notifications.lagmachine");
    /**
     * Seconds between timer runs of scanForLagMachines; read once when initialize schedules the
     * timer, so a later change does not alter the period.
     */
    private final AtomicReference<Integer> checkCooldown = new AtomicReference<>(300); // 5 minutes in seconds
    
    /**
     * Time of the last scan that passed both TPS checks; calls skipped by those checks leave it
     * unchanged, so they don't delay the next attempt.
     */
    private final AtomicLong lastScanTime = new AtomicLong(0);
    /**
     * ChunkData per chunk key, reused by getChunkData while younger than CACHE_DURATION.
     */
    private final Map<String, ChunkData> chunkCache = new ConcurrentHashMap<>();
    /**
     * Worker threads are daemons so the pool does not keep the JVM alive; shutdown stops the pool.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), r -> {
        Thread thread = new Thread(r, "LagMachineDetector-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public LagMachineDetector(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        try {
            // Configuration is loaded before scheduling because the scan period is computed from
            // checkCooldown; the default 300 seconds gives 300 * 20 = 6000 ticks, with the first
            // run after 200 ticks and the first cleanup after 300 ticks.
            loadConfiguration();
            // loadWhitelist resolves world names through Bukkit, so entries for worlds not loaded
            // at this point are rejected.
            loadWhitelist();
            
            // Schedule periodic scanning
            scanTask = Bukkit.getScheduler().runTaskTimer(plugin, this::scanForLagMachines, 200L, checkCooldown.get() * 20L);
            
            // Schedule cleanup task
            cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpiredMachines, 300L, 18000L); // Every 15 minutes
            
            Messages.debug("Lag Machine Detector initialized");
            
        } catch (Exception e) {
            // The failure is logged and rethrown so the caller sees that the feature did not
            // start.
            plugin.getLogger().severe("Failed to initialize Lag Machine Detector: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Copies config values into the atomic fields, clamping thresholds to at least 1, the
     * expiration to at least 60000 ms and the cooldown to at least 60 seconds; e.g.
     * expiration-minutes 0 gives 0 ms, which is raised to 60000.
     */
    private void loadConfiguration() {
        try {
            // Detection settings
            detectRedstoneLoops.set(plugin.getConfig().getBoolean("lag-machine-detector.detect-redstone-loops", true));
            detectEntityClusters.set(plugin.getConfig().getBoolean("lag-machine-detector.detect-entity-clusters", true));
            detectHopperChains.set(plugin.getConfig().getBoolean("lag-machine-detector.detect-hopper-chains", true));
            
            // Thresholds
            redstoneThreshold.set(Math.max(1, plugin.getConfig().getInt("lag-machine-detector.thresholds.redstone", 50)));
            entityThreshold.set(Math.max(1, plugin.getConfig().getInt("lag-machine-detector.thresholds.entity", 100)));
            hopperThreshold.set(Math.max(1, plugin.getConfig().getInt("lag-machine-detector.thresholds.hopper", 30)));
            
            // Actions
            notifyAdmins.set(plugin.getConfig().getBoolean("lag-machine-detector.actions.notify-admins", true));
            logCoordinates.set(plugin.getConfig().getBoolean("lag-machine-detector.actions.log-coordinates", true));
            disableTemporarily.set(plugin.getConfig().getBoolean("lag-machine-detector.actions.disable-temporarily", true));
            
            // Additional settings
            machineExpirationTime.set(Math.max(60000L, plugin.getConfig().getLong("lag-machine-detector.expiration-minutes", 60) * 60 * 1000L));
            notificationPermission.set(plugin.getConfig().getString("lag-machine-detector.notification-permission", "simplememory.notifications.lagmachine"));
            checkCooldown.set(Math.max(60, plugin.getConfig().getInt("lag-machine-detector.check-cooldown", 300)));
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading Lag Machine Detector configuration: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Rebuilds the whitelist from config entries of the form world:x:z, keeping an entry as
     * written only if it has exactly three colon-separated parts, the world is loaded and both
     * numbers parse; entries with no colon are dropped without a warning. The entries are matched
     * against chunk keys, so x and z are chunk coordinates.
     */
    private void loadWhitelist() {
        try {
            whitelistedLocations.clear();
            List<String> whitelist = plugin.getConfig().getStringList("lag-machine-detector.whitelist");
            for (String entry : whitelist) {
                if (entry != null && entry.contains(":")) {
                    String[] parts = entry.split(":");
                    if (parts.length == 3) {
                        try {
                            World world = Bukkit.getWorld(parts[0]);
                            if (world != null) {
                                Integer.parseInt(parts[1]); // Validate X coordinate
                                Integer.parseInt(parts[2]); // Validate Z coordinate
                                whitelistedLocations.add(entry);
                            } else {
                                plugin.getLogger().warning("Invalid world in whitelist: " + parts[0]);
                            }
                        } catch (NumberFormatException e) {
                            plugin.getLogger().warning("Invalid coordinates in whitelist entry: " + entry);
                        }
                    } else {
                        plugin.getLogger().warning("Invalid whitelist entry format: " + entry);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading Lag Machine Detector whitelist: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void shutdown() {
        // Timers are cancelled first so neither a scan nor a cleanup runs while the state below is
        // being cleared.
        try {
            if (scanTask != null && !scanTask.isCancelled()) {
                scanTask.cancel();
                scanTask = null;
            }
            
            if (cleanupTask != null && !cleanupTask.isCancelled()) {
                cleanupTask.cancel();
                cleanupTask = null;
            }
            
            executorService.shutdown();
            try {
                // Waits up to 5 seconds for running work, then interrupts whatever remains; an
                // interrupt while waiting also forces the stop and sets the thread's interrupt
                // flag again.
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
            
            // Clear data; disabled machines get their blocks back first
            detectedMachines.values().forEach(this::restoreDisabledBlocks);
            // Clearing must follow the restore: once detectedMachines is empty, the removed block
            // states can no longer be put back.
            detectedMachines.clear();
            chunkPriorities.clear();
            whitelistedLocations.clear();
            chunkCache.clear();
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error during Lag Machine Detector shutdown: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Anti-Lag Machine Detector";
    }

    @Override
    public String getStats() {
        // Tracked is the current number of detections, which falls as the cleanup expires them,
        // while the other counts only grow.
        return String.format("Total: %d, Redstone: %d, Entities: %d, Hoppers: %d, Failed: %d, Tracked: %d",
            totalDetections.get(), redstoneLoopsDetected.get(), entityClustersDetected.get(),
            hopperChainsDetected.get(), failedScans.get(), detectedMachines.size());
    }
    
    /**
     * Immutable priority value stamped with its creation time, which the cleanup uses for its
     * 5-minute age check.
     */
    private static class ChunkPriorityData {
        private final int priority;
        private final long timestamp;
        
        ChunkPriorityData(int priority) {
            this.priority = priority;
            this.timestamp = System.currentTimeMillis();
        }
        
        int getPriority() {
            return priority;
        }
        
        long getTimestamp() {
            return timestamp;
        }
    }
    
    /**
     * Runs on the main thread every 18000 ticks after a 300-tick delay; it expires detections
     * older than machineExpirationTime, evicts the oldest above 1000, then ages out priority and
     * chunk-cache entries and trims the cache to 1000.
     */
    private void cleanupExpiredMachines() {
        try {
            long now = System.currentTimeMillis();
            int removed = 0;
            
            // Cleanup expired machines
            Iterator<Map.Entry<String, LagMachineInfo>> iterator = detectedMachines.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LagMachineInfo> entry = iterator.next();
                if (now - entry.getValue().getDetectionTime() > machineExpirationTime.get()) {
                    // The iterator may remove entries from a ConcurrentHashMap, and the entry
                    // still holds its value, so its blocks can be restored afterwards.
                    iterator.remove();
                    restoreDisabledBlocks(entry.getValue());
                    removed++;
                }
            }
            
            // Cleanup old cached machines if we exceed the maximum size
            if (detectedMachines.size() > MAX_DETECTED_MACHINES) {
                detectedMachines.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(Comparator.comparingLong(LagMachineInfo::getDetectionTime)))
                    .limit(detectedMachines.size() - MAX_DETECTED_MACHINES)
                    .forEach(entry -> restoreDisabledBlocks(detectedMachines.remove(entry.getKey())));
            }
            
            // Clean up old chunk priority data
            chunkPriorities.entrySet().removeIf(entry -> 
                now - entry.getValue().getTimestamp() > CHUNK_PRIORITY_CACHE_DURATION);
            
            // Clean up old chunk cache
            chunkCache.entrySet().removeIf(entry -> 
                now - entry.getValue().getTimestamp() > CACHE_DURATION);
            
            // Limit chunk cache size
            if (chunkCache.size() > MAX_CACHED_CHUNKS) {
                chunkCache.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(Comparator.comparingLong(ChunkData::getTimestamp)))
                    .limit(chunkCache.size() - MAX_CACHED_CHUNKS)
                    .forEach(entry -> chunkCache.remove(entry.getKey()));
            }
            
            if (removed > 0) {
                Messages.debug("Removed " + removed + " expired lag machine detections");
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error cleaning up expired machines: " + e.getMessage());
        }
    }
    
    /**
     * Scans for lag machines in the world
     */
    private void scanForLagMachines() {
        // Runs on whatever thread calls it: the timer's main thread, or the caller of forceScan.
        long currentTime = System.currentTimeMillis();
        
        // Skip if we're not due for a scan yet
        if (currentTime - lastScanTime.get() < MIN_SCAN_INTERVAL) {
            return;
        }
        
        // Only scan if TPS is within optimal range
        double currentTps = plugin.getMetricsCollector().getAvgTps();
        // Both bounds are inclusive: 18.0 and 16.0 both allow a scan, while 18.1 and 15.9 do not.
        if (currentTps > MAX_TPS_FOR_SCAN) {
            return; // Don't scan if TPS is too high
        }
        
        if (currentTps < MIN_TPS_FOR_SCAN) {
            Messages.debug("Skipping lag machine scan due to extremely low TPS: " + currentTps);
            return;
        }
        
        // Set before the work rather than after, so a scan that throws still counts toward the
        // 30-second gap.
        lastScanTime.set(currentTime);
        
        try {
            // Prioritize chunks based on entity count and tile entities
            prioritizeChunks();
            
            // Get high-priority chunks to scan
            List<Chunk> chunksToScan = getHighPriorityChunks(SCAN_BATCH_SIZE);
            
            // Each chunk is scanned on this (main) thread, as the scan reads the server's chunks.
            Map<String, LagMachineInfo> newlyDetectedMachines = new ConcurrentHashMap<>();
            
            // Process chunks one after another; each future is complete when it is added
            List<Future<?>> futures = new ArrayList<>();
            // Chunks are examined in priority order; a chunk unloaded since it was picked is
            // skipped.
            for (Chunk chunk : chunksToScan) {
                if (chunk == null || !chunk.isLoaded()) continue;
                
                World world = chunk.getWorld();
                // Same key format as detectedMachines, the chunk cache, the priorities and the
                // whitelist, so all lookups line up.
                String chunkKey = world.getName() + ":" + chunk.getX() + ":" + chunk.getZ();
                
                // Skip if chunk is already detected or whitelisted
                if (detectedMachines.containsKey(chunkKey) || 
                    isChunkWhitelisted(world, chunk.getX(), chunk.getZ())) {
                    continue;
                }
                
                // Exceptions are caught inside the lambda, so the future itself completes normally
                // and a chunk failure is counted once, here.
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        // May return cached data up to 60 seconds old rather than the chunk's
                        // current contents.
                        ChunkData chunkData = getChunkData(chunk);
                        
                        // Check for redstone loops
                        if (detectRedstoneLoops.get() && checkForRedstoneLoop(chunkData)) {
                            // The checks are exclusive: a chunk matching the redstone check is
                            // never tested for entities or hoppers and records one type only.
                            // Redstone and hopper detections sit at the chunk corner at height 64;
                            // e.g. chunk (3, -2) gives (48, 64, -32).
                            Location location = new Location(world, chunk.getX() << 4, 64, chunk.getZ() << 4);
                            LagMachineInfo info = new LagMachineInfo(LagMachineType.REDSTONE_LOOP, location);
                            newlyDetectedMachines.put(chunkKey, info);
                            redstoneLoopsDetected.incrementAndGet();
                        }
                        // Check for entity clusters
                        else if (detectEntityClusters.get() && checkForEntityCluster(chunkData)) {
                            // An entity cluster is placed at the centroid of its most common type,
                            // and that type is kept so disabling removes only entities of it.
                            Location location = findEntityClusterLocation(chunkData);
                            LagMachineInfo info = new LagMachineInfo(LagMachineType.ENTITY_CLUSTER, location);
                            info.clusterType = chunkData.getMostCommonEntityType();
                            newlyDetectedMachines.put(chunkKey, info);
                            entityClustersDetected.incrementAndGet();
                        }
                        // Check for hopper chains
                        else if (detectHopperChains.get() && checkForHopperChain(chunkData)) {
                            Location location = new Location(world, chunk.getX() << 4, 64, chunk.getZ() << 4);
                            LagMachineInfo info = new LagMachineInfo(LagMachineType.HOPPER_CHAIN, location);
                            newlyDetectedMachines.put(chunkKey, info);
                            hopperChainsDetected.incrementAndGet();
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Error scanning chunk " + chunkKey + ": " + e.getMessage());
                        failedScans.incrementAndGet();
                    }
                }, Runnable::run));
            }
            
            // Collect the chunk scans' outcomes; they are complete, so this returns at once
            for (Future<?> future : futures) {
                try {
                    future.get(SCAN_TIMEOUT, TimeUnit.SECONDS);
                } catch (Exception e) {
                    plugin.getLogger().warning("Error waiting for chunk scan: " + e.getMessage());
                    failedScans.incrementAndGet();
                }
            }
            
            // Detections are recorded and acted on only after every picked chunk is examined, so
            // one notification covers the whole batch.
            if (!newlyDetectedMachines.isEmpty()) {
                totalDetections.addAndGet(newlyDetectedMachines.size());
                handleDetectedLagMachines(newlyDetectedMachines);
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error during lag machine scan: " + e.getMessage());
            failedScans.incrementAndGet();
        }
    }
    
    /**
     * Returns the cached ChunkData unless it is absent or older than CACHE_DURATION, in which case
     * a full block pass builds fresh data and replaces the entry; e.g. data built 45 seconds ago
     * is reused, data built 61 seconds ago is rebuilt.
     */
    private ChunkData getChunkData(Chunk chunk) {
        String chunkKey = chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
        ChunkData data = chunkCache.get(chunkKey);
        
        if (data == null || System.currentTimeMillis() - data.getTimestamp() > CACHE_DURATION) {
            data = new ChunkData(chunk);
            chunkCache.put(chunkKey, data);
        }
        
        return data;
    }
    
    /**
     * Checks if a chunk is whitelisted
     */
    private boolean isChunkWhitelisted(World world, int chunkX, int chunkZ) {
        // A null world is treated as not whitelisted.
        if (world == null) return false;
        String chunkStr = world.getName() + ":" + chunkX + ":" + chunkZ;
        return whitelistedLocations.contains(chunkStr);
    }
    
    /**
     * Prioritizes chunks based on entity and tile entity counts
     */
    private void prioritizeChunks() {
        try {
            // Cleared first so priorities reflect only chunks loaded now; a chunk whose score has
            // dropped to zero disappears instead of keeping an old value.
            chunkPriorities.clear();
            
            // Process worlds one after another on this (main) thread; each future is complete when
            // it is added
            List<Future<?>> futures = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) {
                if (world == null) continue;
                
                // One future per world, run inline; a failure in one world is logged and the other
                // worlds are still ranked.
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        for (Chunk chunk : world.getLoadedChunks()) {
                            if (chunk == null || !chunk.isLoaded()) continue;
                            
                            String chunkKey = world.getName() + ":" + chunk.getX() + ":" + chunk.getZ();
                            int priority = calculateChunkPriority(chunk);
                            
                            // Zero-priority chunks are left out, so if no chunk qualifies the map
                            // stays empty and getHighPriorityChunks falls back to random chunks.
                            if (priority > 0) {
                                chunkPriorities.put(chunkKey, new ChunkPriorityData(priority));
                            }
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("Error prioritizing chunks in world " + world.getName() + ": " + e.getMessage());
                    }
                }, Runnable::run));
            }
            
            // Wait for all world processing to complete
            for (Future<?> future : futures) {
                try {
                    // The work is done by now, so this returns at once.
                    future.get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    plugin.getLogger().warning("Error waiting for chunk prioritization: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error during chunk prioritization: " + e.getMessage());
        }
    }
    
    /**
     * Calculates a priority value for a chunk based on entity and tile entity counts
     */
    private int calculateChunkPriority(Chunk chunk) {
        try {
            // Scores add up: more than 50 entities gives 5, more than 100 gives 15, more than 20
            // tile entities adds 3 and more than 50 adds 10; e.g. 120 entities and 30 tile
            // entities score 5 + 10 + 3 = 18, and the maximum is 25.
            int priority = 0;
            
            // Check for high entity count
            Entity[] entities = chunk.getEntities();
            if (entities.length > 50) priority += 5;
            if (entities.length > 100) priority += 10;
            
            // Check for tile entities (hoppers, pistons, etc.)
            BlockState[] tileEntities = chunk.getTileEntities();
            if (tileEntities.length > 20) priority += 3;
            if (tileEntities.length > 50) priority += 7;
            
            return priority;
        } catch (Exception e) {
            // Any failure reading the chunk counts as priority 0, which keeps the chunk out of the
            // map.
            return 0;
        }
    }
    
    /**
     * Gets a list of high-priority chunks to scan
     */
    private List<Chunk> getHighPriorityChunks(int limit) {
        // Fallback when no chunk scored above zero: up to limit loaded chunks, picked at random
        // across all worlds.
        if (chunkPriorities.isEmpty()) {
            // If no priorities calculated yet, just return some loaded chunks
            List<Chunk> allChunks = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) {
                if (world == null) continue;
                try {
                    Collections.addAll(allChunks, world.getLoadedChunks());
                } catch (Exception e) {
                    // Skip worlds whose chunks cannot be read
                }
            }
            Collections.shuffle(allChunks);
            return allChunks.stream()
                    .filter(chunk -> chunk != null && chunk.isLoaded())
                    .limit(limit)
                    .collect(Collectors.toList());
        }
        
        // Otherwise, use the priorities
        List<Map.Entry<String, ChunkPriorityData>> sortedPriorities = 
                new ArrayList<>(chunkPriorities.entrySet());

        // Highest priority first; equal priorities keep no defined order, since the entries come
        // from a ConcurrentHashMap.
        sortedPriorities.sort(Map.Entry.comparingByValue(
                Comparator.comparingInt(ChunkPriorityData::getPriority).reversed()));
        
        List<Chunk> result = new ArrayList<>();
        // Only the top limit entries are tried; an entry whose chunk has unloaded or whose key
        // fails to parse is skipped without taking the next one, so fewer than limit chunks may
        // come back.
        for (int i = 0; i < Math.min(limit, sortedPriorities.size()); i++) {
            try {
                String[] parts = sortedPriorities.get(i).getKey().split(":");
                if (parts.length == 3) {
                    World world = Bukkit.getWorld(parts[0]);
                    if (world != null) {
                        int x = Integer.parseInt(parts[1]);
                        int z = Integer.parseInt(parts[2]);
                        // isChunkLoaded is checked first so that getChunkAt does not load a chunk
                        // just to scan it.
                        if (world.isChunkLoaded(x, z)) {
                            Chunk chunk = world.getChunkAt(x, z);
                            if (chunk != null && chunk.isLoaded()) {
                                result.add(chunk);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Skip invalid chunks
            }
        }
        return result;
    }
    
    /**
     * Checks for redstone loops in a chunk
     */
    private boolean checkForRedstoneLoop(ChunkData data) {
        if (data == null) return false;
        
        try {
            // Check for redstone components
            int redstoneComponents = data.getRedstoneComponents();
            int observers = data.getObservers();
            int clocks = data.getClocks();
            
            return redstoneComponents >= redstoneThreshold.get() || 
                   observers >= 15 || clocks >= 10;
        } catch (Exception e) {
            // A failure reads as no loop, so the scan's chain moves on to the entity check.
            return false;
        }
    }
    
    /**
     * Checks for entity clusters in a chunk
     */
    private boolean checkForEntityCluster(ChunkData data) {
        if (data == null) return false;
        
        try {
            // Check for high entity count
            if (data.getEntityCount() < entityThreshold.get()) {
                return false;
            }
            
            // Compare each entity type's count against a type-specific threshold
            Map<EntityType, Integer> entityTypeCounts = data.getEntityTypeCounts();
            for (Map.Entry<EntityType, Integer> entry : entityTypeCounts.entrySet()) {
                int threshold = entityThreshold.get();
                // Armor stands need twice the base threshold, while items, falling blocks and TNT
                // need half, rounded down; other types use the base. E.g. with base 100, 120
                // entities of which 60 are items match, since 60 >= 50, while 150 armor stands
                // alone do not, since 150 < 200.
                switch (entry.getKey()) {
                    case ARMOR_STAND:
                        threshold *= 2;
                        break;
                    case ITEM:
                    case FALLING_BLOCK:
                    case TNT:
                        threshold /= 2;
                        break;
                }
                
                // The first type to reach its threshold decides; the order in which types are
                // visited is not defined.
                if (entry.getValue() >= threshold) {
                    return true;
                }
            }
            
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Finds the center of an entity cluster
     */
    private Location findEntityClusterLocation(ChunkData data) {
        // Without data, the location falls back to the first world's origin at height 64.
        if (data == null) return new Location(Bukkit.getWorlds().get(0), 0, 64, 0);
        
        try {
            // A chunk without entities maps to its corner at height 64, the same placement used
            // for redstone and hopper detections.
            if (data.getEntityCount() == 0) {
                return new Location(data.getWorld(), data.getChunkX() << 4, 64, data.getChunkZ() << 4);
            }
            
            // Find the most common entity type
            EntityType mostCommonType = data.getMostCommonEntityType();
            
            // Calculate centroid of all matching entities
            double totalX = 0, totalY = 0, totalZ = 0;
            int count = 0;
            
            // Positions are read now from the entity objects captured when the ChunkData was
            // built, so an entity that has moved since counts at its new place; e.g. two matching
            // entities at x 0 and x 10 give x 5.
            for (Entity entity : data.getEntities()) {
                if (entity != null && entity.getLocation() != null) {
                    // A null type arises only when no entity was counted, and then every entity is
                    // averaged.
                    if (mostCommonType == null || entity.getType() == mostCommonType) {
                        Location loc = entity.getLocation();
                        totalX += loc.getX();
                        totalY += loc.getY();
                        totalZ += loc.getZ();
                        count++;
                    }
                }
            }
            
            if (count == 0) {
                return new Location(data.getWorld(), data.getChunkX() << 4, 64, data.getChunkZ() << 4);
            }
            
            return new Location(data.getWorld(), totalX / count, totalY / count, totalZ / count);
        } catch (Exception e) {
            return new Location(data.getWorld(), data.getChunkX() << 4, 64, data.getChunkZ() << 4);
        }
    }
    
    /**
     * Checks for hopper chains in a chunk
     */
    private boolean checkForHopperChain(ChunkData data) {
        if (data == null) return false;
        
        // Strictly greater than: with threshold 30, 30 hoppers do not match and 31 do, unlike the
        // redstone check, which also matches at the threshold.
        try {
            // Check for excessive hopper count
            return data.getHopperCount() > hopperThreshold.get();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Handles newly detected lag machines
     */
    private void handleDetectedLagMachines(Map<String, LagMachineInfo> newlyDetectedMachines) {
        // Added to tracking before disabling runs, so the LagMachineInfo objects whose
        // disabledBlocks fill below are the ones the cleanup and shutdown later restore.
        detectedMachines.putAll(newlyDetectedMachines);
        
        long now = System.currentTimeMillis();
        // The throttle covers only the player messages and the summary warning; coordinate logging
        // and disabling below run for every batch.
        if (now - lastNotification.get() > 60000) { // Limit notifications to once per minute
            lastNotification.set(now);
            
            // Notify admins
            if (notifyAdmins.get()) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Every online player holding the configured permission receives the message.
                    if (p != null && p.hasPermission(notificationPermission.get())) {
                        Messages.send(p, "&cPotential lag machines detected! Use /simplememory lagmachines to view details.");
                    }
                }
                plugin.getLogger().warning("Potential lag machines detected in " + newlyDetectedMachines.size() + " chunks!");
            }
        }
        
        // Log coordinates for investigation
        if (logCoordinates.get()) {
            for (Map.Entry<String, LagMachineInfo> entry : newlyDetectedMachines.entrySet()) {
                LagMachineInfo info = entry.getValue();
                Location loc = info.getLocation();
                // Detections without a world are not logged.
                if (loc != null && loc.getWorld() != null) {
                    plugin.getLogger().warning("Potential " + info.getType() + " detected at " + 
                        loc.getWorld().getName() + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ());
                }
            }
        }
        
        // Disable machines if configured
        if (disableTemporarily.get()) {
            // Each new detection is disabled once; the chunk is then skipped by later scans until
            // it expires, so it is not disabled again before then.
            for (LagMachineInfo info : newlyDetectedMachines.values()) {
                disableLagMachine(info);
            }
        }
    }
    
    /**
     * Disables a detected lag machine by removing its blocks or entities
     */
    private void disableLagMachine(LagMachineInfo info) {
        if (info == null || info.getLocation() == null) return;
        
        Location loc = info.getLocation();
        World world = loc.getWorld();
        if (world == null) return;
        
        try {
            switch (info.getType()) {
                // The stored location is the chunk corner, so adding 8 moves to the chunk's
                // middle; radius 8 spans 17 columns on each axis, and the helpers' chunk filter
                // trims that to the chunk's 16. E.g. corner x 48 gives center 56 and x 48 to 64,
                // with 64 filtered out as chunk 4.
                case REDSTONE_LOOP:
                    // Find and break redstone components in the detected chunk, around its middle
                    disableRedstoneInArea(world, new Location(world, loc.getBlockX() + 8, loc.getBlockY(), loc.getBlockZ() + 8), 8, info.disabledBlocks);
                    break;
                // Uses the cluster's centroid and type; removed entities are not recorded, so
                // restoreDisabledBlocks cannot bring them back.
                case ENTITY_CLUSTER:
                    // Remove entities of the clustered type in a radius
                    removeExcessiveEntities(world, loc, 16, info.clusterType);
                    break;
                case HOPPER_CHAIN:
                    // Disable hoppers in the detected chunk, around its middle
                    disableHoppersInArea(world, new Location(world, loc.getBlockX() + 8, loc.getBlockY(), loc.getBlockZ() + 8), 8, info.disabledBlocks);
                    break;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error disabling lag machine at " + 
                loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + ": " + e.getMessage());
        }
    }
    
    /**
     * Puts back the blocks a disabled machine lost, where nothing has been placed since
     */
    private void restoreDisabledBlocks(LagMachineInfo info) {
        // A block is put back only if its position is still air, so anything placed there since is
        // kept; update(true) forces the saved type and data back.
        for (BlockState state : info.disabledBlocks) {
            if (state.getBlock().getType() == Material.AIR) {
                state.update(true);
            }
        }
    }

    /**
     * Disables redstone components in an area, over the world's whole height and within the
     * center's chunk; their states are kept in removedStates so they can be put back
     */
    private void disableRedstoneInArea(World world, Location center, int radius, List<BlockState> removedStates) {
        // The y offsets run from the world's minimum height to just below its maximum, relative to
        // the center, so every layer of the column is visited whatever the center's y.
        int disabled = 0;
        for (int x = -radius; x <= radius; x++) {
            for (int y = world.getMinHeight() - center.getBlockY(); y < world.getMaxHeight() - center.getBlockY(); y++) {
                for (int z = -radius; z <= radius; z++) {
                    try {
                        Block block = world.getBlockAt(
                            center.getBlockX() + x,
                            center.getBlockY() + y,
                            center.getBlockZ() + z
                        );
                        // Shifting by 4 gives the chunk coordinate and rounds toward negative
                        // infinity, so negative positions land in the right chunk; e.g. x -1 >> 4
                        // is -1, not 0.
                        if (block.getX() >> 4 != center.getBlockX() >> 4 || block.getZ() >> 4 != center.getBlockZ() >> 4) continue;
                        
                        if (block != null && block.getType() != null) {
                            Material type = block.getType();
                            // The names matched here are narrower than the counting in ChunkData:
                            // REDSTONE_WIRE exactly, plus names containing REPEATER, COMPARATOR or
                            // OBSERVER, so a redstone torch that counted toward detection is left
                            // in place.
                            String typeName = type.name();
                            
                            // Check for redstone components
                            if (typeName.equals("REDSTONE_WIRE") || 
                                typeName.contains("REPEATER") ||
                                typeName.contains("COMPARATOR") ||
                                typeName.contains("OBSERVER")) {
                                
                                // The state is captured before the block is set to air, because
                                // afterwards the block would report air.
                                removedStates.add(block.getState());
                                block.setType(Material.AIR);
                                disabled++;
                            }
                        }
                    } catch (Exception e) {
                        // Ignore errors with individual blocks
                    }
                }
            }
        }
        
        if (disabled > 0) {
            plugin.getLogger().info("Disabled " + disabled + " redstone components in lag machine area");
        }
    }
    
    /**
     * Removes the entities of the given type within a radius of the center
     */
    private void removeExcessiveEntities(World world, Location center, int radius, EntityType type) {
        // Walks every entity in the world rather than only nearby chunks, and compares squared
        // distances: with radius 16 an entity is removed when dx*dx + dy*dy + dz*dz <= 256.
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            try {
                if (entity == null || entity.getLocation() == null) continue;
                
                // A null type matches no entity, since every entity reports a type, so nothing is
                // removed when clusterType was never set.
                Location loc = entity.getLocation();
                // Entities whose location reports another world, or of another type, are skipped.
                if (loc.getWorld() != world || entity.getType() != type) continue;
                
                double dx = loc.getX() - center.getX();
                double dy = loc.getY() - center.getY();
                double dz = loc.getZ() - center.getZ();
                if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                    entity.remove();
                    removed++;
                }
            } catch (Exception e) {
                // Ignore errors with individual entities
            }
        }
        
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + " entities from lag machine area");
        }
    }
    
    /**
     * Disables hoppers in an area, over the world's whole height and within the center's chunk;
     * their states are kept in removedStates so they can be put back
     */
    private void disableHoppersInArea(World world, Location center, int radius, List<BlockState> removedStates) {
        // Same column and chunk bounds as disableRedstoneInArea, matching only Material.HOPPER,
        // the same test ChunkData uses for hopperCount.
        int disabled = 0;
        for (int x = -radius; x <= radius; x++) {
            for (int y = world.getMinHeight() - center.getBlockY(); y < world.getMaxHeight() - center.getBlockY(); y++) {
                for (int z = -radius; z <= radius; z++) {
                    try {
                        Block block = world.getBlockAt(
                            center.getBlockX() + x,
                            center.getBlockY() + y,
                            center.getBlockZ() + z
                        );
                        if (block.getX() >> 4 != center.getBlockX() >> 4 || block.getZ() >> 4 != center.getBlockZ() >> 4) continue;
                        
                        if (block != null && block.getType() == Material.HOPPER) {
                            removedStates.add(block.getState());
                            block.setType(Material.AIR);
                            disabled++;
                        }
                    } catch (Exception e) {
                        // Ignore errors with individual blocks
                    }
                }
            }
        }
        
        if (disabled > 0) {
            plugin.getLogger().info("Disabled " + disabled + " hoppers in lag machine area");
        }
    }
    
    /**
     * Gets information about currently detected lag machines
     */
    public List<LagMachineInfo> getDetectedLagMachines() {
        // Returns a new list, so later detections or expiries do not change it, though the
        // LagMachineInfo objects themselves are shared.
        return new ArrayList<>(detectedMachines.values());
    }
    
    /**
     * Adds a location to the whitelist
     */
    public void addToWhitelist(String worldName, int chunkX, int chunkZ) {
        // Takes effect from the next scan, and a chunk already tracked stays tracked until it
        // expires; loadWhitelist clears the set and re-reads config, discarding additions made
        // here.
        whitelistedLocations.add(worldName + ":" + chunkX + ":" + chunkZ);
    }
    
    /**
     * Removes a location from the whitelist
     */
    public void removeFromWhitelist(String worldName, int chunkX, int chunkZ) {
        // Removing a key that is not present does nothing.
        whitelistedLocations.remove(worldName + ":" + chunkX + ":" + chunkZ);
    }
    
    /**
     * Forces a scan for lag machines
     */
    public void forceScan() {
        // Goes through the same 30-second interval and TPS window checks as the timer, so it may
        // return without scanning.
        scanForLagMachines();
    }
    
    // Enum for lag machine types
    public enum LagMachineType {
        REDSTONE_LOOP,
        ENTITY_CLUSTER,
        HOPPER_CHAIN
    }
    
    // Class to store information about detected lag machines
    public static class LagMachineInfo {
        /**
         * One detection: its type, where it was placed and when it was created; detectionTime
         * drives both expiry and eviction order.
         */
        private final LagMachineType type;
        private final Location location;
        private final long detectionTime;
        // The states of the blocks a disable removed, and the type an entity cluster is made of
        private final List<BlockState> disabledBlocks = new ArrayList<>();
        /**
         * Set only for entity clusters; it stays null for the other types.
         */
        private EntityType clusterType;
        
        public LagMachineInfo(LagMachineType type, Location location) {
            this.type = type;
            this.location = location;
            this.detectionTime = System.currentTimeMillis();
        }
        
        public LagMachineType getType() {
            return type;
        }
        
        public Location getLocation() {
            return location;
        }
        
        public long getDetectionTime() {
            return detectionTime;
        }
    }
    
    /**
     * Counts for one chunk, built in a single pass by the constructor; no method changes an
     * instance after construction, so a cached one can be shared between scans.
     */
    private static class ChunkData {
        private final World world;
        private final int chunkX;
        private final int chunkZ;
        private final long timestamp;
        private final Entity[] entities;
        private final BlockState[] tileEntities;
        private final Map<EntityType, Integer> entityTypeCounts;
        private final int redstoneComponents;
        private final int observers;
        private final int clocks;
        private final int hopperCount;
        
        public ChunkData(Chunk chunk) {
            this.world = chunk.getWorld();
            this.chunkX = chunk.getX();
            this.chunkZ = chunk.getZ();
            this.timestamp = System.currentTimeMillis();
            // The entity array is kept as captured, and later reads use these same entity objects.
            this.entities = chunk.getEntities();
            this.tileEntities = chunk.getTileEntities();
            
            // Process entity types
            this.entityTypeCounts = new ConcurrentHashMap<>();
            for (Entity entity : entities) {
                if (entity != null) {
                    entityTypeCounts.merge(entity.getType(), 1, Integer::sum);
                }
            }
            
            // Process the blocks
            int redstone = 0;
            int obs = 0;
            int clk = 0;
            int hoppers = 0;
            
            // Every block of the chunk is examined, as wire, repeaters and observers hold no tile
            // entity
            ChunkSnapshot snapshot = chunk.getChunkSnapshot();
            // The index encodes the block: x = i & 15, z = (i >> 4) & 15 and y = minHeight + (i >>
            // 8), so 256 indices cover one layer; e.g. i 300 gives x 12, z 2 and the layer one
            // above the minimum. A world from -64 to 320 takes 98304 iterations.
            for (int i = 0; i < 256 * (world.getMaxHeight() - world.getMinHeight()); i++) {
                Material type = snapshot.getBlockType(i & 15, world.getMinHeight() + (i >> 8), (i >> 4) & 15);
                if (!type.isAir()) {
                    String typeName = type.name();
                    
                    // A block can count toward more than one total, and any name containing
                    // REDSTONE, such as a redstone torch or lamp, adds to the redstone count.
                    if (typeName.contains("REDSTONE") || typeName.contains("REPEATER") || typeName.contains("COMPARATOR")) {
                        redstone++;
                    }
                    if (typeName.contains("OBSERVER")) {
                        obs++;
                    }
                    if (typeName.contains("CLOCK")) {
                        clk++;
                    }
                    if (type == Material.HOPPER) {
                        hoppers++;
                    }
                }
            }
            
            this.redstoneComponents = redstone;
            this.observers = obs;
            this.clocks = clk;
            this.hopperCount = hoppers;
        }

        public World getWorld() {
            return world;
        }
        
        public int getChunkX() {
            return chunkX;
        }
        
        public int getChunkZ() {
            return chunkZ;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public Entity[] getEntities() {
            return entities;
        }
        
        public int getEntityCount() {
            return entities.length;
        }
        
        public Map<EntityType, Integer> getEntityTypeCounts() {
            return entityTypeCounts;
        }
        
        /**
         * Type with the highest count, or null when no entity was counted; ties are settled by the
         * map's iteration order.
         */
        public EntityType getMostCommonEntityType() {
            return entityTypeCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
        }
        
        public int getRedstoneComponents() {
            return redstoneComponents;
        }
        
        public int getObservers() {
            return observers;
        }
        
        public int getClocks() {
            return clocks;
        }
        
        public int getHopperCount() {
            return hopperCount;
        }
    }
}
