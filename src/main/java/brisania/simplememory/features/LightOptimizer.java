/*
 * Gathers block place and break positions into a priority queue for positions near a player and a
 * pending queue for the rest, and drains both on a per-tick main-thread timer under a budget that
 * shrinks when average TPS drops below a minimum. updatesByChunk indexes queued updates by chunk,
 * so chunk unloads can drop them and an aging pass can promote old pending ones. Drained updates
 * either gather chunks for a later refreshChunk or, when configured, call recalculateBlockLight
 * reflectively. initialize loads settings and registers listeners before the timer starts;
 * shutdown stops both, flushes one larger batch and clears everything.
 */
package brisania.simplememory.features;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.CachedPlayerLocations;

/**
 * Monitors and potentially throttles light updates to reduce server load.
 *
 * This class handles light updates from block placements and breaks by implementing:
 * <ul>
 * <li>Throttling of light updates based on TPS and a maximum per-tick limit.</li>
 * <li>Visual light refresh (``refreshChunk``) after updates by default, with an option to use reflection.</li>
 * <li>Distance-based priority: updates near a player are processed first.</li>
 * <li>Promotion of aged updates so they are not deferred forever.</li>
 * <li>Dropping of queued updates for unloaded chunks.</li>
 * <li>Clearing of all queues on shutdown.</li>
 * </ul>
 */
public class LightOptimizer implements MemoryFeature, Listener {

    private final SimpleMemory plugin;

    private final CachedPlayerLocations cachedPlayerLocations;

    private BukkitTask processingTask;

    /**
     * Value-based map key, so two updates in the same world and chunk share one index entry.
     */
    private record ChunkIdentifier(String worldName, int x, int z) {}

    /**
     * equals is not overridden, so queue and set removals match only the exact instance;
     * isPriority is fixed at creation and promotion does not change it.
     */
    private static class LightUpdate {
        final Location loc;
        final long timestamp;
        final boolean isPriority;

        LightUpdate(Location loc, boolean isPriority) {
            this.loc = loc;
            this.timestamp = System.currentTimeMillis();
            this.isPriority = isPriority;
        }
    }

    /**
     * Each queued update sits in one of these two queues and also in updatesByChunk until it is
     * drained or dropped.
     */
    private final Queue<LightUpdate> pendingQueue = new ConcurrentLinkedQueue<>();
    private final Queue<LightUpdate> priorityQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<ChunkIdentifier, Set<LightUpdate>> updatesByChunk = new ConcurrentHashMap<>();

    private final AtomicInteger maxUpdatesPerTick = new AtomicInteger(500);
    private final AtomicReference<Double> minTps = new AtomicReference<>(18.0);
    /**
     * Stored squared, so the configured distance is squared once in reloadConfig rather than on
     * every check.
     */
    private final AtomicReference<Double> deferDistanceSq = new AtomicReference<>(256.0);
    private final AtomicInteger maxQueueSize = new AtomicInteger(50000);

    /**
     * Pending updates older than this are moved to the priority queue by promoteAgedUpdates.
     */
    private final AtomicLong maxUpdateAgeMs = new AtomicLong(10000);

    private final AtomicBoolean useReflectionForRecalc = new AtomicBoolean(false);
    /**
     * Cached result of the reflective lookup; reflectionAttempted makes the lookup run once until
     * reloadConfig resets it.
     */
    private Method recalcMethod;
    private boolean reflectionAttempted = false;

    private final AtomicInteger processedCount = new AtomicInteger(0);
    private final AtomicInteger deferredCount = new AtomicInteger(0);
    private final AtomicInteger droppedCount = new AtomicInteger(0);

    public LightOptimizer(SimpleMemory plugin) {
        this.plugin = plugin;
        this.cachedPlayerLocations = new CachedPlayerLocations(plugin);
    }

    @Override
    public void initialize() {
        reloadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // A one-tick delay and one-tick period run the drain every server tick.
        processingTask = Bukkit.getScheduler().runTaskTimer(plugin, this::processQueues, 1L, 1L);
    }

