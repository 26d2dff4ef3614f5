/*
 * Limits redstone activity per chunk. Each BlockRedstoneEvent outside exempt worlds and regions
 * raises a counter keyed by "world:chunkX:chunkZ". Once a chunk passes the per-tick limit, it is
 * marked throttled until an end time, and while throttled its events have their new current set to
 * zero or scaled down. A one-tick timer clears the counters so the limit applies per tick, and a
 * one-minute timer drops expired throttles and forgets offenders. The maps are shared by the event
 * handler and both timers, and initialize must run first so the configuration is loaded and the
 * timers exist.
 */
package brisania.simplememory.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

public class RedstoneLimiter implements MemoryFeature, Listener {
    private static final int DEFAULT_CLEANUP_INTERVAL = 60; // seconds
    private static final int MAX_UPDATES_PER_TICK = 1000;
    private static final int MIN_UPDATES_PER_TICK = 1;
    private static final long MIN_COOLDOWN_PERIOD = 1000; // 1 second
    private static final long MAX_COOLDOWN_PERIOD = 3600000; // 1 hour
    private static final int MAX_OFFENSE_COUNT = 100; // Max repeat offenses
    private static final int MAX_OFFENSE_MULTIPLIER = 10;
    /**
     * Scaling keeps (5 - reduction) fifths of the signal, so a reduction capped at 4 leaves one
     * fifth, rounded down.
     */
    private static final int MAX_SIGNAL_REDUCTION = 4; // Out of 5
    /**
     * An offender is forgotten once its last throttle ended more than this many milliseconds
     * before a cleanup run.
     */
    private static final long OFFENDER_CLEANUP_THRESHOLD = 3600000; // 1 hour

    private final SimpleMemory plugin;
    /**
     * Updates seen per chunk key in the current tick; emptied every tick by resetCounters.
     */
    private final Map<String, AtomicInteger> updateCounter;
    /**
     * Chunk key to the epoch millisecond at which its throttle ends; entries past that time stay
     * here, inactive, until cleanup removes them.
     */
    private final Map<String, Long> throttledChunks;
    /**
     * Chunk key to how many times the chunk has been throttled; it scales both the cooldown and
     * the signal reduction.
     */
    private final Map<String, Integer> repeatedOffenders;
    /**
     * End times of throttles that cleanup has expired, kept so an offender's age can still be
     * judged after its entry leaves throttledChunks.
     */
    private final Map<String, Long> throttleEndTimes;
    private final Set<String> exemptWorldsSet;
    /**
     * Filled by loadConfiguration and scanned on every event that is not in an exempt world.
     */
    private final List<ExemptRegion> exemptRegionsList;

    private BukkitTask counterResetTask;
    private BukkitTask cleanupTask;

    // Configuration
    private final AtomicInteger maxUpdatesPerTick;
    /**
     * Base cooldown in milliseconds, kept between one second and one hour by loadConfiguration.
     */
    private final AtomicLong cooldownPeriod;
    private final AtomicBoolean notifyAdmins;
    private final AtomicBoolean disableRedstone;
    private final AtomicBoolean reduceSignalStrength;
    private final AtomicInteger maxOffenseCount;
    private final AtomicInteger offenseMultiplier;

    // Statistics
    private final AtomicInteger redstoneThrottleCount;
    private final AtomicInteger totalRedstoneEvents;
    /**
     * Epoch milliseconds of the last cleanup, or 0 when none has run, which getStats shows as
     * "never".
     */
    private final AtomicLong lastCleanupTime;
    private final AtomicInteger cleanupCount;

    /**
     * The defaults set here apply only until initialize loads the configuration.
     */
    public RedstoneLimiter(SimpleMemory plugin) {
        this.plugin = plugin;
        this.updateCounter = new ConcurrentHashMap<>();
        this.throttledChunks = new ConcurrentHashMap<>();
        this.repeatedOffenders = new ConcurrentHashMap<>();
        this.throttleEndTimes = new ConcurrentHashMap<>();
        this.exemptWorldsSet = Collections.synchronizedSet(new HashSet<>());
        this.exemptRegionsList = Collections.synchronizedList(new ArrayList<>());

        // Initialize thread-safe fields
        this.maxUpdatesPerTick = new AtomicInteger(100);
        this.cooldownPeriod = new AtomicLong(60000);
        this.notifyAdmins = new AtomicBoolean(true);
        this.disableRedstone = new AtomicBoolean(false);
        this.reduceSignalStrength = new AtomicBoolean(true);
        this.maxOffenseCount = new AtomicInteger(5);
        this.offenseMultiplier = new AtomicInteger(2);
        this.redstoneThrottleCount = new AtomicInteger(0);
        this.totalRedstoneEvents = new AtomicInteger(0);
        this.lastCleanupTime = new AtomicLong(0);
        this.cleanupCount = new AtomicInteger(0);
    }

