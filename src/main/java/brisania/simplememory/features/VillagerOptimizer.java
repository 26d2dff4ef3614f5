/*
 * Throttles villagers on a Bukkit server. A repeating task reads the average TPS to set the
 * breeding and trading block flags, then groups loaded villagers by chunk. In each chunk it keeps
 * at most maxActivePerChunk villagers with AI, gravity and collision on and switches the rest off.
 * Event handlers cancel breeding and villager right-clicks while the matching flag is set, and
 * switch villagers back on when their chunk unloads. Two UUID-keyed maps are shared:
 * lastProfessionCheck paces when villagers are switched on, and villagerStates records touched
 * villagers so shutdown can restore them.
 */
package brisania.simplememory.features;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.CachedPlayerLocations;
import brisania.simplememory.utils.Messages;

/**
 * A memory optimization feature that manages villager activity.
 * <p>
 * This optimizer reduces server load by temporarily disabling villager breeding and trading
 * while the server's TPS is low. Additionally, it limits how many villagers per chunk stay
 * active and disables AI, gravity, and collision for the rest.
 * </p>
 */
public class VillagerOptimizer implements MemoryFeature, Listener {
    // Configuration constants
    private static final int MAX_VILLAGERS_PER_CHUNK = 32;
    /**
     * Lower bounds for the clamps in loadConfiguration, so config values outside these ranges are
     * pulled to the nearest limit.
     */
    private static final int MIN_ACTIVE_PER_CHUNK = 1;
    private static final long MIN_PROFESSION_CHECK_INTERVAL_MS = 1000;
    private static final long MAX_PROFESSION_CHECK_INTERVAL_MS = 30000;
    private static final double MIN_TPS_THRESHOLD = 1.0;
    private static final double MAX_TPS_THRESHOLD = 20.0;
    private static final long CACHE_CLEANUP_INTERVAL_TICKS = 1200L; // 60 seconds
    private static final long ACTIVE_VILLAGER_CHECK_INTERVAL_MS = 5000; // 5 seconds
    /**
     * Added to the current time when a villager is demoted, so the stored check time lies in the
     * future and processActiveVillager keeps it inactive for this delay plus
     * ACTIVE_VILLAGER_CHECK_INTERVAL_MS.
     */
    private static final long EXCESS_VILLAGER_DEFER_MS = 10000; // 10 seconds

    private final SimpleMemory plugin;
    private final CachedPlayerLocations cachedPlayerLocations;
    /**
     * Handles kept so a second scheduling call or shutdown can cancel the earlier timer instead of
     * running two.
     */
    private BukkitTask optimizationTask;
    private BukkitTask cleanupTask;

    // Thread-safe state tracking
    private final AtomicBoolean breedingDisabled = new AtomicBoolean(false);
    /**
     * Written by the optimization task and read by the event handlers, so an event sees the flags
     * from the most recent run.
     */
    private final AtomicBoolean tradingDisabled = new AtomicBoolean(false);

    // Statistics
    private final AtomicInteger optimizedVillagers = new AtomicInteger(0);
    /**
     * Reset at the start of every optimization run, so getStats reports counts from the last run
     * only.
     */
    private final AtomicInteger totalVillagers = new AtomicInteger(0);
    private final AtomicInteger breedingEventsCancelled = new AtomicInteger(0);
    private final AtomicInteger tradingEventsCancelled = new AtomicInteger(0);
    private final AtomicLong lastOptimizationTime = new AtomicLong(0);

    // Caches
    private final Map<UUID, Long> lastProfessionCheck = new ConcurrentHashMap<>();
    /**
     * Holds an entry for any villager passed to updateVillagerState, whether it was switched on or
     * off; shutdown and onChunkUnload use it to find villagers this feature has changed.
     */
    private final Map<UUID, VillagerState> villagerStates = new ConcurrentHashMap<>();

    // Configuration values
    private double breedingTpsThreshold;
    private double tradingTpsThreshold;
    private boolean reducePathfinding;
    private boolean proximityPriority;
    private int maxActivePerChunk;
    /**
     * The configured milliseconds are clamped to 1000–30000 and divided by 50 ms per tick, giving
     * 20–600 ticks; the default 5000 ms becomes 100 ticks.
     */
    private long professionCheckIntervalTicks;
    private boolean enableAI;
    private boolean enableGravity;
    private boolean enableCollision;

