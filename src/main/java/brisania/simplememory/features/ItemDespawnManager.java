/*
 * Shortens or restarts the despawn timers of dropped items, per material, with an extra cut while
 * the server is lagging. initialize reads and clamps the config, loads per-material rules, looks
 * up setItemLifetime by reflection, registers the spawn listener and schedules a repeating scan of
 * existing items. Both the spawn handler and the scan work out a target time in seconds and pass
 * it to applyCustomDespawnTime, which either calls the reflected method or falls back to shifting
 * the item's ticks lived. The processedItems set is shared by the handler, the scan and
 * forceCleanup, so the scan skips items already adjusted. shutdown cancels the scan and resets
 * collections and counters, and the counters feed getStats.
 */
package brisania.simplememory.features;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

public class ItemDespawnManager implements MemoryFeature, Listener {

    // Configuration constants
    private static final int DEFAULT_CLEANUP_INTERVAL = 120; // 2 minutes in seconds
    /**
     * Despawn times in seconds are clamped into this range, both the configured default and every
     * per-material rule.
     */
    private static final int MIN_DESPAWN_TIME = 1; // 1 second minimum
    private static final int MAX_DESPAWN_TIME = 3600; // 1 hour maximum
    /**
     * Bounds used to clamp the configured lag multiplier and lag threshold in loadConfiguration.
     */
    private static final double MIN_LAG_MULTIPLIER = 0.1;
    private static final double MAX_LAG_MULTIPLIER = 1.0;
    private static final double MIN_LAG_THRESHOLD = 10.0;
    private static final double MAX_LAG_THRESHOLD = 20.0;
    /**
     * Caps how many items one scan adjusts. Only successful applications count toward it, so
     * skipped or failed items do not use it up.
     */
    private static final int MAX_PROCESS_PER_CYCLE = 100;

    /**
     * 6000 ticks is 300 seconds at 20 ticks per second. The fallback path measures its offsets
     * from this value, and the scan uses it to skip items near the end of their life.
     */
    private static final int DEFAULT_VANILLA_DESPAWN_TICKS = 6000; // 5 minutes
    private static final int TICKS_PER_SECOND = 20;

    private final SimpleMemory plugin;
    private BukkitTask cleanupTask;

    // Thread-safe collections and atomic values
    private final Map<Material, Integer> materialDespawnTimes = new ConcurrentHashMap<>();
    /**
     * Both the spawn handler and the scan leave an item untouched when its computed time equals
     * this value.
     */
    private final AtomicReference<Integer> defaultDespawnTime = new AtomicReference<>(300); // 5 minutes
    private final AtomicReference<Double> lagMultiplier = new AtomicReference<>(0.5);
    private final AtomicReference<Double> lagThreshold = new AtomicReference<>(16.0);

    // Statistics with atomic operations
    private final AtomicInteger itemsWithCustomDespawn = new AtomicInteger(0);
    private final AtomicInteger totalItemsProcessed = new AtomicInteger(0);
    private final AtomicInteger failedDespawnAttempts = new AtomicInteger(0);
    private final AtomicLong lastCleanupTime = new AtomicLong(0);
    private final AtomicInteger cleanupCount = new AtomicInteger(0);

    // Paper API feature detection
    private Method setItemLifetimeMethod = null;
    private final AtomicReference<Boolean> paperApiAvailable = new AtomicReference<>(false);

    // Track items we've already processed to avoid duplicate work
    private final Set<Item> processedItems = ConcurrentHashMap.newKeySet();

