/*
 * Adjusts each online player's view distance from server health. initialize loads the
 * configuration, seeds the server-wide value from the default, registers the event listener,
 * starts an asynchronous timer and a main-thread cleanup timer, and applies values to players
 * already online. On each cycle the timer shifts the server-wide value by TPS and memory steps.
 * For each player it then caps the value inside configured zones, lowers it for idle players,
 * raises it by permission levels, and schedules the change on the main thread. Settings and
 * per-player data sit in atomics and concurrent maps because the asynchronous task reads what
 * main-thread code writes.
 */
package brisania.simplememory.features;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;
import brisania.simplememory.utils.MetricsCollector;

public class ViewDistanceManager implements MemoryFeature {

    private final SimpleMemory plugin;
    private BukkitTask managementTask;
    private BukkitTask cleanupTask;
    private ViewDistanceEventListener eventListener;

    /**
     * 6000 ticks is five minutes at the normal 20 ticks per second.
     */
    private static final long CLEANUP_INTERVAL_TICKS = 6000L;
    /**
     * One hour in milliseconds.
     */
    private static final long MAX_PLAYER_DATA_AGE_MS = 3600000L;

    /**
     * Both counters are reported by getStats; failures are exceptions thrown while applying a
     * value in applyViewDistance.
     */
    private final AtomicInteger adjustmentsMade = new AtomicInteger(0);
    private final AtomicInteger failedAdjustments = new AtomicInteger(0);

    /**
     * Settings are held in atomics so values written by loadConfiguration are visible to the
     * asynchronous adjustment task.
     */
    private final AtomicInteger defaultViewDistance = new AtomicInteger();
    private final AtomicInteger minViewDistance = new AtomicInteger();
    private final AtomicInteger maxViewDistance = new AtomicInteger();
    private final AtomicReference<TpsThresholds> tpsThresholds = new AtomicReference<>();
    private final AtomicReference<MemoryThresholds> memoryThresholds = new AtomicReference<>();
    private final AtomicInteger afkReduction = new AtomicInteger();
    private final AtomicLong afkThresholdMillis = new AtomicLong();
    private final AtomicBoolean notifyPlayers = new AtomicBoolean();
    private final AtomicBoolean adjustSimulationDistance = new AtomicBoolean();
    private final AtomicBoolean usePermissions = new AtomicBoolean();
    private final AtomicReference<List<String>> permissionLevels = new AtomicReference<>();

    /**
     * Last value applied to each player. It is used to skip reapplying an unchanged value, and its
     * absence marks a first application, which sends no notification.
     */
    private final Map<UUID, Integer> playerViewDistances = new ConcurrentHashMap<>();
    /**
     * Millisecond timestamps from updatePlayerActivity; a player with no entry is never given the
     * idle reduction.
     */
    private final Map<UUID, Long> lastPlayerActivity = new ConcurrentHashMap<>();
    /**
     * Per-player guard: a call to applyViewDistance that overlaps one already running for the same
     * player returns without applying anything.
     */
    private final Map<UUID, AtomicBoolean> playerUpdateInProgress = new ConcurrentHashMap<>();

    private final Map<String, List<ReducedViewLocation>> reducedViewLocationsByWorld = new ConcurrentHashMap<>();

    /**
     * Each cycle starts from this value, so TPS and memory steps add up over time instead of being
     * computed fresh from the default.
     */
    private final AtomicInteger currentServerViewDistance = new AtomicInteger();