    public VillagerOptimizer(SimpleMemory plugin) {
        this.plugin = plugin;
        this.cachedPlayerLocations = new CachedPlayerLocations(plugin);
    }

    @Override
    public void initialize() {
        // Configuration must load before the timer is scheduled, because the timer period comes
        // from professionCheckIntervalTicks.
        loadConfiguration();
        resetStatistics();

        Bukkit.getPluginManager().registerEvents(this, plugin);
        scheduleOptimizationTask();
        scheduleCleanupTask();

        plugin.getLogger().info(String.format(
                "%s initialized with max %d active villagers per chunk.",
                getName(), maxActivePerChunk));
    }

    private void loadConfiguration() {
        this.breedingTpsThreshold = clamp(
                plugin.getConfig().getDouble("villager-optimizer.disable-breeding-below-tps", 16.0),
                MIN_TPS_THRESHOLD, MAX_TPS_THRESHOLD);
        this.tradingTpsThreshold = clamp(
                plugin.getConfig().getDouble("villager-optimizer.disable-trading-below-tps", 12.0),
                MIN_TPS_THRESHOLD, MAX_TPS_THRESHOLD);
        this.reducePathfinding = plugin.getConfig().getBoolean("villager-optimizer.reduce-pathfinding", true);
        this.proximityPriority = plugin.getConfig().getBoolean("villager-optimizer.proximity-priority", true);
        this.maxActivePerChunk = clamp(
                plugin.getConfig().getInt("villager-optimizer.max-active-per-chunk", 3),
                MIN_ACTIVE_PER_CHUNK, MAX_VILLAGERS_PER_CHUNK);

        long checkIntervalMs = plugin.getConfig().getLong("villager-optimizer.profession-check-interval-ms", 5000);
        this.professionCheckIntervalTicks = clamp(checkIntervalMs, MIN_PROFESSION_CHECK_INTERVAL_MS, MAX_PROFESSION_CHECK_INTERVAL_MS) / 50;
        this.enableAI = plugin.getConfig().getBoolean("villager-optimizer.enable-ai", true);
        this.enableGravity = plugin.getConfig().getBoolean("villager-optimizer.enable-gravity", true);
        this.enableCollision = plugin.getConfig().getBoolean("villager-optimizer.enable-collision", true);
    }

    private void scheduleOptimizationTask() {
        if (optimizationTask != null) {
            optimizationTask.cancel();
        }

        // First run after 20 ticks, then every professionCheckIntervalTicks.
        optimizationTask = Bukkit.getScheduler().runTaskTimer(plugin, this::optimizeVillagers, 20L, professionCheckIntervalTicks);
    }