    public ItemDespawnManager(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // Config and rules load before the listener and the timer start, so the first spawn event
        // and the first scan already see the clamped values. Any failure is logged and then
        // rethrown to the caller.
        try {
            // Load and validate configuration
            loadConfiguration();
            loadMaterialRules();

            // Detect Paper API availability
            detectPaperApi();

            // Register event listener
            Bukkit.getPluginManager().registerEvents(this, plugin);

            // Start periodic cleanup task
            cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::adjustExistingItemsDespawnTime,
                    DEFAULT_CLEANUP_INTERVAL * TICKS_PER_SECOND, DEFAULT_CLEANUP_INTERVAL * TICKS_PER_SECOND);

            // The scan runs on the server thread with a first delay and a period of 120 × 20 =
            // 2400 ticks.
            Messages.debug("Item Despawn Manager initialized with " + materialDespawnTimes.size() +
                    " custom material rules");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize Item Despawn Manager: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Out-of-range values are pulled to the nearest bound rather than rejected. For example, a
     * default-despawn-time of 0 becomes 1, 7200 becomes 3600, and a lag-threshold of 25 becomes
     * 20.
     */
    private void loadConfiguration() {
        // Load with validation
        defaultDespawnTime.set(clamp(
                plugin.getConfig().getInt("item-despawn-manager.default-despawn-time", 300),
                MIN_DESPAWN_TIME, MAX_DESPAWN_TIME));

        lagMultiplier.set(clamp(
                plugin.getConfig().getDouble("item-despawn-manager.lag-multiplier", 0.5),
                MIN_LAG_MULTIPLIER, MAX_LAG_MULTIPLIER));

        lagThreshold.set(clamp(
                plugin.getConfig().getDouble("item-despawn-manager.lag-threshold", 16.0),
                MIN_LAG_THRESHOLD, MAX_LAG_THRESHOLD));
    }

    /**
     * Raises the value to min, then lowers it to max. For example, clamp(5000, 1, 3600) gives
     * max(5000, 1) = 5000 and then min(5000, 3600) = 3600.
     */
    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    private static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Keys are upper-cased before Material.valueOf, so "diamond" matches DIAMOND. The inner catch
     * logs an unknown name and continues with the remaining keys. The outer catch covers failures
     * in the section lookup itself.
     */
    private void loadMaterialRules() {
        try {
            if (plugin.getConfig().isConfigurationSection("item-despawn-manager.material-rules")) {
                plugin.getConfig().getConfigurationSection("item-despawn-manager.material-rules")
                        .getKeys(false).forEach(materialName -> {
                            try {
                                Material material = Material.valueOf(materialName.toUpperCase());
                                int time = plugin.getConfig().getInt(
                                        "item-despawn-manager.material-rules." + materialName);

                                // A zero or negative time is logged and not stored. A positive
                                // time is clamped, so 5000 is stored as 3600.
                                if (time > 0) {
                                    materialDespawnTimes.put(material,
                                            clamp(time, MIN_DESPAWN_TIME, MAX_DESPAWN_TIME));
                                } else {
                                    plugin.getLogger().warning("Invalid despawn time for " + materialName +
                                            ": " + time + " (min: " + MIN_DESPAWN_TIME +
                                            ", max: " + MAX_DESPAWN_TIME + ")");
                                }
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warning("Invalid material in despawn config: " + materialName);
                            }
                        });
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error loading material rules: " + e.getMessage());
        }
    }

    /**
     * Uses a public-method lookup on Item. A NoSuchMethodException selects the ticks-lived
     * fallback for every later application.
     */
    private void detectPaperApi() {
        try {
            // Try to get the method - this will throw NoSuchMethodException if not
            // available
            setItemLifetimeMethod = Item.class.getMethod("setItemLifetime", int.class);
            paperApiAvailable.set(true);
            plugin.getLogger().info("Detected Paper API: Using enhanced item lifetime control");
        } catch (NoSuchMethodException e) {
            paperApiAvailable.set(false);
            plugin.getLogger().info("Paper API not detected: Using fallback item despawn method");
        }
    }

    @Override
    public void shutdown() {
        // Only the timer and the collections are reset. The default time, multiplier and threshold
        // keep their last values until loadConfiguration runs again.
        try {
            // Cancel cleanup task
            if (cleanupTask != null && !cleanupTask.isCancelled()) {
                cleanupTask.cancel();
                cleanupTask = null;
            }

            // Clear all collections
            processedItems.clear();
            materialDespawnTimes.clear();

            // Reset statistics
            itemsWithCustomDespawn.set(0);
            totalItemsProcessed.set(0);
            failedDespawnAttempts.set(0);
            lastCleanupTime.set(0);
            cleanupCount.set(0);

            // Unregister events
            ItemSpawnEvent.getHandlerList().unregister(this);

        } catch (Exception e) {
            plugin.getLogger().warning("Error during Item Despawn Manager shutdown: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Item Despawn Manager";
    }

    @Override
    public String getStats() {
        // A value of 0 means no scan has run yet. Otherwise the elapsed milliseconds are divided
        // by 1000 with integer division, so 4500 ms shows as "4s ago".
        long lastCleanup = lastCleanupTime.get();
        String timeSinceLastCleanup = lastCleanup > 0 ?
                ((System.currentTimeMillis() - lastCleanup) / 1000) + "s ago" : "never";

        return String.format(
                "Items with custom despawn: %d, Total processed: %d, Failed attempts: %d, " +
                        "Processed items cache: %d, Cleanups: %d, Last cleanup: %s",
                itemsWithCustomDespawn.get(),
                totalItemsProcessed.get(),
                failedDespawnAttempts.get(),
                processedItems.size(),
                cleanupCount.get(),
                timeSinceLastCleanup);
    }

    /**
     * ignoreCancelled means items whose spawn event another listener cancelled are never adjusted.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        try {
            Item item = event.getEntity();
            if (item == null || item.getItemStack() == null) {
                return;
            }

            Material material = item.getItemStack().getType();
            int despawnTime = materialDespawnTimes.getOrDefault(material, defaultDespawnTime.get());

            // Apply lag-based adjustment if needed
            double currentTps = plugin.getMetricsCollector().getAvgTps();
            // Example: a base of 300 seconds at 12 TPS, with threshold 16 and multiplier 0.5,
            // becomes 150 seconds.
            if (currentTps < lagThreshold.get()) {
                // The cast truncates. 300 seconds at multiplier 0.5 gives 150; 3 seconds at 0.5
                // gives 1, and the result never goes below the minimum.
                despawnTime = Math.max(MIN_DESPAWN_TIME, (int) (despawnTime * lagMultiplier.get()));
            }

            // Only apply custom despawn time if it differs from default
            if (despawnTime != defaultDespawnTime.get()) {
                if (applyCustomDespawnTime(item, despawnTime)) {
                    itemsWithCustomDespawn.incrementAndGet();
                    totalItemsProcessed.incrementAndGet();
                    processedItems.add(item);

                    if (plugin.getConfig().getBoolean("general.debug")) {
                        Messages.debug("Set custom despawn time for " + material +
                                ": " + despawnTime + " seconds");
                    }
                } else {
                    failedDespawnAttempts.incrementAndGet();
                }
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Error processing item spawn: " + e.getMessage());
            failedDespawnAttempts.incrementAndGet();
        }
    }

    private boolean applyCustomDespawnTime(Item item, int despawnTimeSeconds) {
        try {
            // Converts seconds to ticks, so 150 seconds becomes 3000 ticks.
            int despawnTicks = despawnTimeSeconds * TICKS_PER_SECOND;

            // Try Paper API first if available
            if (paperApiAvailable.get() && setItemLifetimeMethod != null) {
                setItemLifetimeMethod.invoke(item, despawnTicks);
                // Set ticks lived to 1 to ensure the lifetime takes effect immediately
                item.setTicksLived(1);
                return true;
            } else {
                // Fallback: adjust despawn through the item's ticks lived
                return applyVanillaItemDespawnTime(item, despawnTicks);
            }
        } catch (Exception e) {
            // This log line reads the item's stack type again, inside the handler for the failed
            // apply.
            plugin.getLogger().warning("Error setting despawn time for " +
                    item.getItemStack().getType() + ": " + e.getMessage());
            return false;
        }
    }

    private void adjustExistingItemsDespawnTime() {
        try {
            long currentTime = System.currentTimeMillis();
            // The time and count are recorded before the TPS check, so runs that bail out early
            // still count as cleanups in getStats.
            lastCleanupTime.set(currentTime);
            cleanupCount.incrementAndGet();

            double currentTps = plugin.getMetricsCollector().getAvgTps();

            // Don't adjust existing items during severe lag
            if (currentTps < 15.0) {
                Messages.debug("Skipping item despawn adjustment due to low TPS: " + currentTps);
                return;
            }

            // Calculate lag-based adjustment
            boolean isLagging = currentTps < lagThreshold.get();
            int processedCount = 0;

            // Clean up processed items that are no longer valid
            processedItems.removeIf(item -> item == null || item.isDead());

            for (World world : Bukkit.getWorlds()) {
                var items = world.getEntitiesByClass(Item.class);

                for (Item item : items) {
                    if (processedCount >= MAX_PROCESS_PER_CYCLE) {
                        break;
                    }

                    // Skip if already processed or too close to despawning
                    if (processedItems.contains(item) || item.getTicksLived() > DEFAULT_VANILLA_DESPAWN_TICKS - (15 * TICKS_PER_SECOND)) {
                        continue;
                    }

                    if (item.getItemStack() != null) {
                        Material material = item.getItemStack().getType();
                        int despawnTime = materialDespawnTimes.getOrDefault(material, defaultDespawnTime.get());

                        // Apply lag multiplier if we're lagging
                        if (isLagging) {
                            despawnTime = Math.max(MIN_DESPAWN_TIME, (int) (despawnTime * lagMultiplier.get()));
                        }

                        // Only adjust if the result differs from the default
                        if (despawnTime != defaultDespawnTime.get()) {
                            if (applyCustomDespawnTime(item, despawnTime)) {
                                processedItems.add(item);
                                processedCount++;
                                totalItemsProcessed.incrementAndGet();
                            } else {
                                failedDespawnAttempts.incrementAndGet();
                            }
                        }
                    }
                }

                // Stops visiting further worlds once the cap is hit, because the inner break only
                // leaves the current world's loop.
                if (processedCount >= MAX_PROCESS_PER_CYCLE) {
                    break;
                }
            }

            if (processedCount > 0 && plugin.getConfig().getBoolean("general.debug")) {
                Messages.debug("Adjusted despawn times for " + processedCount + " existing items");
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Error during item despawn adjustment: " + e.getMessage());
        }
    }

    /**
     * Targets shorter than 6000 ticks set ticks lived to 6000 minus the target. A 3000-tick target
     * sets 3000, leaving 3000 ticks of the 6000-tick span in DEFAULT_VANILLA_DESPAWN_TICKS.
     * Targets of 6000 or more reset ticks lived to 1, which restarts that full span.
     */
    private boolean applyVanillaItemDespawnTime(Item item, int despawnTicks) {
        try {
            if (despawnTicks < DEFAULT_VANILLA_DESPAWN_TICKS) {
                // For items with shorter despawn times, set ticks lived to vanilla - our
                // desired time
                int ticksToSet = Math.max(1, DEFAULT_VANILLA_DESPAWN_TICKS - despawnTicks);

                // Only adjust if the new ticks would actually shorten the despawn time
                if (ticksToSet > item.getTicksLived()) {
                    item.setTicksLived(ticksToSet);
                    return true;
                }
                return false; // No change needed
            } else {
                // For items with longer despawn times, we can't exceed vanilla max,
                // so set ticks lived to 1 to restart their timer
                if (item.getTicksLived() > 1) {
                    item.setTicksLived(1); // Reset despawn timer
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error applying vanilla despawn time: " + e.getMessage());
            return false;
        }
    }

    // Management methods
    public int forceCleanup() {
        try {
            // Emptying the set makes every live item eligible again in the scan below. The
            // returned number counts all item entities in all worlds before the scan, not how many
            // were adjusted. The scan still caps its work at 100 items and skips all work below 15
            // TPS.
            processedItems.clear();
            lastCleanupTime.set(0);

            int count = 0;
            for (World world : Bukkit.getWorlds()) {
                count += world.getEntitiesByClass(Item.class).size();
            }

            adjustExistingItemsDespawnTime();
            return count;
        } catch (Exception e) {
            plugin.getLogger().warning("Error during force cleanup: " + e.getMessage());
            return 0;
        }
    }
}
