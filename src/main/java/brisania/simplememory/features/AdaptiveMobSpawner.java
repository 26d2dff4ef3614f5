/*
 * Throttles creature spawns by cancelling a random share of spawn events whose reason is managed.
 * `initialize` loads the config into caches and atomic fields, then registers `onCreatureSpawn`
 * and, if TPS adaptation stays on, starts an asynchronous timer. The timer recomputes a TPS factor
 * and resets statistics after the retention window. For each managed spawn, the event handler
 * multiplies the world rate, the entity multiplier and that factor into a keep chance. The handler
 * runs on the server thread while the timer writes from another thread, so shared values are held
 * in atomics and concurrent collections.
 */
package brisania.simplememory.features;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Implements an adaptive spawning system that dynamically adjusts entity spawn rates
 * based on the server's performance (TPS) and per-world/per-entity configurations.
 *
 * <p>This feature uses an event-driven approach to cancel spawns and a periodic task
 * to recalculate performance-based spawn adjustments. Configuration is read once
 * during initialization and cached.
 */
public class AdaptiveMobSpawner implements MemoryFeature, Listener {

    private static final String CONFIG_PATH = "adaptive-mob-spawning";
    private static final String TPS_THRESHOLDS_PATH = CONFIG_PATH + ".tps-thresholds";
    private static final String WORLD_RATES_PATH = CONFIG_PATH + ".world-rates";
    private static final String ENTITY_MULTIPLIERS_PATH = CONFIG_PATH + ".entity-multipliers";

    // --- Tuning Constants ---
    private static final long TPS_UPDATE_DELAY_TICKS = 100L;
    /**
     * Both values are in server ticks: the factor is first computed after 100 ticks and then every
     * 100 ticks, about five seconds at the nominal 20 ticks per second.
     */
    private static final long TPS_UPDATE_INTERVAL_TICKS = 100L;
    /**
     * At or above the high threshold the TPS factor is 1.0, and at or below the low one it is 0.3;
     * between them it scales linearly.
     */
    private static final double DEFAULT_HIGH_TPS = 18.5;
    private static final double DEFAULT_LOW_TPS = 16.0;
    /**
     * World rates, entity multipliers and the final chance are all clamped to this range, so
     * configuration can only lower spawns, never raise them above the normal rate.
     */
    private static final double MIN_SPAWN_RATE = 0.0;
    private static final double MAX_SPAWN_RATE = 1.0;
    /**
     * Even at the worst TPS, 30% of the spawns that world and entity settings allow still pass
     * this factor.
     */
    private static final double MIN_TPS_ADJUSTMENT = 0.3;
    private static final double MAX_TPS_ADJUSTMENT = 1.0;

    // --- Instance State ---
    private final SimpleMemory plugin;
    /**
     * Null until `initialize` schedules it, and null again after shutdown; it is never created
     * when TPS adaptation is off.
     */
    private BukkitTask tpsUpdateTask;

    // --- Configuration State ---
    private final AtomicBoolean adaptToTps = new AtomicBoolean(true);
    private final AtomicReference<Double> highTpsThreshold = new AtomicReference<>(DEFAULT_HIGH_TPS);
    private final AtomicReference<Double> lowTpsThreshold = new AtomicReference<>(DEFAULT_LOW_TPS);
    private final AtomicBoolean trackStatistics = new AtomicBoolean(true);
    private final AtomicBoolean debugEnabled = new AtomicBoolean(false);
    private final AtomicLong statsRetentionMillis = new AtomicLong(TimeUnit.DAYS.toMillis(7));

    // --- Caches for Performance ---
    private final Map<UUID, Double> worldSpawnRates = new ConcurrentHashMap<>();
    private final Map<EntityType, Double> entityTypeMultipliers = new ConcurrentHashMap<>();
    /**
     * Only spawns whose reason is in this set are counted or throttled.
     */
    private final Set<CreatureSpawnEvent.SpawnReason> managedReasons = ConcurrentHashMap.newKeySet();

    // --- Statistics ---
    private final AtomicLong totalSpawnAttempts = new AtomicLong(0);
    private final AtomicLong spawnsCancelled = new AtomicLong(0);
    private final AtomicLong lastStatsResetTime = new AtomicLong(System.currentTimeMillis());

    // --- Dynamic State ---
    private final AtomicReference<Double> tpsAdjustment = new AtomicReference<>(1.0);

