package brisania.simplememory.features;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;

public class ChunkPrioritizer implements MemoryFeature, Listener {

    // ─────────────────────────────────────────────────────────────────────────
    // Core state
    // ─────────────────────────────────────────────────────────────────────────
    private final SimpleMemory plugin;
    /**
     * Negating the priority makes poll return the highest priority first. Requests with equal
     * priority come out in no defined order.
     */
    private final PriorityBlockingQueue<ChunkRequest> queue = new PriorityBlockingQueue<>(  100,
            Comparator.comparingInt(r -> -r.priority));
    /**
     * Holds at most one request per "world:x:z" id: the one currently in the queue.
     */
    private final ConcurrentHashMap<String, ChunkRequest> pending = new ConcurrentHashMap<>();
    private final AtomicLong totalScheduled = new AtomicLong();
    private final AtomicLong totalLoaded = new AtomicLong();
    private final AtomicLong totalSkipped = new AtomicLong(); // Tracks failed loads or already loaded
    /**
     * Keys from the config are pre-seeded in resetState, and other keys are added on their first
     * schedule.
     */
    private final ConcurrentHashMap<String, AtomicLong> scheduledByPriority = new ConcurrentHashMap<>();

    private BukkitTask processorTask;
    private BukkitTask cleanupTask;

    // ─────────────────────────────────────────────────────────────────────────
    // Config
    // ─────────────────────────────────────────────────────────────────────────
    private int maxPerTick, minPerTick, currentRate;
    private int cleanupInterval;
    /**
     * Keys not listed here get priority 1 in schedule.
     */
    private Map<String, Integer> priorityLevels = new HashMap<>(); // key→priority

    // Performance measurement
    private long totalProcessTime;
    private int processCycles;
    private long lastCycleTime;
    /**
     * The rate drops above 120% of this (2.4ms) and rises below 80% (1.6ms).
     */
    private static final long TARGET_TIME_NS = 2_000_000L; // 2ms in nanoseconds

