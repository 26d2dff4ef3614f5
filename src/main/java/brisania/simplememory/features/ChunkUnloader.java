package brisania.simplememory.features;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.ChunkTracker;
import brisania.simplememory.utils.Messages;

/**
 * A memory feature that unloads inactive chunks automatically
 * to free up memory.
 */
public class ChunkUnloader implements MemoryFeature, Listener {

    private final SimpleMemory plugin;
    /**
     * Keys are "worldName:chunkKey", with x and z packed into one long by Chunk.getChunkKey.
     * Scanning, tracking, the occupied set and the world-unload prefix must all build keys this
     * same way.
     */
    private final ConcurrentHashMap<String, ChunkTracker> trackers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, PlayerViewData> viewDistanceCache = new ConcurrentHashMap<>();
    private final Set<String> ignoredWorlds = ConcurrentHashMap.newKeySet(); // Use concurrent Set implementation
    private BukkitTask unloadTask;
    private BukkitTask scanTask;
    private BukkitTask cleanupTask;

    private final AtomicLong unloadCount = new AtomicLong(0);
    private final AtomicInteger lastScanCount = new AtomicInteger(0);

    // Configuration with sensible defaults
    private int checkInterval;
    private int scanIntervalMins;
    private int inactiveMins;
    private int maxPerCycle;
    private boolean checkEntities;
    /**
     * A soft cap: scans stop adding at it, and cleanup trims only once it is exceeded by more than
     * 10%.
     */
    private int maxTrackedChunks; // Limit the number of tracked chunks to prevent memory leaks
    private long viewDistanceCacheDurationMs;