    private void scheduleCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        // Runs every 1200 ticks, matching the 60-second age limit used inside cleanupOldEntries.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupOldEntries, CACHE_CLEANUP_INTERVAL_TICKS, CACHE_CLEANUP_INTERVAL_TICKS);
    }

    @Override
    public void shutdown() {
        if (optimizationTask != null) optimizationTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();
        optimizationTask = null;
        cleanupTask = null;
        HandlerList.unregisterAll(this);

        // Re-enable all villagers on shutdown, in full whatever the config flags; initialize reads
        // the flags again
        enableAI = enableGravity = enableCollision = true;
        // Bukkit.getEntity gives null for villagers that are not currently loaded, so the
        // instanceof test skips them and only loaded villagers are restored here.
        villagerStates.keySet().forEach(uuid -> {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity instanceof Villager) {
                updateVillagerState((Villager) entity, true);
            }
        });

        villagerStates.clear();
        lastProfessionCheck.clear();

        plugin.getLogger().info(getName() + " has been shut down and villagers restored.");
    }

    private void resetStatistics() {
        optimizedVillagers.set(0);
        totalVillagers.set(0);
        breedingEventsCancelled.set(0);
        tradingEventsCancelled.set(0);
        lastOptimizationTime.set(0);
    }

    @Override
    public String getName() {
        return "Villager Optimizer";
    }

    @Override
    public String getStats() {
        long lastOpt = lastOptimizationTime.get();
        // Reports 0 before the first run rather than the full time since the epoch.
        long sinceLast = (lastOpt == 0) ? 0 : System.currentTimeMillis() - lastOpt;
        return String.format(
                "Total: %d, Optimized: %d | Breeding: %s, Trading: %s | Cancelled (B/T): %d/%d | Last ran: %dms ago",
                totalVillagers.get(), optimizedVillagers.get(),
                breedingDisabled.get() ? "Off" : "On",
                tradingDisabled.get() ? "Off" : "On",
                breedingEventsCancelled.get(), tradingEventsCancelled.get(),
                sinceLast);
    }

    /**
     * The TPS flags are set before any villager is processed, so the event handlers change
     * behaviour as soon as this run starts.
     */
    private void optimizeVillagers() {
        lastOptimizationTime.set(System.currentTimeMillis());
        optimizedVillagers.set(0);
        totalVillagers.set(0);

        cachedPlayerLocations.updateCacheIfNeeded();

        double currentTps = plugin.getMetricsCollector().getAvgTps();
        breedingDisabled.set(currentTps < breedingTpsThreshold);
        tradingDisabled.set(currentTps < tradingTpsThreshold);

        for (World world : Bukkit.getWorlds()) {
            Collection<Villager> worldVillagers = world.getEntitiesByClass(Villager.class);
            if (worldVillagers.isEmpty()) continue;

            totalVillagers.addAndGet(worldVillagers.size());

            // Villagers are grouped by chunk key so the per-chunk limit applies to each chunk
            // separately.
            Map<Long, List<Villager>> villagersByChunk = worldVillagers.stream()
                    .collect(Collectors.groupingBy(v -> v.getLocation().getChunk().getChunkKey()));

            villagersByChunk.forEach(this::processChunkVillagers);
        }
    }

    private void processChunkVillagers(Long chunkKey, List<Villager> villagers) {
        // Chunks at or under the limit skip sorting; every villager in them follows the active
        // path.
        if (villagers.size() <= maxActivePerChunk) {
            villagers.forEach(this::processActiveVillager);
            return;
        }

        if (proximityPriority) {
            // Sorts by squared horizontal distance to the nearest cached player, so the closest
            // villagers fill the active slots; villagers in worlds without players sort last with
            // Double.MAX_VALUE. With the flag off, the list order from the world query decides.
            villagers.sort(Comparator.comparingDouble(this::getClosestPlayerDistanceSq));
        }

        for (int i = 0; i < villagers.size(); i++) {
            Villager villager = villagers.get(i);
            if (i < maxActivePerChunk) {
                processActiveVillager(villager);
            } else {
                processExcessVillager(villager);
            }
        }
    }

    /**
     * With reducePathfinding on, a villager is switched on only once per check window and off on
     * the runs in between. For example, with a 1000 ms period it is on at 0 ms, off on the runs at
     * 1000 to 5000 ms where the gap is at most 5000, and on again at 6000 ms.
     */
    private void processActiveVillager(Villager villager) {
        if (!reducePathfinding) {
            updateVillagerState(villager, true);
            return;
        }

        UUID villagerId = villager.getUniqueId();
        long now = System.currentTimeMillis();

        Long lastCheck = lastProfessionCheck.get(villagerId);

        // A stored time in the future, set when the villager was demoted, makes the difference
        // negative, so this branch also holds demoted villagers off. Demoted at 0 ms with a stored
        // 10000, it stays off at 14000 ms (gap 4000) and comes back on at 16000 ms (gap 6000).
        if (lastCheck != null && now - lastCheck <= ACTIVE_VILLAGER_CHECK_INTERVAL_MS) {
            // If checked recently, deactivate to save resources until next check interval.
            updateVillagerState(villager, false);
            optimizedVillagers.incrementAndGet();
        } else {
            // If check is due, record the check time and activate.
            lastProfessionCheck.put(villagerId, now);
            updateVillagerState(villager, true);
        }
    }

    /**
     * Every run sets the stored time again, so a villager that stays past the chunk limit is kept
     * off on every run.
     */
    private void processExcessVillager(Villager villager) {
        // Set a long-term cooldown so this villager isn't immediately promoted.
        lastProfessionCheck.put(villager.getUniqueId(), System.currentTimeMillis() + EXCESS_VILLAGER_DEFER_MS);
        updateVillagerState(villager, false);
        optimizedVillagers.incrementAndGet();
    }

    private void updateVillagerState(Villager villager, boolean active) {
        // The state timestamp is refreshed before the death check, so dead villagers still get an
        // entry; cleanupOldEntries removes it once it is stale and the entity can no longer be
        // found.
        villagerStates.computeIfAbsent(villager.getUniqueId(), id -> new VillagerState()).setLastUpdate(System.currentTimeMillis());

        if (villager.isDead()) return;
        // The config flags act as a mask: with enableAI false, even active villagers keep AI off
        // until shutdown forces the flags to true.
        villager.setAI(active && enableAI);
        villager.setGravity(active && enableGravity);
        villager.setCollidable(active && enableCollision);
    }

    /**
     * Uses only X and Z from the cached player positions, comparing squared distances so no square
     * root is needed.
     */
    private double getClosestPlayerDistanceSq(Villager villager) {
        List<CachedPlayerLocations.PlayerLocationData> players =
                cachedPlayerLocations.getPlayerLocations(villager.getWorld().getName());
        if (players.isEmpty()) return Double.MAX_VALUE;

        double villagerX = villager.getLocation().getX();
        double villagerZ = villager.getLocation().getZ();
        double minDistanceSq = Double.MAX_VALUE;

        for (CachedPlayerLocations.PlayerLocationData player : players) {
            double dx = villagerX - player.getX();
            double dz = villagerZ - player.getZ();
            minDistanceSq = Math.min(minDistanceSq, dx * dx + dz * dz);
        }
        return minDistanceSq;
    }

    /**
     * Stored check times within the last 60 seconds are kept, and deferred times lie in the
     * future, so those entries survive at least 60 seconds past their stored time.
     */
    private void cleanupOldEntries() {
        long now = System.currentTimeMillis();
        // Remove entries older than 60 seconds
        long cleanupThreshold = now - 60_000L;
        lastProfessionCheck.entrySet().removeIf(entry -> entry.getValue() < cleanupThreshold);
        // A state entry is removed only when it is stale and Bukkit can no longer find the entity,
        // so stale entries for loaded villagers are kept.
        villagerStates.entrySet().removeIf(entry -> {
            boolean stale = entry.getValue().getLastUpdate() < cleanupThreshold;
            if (stale && Bukkit.getEntity(entry.getKey()) == null) {
                return true; // Stale and the entity is gone
            }
            return false;
        });
    }

    /**
     * Only villagers that already have a state entry are switched back on, so villagers this
     * feature never changed are left as they are.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Villagers are switched back on before they are saved with their chunk
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Villager villager && villagerStates.containsKey(villager.getUniqueId())) {
                updateVillagerState(villager, true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVillagerBreed(EntityBreedEvent event) {
        // Only the mother is checked, so a breed event counts as a villager breed when its mother
        // is a villager.
        if (breedingDisabled.get() && event.getMother() instanceof Villager) {
            event.setCancelled(true);
            breedingEventsCancelled.incrementAndGet();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVillagerTrade(PlayerInteractEntityEvent event) {
        // Any right-click on a villager is cancelled while trading is blocked, and the player is
        // told why.
        if (tradingDisabled.get() && event.getRightClicked() instanceof Villager) {
            event.setCancelled(true);
            tradingEventsCancelled.incrementAndGet();
            Messages.send(event.getPlayer(), "&cTrading is temporarily disabled due to server lag.");
        }
    }

    /**
     * Math.min applies the upper bound first and Math.max the lower bound second, so a value
     * outside the range ends at the nearest limit.
     */
    private static double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    private static long clamp(long val, long min, long max) {
        return Math.max(min, Math.min(max, val));
    }

    /**
     * Holds only the time of the last state change, which cleanupOldEntries compares against its
     * 60-second cutoff.
     */
    private static class VillagerState {
        private long lastUpdate = System.currentTimeMillis();
        public long getLastUpdate() { return lastUpdate; }
        public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate; }
    }
}