    public ViewDistanceManager(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // Configuration must load first because the seed value is the default after it is clamped
        // into the min/max range.
        loadConfiguration();
        currentServerViewDistance.set(defaultViewDistance.get());

        eventListener = new ViewDistanceEventListener(this, plugin);

        Bukkit.getPluginManager().registerEvents(eventListener, plugin);

        // The interval has a floor of 20 ticks and defaults to 200 ticks when unset.
        long checkInterval = Math.max(20, plugin.getConfig().getLong("view-distance-manager.check-interval-ticks", 200));
        // The task runs off the main thread, so it only computes values and leaves the player
        // calls to tasks it schedules.
        managementTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::adjustAllPlayerViewDistances, checkInterval, checkInterval);

        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupStaleData, CLEANUP_INTERVAL_TICKS, CLEANUP_INTERVAL_TICKS);

        // Players online at startup get their first value on the main thread through the same path
        // as a join.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getOnlinePlayers().forEach(this::playerJoined));

        plugin.getLogger().info(String.format(
                "Dynamic ViewDistanceManager initialized (Default: %d, Min: %d, Max: %d)",
                defaultViewDistance.get(), minViewDistance.get(), maxViewDistance.get()
        ));
    }

    private void loadConfiguration() {
        ConfigurationSection config = plugin.getConfig().getConfigurationSection("view-distance-manager");
        if (config == null) {
            plugin.getLogger().severe("Missing 'view-distance-manager' config section!");
            config = plugin.getConfig().createSection("view-distance-manager");
        }

        // Order matters: max takes min as its lower bound, and default is clamped into [min, max].
        // For example, min 20 with max unset gives max clamp(16, 20, 32) = 20.
        minViewDistance.set(getConfigInt(config, "min-view-distance", 3, 2, 32));
        maxViewDistance.set(getConfigInt(config, "max-view-distance", 16, minViewDistance.get(), 32));
        defaultViewDistance.set(getConfigInt(config, "default-view-distance", Bukkit.getViewDistance(), minViewDistance.get(), maxViewDistance.get()));

        // Missing threshold sections fall back to an empty section so the defaults apply
        ConfigurationSection tpsSection = config.getConfigurationSection("tps-thresholds");
        ConfigurationSection memorySection = config.getConfigurationSection("memory-thresholds");
        tpsThresholds.set(new TpsThresholds(tpsSection != null ? tpsSection : config.createSection("tps-thresholds")));
        memoryThresholds.set(new MemoryThresholds(memorySection != null ? memorySection : config.createSection("memory-thresholds")));
        afkReduction.set(getConfigInt(config, "afk-reduction", 2, 0, 10));
        // Clamped to 1–60 minutes; the default of 5 becomes 300000 ms.
        long afkMinutes = getConfigInt(config, "afk-minutes", 5, 1, 60);
        afkThresholdMillis.set(afkMinutes * 60_000L);
        notifyPlayers.set(config.getBoolean("notify-players", true));
        adjustSimulationDistance.set(config.getBoolean("adjust-simulation-distance", true));
        usePermissions.set(config.getBoolean("use-permissions", true));
        // Entries are kept as strings; only numeric ones have an effect in computeForPlayer.
        permissionLevels.set(config.getStringList("permission-levels"));

        loadReducedViewLocations(config);
    }

    /**
     * Each entry reads world:x,y,z:radius:viewDistance. The world must already be loaded, and any
     * entry with a bad format, an unknown world or a bad number is logged and skipped. The map is
     * cleared first so a reload replaces the zones instead of adding to them.
     */
    private void loadReducedViewLocations(ConfigurationSection config) {
        reducedViewLocationsByWorld.clear();
        List<String> locations = config.getStringList("reduced-view-locations");
        int loadedCount = 0;
        for (String s : locations) {
            try {
                String[] parts = s.split(":");
                if (parts.length != 4) throw new IllegalArgumentException("Invalid format, expected 4 parts");
                World world = Bukkit.getWorld(parts[0]);
                if (world == null) throw new IllegalArgumentException("World '" + parts[0] + "' not found");
                String[] coords = parts[1].split(",");
                if (coords.length != 3) throw new IllegalArgumentException("Invalid coordinate format");

                int x = Integer.parseInt(coords[0]);
                int y = Integer.parseInt(coords[1]);
                int z = Integer.parseInt(coords[2]);
                // The radius is clamped to 1–1000 and stored squared so range checks need no
                // square root; 1000² = 1000000 fits in an int.
                int radius = clamp(Integer.parseInt(parts[2]), 1, 1000);
                int viewDist = Integer.parseInt(parts[3]);

                ReducedViewLocation loc = new ReducedViewLocation(
                        world.getName(), x, y, z, radius * radius,
                        clamp(viewDist, minViewDistance.get(), maxViewDistance.get())
                );

                reducedViewLocationsByWorld
                        .computeIfAbsent(world.getName(), k -> new CopyOnWriteArrayList<>())
                        .add(loc);
                loadedCount++;
            } catch (Exception e) {
                plugin.getLogger().warning("Skipping invalid reduced-view-location '" + s + "': " + e.getMessage());
            }
        }
        if (loadedCount > 0) {
            plugin.getLogger().info("Loaded " + loadedCount + " reduced view distance locations.");
        }
    }

    /**
     * Any exception in the cycle is caught and logged as a warning.
     */
    private void adjustAllPlayerViewDistances() {
        try {
            int newVD = calculateNewServerViewDistance();
            currentServerViewDistance.set(newVD);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.isOnline()) continue;
                UUID uuid = player.getUniqueId();
                String worldName = player.getWorld().getName();
                Location location = player.getLocation();
                int playerVD = computeForPlayer(uuid, worldName, location, newVD);
                // The computed value is captured now and applied on the main thread in a later
                // tick.
                Bukkit.getScheduler().runTask(plugin, () -> applyViewDistance(player, playerVD));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error in view distance adjustment task: " + e.getMessage());
        }
    }

    /**
     * Example with defaults: current 8, TPS 19.8 gives +1, memory 87% gives -1 (high 85), so the
     * result is 8, then clamped to [min, max].
     */
    private int calculateNewServerViewDistance() {
        MetricsCollector metrics = plugin.getMetricsCollector();
        double tps = metrics.getAvgTps();
        int memoryPercent = metrics.getMemoryUsagePercent();
        int currentVD = currentServerViewDistance.get();
        int newVD = currentVD;
        newVD += tpsThresholds.get().getAdjustment(tps);
        newVD -= memoryThresholds.get().getAdjustment(memoryPercent);
        return clamp(newVD, minViewDistance.get(), maxViewDistance.get());
    }

    /**
     * Steps in order: zone cap, idle reduction floored at min, permission raise, final clamp.
     * Example: server 10, zone cap 6, idle reduction 2 gives 4; a matching permission "8" then
     * raises it to 8.
     */
    private int computeForPlayer(UUID uuid, String worldName, Location location, int serverVD) {
        int vd = serverVD;
        List<ReducedViewLocation> locations = reducedViewLocationsByWorld.get(worldName);
        if (locations != null) {
            // Only the first matching location applies
            for (ReducedViewLocation loc : locations) {
                if (loc.isLocationInRange(location)) {
                    vd = Math.min(vd, loc.viewDistance);
                    break;
                }
            }
        }

        Long lastActivity = lastPlayerActivity.get(uuid);
        // Idle means the last recorded activity is strictly older than the afk-minutes threshold.
        if (lastActivity != null && System.currentTimeMillis() - lastActivity > afkThresholdMillis.get()) {
            vd = Math.max(minViewDistance.get(), vd - afkReduction.get());
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return vd;
        if (usePermissions.get()) {
            for (String perm : permissionLevels.get()) {
                // Nodes look like simplememory.viewdistance.12. Permissions only raise the value,
                // so the highest matching number wins, and non-numeric entries are skipped
                // silently.
                if (player.hasPermission("simplememory.viewdistance." + perm)) {
                    try {
                        int permVD = Integer.parseInt(perm);
                        vd = Math.max(vd, permVD);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return clamp(vd, minViewDistance.get(), maxViewDistance.get());
    }

    /**
     * Calls the player API, so it runs on the main thread, whether from a scheduled task or from
     * playerJoined.
     */
    private void applyViewDistance(Player player, int newVD) {
        if (player == null || !player.isOnline()) return;
        AtomicBoolean inProgress = playerUpdateInProgress.computeIfAbsent(player.getUniqueId(), k -> new AtomicBoolean(false));
        if (!inProgress.compareAndSet(false, true)) return;
        try {
            Integer currentVD = playerViewDistances.get(player.getUniqueId());
            // A first application (no stored value) always goes through; an equal value returns
            // early, and the finally block still releases the guard.
            if (currentVD != null && currentVD == newVD) return;

            player.setViewDistance(newVD);

            if (adjustSimulationDistance.get()) {
                // clamp(newVD, 2, newVD) works out to max(2, newVD), so simulation distance
                // follows view distance with a floor of 2.
                int simDist = clamp(newVD, 2, newVD);
                player.setSimulationDistance(simDist);
            }

            playerViewDistances.put(player.getUniqueId(), newVD);
            adjustmentsMade.incrementAndGet();

            // Only changes after the first application send a message.
            if (notifyPlayers.get() && currentVD != null) {
                Messages.send(player, "&7Your view distance has been adjusted to &e" + newVD);
            }
        } catch (Exception e) {
            // Failures are counted but not logged, and the stored value stays as it was.
            failedAdjustments.incrementAndGet();
        } finally {
            // Releasing the guard in finally means neither an early return nor an exception leaves
            // the player locked out of later updates.
            inProgress.set(false);
        }
    }

    @Override
    public void shutdown() {
        if (managementTask != null) managementTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();
        if (eventListener != null) HandlerList.unregisterAll(eventListener);
        // The reset runs right here, on the main thread that shuts features down: a task would be
        // cancelled with the plugin's others. Simulation distance is also set to the default view
        // distance value.
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                player.setViewDistance(defaultViewDistance.get());
                if (adjustSimulationDistance.get()) player.setSimulationDistance(defaultViewDistance.get());
            } catch (Exception ignored) {}
        }
        // Clearing the maps means a later initialize starts with no per-player history.
        playerViewDistances.clear();
        lastPlayerActivity.clear();
        playerUpdateInProgress.clear();
        reducedViewLocationsByWorld.clear();
    }

    /**
     * Overwrites the timestamp, which ends any idle reduction on the next cycle.
     */
    public void updatePlayerActivity(Player player) {
        lastPlayerActivity.put(player.getUniqueId(), System.currentTimeMillis());
    }

    public void playerJoined(Player player) {
        updatePlayerActivity(player);
        // Uses the current server-wide value and applies the result right away on the caller's
        // thread, without waiting for the next cycle.
        int vd = computeForPlayer(player.getUniqueId(), player.getWorld().getName(), player.getLocation(), currentServerViewDistance.get());
        applyViewDistance(player, vd);
    }

    /**
     * Removing the stored value makes a rejoin count as a first application, so no notification is
     * sent.
     */
    public void playerQuit(Player player) {
        UUID id = player.getUniqueId();
        playerViewDistances.remove(id);
        lastPlayerActivity.remove(id);
        playerUpdateInProgress.remove(id);
    }

    /**
     * Removes only stale activity timestamps for offline players; the other per-player maps are
     * emptied by playerQuit.
     */
    private void cleanupStaleData() {
        long now = System.currentTimeMillis();
        // Timestamps older than one hour are dropped once the player is offline.
        lastPlayerActivity.entrySet().removeIf(entry -> now - entry.getValue() > MAX_PLAYER_DATA_AGE_MS
                && Bukkit.getPlayer(entry.getKey()) == null);
    }

    /**
     * A missing key takes the default, which is then clamped like a configured value.
     */
    private int getConfigInt(ConfigurationSection cs, String path, int def, int min, int max) {
        return clamp(cs.getInt(path, def), min, max);
    }

    private double getConfigDouble(ConfigurationSection cs, String path, double def, double min, double max) {
        return clamp(cs.getDouble(path, def), min, max);
    }

    private int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(val, max));
    }

    private double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(val, max));
    }

    @Override
    public String getName() { return "Dynamic View Distance"; }

    @Override
    public String getStats() {
        return String.format("Server VD: %d | Adjustments: %d | Failed: %d | Tracked Players: %d",
                currentServerViewDistance.get(), adjustmentsMade.get(), failedAdjustments.get(), playerViewDistances.size());
    }

    /**
     * Each bound is capped by the one before it, so excellent ≥ good ≥ acceptable ≥ problematic.
     * With defaults, 19.6 gives +1, 17.5 gives 0, 16 gives -1 and 14 gives -2; anything from
     * acceptable up to just below excellent gives 0.
     */
    private class TpsThresholds {
        final double excellent, good, acceptable, problematic;
        TpsThresholds(ConfigurationSection cs) {
            this.excellent = getConfigDouble(cs, "excellent", 19.5, 0.0, 20.0);
            this.good = getConfigDouble(cs, "good", 18.0, 0.0, excellent);
            this.acceptable = getConfigDouble(cs, "acceptable", 17.0, 0.0, good);
            this.problematic = getConfigDouble(cs, "problematic", 15.0, 0.0, acceptable);
        }
        int getAdjustment(double tps) {
            if (tps >= excellent) return +1;
            else if (tps < acceptable && tps >= problematic) return -1;
            else if (tps < problematic) return -2;
            return 0;
        }
    }

    /**
     * The returned step is subtracted from the view distance. Percentages are read without
     * clamping; with defaults, 92% gives 2, 86% gives 1 and 80% gives 0.
     */
    private record MemoryThresholds(int critical, int high) {
        MemoryThresholds(ConfigurationSection cs) { this(cs.getInt("critical", 90), cs.getInt("high", 85)); }
        int getAdjustment(int memoryPercent) {
            if (memoryPercent >= critical) return 2;
            else if (memoryPercent >= high) return 1;
            return 0;
        }
    }

    /**
     * Distance is 3D Euclidean including height, compared squared with an inclusive edge. With
     * radius 100 (radiusSq 10000), offsets dx 60, dy 0, dz 80 give 10000, which is in range.
     */
    private record ReducedViewLocation(String worldName, int x, int y, int z, int radiusSq, int viewDistance) {
        boolean isLocationInRange(Location playerLocation) {
            if (playerLocation.getWorld() == null || !playerLocation.getWorld().getName().equals(worldName)) return false;
            double dx = playerLocation.getX() - x;
            double dy = playerLocation.getY() - y;
            double dz = playerLocation.getZ() - z;
            return (dx * dx + dy * dy + dz * dz) <= radiusSq;
        }
    }
}