    public ChunkPrioritizer(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────
    @Override
    public void initialize() {
        // loadConfig must run first, because resetState seeds the counters from priorityLevels and
        // derives the starting rate from min and max.
        loadConfig();
        resetState();
        Bukkit.getPluginManager().registerEvents(this, plugin);


        // Start processor task (runs every tick)
        processorTask = new BukkitRunnable() {
            // Runs on the main thread every tick, because it loads chunks through the World API.
            @Override public void run() { processQueue(); }
        }.runTaskTimer(plugin, 1L, 1L);

        // Start cleanup task (runs much less frequently, e.g., every ~60 seconds)
        cleanupTask = new BukkitRunnable() {
            @Override public void run() { cleanupUnloaded(); }
        }.runTaskTimerAsynchronously(plugin, cleanupInterval, cleanupInterval);

        plugin.getLogger().info( String.format("%s started (rate=%d, min=%d, max=%d chunks/tick)",
                getName(), currentRate, minPerTick, maxPerTick));
    }

    private void loadConfig() {
        maxPerTick = plugin.getConfig().getInt("chunk-prioritizer.max-chunks-per-tick", 8);
        minPerTick = plugin.getConfig().getInt("chunk-prioritizer.min-chunks-per-tick", 1);
        cleanupInterval = plugin.getConfig().getInt("chunk-prioritizer.cleanup-interval-ticks", 1200);

        priorityLevels.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("chunk-prioritizer.priority-levels");
        if (section != null) {
            section.getKeys(false).forEach(key -> {
                // A value that is not an int falls back to 1.
                int prio = section.getInt(key, 1);
                priorityLevels.put(key, prio);
            });
        }
    }

    private void resetState() {
        queue.clear();
        pending.clear();
        totalScheduled.set(0);
        totalLoaded.set(0);
        totalSkipped.set(0);
        scheduledByPriority.clear();
        priorityLevels.keySet().forEach(key -> scheduledByPriority.put(key, new AtomicLong()));

        // Reset rate management
        totalProcessTime = 0;
        processCycles = 0;
        lastCycleTime = 0;
        // Starts halfway: max 8 and min 1 give 4, while max 1 gives 0 and min lifts it to 1.
        currentRate = Math.max(minPerTick, maxPerTick / 2);
    }

    @Override
    public void shutdown() {
        // Unregistering before clearing stops teleports from adding requests after the queue is
        // emptied.
        HandlerList.unregisterAll(this);
        if (processorTask != null) processorTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();
        queue.clear();
        pending.clear();
    }

    @Override public String getName() { return "Chunk Prioritizer"; }

    @Override
    public String getStats() {
        StringJoiner dist = new StringJoiner(", ");
        scheduledByPriority.forEach((key, value) -> dist.add(key + ":" + value.get()));

        return String.format(
                "Queue: %d, Loaded: %d, Skipped: %d, Rate: %d, LastCycle: %.3fms, Dist: [%s]",
                queue.size(), totalLoaded.get(), totalSkipped.get(),
                currentRate, lastCycleTime / 1_000_000.0, dist.toString());
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Event listeners
    // ─────────────────────────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        // At MONITOR with ignoreCancelled, this only sees teleports that went through, with their
        // final destination.
        if (e.getTo() == null) return; // Check if teleport has a valid destination

        Player p = e.getPlayer();
        World w = e.getTo().getWorld();

        // Conservative check if world is valid before scheduling
        if (w == null) return;

        // Shifting by 4 turns a block coordinate into a chunk coordinate and floors negatives:
        // block -1 gives chunk -1, block 17 gives chunk 1.
        int cx = e.getTo().getBlockX() >> 4;
        int cz = e.getTo().getBlockZ() >> 4;

        // Consider both client and server view distance limits
        int vd = Math.min(p.getClientViewDistance(), Bukkit.getViewDistance());
        // The circle check keeps chunks with dx²+dz² ≤ vd². Example: vd 10 schedules 317 chunks
        // rather than the 441 in the square.
        int vdSquared = vd * vd;

        // Schedule chunks around the player's *destination* location
        for (int dx = -vd; dx <= vd; dx++) {
            for (int dz = -vd; dz <= vd; dz++) {
                // Optimization: Only schedule chunks within the circular view distance
                if (dx * dx + dz * dz <= vdSquared) {
                    schedule(w, cx + dx, cz + dz, "player-teleport");
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR) // Run late to minimize impact
    public void onWorldUnload(WorldUnloadEvent e) {
        // Schedule cleanup to run async if it's potentially expensive
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::cleanupUnloaded);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Core logic
    // ─────────────────────────────────────────────────────────────────────────
    private void processQueue() {
        final long start = System.nanoTime();
        int loadedThisTick = 0;

        // Use local variable for current rate during this tick
        final int tickRate = currentRate;

        // Every polled request uses one slot of the tick budget, whether it loads, is already
        // loaded, or its world is gone.
        for (int i = 0; i < tickRate; i++) {
            ChunkRequest req = queue.poll();
            if (req == null) break; // Queue is empty

            // Dropping the id before loading lets a later schedule for this chunk enqueue a fresh
            // request instead of merging into one already consumed.
            pending.remove(req.id); // Remove from pending map *before* processing

            World w = Bukkit.getWorld(req.worldUID);
            if (w == null) {
                totalSkipped.incrementAndGet();
                continue; // World unloaded since scheduling
            }

            // Check if chunk is already loaded BEFORE trying to load it
            if (!w.isChunkLoaded(req.x, req.z)) {
                // Try loading the chunk, generating it if it does not exist yet
                if (w.loadChunk(req.x, req.z, true)) {
                    loadedThisTick++;
                } else {
                    totalSkipped.incrementAndGet();
                }
            } else {
                // Chunk was already loaded, nothing to do
                totalSkipped.incrementAndGet();
            }
        }

        if (loadedThisTick > 0) {
            totalLoaded.addAndGet(loadedThisTick);
        }

        // --- Adaptive Rate Adjustment ---
        lastCycleTime = System.nanoTime() - start;
        totalProcessTime += lastCycleTime;
        processCycles++;

        // Every 100 ticks the rate moves by one. Example: an average of 2.5ms (above 2.4ms) lowers
        // it, 1.5ms (below 1.6ms) raises it, and anything between leaves it. Ticks with an empty
        // queue count too, so an idle queue pulls the average down.
        if (processCycles >= 100) { // Adjust rate slightly less often (e.g., every 100 ticks)
            long avgCycle = totalProcessTime / processCycles;
            // Be more lenient with rate adjustments
            if (avgCycle > TARGET_TIME_NS * 1.2 && currentRate > minPerTick) {
                currentRate--; // Reduce slightly if consistently over target
            } else if (avgCycle < TARGET_TIME_NS * 0.8 && currentRate < maxPerTick) {
                currentRate++; // Increase slightly if consistently under target
            }
            totalProcessTime = 0;
            processCycles = 0;
        }
    }

    private void cleanupUnloaded() {
        // Remove requests for worlds that are no longer loaded
        // This might run async to avoid blocking the main thread if many requests exist
        queue.removeIf(r -> Bukkit.getWorld(r.worldUID) == null);
        pending.values().removeIf(r -> Bukkit.getWorld(r.worldUID) == null);
    }

    /**
     * x and z are chunk coordinates. The key only selects a priority level and a stats bucket.
     */
    public void schedule(World w, int x, int z, String key) {
        if (w == null) return; // Don't schedule for null worlds

        int priority = priorityLevels.getOrDefault(key, 1);
        String id = w.getName() + ":" + x + ":" + z;

        // Atomically check and add/update
        pending.compute(id, (k, oldReq) -> {
            // Equal or lower priority keeps the queued request, so repeated teleports near the
            // same chunk neither duplicate it nor bump the counters.
            if (oldReq != null && oldReq.priority >= priority) {
                return oldReq; // Keep existing request if priority is same or higher
            }
            // If new priority is higher, remove old from queue first (best effort)
            if (oldReq != null) {
                // Removal matches by id through ChunkRequest.equals, so it finds the older request
                // even though its priority differs.
                queue.remove(oldReq); // O(n) operation on PriorityBlockingQueue removal
            }
            // Create and add new request
            ChunkRequest newReq = new ChunkRequest(w.getUID(), id, x, z, priority);
            if (this.queue.offer(newReq)) {
                this.totalScheduled.incrementAndGet();
                // This counts every enqueue, upgrades included, so the per-key totals can exceed
                // the number of distinct chunks.
                scheduledByPriority.computeIfAbsent(key, k1 -> new AtomicLong()).incrementAndGet();
                return newReq; // Return the new request to put in the map
            } else {
                return null; // Don't add to pending map if queue failed
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helper classes
    // ─────────────────────────────────────────────────────────────────────────
    private static class ChunkRequest {
        /**
         * The world is held by UUID, so a request never keeps a World object and resolves to null
         * once that world is unloaded.
         */
        final UUID worldUID;
        final String id; // world:x:z format
        final int x, z;
        final int priority; // Higher means more important

        ChunkRequest(UUID worldUID, String id, int x, int z, int priority) {
            this.worldUID = worldUID;
            this.id = id;
            this.x = x;
            this.z = z;
            this.priority = priority;
        }

        // equals and hashCode based on ID for queue/map operations
        @Override public boolean equals(Object o) {
            // Equality and hash use only the id, so requests for the same chunk match regardless
            // of priority.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return id.equals(((ChunkRequest) o).id);
        }
        @Override public int hashCode() { return id.hashCode(); }
    }
}
