/*
 * Switches off the AI of configured mob types that are far from players. AI is turned back on for
 * one processing run in every few, and whenever a player is near. Existing mobs and spawn events
 * add entries to a UUID-to-counter map; death, chunk unload and a periodic stale sweep remove
 * them. processEntities walks the map on the main thread through an iterator kept across runs,
 * handling a bounded number of entities per run. shutdown restores AI on every tracked entity.
 */
package brisania.simplememory.features;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.CachedPlayerLocations;

public class EntityAILimiter implements MemoryFeature, Listener {

    /**
     * 6000 ticks, about five minutes at 20 ticks per second, between stale-entry sweeps.
     */
    private static final long CLEANUP_INTERVAL_TICKS = 6000L;

    private final SimpleMemory plugin;
    private final CachedPlayerLocations playerLocations;
    /**
     * Maps an entity type to the number of processing runs per AI-enabled run; a type is managed
     * only while it has an entry here.
     */
    private final Map<EntityType, Integer> updateCycles = new EnumMap<>(EntityType.class);
    /**
     * Per entity, the number of consecutive far-away runs passed with AI off since AI was last
     * enabled.
     */
    private final ConcurrentMap<UUID, Integer> tickCounters = new ConcurrentHashMap<>();
    /**
     * Kept between runs so each run resumes where the last one stopped. ConcurrentHashMap
     * iterators are weakly consistent, so entries added or removed meanwhile do not make it throw.
     */
    private Iterator<Map.Entry<UUID, Integer>> entityIterator;

    private final AtomicReference<Boolean> distanceBased = new AtomicReference<>(true);
    private final AtomicReference<Double> playerDistanceSquared = new AtomicReference<>(48 * 48.0);
    private final AtomicReference<Integer> maxEntitiesPerTick = new AtomicReference<>(200);
    private final AtomicReference<Long> processInterval = new AtomicReference<>(2L);

    private BukkitTask processTask;
    private BukkitTask cleanupTask;

    private final LongAdder entitiesProcessed = new LongAdder();
    private final LongAdder skippedAIUpdates = new LongAdder();
    private final AtomicLong lastCycleTimeNanos = new AtomicLong();
    private final AtomicInteger lastCleanupCount = new AtomicInteger(0);

    public EntityAILimiter(SimpleMemory plugin) {
        this.plugin = plugin;
        this.playerLocations = new CachedPlayerLocations(plugin);
    }