    @Override
    public void shutdown() {
        // The timer and listeners are stopped first, so no new updates arrive during the final
        // flush.
        if (processingTask != null) processingTask.cancel();
        HandlerList.unregisterAll(this);

        final int finalBatchSize = 2000;
        // One last batch of up to 2000 updates; anything still queued afterwards is counted in the
        // log and discarded.
        processQueues(finalBatchSize);

        int remaining = pendingQueue.size() + priorityQueue.size();
        if (remaining > 0) plugin.getLogger().info("LightOptimizer: Dropped " + remaining + " pending light updates on shutdown.");

        pendingQueue.clear();
        priorityQueue.clear();
        updatesByChunk.clear();
    }

    public void reloadConfig() {
        final String path = "light-optimizer.";
        maxUpdatesPerTick.set(plugin.getConfig().getInt(path + "max-updates-per-tick", 500));
        minTps.set(plugin.getConfig().getDouble(path + "min-tps", 18.0));

        final int deferDist = plugin.getConfig().getInt(path + "defer-distance", 16);
        // For example, a defer-distance of 16 is stored as 256.0.
        deferDistanceSq.set((double) deferDist * deferDist);

        maxQueueSize.set(plugin.getConfig().getInt(path + "max-queue-size", 50000));
        maxUpdateAgeMs.set(plugin.getConfig().getLong(path + "max-update-age-ms", 10000L));

        useReflectionForRecalc.set(plugin.getConfig().getBoolean(path + "use-reflection-for-recalc", false));
        // Clearing the flag lets the reflective lookup run again, which also restores reflection
        // after a failed invocation.
        reflectionAttempted = false;
    }

    @Override
    public String getName() {
        return "Light Update Optimizer";
    }

