/*
 * Limits how many entities of each configured type may spawn in a chunk and, while average TPS
 * stays below a threshold, removes unnamed living non-player entities for which no player is
 * nearby. Spawn, death and chunk-unload events keep a per-chunk cache of entity counts, which is
 * rebuilt by scanning the chunk when an entry is missing or older than 30 seconds. One repeating
 * task sorts the loaded chunks and processes up to a configured number of them per run. A second
 * task prunes stale cache entries and the map of named entities that are exempt from removal;
 * shutdown cancels both tasks and clears both maps.
 */
package brisania.simplememory.features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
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

/**
 * Enforces per-chunk entity caps using cached chunk counts and removes
 * distant unnamed mobs while the server is lagging.
 */
public class EntityManager implements MemoryFeature, Listener {

    private static final long CHUNK_DATA_TTL_MS = 30_000L; // 30 seconds
    /**
     * Enforced in cleanupCaches, which drops the surplus in the map's iteration order rather than
     * oldest first.
     */
    private static final int MAX_PROTECTED_ENTITIES = 1000;

    private final SimpleMemory plugin;
    private final CachedPlayerLocations playerLocations;

    private final Map<EntityType, Integer> entityCaps = new EnumMap<>(EntityType.class);
    /**
     * Holds the UUIDs of named entities, each with the time it was first recorded; protected
     * entries are skipped before the put, so the time is never refreshed.
     */
    private final Map<UUID, Long> protectedEntities = new ConcurrentHashMap<>();
    /**
     * Keyed by getChunkKey, for example "world:3:-5".
     */
    private final Map<String, ChunkEntityData> chunkDataCache = new ConcurrentHashMap<>();

    private BukkitTask managementTask, cleanupTask;
    private final AtomicReference<Boolean> adaptToLag = new AtomicReference<>(true);
    private final AtomicReference<Double> tpsThreshold = new AtomicReference<>(18.0);
    private final AtomicReference<Integer> maxChunksPerCycle = new AtomicReference<>(50);
    /**
     * Stores the distance squared, so the default of 40 blocks is held as 1600.0.
     */
    private final AtomicReference<Double> removalDistanceSq = new AtomicReference<>(40.0 * 40.0);
    private final AtomicReference<Boolean> debug = new AtomicReference<>(false);

    public EntityManager(SimpleMemory plugin) {
        this.plugin = plugin;
        this.playerLocations = new CachedPlayerLocations(plugin);
    }

    @Override
    public void initialize() {
        loadConfiguration();
        // With no positive cap, neither the listener nor either task is registered, so lag-based
        // removal also stays off even though it does not read the caps.
        if (entityCaps.isEmpty()) {
            plugin.getLogger().warning(getName() + " disabled: no entity caps configured.");
            return;
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Measured in ticks: the default of 100 is five seconds at 20 TPS, and the cleanup task's
        // 6000 ticks is five minutes.
        int interval = plugin.getConfig().getInt("entity-manager.check-interval", 100);
        managementTask = Bukkit.getScheduler().runTaskTimer(plugin, this::manageEntities, interval, interval);
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupCaches, 6000L, 6000L);

        plugin.getLogger().info(getName() + " initialized with " + entityCaps.size() + " caps.");
    }