    public AdaptiveMobSpawner(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // Config must load first, because `adaptToTps` (which `loadGeneralSettings` may clear for
        // bad thresholds) decides whether the timer is created at all.
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        if (adaptToTps.get()) {
            // The task runs off the main thread and only writes atomic fields that
            // `onCreatureSpawn` reads.
            tpsUpdateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                    plugin,
                    this::updateSpawnRatesBasedOnTps,
                    TPS_UPDATE_DELAY_TICKS,
                    TPS_UPDATE_INTERVAL_TICKS
            );
        }

        plugin.getLogger().info(getName() + " initialized and is now active.");
    }

    @Override
    public void shutdown() {
        // Unregistering first stops the event handler from reading the caches while they are
        // cleared below.
        HandlerList.unregisterAll(this);
        if (tpsUpdateTask != null) {
            tpsUpdateTask.cancel();
            tpsUpdateTask = null;
        }
        // Clear cached configuration
        worldSpawnRates.clear();
        entityTypeMultipliers.clear();
        managedReasons.clear();
        plugin.getLogger().info(getName() + " has been shut down.");
    }

    @Override
    public String getName() {
        return "Adaptive Mob Spawner";
    }

    @Override
    public String getStats() {
        if (!trackStatistics.get()) {
            return "Statistics tracking is disabled.";
        }
        long total = totalSpawnAttempts.get();
        long cancelled = spawnsCancelled.get();
        // Example: 40 cancelled of 160 attempts gives 25.0%; with no attempts the share is 0
        // instead of a division by zero.
        double pct = (total > 0) ? (cancelled * 100.0 / total) : 0.0;

        double tps = plugin.getMetricsCollector().getAvgTps();
        return String.format("Cancelled: %d/%d (%.1f%%), TPS: %.2f, Factor: %.2f",
                cancelled, total, pct, tps, tpsAdjustment.get());
    }

    private void loadConfig() {
        // Clearing first lets a repeated load drop worlds, entity types or reasons removed from
        // the config.
        worldSpawnRates.clear();
        entityTypeMultipliers.clear();
        managedReasons.clear();

        loadGeneralSettings();
        loadWorldRates();
        loadEntityMultipliers();
        loadManagedReasons();
    }

    private void loadGeneralSettings() {
        adaptToTps.set(plugin.getConfig().getBoolean(CONFIG_PATH + ".adapt-to-tps", true));
        trackStatistics.set(plugin.getConfig().getBoolean(CONFIG_PATH + ".track-statistics", true));
        debugEnabled.set(plugin.getConfig().getBoolean("general.debug", false));
        // The window is stored in milliseconds; 7 days becomes 604800000 ms.
        long retentionDays = plugin.getConfig().getLong(CONFIG_PATH + ".statistics.retention-days", 7L);
        statsRetentionMillis.set(TimeUnit.DAYS.toMillis(retentionDays));

        highTpsThreshold.set(plugin.getConfig().getDouble(TPS_THRESHOLDS_PATH + ".reduce-spawns", DEFAULT_HIGH_TPS));
        lowTpsThreshold.set(plugin.getConfig().getDouble(TPS_THRESHOLDS_PATH + ".minimal-spawns", DEFAULT_LOW_TPS));

        // Equal thresholds would make the range in `calculateTpsAdjustment` zero, so adaptation is
        // switched off rather than dividing by it.
        if (highTpsThreshold.get() <= lowTpsThreshold.get()) {
            plugin.getLogger().warning(String.format("[%s] Invalid TPS thresholds (high <= low). Disabling TPS adaptation.", getName()));
            adaptToTps.set(false);
        }
    }

    private void loadWorldRates() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(WORLD_RATES_PATH);
        if (section == null) {
            return;
        }

        for (String worldName : section.getKeys(false)) {
            // Worlds are looked up by name at load time, so a world not loaded at that moment gets
            // no entry and spawns at rate 1.0.
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.getLogger().warning(String.format("[%s] World '%s' not found in config.", getName(), worldName));
                continue;
            }
            // World values are percentages: 50 becomes 0.5, 150 becomes 1.5 and is clamped to 1.0,
            // and a negative value becomes 0.0.
            double rate = section.getDouble(worldName, 100.0) / 100.0;
            worldSpawnRates.put(world.getUID(), clamp(rate, MIN_SPAWN_RATE, MAX_SPAWN_RATE));
        }
    }

    private void loadEntityMultipliers() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(ENTITY_MULTIPLIERS_PATH);
        if (section == null) {
            return;
        }

        for (String typeName : section.getKeys(false)) {
            try {
                // Names match enum constants case-insensitively; an unknown name makes `valueOf`
                // throw, which logs and skips just that entry.
                EntityType type = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
                // Unlike world rates, multipliers are plain fractions, so 0.5 halves the chance
                // for that type.
                double multiplier = section.getDouble(typeName, 1.0);
                entityTypeMultipliers.put(type, clamp(multiplier, MIN_SPAWN_RATE, MAX_SPAWN_RATE));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning(String.format("[%s] Invalid entity type '%s' in config.", getName(), typeName));
            }
        }
    }

    private void loadManagedReasons() {
        List<String> reasons = plugin.getConfig().getStringList(CONFIG_PATH + ".managed-spawn-reasons");
        if (reasons.isEmpty()) {
            managedReasons.add(CreatureSpawnEvent.SpawnReason.NATURAL);
            return;
        }
        for (String reasonName : reasons) {
            try {
                // Invalid names are skipped, so if every listed reason is invalid the set stays
                // empty and no spawn is managed.
                managedReasons.add(CreatureSpawnEvent.SpawnReason.valueOf(reasonName.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning(String.format("[%s] Invalid spawn reason '%s' in config.", getName(), reasonName));
            }
        }
    }

    /**
     * With `ignoreCancelled`, spawns already cancelled by earlier listeners are neither counted
     * nor rolled again.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!managedReasons.contains(event.getSpawnReason())) {
            return;
        }

        if (trackStatistics.get()) {
            // Attempts are counted before the roll, so the total includes spawns that go through.
            totalSpawnAttempts.incrementAndGet();
        }

        World world = event.getLocation().getWorld();
        EntityType type = event.getEntityType();

        // Worked example: base 0.5, multiplier 1.0 and TPS factor 0.65 give a chance of 0.325, so
        // about 67.5% of these spawns are cancelled.
        double baseRate = worldSpawnRates.getOrDefault(world.getUID(), 1.0);
        double entityMultiplier = entityTypeMultipliers.getOrDefault(type, 1.0);
        // When adaptation is off, any stored factor is ignored.
        double tpsAdj = adaptToTps.get() ? tpsAdjustment.get() : 1.0;

        double finalChance = clamp(baseRate * entityMultiplier * tpsAdj, MIN_SPAWN_RATE, MAX_SPAWN_RATE);

        if (debugEnabled.get()) {
            Messages.debug(String.format("[%s] %s in %s -> Chance: %.3f (Base:%.2f * Entity:%.2f * TPS:%.2f)",
                    getName(), type, world.getName(), finalChance, baseRate, entityMultiplier, tpsAdj));
        }

        // Cancel the spawn with probability (1 - finalChance); a full chance never rolls.
        if (finalChance < 1.0 && ThreadLocalRandom.current().nextDouble() >= finalChance) {
            event.setCancelled(true);
            if (trackStatistics.get()) {
                spawnsCancelled.incrementAndGet();
            }
        }
    }

    private void updateSpawnRatesBasedOnTps() {
        // Exceptions are caught and logged here, and the previous factor stays in place.
        try {
            double currentTps = plugin.getMetricsCollector().getAvgTps();
            tpsAdjustment.set(calculateTpsAdjustment(currentTps));

            // The retention check runs only inside this task, so statistics are reset only while
            // TPS adaptation is on, on the first run after the window has passed.
            if (System.currentTimeMillis() - lastStatsResetTime.get() > statsRetentionMillis.get()) {
                resetStats();
                plugin.getLogger().info(String.format("[%s] Statistics have been reset due to retention policy.", getName()));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error updating TPS-based spawn rates: " + e.getMessage());
        }
    }

    /**
     * Example with thresholds 18.5 and 16.0 and a TPS of 17.25: progress is 1.25 / 2.5 = 0.5,
     * giving 0.3 + 0.7 × 0.5 = 0.65.
     */
    private double calculateTpsAdjustment(double tps) {
        double highTps = highTpsThreshold.get();
        double lowTps = lowTpsThreshold.get();

        if (tps >= highTps) {
            return MAX_TPS_ADJUSTMENT;
        }
        if (tps <= lowTps) {
            return MIN_TPS_ADJUSTMENT;
        }

        double tpsRange = highTps - lowTps;
        double adjustmentRange = MAX_TPS_ADJUSTMENT - MIN_TPS_ADJUSTMENT;
        double progress = (tps - lowTps) / tpsRange;

        return MIN_TPS_ADJUSTMENT + (adjustmentRange * progress);
    }

    private void resetStats() {
        totalSpawnAttempts.set(0);
        spawnsCancelled.set(0);
        // The next retention window counts from this reset.
        lastStatsResetTime.set(System.currentTimeMillis());
    }

    private static double clamp(double value, double min, double max) {
        // The value is capped at max first, then raised to min; clamp(1.5, 0, 1) is 1.0 and
        // clamp(-0.2, 0, 1) is 0.0.
        return Math.max(min, Math.min(max, value));
    }
}