    @Override
    public void initialize() {
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Entities already loaded fire no spawn event, so they are registered here with a counter
        // of zero.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getLivingEntities()) {
                if (isManaged(entity)) {
                    tickCounters.put(entity.getUniqueId(), 0);
                }
            }
        }

        long interval = processInterval.get();
        // The interval is read only here, so a later change takes effect only when the feature is
        // initialized again.
        processTask = Bukkit.getScheduler().runTaskTimer(plugin, this::processEntities, 1L, interval);
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupStaleEntities,
                CLEANUP_INTERVAL_TICKS, CLEANUP_INTERVAL_TICKS);
        plugin.getLogger().info(getName() + " initialized for " + updateCycles.size()
                + " types, interval " + interval + " ticks.");
    }

    @Override
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (processTask != null) processTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();
        processTask = null;
        cleanupTask = null;

        // AI is restored right here, on the main thread that shuts features down: a task would be
        // cancelled with the plugin's others. Counters are cleared only afterwards so every
        // tracked entity is still visited.
        for (UUID id : tickCounters.keySet()) {
            Entity e = Bukkit.getEntity(id);
            if (e instanceof LivingEntity le && !le.hasAI()) {
                le.setAI(true);
            }
        }
        tickCounters.clear();
        updateCycles.clear();
    }

    @Override
    public String getName() {
        return "Entity AI Limiter";
    }

    @Override
    public String getStats() {
        return String.format("Tracked: %d, Skipped AI: %d, Last cycle: %.3f ms, Last cleanup: %d",
                tickCounters.size(), skippedAIUpdates.sum(),
                lastCycleTimeNanos.get() / 1_000_000.0, lastCleanupCount.get());
    }

    private void loadConfig() {
        updateCycles.clear();
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection section = config.getConfigurationSection("entity-ai-limiter.update-frequency");
        if (section != null) {
            long interval = config.getLong("entity-ai-limiter.process-interval-ticks", 2L);
            // Clamped to at least one tick. It is read only when the update-frequency section
            // exists; otherwise the previous value, initially 2, stays.
            processInterval.set(Math.max(1L, interval));

            for (String key : section.getKeys(false)) {
                try {
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    int ticks = section.getInt(key, 1);
                    if (ticks > 0) {
                        // Configured ticks become processing runs, rounded up. 10 ticks with a
                        // 2-tick interval gives 5 runs. 1 tick gives 1, and with 1 the entity
                        // never has AI switched off by the cycle.
                        int cycles = (int) Math.max(1.0, Math.ceil((double) ticks /
                                processInterval.get()));
                        updateCycles.put(type, cycles);
                    }
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning(getName() + ": unknown entity type '" + key + "'");
                }
            }
        }
        distanceBased.set(config.getBoolean("entity-ai-limiter.distance-based", true));
        int pd = config.getInt("entity-ai-limiter.player-distance", 48);
        // Stored squared for isPlayerNearby: the default 48 becomes 2304.0.
        playerDistanceSquared.set((double) pd * pd);
        maxEntitiesPerTick.set(config.getInt("entity-ai-limiter.max-entities-per-tick", 200));
    }

    private void processEntities() {
        final long start = System.nanoTime();
        playerLocations.updateCacheIfNeeded();

        int processed = 0;
        final int maxToProcess = maxEntitiesPerTick.get();

        // A new pass starts when there is no iterator yet or the last one is exhausted. With more
        // tracked entities than the per-run limit, one full pass spans several runs.
        if (entityIterator == null || !entityIterator.hasNext()) {
            entityIterator = tickCounters.entrySet().iterator();
        }

        while (entityIterator.hasNext() && processed < maxToProcess) {
            Map.Entry<UUID, Integer> entry = entityIterator.next();
            Entity entity = Bukkit.getEntity(entry.getKey());

            // IDs that no longer resolve to a valid living entity are dropped and do not count
            // toward the per-run limit.
            if (entity instanceof LivingEntity && entity.isValid()) {
                processSingleEntity((LivingEntity) entity, entry.getValue());
                processed++;
            } else {
                entityIterator.remove();
            }
        }

        entitiesProcessed.add(processed);
        lastCycleTimeNanos.set(System.nanoTime() - start);
    }

    private void processSingleEntity(LivingEntity living, int currentCount) {
        Integer requiredCycles = updateCycles.get(living.getType());
        // A tracked entity whose type has no entry in updateCycles gets its AI back and stops
        // being tracked.
        if (requiredCycles == null) {
            if (!living.hasAI()) living.setAI(true);
            tickCounters.remove(living.getUniqueId());
            return;
        }

        // With distance checks disabled, no entity counts as near, so every managed entity follows
        // the cycle.
        boolean isNearPlayer = distanceBased.get() &&
                playerLocations.isPlayerNearby(living.getLocation(), playerDistanceSquared.get());

        if (isNearPlayer) {
            if (!living.hasAI()) living.setAI(true);
            // replace, not put, so an entry removed meanwhile by death, unload or the sweep is not
            // recreated.
            tickCounters.replace(living.getUniqueId(), 0);
        } else {
            int nextCount = currentCount + 1;
            // With 5 required runs, the counter goes 1, 2, 3, 4 with AI off. The fifth far-away
            // run enables AI and resets the counter to 0, so AI is on one run in five.
            if (nextCount >= requiredCycles) {
                if (!living.hasAI()) {
                    living.setAI(true);
                }
                tickCounters.replace(living.getUniqueId(), 0);
            } else {
                if (living.hasAI()) {
                    living.setAI(false);
                    // Counts switches from on to off, not each run spent without AI.
                    skippedAIUpdates.increment();
                }
                tickCounters.replace(living.getUniqueId(), nextCount);
            }
        }
    }

    private void cleanupStaleEntities() {
        int before = tickCounters.size();
        // Runs on the main thread and drops IDs that no longer resolve to an entity.
        tickCounters.keySet().removeIf(uuid -> Bukkit.getEntity(uuid) == null);
        int removed = before - tickCounters.size();
        // lastCleanupCount changes only when a sweep removed something, so the stats show the most
        // recent non-empty sweep.
        if (removed > 0) {
            lastCleanupCount.set(removed);
            plugin.getLogger().info(getName() + ": cleaned up " + removed + " stale entries.");
        }
    }

    private boolean isManaged(Entity entity) {
        // Players are never managed, even if their type is configured.
        return entity instanceof LivingEntity &&
                !(entity instanceof Player) &&
                updateCycles.containsKey(entity.getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (isManaged(event.getEntity())) {
            tickCounters.put(event.getEntity().getUniqueId(), 0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        for (Entity e : event.getChunk().getEntities()) {
            // A managed mob gets its AI back before it is saved with the chunk
            if (tickCounters.remove(e.getUniqueId()) != null && e instanceof LivingEntity living) {
                living.setAI(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        // Drops the counter at death instead of waiting for the stale sweep.
        tickCounters.remove(event.getEntity().getUniqueId());
    }
}