    @Override
    public String getStats() {
        return String.format("Pending: %d, Priority: %d, Processed: %d, Deferred: %d, Dropped: %d",
                pendingQueue.size(),
                priorityQueue.size(),
                processedCount.get(),
                deferredCount.get(),
                droppedCount.get());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockChange(BlockPlaceEvent event) {
        // MONITOR priority with ignoreCancelled queues only block changes that actually went
        // through.
        queueUpdate(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockChange(BlockBreakEvent event) {
        queueUpdate(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        final ChunkIdentifier id = new ChunkIdentifier(event.getWorld().getName(), event.getChunk().getX(), event.getChunk().getZ());
        // Removing the chunk's set drops its updates from the index in one step; the loop then
        // removes each one from whichever queue holds it.
        final Set<LightUpdate> removedUpdates = updatesByChunk.remove(id);
        if (removedUpdates != null) {
            for (final LightUpdate update : removedUpdates) {
                if (update.isPriority) {
                    priorityQueue.remove(update);
                } else if (!pendingQueue.remove(update)) {
                    // Aged updates are promoted to the priority queue without changing their flag
                    priorityQueue.remove(update);
                }
            }
            // Every update in the removed set counts as dropped, whichever queue it was found in.
            droppedCount.addAndGet(removedUpdates.size());
        }
    }

    private void queueUpdate(final Location loc) {
        // The cap counts both queues: with the default 50000 queued, the next change is counted as
        // dropped and never reaches the queues or the index.
        if (pendingQueue.size() + priorityQueue.size() >= maxQueueSize.get()) {
            droppedCount.incrementAndGet();
            return;
        }

        // The player-location cache is refreshed as needed before the distance test, so the
        // priority decision uses current positions.
        cachedPlayerLocations.updateCacheIfNeeded();
        boolean isNearPlayer = cachedPlayerLocations.isPlayerNearby(loc, deferDistanceSq.get());

        LightUpdate update = new LightUpdate(loc, isNearPlayer);

        if (isNearPlayer) {
            priorityQueue.offer(update);
        } else {
            pendingQueue.offer(update);
            // deferredCount counts every pending enqueue, including updates that are later
            // promoted and processed.
            deferredCount.incrementAndGet();
        }

        // An arithmetic shift floors negative coordinates, so block x -33 maps to chunk -3 and
        // block x 47 to chunk 2.
        final ChunkIdentifier id = new ChunkIdentifier(loc.getWorld().getName(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        updatesByChunk.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(update);
    }

    private void processQueues() {
        final double tps = plugin.getMetricsCollector().getAvgTps();
        // Below minTps the budget scales with TPS: a limit of 500 at an average of 15 gives 375,
        // and the cast truncates any fraction.
        final int limit = tps < minTps.get()
                ? (int) (maxUpdatesPerTick.get() * (tps / 20.0))
                : maxUpdatesPerTick.get();
        processQueues(limit);
    }

    /**
     * A combined method that processes queues and enforces a given limit.
     * This handles both normal operation and the final shutdown flush.
     * @param limit The maximum number of updates to process in this call.
     */
    private void processQueues(final int limit) {
        // Promotion runs first, so aged updates are drained in this same call ahead of newer
        // pending ones.
        promoteAgedUpdates();

        final Set<Chunk> chunksToRefresh = new HashSet<>();
        int processed = 0;

        // The running count carries over, so with a limit of 500 and 120 priority updates drained,
        // pending gets at most 380.
        processed = processQueue(priorityQueue, chunksToRefresh, processed, limit);
        processQueue(pendingQueue, chunksToRefresh, processed, limit);

        if (!chunksToRefresh.isEmpty()) {
            // Refreshes run as a separate task on a later tick, reading a set that this call no
            // longer changes.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (final Chunk chunk : chunksToRefresh) {
                    // A chunk can unload between collection and the refresh task, so it is checked
                    // again here.
                    if (chunk.isLoaded()) {
                        chunk.getWorld().refreshChunk(chunk.getX(), chunk.getZ());
                    }
                }
            });
        }
    }

    private int processQueue(final Queue<LightUpdate> queue, final Set<Chunk> chunksToRefresh, int processed, final int limit) {
        LightUpdate update;
        while (processed < limit && (update = queue.poll()) != null) {
            final Location loc = update.loc;
            // Updates whose world is missing or whose chunk is unloaded leave the queue without
            // using the budget and without counting as processed or dropped.
            if (loc.getWorld() == null || !loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                removeUpdateFromIndex(update);
                continue;
            }

            if (useReflectionForRecalc.get()) {
                // The reflective path recalculates each update here on the main thread and does not
                // add the chunk for refreshing.
                invokeRecalc(loc);
            } else {
                // The HashSet keeps one entry per chunk, so many updates in one chunk cause a
                // single refresh.
                chunksToRefresh.add(loc.getChunk());
            }

            removeUpdateFromIndex(update);
            processed++;
            processedCount.incrementAndGet();
        }
        return processed;
    }

    private void promoteAgedUpdates() {
        final long now = System.currentTimeMillis();
        final long expiry = now - maxUpdateAgeMs.get();

        // Walks the index rather than the queue; remove succeeds only while the update is still
        // pending, so each update is promoted at most once.
        for (final Set<LightUpdate> chunkUpdates : updatesByChunk.values()) {
            for (final LightUpdate update : chunkUpdates) {
                if (!update.isPriority && update.timestamp < expiry) {
                    if (pendingQueue.remove(update)) {
                        priorityQueue.offer(update);
                    }
                }
            }
        }
    }

    private void removeUpdateFromIndex(LightUpdate update) {
        final Location loc = update.loc;
        if (loc.getWorld() == null) return;

        final ChunkIdentifier id = new ChunkIdentifier(loc.getWorld().getName(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        final Set<LightUpdate> chunkUpdates = updatesByChunk.get(id);
        if (chunkUpdates != null) {
            chunkUpdates.remove(update);
            if (chunkUpdates.isEmpty()) {
                // The two-argument remove deletes the entry only if it still maps to this exact
                // set.
                updatesByChunk.remove(id, chunkUpdates);
            }
        }
    }

    private void invokeRecalc(Location loc) {
        // The lookup runs once; reloadConfig clears the flag to allow another attempt.
        if (!reflectionAttempted) {
            try {
                this.recalcMethod = World.class.getMethod("recalculateBlockLight", int.class, int.class, int.class);
            } catch (NoSuchMethodException e) {
                plugin.getLogger().warning("Could not find `recalculateBlockLight` method. Consider disabling reflection in LightOptimizer.");
                this.recalcMethod = null;
            } finally {
                this.reflectionAttempted = true;
            }
        }
        if (this.recalcMethod != null) {
            try {
                // Invoked on the location's world with the block's integer coordinates.
                this.recalcMethod.invoke(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            } catch (Exception e) {
                plugin.getLogger().warning("Light recalculation failed, reflection is off until a reload: " + e.getMessage());
                // Because reflectionAttempted stays true, clearing the method keeps reflection off
                // until reloadConfig runs.
                this.recalcMethod = null;
            }
        }
    }
}