    // Executor for background tasks like scanning and unloading potentially
    private final ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2), r -> {
        Thread thread = new Thread(r, "ChunkUnloader-Worker");
        thread.setDaemon(true);
        return thread;
    });

    public ChunkUnloader(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Run an initial scan on the main thread's next tick
        Bukkit.getScheduler().runTask(plugin, this::scanLoadedChunks);

        // Schedule the recurring tasks on the main thread, as they read worlds and chunks
        unloadTask = new BukkitRunnable() {
            @Override
            public void run() {
                unloadCycle();
            }
        }.runTaskTimer(plugin, checkInterval, checkInterval);

        scanTask = new BukkitRunnable() {
            @Override
            public void run() {
                scanLoadedChunks();
            }
        }.runTaskTimer(plugin, scanIntervalMins * 60 * 20L, scanIntervalMins * 60 * 20L);

        // Task for cleaning up old data (player caches, stale chunk trackers)
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                cleanupStaleData();
            }
        }.runTaskTimer(plugin, 6000L, 6000L); // Run every 5 minutes

        plugin.getLogger().info(getName() + " started: unload every " + checkInterval + " ticks, scan every " + scanIntervalMins + " minutes");
    }

    private void loadConfig() {
        // Measured in ticks. The default of 1200 is one minute at 20 ticks per second.
        checkInterval = plugin.getConfig().getInt("chunk-unloader.check-interval", 1200);
        ignoredWorlds.clear();
        ignoredWorlds.addAll(plugin.getConfig().getStringList("chunk-unloader.ignored-worlds"));
        inactiveMins = plugin.getConfig().getInt("chunk-unloader.inactive-time-minutes", 10);
        maxPerCycle = plugin.getConfig().getInt("chunk-unloader.max-chunks-per-cycle", 50);
        checkEntities = plugin.getConfig().getBoolean("chunk-unloader.check-entities", true);
        scanIntervalMins = plugin.getConfig().getInt("chunk-unloader.scan-interval-minutes", 15);
        maxTrackedChunks = plugin.getConfig().getInt("chunk-unloader.max-tracked-chunks", 10000);
        viewDistanceCacheDurationMs = plugin.getConfig().getLong("chunk-unloader.view-distance-cache-duration-ms", 300000);
    }

    @Override
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (unloadTask != null) unloadTask.cancel();
        if (scanTask != null) scanTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();

        // Waits up to 5 seconds for running work, then interrupts it. The interrupt flag is
        // restored if this thread itself is interrupted.
        executorService.shutdown(); // Attempt graceful shutdown
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

        trackers.clear();
        viewDistanceCache.clear();
        ignoredWorlds.clear();
        unloadCount.set(0);
        lastScanCount.set(0);
    }

    @Override
    public String getName() {
        return "Inactive Chunk Unloader";
    }

    @Override
    public String getStats() {
        return String.format("Unloaded: %d, Tracking: %d, Last Scan Added: %d",
                unloadCount.get(), trackers.size(), lastScanCount.get());
    }

    // --- Event Handlers and Public Methods ---

    public void trackChunk(Chunk chunk) {
        if (chunk == null || ignoredWorlds.contains(chunk.getWorld().getName())) return;
        long chunkKey = Chunk.getChunkKey(chunk.getX(), chunk.getZ());
        // updateLastActivity runs on every call, whether the tracker is new or already existed.
        trackers.computeIfAbsent(chunk.getWorld().getName() + ":" + chunkKey, k -> new ChunkTracker(chunk)).updateLastActivity();
    }

    public void untrackChunk(World world, int x, int z) {
        if (world == null) return;
        long chunkKey = Chunk.getChunkKey(x, z);
        trackers.remove(world.getName() + ":" + chunkKey);
    }

    // Handle world unloads to clean up trackers efficiently
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        // The trailing ':' keeps world "a" from matching keys of world "ab".
        String prefix = event.getWorld().getName() + ":";
        // Use removeIf on the concurrent map keySet view
        trackers.keySet().removeIf(key -> key.startsWith(prefix));
    }

    // Scans all loaded chunks and adds them to the tracker map.
    // Runs on the main thread, as it reads each world's loaded chunks.
    private void scanLoadedChunks() {
        // Atomic because it is incremented inside the computeIfAbsent lambda.
        AtomicInteger added = new AtomicInteger(0);
        // Iterate worlds - must access Bukkit API, potentially slow if many worlds
        for (World world : Bukkit.getWorlds()) {
            if (ignoredWorlds.contains(world.getName())) continue;

            // Get loaded chunks within the world might still cause lag spikes.
            try {
                for (Chunk chunk : world.getLoadedChunks()) {
                    // Limit total tracked chunks
                    if (trackers.size() >= maxTrackedChunks) break;
                    long chunkKey = Chunk.getChunkKey(chunk.getX(), chunk.getZ());
                    // Existing trackers are left as they are and only new ones are counted, so a
                    // scan never makes a chunk look active.
                    trackers.computeIfAbsent(world.getName() + ":" + chunkKey, k -> {
                        added.incrementAndGet();
                        return new ChunkTracker(chunk);
                    });
                }
            } catch (Exception e) {
                // Log errors during iteration (e.g., ConcurrentModificationException if world structure changes)
                plugin.getLogger().warning("Error scanning chunks in world " + world.getName() + ": " + e.getMessage());
            }
        }
        int addedCount = added.get();
        if (addedCount > 0) {
            // Set only when something was added, so a scan that adds nothing leaves the previous
            // figure in the stats.
            lastScanCount.set(addedCount);
            Messages.debug("[" + getName() + "] tracked " + addedCount + " new chunks from scan.");
        }
    }

    // Main unload logic - runs on the main thread
    private void unloadCycle() {
        // Built once per cycle with the same key format as the trackers, so the membership test
        // below is exact.
        Set<String> occupied = getPlayerChunks(); // Get occupied chunks efficiently
        int unloadedThisCycle = 0;
        long now = System.currentTimeMillis();

        // Iterate through trackers - potentially async-safe
        Iterator<Map.Entry<String, ChunkTracker>> it = trackers.entrySet().iterator();
        // maxPerCycle caps scheduled unload attempts, not successful unloads.
        while (it.hasNext() && unloadedThisCycle < maxPerCycle) {
            Map.Entry<String, ChunkTracker> entry = it.next();
            ChunkTracker tracker = entry.getValue();

            // Check inactivity
            if (now - tracker.getLastActivity() < inactiveMins * 60000L) continue;

            // Check occupation
            if (occupied.contains(entry.getKey())) continue;

            // A chunk still holding entities is passed over without taking a place in this cycle
            Chunk current = tracker.resolveChunk();
            if (checkEntities && current != null && current.getEntities().length > 0) continue;

            // --- Main Thread Operations Required ---
            // Schedule the actual unload on the main thread as it interacts with Bukkit World API
            // Capture necessary data for the sync task
            World world = tracker.getWorld(); // May return null if world unloaded
            if (world == null) {
                // Removing through the iterator deletes the entry from the map itself. The
                // iterator over the ConcurrentHashMap does not throw if other threads change the
                // map meanwhile.
                it.remove(); // Remove from tracker if world is gone
                continue;
            }

            // Use the Bukkit scheduler to run the main thread task
            Bukkit.getScheduler().runTask(plugin, () -> {
                Chunk chunk = tracker.resolveChunk(); // Safely re-fetch the chunk reference
                if (chunk == null) { // Chunk might have unloaded by other means
                    trackers.remove(entry.getKey());
                    return; // Skip if chunk is already unloaded
                }

                // Double-check entity condition right before unloading in sync task
                if (checkEntities && chunk.getEntities().length > 0) {
                    // A chunk skipped for entities stays tracked and is tried again on a later
                    // cycle while it remains inactive.
                    return; // Abort if entities found now
                }

                // Attempt unload via world object - check return value
                if (world.unloadChunkRequest(chunk.getX(), chunk.getZ())) {
                    // Successfully requested unload, also remove from our tracker
                    trackers.remove(entry.getKey());
                    unloadCount.incrementAndGet();
                } else {
                    // If unload failed (e.g., by another plugin), it stays tracked and waits a full
                    // inactive time before the next try, so it does not hold the cycle's places.
                    tracker.updateLastActivity();
                }
            });
            // --- End Main Thread Operations ---

            unloadedThisCycle++; // Increment count even if sync part fails, to respect maxPerCycle limit
        }
    }

    // Collects chunks within view distance of players.
    private Set<String> getPlayerChunks() {
        Set<String> keys = new HashSet<>();
        // Get players - safe async
        for (Player player : Bukkit.getOnlinePlayers()) {
            World world = player.getWorld(); // Safe async
            if (ignoredWorlds.contains(world.getName())) continue; // Safe async

            int vd = getPlayerViewDistance(player); // Uses cache now
            // Avoid sqrt, use squared distance check directly
            int vdSquared = vd * vd;
            Location loc = player.getLocation(); // Safe async
            int cx = loc.getBlockX() >> 4;
            int cz = loc.getBlockZ() >> 4;

            // Iterate within a square bounding box for simplicity and performance
            for (int dx = -vd; dx <= vd; dx++) {
                for (int dz = -vd; dz <= vd; dz++) {
                    // Only keep chunks within the circular view distance
                    if (dx * dx + dz * dz <= vdSquared) {
                        long chunkKey = Chunk.getChunkKey(cx + dx, cz + dz);
                        keys.add(world.getName() + ":" + chunkKey);
                    }
                }
            }
        }
        return keys;
    }

    // Cache player view distance calculation - persists beyond quit to reduce lookups
    private int getPlayerViewDistance(Player player) {
        long now = System.currentTimeMillis();
        PlayerViewData data = viewDistanceCache.get(player.getUniqueId());

        // Use cache if valid
        if (data != null && now - data.lastUpdated <= viewDistanceCacheDurationMs) {
            return data.viewDistance;
        }

        // Calculate new VD (safe async)
        int newVd = Math.min(player.getClientViewDistance(), Bukkit.getViewDistance()); // Respect server view distance
        data = new PlayerViewData(newVd, now);
        viewDistanceCache.put(player.getUniqueId(), data);
        return newVd;
    }

    // Periodic cleanup task (runs async)
    private void cleanupStaleData() {
        long now = System.currentTimeMillis();
        // Clean up old player view distance cache entries
        viewDistanceCache.values().removeIf(data -> now - data.lastUpdated > viewDistanceCacheDurationMs);

        // Clean up trackers if maxTrackedChunks is exceeded significantly
        if (trackers.size() > maxTrackedChunks * 1.1) { // Allow a 10% buffer
            int toRemove = trackers.size() - maxTrackedChunks;
            // Remove oldest entries (based on lastActivity)
            List<String> oldestKeys = trackers.entrySet().stream()
                    .sorted(Comparator.comparingLong(e -> e.getValue().getLastActivity()))
                    .limit(toRemove)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            // Keys are collected into a list before removal, so the map is not changed while the
            // stream reads it.
            oldestKeys.forEach(trackers::remove);
            Messages.debug("[" + getName() + "] Cleaned up " + toRemove + " oldest chunk trackers.");
        }
    }

    // Holds cached player view distance and its update time
    private static class PlayerViewData {
        final int viewDistance;
        final long lastUpdated;

        PlayerViewData(int vd, long updated) {
            this.viewDistance = vd;
            this.lastUpdated = updated;
        }
    }
}