    @Override
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (managementTask != null) managementTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();
        // Nulling the fields lets a repeated shutdown skip cancel.
        managementTask = cleanupTask = null;
        protectedEntities.clear();
        chunkDataCache.clear();
    }

    @Override
    public String getName() {
        return "Entity Cap Manager";
    }

    @Override
    public String getStats() {
        return String.format("Removed: %d | Prevented: %d | Cached Chunks: %d | Protected: %d",
                removedCount.get(), preventedCount.get(), chunkDataCache.size(), protectedEntities.size());
    }

    private final AtomicInteger removedCount = new AtomicInteger(0);
    private final AtomicInteger preventedCount = new AtomicInteger(0);

    private void loadConfiguration() {
        entityCaps.clear();
        FileConfiguration cfg = plugin.getConfig();
        ConfigurationSection section = cfg.getConfigurationSection("entity-manager.entity-caps");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    // Keys are upper-cased so "zombie" matches ZOMBIE; an unknown name makes
                    // valueOf throw, and the handler below catches it.
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    int cap = section.getInt(key);
                    // A cap of zero or less leaves that type uncapped.
                    if (cap > 0) entityCaps.put(type, cap);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Unknown entity type in entity-caps: " + key);
                }
            }
        }

        String path = "entity-manager.";
        adaptToLag.set(cfg.getBoolean(path + "adapt-to-lag", true));
        tpsThreshold.set(cfg.getDouble(path + "lag-tps-threshold", 18.0));
        maxChunksPerCycle.set(cfg.getInt(path + "max-chunks-per-cycle", 50));
        int dist = cfg.getInt(path + "removal-distance", 40);
        // Casting before multiplying keeps large distances from overflowing int; 40 becomes
        // 1600.0.
        removalDistanceSq.set((double) dist * dist);
        debug.set(cfg.getBoolean("general.debug", false));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        EntityType type = event.getEntityType();
        Integer cap = entityCaps.get(type);
        if (cap == null) return;

        Chunk chunk = event.getLocation().getChunk();
        ChunkEntityData data = getChunkData(chunk);
        int currentCount = data.getCount(type);

        // With a cap of 10, a cached count of 10 cancels the spawn, while a count of 9 allows it
        // and is raised to 10.
        if (currentCount >= cap) {
            event.setCancelled(true);
            preventedCount.incrementAndGet();
            if (debug.get()) {
                plugin.getLogger().info("Prevented spawn of " + type + " (cap " + cap + ") in chunk " + getChunkKey(chunk));
            }
        } else {
            // Counting the spawn now lets later spawns within the 30-second window see it without
            // rescanning the chunk.
            data.increment(type);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        protectedEntities.remove(event.getEntity().getUniqueId());
        // Only decrements a chunk that is already cached; an uncached chunk gets fresh counts on
        // its next lookup.
        chunkDataCache.computeIfPresent(getChunkKey(event.getEntity().getLocation().getChunk()), (key, data) -> {
            data.decrement(event.getEntityType());
            return data;
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Entities in an unloading chunk lose their protection, and its counts are dropped.
        chunkDataCache.remove(getChunkKey(event.getChunk()));
        for (Entity e : event.getChunk().getEntities()) {
            protectedEntities.remove(e.getUniqueId());
        }
    }

    private void manageEntities() {
        // When adapt-to-lag is false nothing is removed; with a threshold of 18.0, an average of
        // 17.5 counts as lagging.
        boolean isLagging = adaptToLag.get() && plugin.getMetricsCollector().getAvgTps() < tpsThreshold.get();
        if (!isLagging) return;

        playerLocations.updateCacheIfNeeded();

        List<Chunk> chunksToProcess = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            chunksToProcess.addAll(Arrays.asList(world.getLoadedChunks()));
        }

        // Booleans sort false before true, so after reversed() the chunks where isPlayerNearby
        // returns true for the block at (8, 128, 8) come first; ties are broken by the highest
        // total count, negated for descending order. Calling getChunkData here can rescan and
        // cache every loaded chunk.
        chunksToProcess.sort(Comparator.comparing((Chunk c) ->
                        playerLocations.isPlayerNearby(c.getBlock(8, 128, 8).getLocation(), removalDistanceSq.get()))
                .reversed()
                .thenComparingInt(c -> -getChunkData(c).getTotalCount()));

        int processed = 0;
        for (Chunk chunk : chunksToProcess) {
            // Read on every iteration; with the default of 50, at most 50 chunks are handled per
            // run.
            if (processed >= maxChunksPerCycle.get()) break;
            processChunkForRemoval(chunk);
            processed++;
        }
    }

    private void processChunkForRemoval(Chunk chunk) {
        List<Entity> toRemove = new ArrayList<>();
        for (Entity entity : chunk.getEntities()) {
            // Skips entities that are not living, such as items, and skips players.
            if (!(entity instanceof LivingEntity) || entity instanceof Player) continue;
            if (protectedEntities.containsKey(entity.getUniqueId())) continue;
            if (playerLocations.isPlayerNearby(entity.getLocation(), removalDistanceSq.get())) continue;

            // Named entities are never removed; recording them lets later passes skip them at the
            // protected check without the distance test.
            if (entity.customName() != null) {
                protectedEntities.put(entity.getUniqueId(), System.currentTimeMillis());
            } else {
                toRemove.add(entity);
            }
        }

        if (!toRemove.isEmpty()) {
            for (Entity entity : toRemove) {
                entity.remove();
                removedCount.incrementAndGet();
            }
            // Drops the entry so the next lookup rescans the chunk instead of trusting counts that
            // still include the removed entities.
            chunkDataCache.remove(getChunkKey(chunk));
        }
    }

    private ChunkEntityData getChunkData(Chunk chunk) {
        // compute runs atomically per key, and it replaces a missing or stale entry with a fresh
        // scan of the chunk.
        return chunkDataCache.compute(getChunkKey(chunk), (key, data) -> {
            if (data != null && !data.isStale()) return data;
            return new ChunkEntityData(chunk);
        });
    }

    private void cleanupCaches() {
        long now = System.currentTimeMillis();
        chunkDataCache.entrySet().removeIf(entry -> entry.getValue().isStale(now));
        protectedEntities.entrySet().removeIf(entry -> {
            Entity entity = Bukkit.getEntity(entry.getKey());
            // An entry is removed if its entity is gone or invalid, or if it was recorded more
            // than 3,600,000 ms (one hour) ago.
            return entity == null || !entity.isValid() || (now - entry.getValue()) > 3_600_000L;
        });
        // For example, 1200 entries leaves a surplus of 200, and that many keys are removed.
        if (protectedEntities.size() > MAX_PROTECTED_ENTITIES) {
            protectedEntities.keySet().stream()
                    .limit(protectedEntities.size() - MAX_PROTECTED_ENTITIES)
                    .forEach(protectedEntities::remove);
        }
    }

    private String getChunkKey(Chunk chunk) {
        return chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
    }

    private static class ChunkEntityData {
        /**
         * Built from a single scan; after that, only spawn and death events change the counts
         * until the entry goes stale.
         */
        private final Map<EntityType, AtomicInteger> counts = new EnumMap<>(EntityType.class);
        private final long timestamp;

        ChunkEntityData(Chunk chunk) {
            for (Entity entity : chunk.getEntities()) {
                counts.computeIfAbsent(entity.getType(), t -> new AtomicInteger(0)).incrementAndGet();
            }
            this.timestamp = System.currentTimeMillis();
        }

        int getCount(EntityType type) {
            // A type missing from the map reads as 0, and the temporary AtomicInteger is not
            // stored.
            return counts.getOrDefault(type, new AtomicInteger(0)).get();
        }

        int getTotalCount() {
            return counts.values().stream().mapToInt(AtomicInteger::get).sum();
        }

        void increment(EntityType type) {
            counts.computeIfAbsent(type, t -> new AtomicInteger(0)).incrementAndGet();
        }

        void decrement(EntityType type) {
            // A type that was absent from the scan is left absent rather than going negative.
            counts.computeIfPresent(type, (t, count) -> {
                count.decrementAndGet();
                return count;
            });
        }

        boolean isStale() {
            return isStale(System.currentTimeMillis());
        }

        boolean isStale(long currentTime) {
            // Strictly greater than, so an entry exactly 30000 ms old is still fresh.
            return (currentTime - timestamp) > CHUNK_DATA_TTL_MS;
        }
    }
}