    @Override
    public void initialize() {
        try {
            // Configuration is loaded before the listener is registered so the first event is
            // judged against the configured limit rather than the constructor defaults.
            loadConfiguration();
            // Set here so getStats reports time since startup instead of "never" before the first
            // cleanup.
            lastCleanupTime.set(System.currentTimeMillis());

            // Register redstone event listener
            Bukkit.getPluginManager().registerEvents(this, plugin);

            // Reset the per-tick counters every tick
            counterResetTask = Bukkit.getScheduler().runTaskTimer(plugin,
                    this::resetCounters, 1L, 1L);

            // Cleanup task every minute
            cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin,
                    this::cleanup, 20L * DEFAULT_CLEANUP_INTERVAL, 20L * DEFAULT_CLEANUP_INTERVAL);

            plugin.getLogger().info(String.format(
                    "Redstone Limiter initialized with max %d updates per tick, cooldown: %ds",
                    maxUpdatesPerTick.get(),
                    cooldownPeriod.get() / 1000
            ));
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize Redstone Limiter: " + e.getMessage());
            // Rethrown after logging so the caller sees that the feature did not start.
            throw e;
        }
    }

    private void loadConfiguration() {
        // Load with validation and reasonable bounds
        maxUpdatesPerTick.set(clamp(
                plugin.getConfig().getInt("redstone-limiter.max-updates-per-tick", 100),
                MIN_UPDATES_PER_TICK, MAX_UPDATES_PER_TICK));

        // Read in seconds and widened to milliseconds with a long multiply; a configured 0 becomes
        // 0 ms and is raised to 1000, and 7200 becomes 7,200,000 and is cut to 3,600,000.
        cooldownPeriod.set(clamp(
                plugin.getConfig().getInt("redstone-limiter.cooldown-period", DEFAULT_CLEANUP_INTERVAL) * 1000L,
                MIN_COOLDOWN_PERIOD, MAX_COOLDOWN_PERIOD));

        notifyAdmins.set(plugin.getConfig().getBoolean("redstone-limiter.notify-admins", true));
        disableRedstone.set(plugin.getConfig().getBoolean("redstone-limiter.disable-redstone", false));
        reduceSignalStrength.set(plugin.getConfig().getBoolean("redstone-limiter.reduce-signal-strength", true));
        // Both offense settings are clamped to at least 1, so the reset threshold and the cooldown
        // multiplier stay positive.
        maxOffenseCount.set(clamp(plugin.getConfig().getInt("redstone-limiter.max-offense-count", 5), 1, MAX_OFFENSE_COUNT));
        offenseMultiplier.set(clamp(plugin.getConfig().getInt("redstone-limiter.offense-multiplier", 2), 1, MAX_OFFENSE_MULTIPLIER));

        // Load exempt worlds (thread-safe)
        exemptWorldsSet.clear();
        List<String> exemptWorlds = plugin.getConfig().getStringList("redstone-limiter.exempt-worlds");
        exemptWorldsSet.addAll(exemptWorlds);

        // Load exempt regions
        exemptRegionsList.clear();
        List<String> exemptRegions = plugin.getConfig().getStringList("redstone-limiter.exempt-regions");
        for (String region : exemptRegions) {
            try {
                // parse throws on a wrong number of parts or a non-numeric coordinate; the catch
                // logs that entry and keeps loading the rest.
                ExemptRegion exemptRegion = ExemptRegion.parse(region);
                if (exemptRegion != null) {
                    exemptRegionsList.add(exemptRegion);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Invalid exempt region format: " + region + " - " + e.getMessage());
            }
        }

        // Validate configuration
        if (!disableRedstone.get() && !reduceSignalStrength.get()) {
            // With both actions off, a throttled chunk would be left unchanged, so signal
            // reduction is switched on.
            plugin.getLogger().warning("Both redstone actions are disabled. Enabling signal reduction as fallback.");
            reduceSignalStrength.set(true);
        }
    }

    /**
     * Bounds by min first, then max, so a value below min returns min and one above max returns
     * max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    private static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    @Override
    public void shutdown() {
        try {
            // Unregistered first so no event handler touches the maps while they are cleared
            // below.
            HandlerList.unregisterAll(this);

            // Cancel all tasks
            if (counterResetTask != null && !counterResetTask.isCancelled()) {
                counterResetTask.cancel();
                counterResetTask = null;
            }
            if (cleanupTask != null && !cleanupTask.isCancelled()) {
                cleanupTask.cancel();
                cleanupTask = null;
            }

            // Clear all data structures
            updateCounter.clear();
            throttledChunks.clear();
            repeatedOffenders.clear();
            throttleEndTimes.clear();
            exemptWorldsSet.clear();
            exemptRegionsList.clear();

            // Reset statistics
            redstoneThrottleCount.set(0);
            totalRedstoneEvents.set(0);
            lastCleanupTime.set(0);
            cleanupCount.set(0);
        } catch (Exception e) {
            plugin.getLogger().warning("Error during Redstone Limiter shutdown: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Redstone Activity Limiter";
    }

    @Override
    public String getStats() {
        long lastCleanup = lastCleanupTime.get();
        // Whole seconds since the last cleanup, using integer division.
        String lastCleanupStr = lastCleanup == 0 ? "never" :
                String.valueOf((System.currentTimeMillis() - lastCleanup) / 1000);

        // Active throttles counts every entry in throttledChunks, including ones whose end time
        // has passed but that cleanup has not yet removed.
        return String.format(
                "Events processed: %d, Circuits throttled: %d, Active throttles: %d, " +
                        "Repeat offenders: %d, Cleanups: %d, Last cleanup: %ss ago",
                totalRedstoneEvents.get(),
                redstoneThrottleCount.get(),
                throttledChunks.size(),
                repeatedOffenders.size(),
                cleanupCount.get(),
                lastCleanupStr
        );
    }

    /**
     * Runs at HIGH priority and skips events that another listener has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRedstoneUpdate(BlockRedstoneEvent event) {
        try {
            // Counted before the exemption checks, so the total includes events in exempt worlds
            // and regions.
            totalRedstoneEvents.incrementAndGet();

            Location loc = event.getBlock().getLocation();
            World world = loc.getWorld();

            // Early returns for performance
            if (world == null) return;
            if (exemptWorldsSet.contains(world.getName())) return;
            // isInExemptRegion relies on the world being non-null, which the check above ensures.
            if (isInExemptRegion(loc)) return;

            Chunk chunk = loc.getChunk();
            // Keyed by chunk coordinates, not block coordinates, so all blocks in one 16 by 16
            // column share a counter.
            String chunkKey = getChunkKey(chunk);

            // Check if this chunk is throttled and its cooldown has not yet passed
            if (throttledChunks.getOrDefault(chunkKey, 0L) > System.currentTimeMillis()) {
                // Returning here skips counting, so a chunk cannot be throttled again or gain
                // offenses while its cooldown runs.
                applyThrottling(event, chunkKey);
                return;
            }

            // Count updates for this chunk in the current tick
            AtomicInteger counter = updateCounter.computeIfAbsent(chunkKey, k -> new AtomicInteger(0));
            // With the default limit of 100, the 101st event in one chunk within one tick is the
            // first to exceed it.
            int updates = counter.incrementAndGet();

            if (updates > maxUpdatesPerTick.get()) {
                // throttleChunk stores an end time at least one second ahead, so later events in
                // that chunk take the throttled branch above, and throttleChunk runs once per
                // offense.
                throttleChunk(chunkKey, event);
            }
        } catch (Exception e) {
            // Caught so a failure on one event is logged and does not propagate to the event
            // dispatcher.
            plugin.getLogger().warning("Error processing redstone event: " + e.getMessage());
        }
    }

    private void applyThrottling(BlockRedstoneEvent event, String chunkKey) {
        // A chunk with no recorded offense is treated as a first offender.
        int offenseCount = repeatedOffenders.getOrDefault(chunkKey, 1);

        if (disableRedstone.get()) {
            event.setNewCurrent(0);
        } else if (reduceSignalStrength.get()) {
            // Signal reduction proportional to offense count
            int reduction = Math.min(offenseCount, MAX_SIGNAL_REDUCTION);
            // Example with a new current of 15: offense 1 keeps 15*4/5 = 12, offense 2 gives 9,
            // offense 3 gives 6, and offense 4 or later gives 3. Integer division rounds down, so
            // a current of 4 at offense 4 becomes 0.
            int newStrength = Math.max(0, (event.getNewCurrent() * (5 - reduction)) / 5);
            event.setNewCurrent(newStrength);
        }
    }

    /**
     * Records one more offense for the chunk, sets its throttle end time, throttles the event that
     * crossed the limit and may notify.
     */
    private void throttleChunk(String chunkKey, BlockRedstoneEvent event) {
        // Track repeat offenders
        int offenseCount = repeatedOffenders.compute(chunkKey, (k, v) -> v == null ? 1 : v + 1);

        // Calculate cooldown period with bounds checking
        long adjustedCooldown = cooldownPeriod.get();
        if (offenseCount > 1) {
            // The cooldown grows as the base times the multiplier to the power of offenses minus
            // one, capped at ten times the base. With 60 s and a multiplier of 2, offenses 1 to 4
            // give 60, 120, 240 and 480 s, and offense 5 would be 960 s but is cut to 600 s.
            adjustedCooldown = Math.min(
                    cooldownPeriod.get() * (long) Math.pow(offenseMultiplier.get(), offenseCount - 1),
                    cooldownPeriod.get() * 10L
            );
        }

        // Apply throttling
        throttledChunks.put(chunkKey, System.currentTimeMillis() + adjustedCooldown);
        redstoneThrottleCount.incrementAndGet();

        // Called after the end time and offense count are stored, so this first throttled event
        // already uses the new offense count.
        applyThrottling(event, chunkKey);

        // Notify admins (don't spam for repeat offenders)
        if (shouldNotifyForOffense(offenseCount)) {
            notifyThrottling(chunkKey, offenseCount, adjustedCooldown);
        }
    }

    /**
     * True for offenses 1, 5, 10, 15 and so on, which limits messages for chunks throttled again
     * and again.
     */
    private boolean shouldNotifyForOffense(int offenseCount) {
        // Notify on first offense, then every 5th offense to avoid spam
        return offenseCount == 1 || (offenseCount % 5 == 0);
    }

    private void notifyThrottling(String chunkKey, int offenseCount, long duration) {
        try {
            String[] parts = chunkKey.split(":");
            // A world name containing a colon splits into more than three parts, and then no
            // message is sent.
            if (parts.length != 3) return;

            String worldName = parts[0];
            int x = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);

            String action = disableRedstone.get() ? "disabled" :
                    reduceSignalStrength.get() ? "reduced" : "monitored";

            // Format duration more readably
            String durationStr = formatDuration(duration / 1000);

            // Example: a second offense of 120 s in world "w" at chunk 3,-4, with reduction on,
            // reads "High redstone activity in world 'w' at chunk [3,-4]. Redstone signal reduced
            // for 2 minutes (Offense #2)".
            String message = String.format(
                    "High redstone activity in world '%s' at chunk [%d,%d]. " +
                            "Redstone signal %s for %s%s",
                    worldName, x, z, action, durationStr,
                    offenseCount > 1 ? " (Offense #" + offenseCount + ")" : ""
            );

            // Logged to the console regardless of notifyAdmins; only the broadcast depends on that
            // setting.
            plugin.getLogger().warning(message);

            // Notify online admins if enabled
            if (notifyAdmins.get()) {
                Messages.broadcastToAdmins("&c" + message);
            }

            // Debug mode detailed logging
            Messages.debug(String.format(
                    "Redstone throttle: chunk %s, updates: %d/tick, offense: %d",
                    chunkKey, updateCounter.get(chunkKey).get(), offenseCount
            ));
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending throttling notification: " + e.getMessage());
        }
    }

    /**
     * Scheduled every tick, so each counter in updateCounter holds at most one tick of events.
     */
    private void resetCounters() {
        try {
            updateCounter.clear();
        } catch (Exception e) {
            plugin.getLogger().warning("Error resetting redstone counters: " + e.getMessage());
        }
    }

    /**
     * Runs once a minute: it expires throttles whose end time has passed, resets heavy offenders
     * and forgets offenders idle for over an hour.
     */
    private void cleanup() {
        try {
            long now = System.currentTimeMillis();
            lastCleanupTime.set(now);
            cleanupCount.incrementAndGet();

            // Remove expired throttled chunks
            Iterator<Map.Entry<String, Long>> iterator = throttledChunks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                // Strictly earlier than now, so an end time equal to now survives until the next
                // run.
                if (entry.getValue() < now) {
                    iterator.remove();
                    String chunkKey = entry.getKey();
                    // Recorded so the age test below can still find this chunk's last throttle
                    // after its entry is gone.
                    throttleEndTimes.put(chunkKey, entry.getValue());
                    Messages.debug("Redstone throttle expired for chunk " + chunkKey);

                    // Reset offense count once it exceeds the configured maximum
                    Integer offenseCount = repeatedOffenders.get(chunkKey);
                    // With a maximum of 5, the offense count is dropped when the sixth or later
                    // throttle expires, so the next offense starts again at one.
                    if (offenseCount != null && offenseCount > maxOffenseCount.get()) {
                        repeatedOffenders.remove(chunkKey);
                    }
                }
            }

            // Drop offenders whose throttle ended over an hour ago
            long cleanupThreshold = now - OFFENDER_CLEANUP_THRESHOLD;
            repeatedOffenders.entrySet().removeIf(offender -> {
                // Uses the active end time if the chunk is still in throttledChunks, or else the
                // recorded end time; an offender with neither is removed.
                Long lastThrottle = throttledChunks.getOrDefault(offender.getKey(), throttleEndTimes.get(offender.getKey()));
                return lastThrottle == null || lastThrottle < cleanupThreshold;
            });
            // Keeps recorded end times only for chunks that are still offenders, so this map
            // shrinks along with repeatedOffenders.
            throttleEndTimes.keySet().retainAll(repeatedOffenders.keySet());

        } catch (Exception e) {
            plugin.getLogger().warning("Error during redstone limiter cleanup: " + e.getMessage());
        }
    }

    private String getChunkKey(Chunk chunk) {
        return chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
    }

    /**
     * Block coordinates are compared, so a region boundary need not line up with chunk borders.
     */
    private boolean isInExemptRegion(Location location) {
        if (exemptRegionsList.isEmpty()) {
            return false;
        }

        String worldName = location.getWorld().getName();
        int x = location.getBlockX();
        int z = location.getBlockZ();

        return exemptRegionsList.stream()
                .anyMatch(region -> region.contains(worldName, x, z));
    }

    /**
     * Example: 600 gives "10 minutes", 90 gives "1 minutes, 30 seconds" and 3900 gives "1 hours, 5
     * minutes"; seconds are dropped once the value reaches an hour.
     */
    private String formatDuration(long seconds) {
        if (seconds < 60) {
            return seconds + " seconds";
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            return minutes + " minutes" + (remainingSeconds > 0 ? ", " + remainingSeconds + " seconds" : "");
        } else {
            long hours = seconds / 3600;
            long remainingMinutes = (seconds % 3600) / 60;
            return hours + " hours" + (remainingMinutes > 0 ? ", " + remainingMinutes + " minutes" : "");
        }
    }

    /**
     * Represents an exempt region as a bounding box
     */
    private static class ExemptRegion {
        private final String worldName;
        private final int minX, minZ, maxX, maxZ;

        /**
         * Corners may be given in any order; they are sorted into min and max here so contains can
         * use plain range tests.
         */
        private ExemptRegion(String worldName, int x1, int z1, int x2, int z2) {
            this.worldName = worldName;
            this.minX = Math.min(x1, x2);
            this.minZ = Math.min(z1, z2);
            this.maxX = Math.max(x1, x2);
            this.maxZ = Math.max(z1, z2);
        }

        /**
         * Expects "worldname:x1,z1:x2,z2". A world name containing a colon gives more than three
         * parts and is rejected, and Integer.parseInt throws NumberFormatException on a
         * non-numeric coordinate.
         */
        public static ExemptRegion parse(String regionString) {
            String[] parts = regionString.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid format. Expected: worldname:x1,z1:x2,z2");
            }

            String worldName = parts[0];
            String[] min = parts[1].split(",");
            String[] max = parts[2].split(",");

            if (min.length != 2 || max.length != 2) {
                throw new IllegalArgumentException("Invalid coordinate format");
            }

            int x1 = Integer.parseInt(min[0]);
            int z1 = Integer.parseInt(min[1]);
            int x2 = Integer.parseInt(max[0]);
            int z2 = Integer.parseInt(max[1]);

            return new ExemptRegion(worldName, x1, z1, x2, z2);
        }

        public boolean contains(String worldName, int x, int z) {
            // Both bounds are inclusive, so "world:0,0:15,15" covers exactly the 16 by 16 blocks
            // from 0 to 15.
            return this.worldName.equals(worldName) &&
                    x >= minX && x <= maxX &&
                    z >= minZ && z <= maxZ;
        }
    }
}
