/*
 * Throttles hopper item movement by listening to inventory move and pickup events and cancelling
 * them under three rules: a global lag switch, a per-hopper cooldown, and a cap on how many
 * hoppers per chunk are tracked. Transfer times are kept per hopper location, and a per-chunk
 * counter mirrors how many of those locations fall in each chunk, so every add or removal in the
 * time map must keep the counter in step. initialize must run before events flow, since it loads
 * settings through reloadConfig and starts the async cleanup and lag-check timers; shutdown
 * cancels them and clears both maps.
 */
package brisania.simplememory.features;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Optimizes hopper performance by implementing transfer cooldowns, per-chunk limits,
 * and automatically disabling hoppers during server lag.
 */
public class HopperOptimizer implements MemoryFeature, Listener {

    /**
     * Key for the per-chunk counters; x and z are chunk coordinates, the block coordinates shifted
     * right by 4, so block x 37 gives 2 and block x -1 gives -1.
     */
    private record ChunkIdentifier(String worldName, int x, int z) {}

    private final SimpleMemory plugin;
    /**
     * Last allowed transfer time in wall-clock milliseconds, keyed by hopper location; the
     * presence of a key is what counts a hopper toward its chunk's total in hoppersInChunk.
     */
    private final ConcurrentHashMap<Location, Long> lastHopperTransfer = new ConcurrentHashMap<>();
    /**
     * Number of tracked hopper locations per chunk; an entry is created on a hopper's first
     * allowed transfer and dropped once its count falls to zero.
     */
    private final ConcurrentHashMap<ChunkIdentifier, AtomicInteger> hoppersInChunk = new ConcurrentHashMap<>();

    private volatile BukkitTask cleanupTask, lagTask;
    /**
     * Cooldown in ticks; these field defaults hold only until reloadConfig overwrites them from
     * the config.
     */
    private final AtomicInteger transferCooldown = new AtomicInteger(8);
    private final AtomicBoolean limitPerChunkEnabled = new AtomicBoolean(true);
    private final AtomicInteger maxHoppersPerChunk = new AtomicInteger(100);
    private final AtomicBoolean skipEmptyHoppers = new AtomicBoolean(true);

    private final AtomicBoolean disableDuringLag = new AtomicBoolean(true);
    private final AtomicReference<Double> lagThreshold = new AtomicReference<>(16.0);
    private final AtomicBoolean notifyAdmins = new AtomicBoolean(true);
    private final AtomicLong cleanupIntervalMinutes = new AtomicLong(5L);
    private final AtomicLong inactiveForMinutes = new AtomicLong(10L);

    /**
     * Set and cleared only by checkServerLag; while true, every move event and every pickup into a
     * hopper is cancelled.
     */
    private final AtomicBoolean hoppersDisabledByLag = new AtomicBoolean(false);
    private final AtomicLong lastLagNotification = new AtomicLong(0);
    private final AtomicReference<Double> lastTps = new AtomicReference<>(20.0);
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    private final AtomicLong totalTransfers = new AtomicLong(0);
    private final AtomicLong delayedTransfers = new AtomicLong(0);
    private final AtomicLong skippedEmptyTransfers = new AtomicLong(0);
    private final AtomicLong skippedByLimitTransfers = new AtomicLong(0);

    private static final int TICKS_TO_MS = 50;
    private static final long NOTIFICATION_COOLDOWN_MS = TimeUnit.MINUTES.toMillis(1);

    public HopperOptimizer(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // Reset so that checkServerLag and cleanupHopperMap, which return early while it is set,
        // work again after an earlier shutdown.
        isShuttingDown.set(false);
        reloadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // The lag timer is started only here, every 100 ticks (about 5 seconds at 20 TPS) after a
        // 100-tick delay, so enabling the setting by a later reload alone starts no timer.
        if (disableDuringLag.get()) {
            lagTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkServerLag, 100L, 100L);
        }

        plugin.getLogger().info("Hopper Optimizer has been initialized.");
    }

    @Override
    public void shutdown() {
        // Set before anything else so that timer runs already scheduled see it and do nothing.
        isShuttingDown.set(true);
        HandlerList.unregisterAll(this);

        if (cleanupTask != null) cleanupTask.cancel();
        if (lagTask != null) lagTask.cancel();

        // Both maps are cleared together so no chunk counter survives without the locations it
        // counts.
        lastHopperTransfer.clear();
        hoppersInChunk.clear();
        resetStats();

        plugin.getLogger().info("Hopper Optimizer has been shut down.");
    }

    @Override
    public String getName() {
        return "Hopper Optimizer";
    }

    @Override
    public String getStats() {
        return String.format("Tracked: %d, Chunks: %d, Delayed: %d, Skipped (Empty): %d, Skipped (Limit): %d, Lag Disabled: %b",
                lastHopperTransfer.size(), hoppersInChunk.size(),
                delayedTransfers.get(), skippedEmptyTransfers.get(), skippedByLimitTransfers.get(),
                hoppersDisabledByLag.get());
    }

    /**
     * Cancels the previous cleanup timer and starts a new one so the interval follows the newly
     * loaded value; every numeric setting is clamped, so a cooldown of 0 becomes 1 tick and a
     * max-hoppers of 5000 becomes 1000.
     */
    public void reloadConfig() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }

        String path = "hopper-optimizer.";
        transferCooldown.set(clamp(plugin.getConfig().getInt(path + "transfer-cooldown", 8), 1, 100));
        skipEmptyHoppers.set(plugin.getConfig().getBoolean(path + "skip-empty-hoppers", true));
        notifyAdmins.set(plugin.getConfig().getBoolean(path + "notify-admins", true));

        limitPerChunkEnabled.set(plugin.getConfig().getBoolean(path + "limit-per-chunk.enabled", true));
        maxHoppersPerChunk.set(clamp(plugin.getConfig().getInt(path + "limit-per-chunk.max-hoppers", 100), 10, 1000));

        disableDuringLag.set(plugin.getConfig().getBoolean(path + "disable-during-lag.enabled", true));
        lagThreshold.set(clamp(plugin.getConfig().getDouble(path + "disable-during-lag.tps-threshold", 16.0), 1.0, 20.0));

        cleanupIntervalMinutes.set(clamp(plugin.getConfig().getLong(path + "cleanup.interval-minutes", 5L), 1L, 60L));
        inactiveForMinutes.set(clamp(plugin.getConfig().getLong(path + "cleanup.inactive-for-minutes", 10L), 1L, 120L));

        // Minutes to ticks at 20 ticks per second: the default 5 minutes gives 5 * 20 * 60 = 6000
        // ticks, used as both delay and period.
        long cleanupTicks = cleanupIntervalMinutes.get() * 20 * 60;
        cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupHopperMap, cleanupTicks, cleanupTicks);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Lag mode cancels every transfer, whatever the source inventory, before any
        // hopper-specific check.
        if (hoppersDisabledByLag.get()) {
            event.setCancelled(true);
            delayedTransfers.incrementAndGet();
            return;
        }

        InventoryHolder holder = event.getSource().getHolder();
        if (!(holder instanceof Hopper hopper)) {
            return;
        }

        // An empty source hopper is only counted here; the event is left as it is and no time is
        // recorded.
        if (skipEmptyHoppers.get() && hopper.getInventory().isEmpty()) {
            skippedEmptyTransfers.incrementAndGet();
            return;
        }

        Location hopperLoc = hopper.getLocation();
        long currentTime = System.currentTimeMillis();
        Long lastTransfer = lastHopperTransfer.get(hopperLoc);

        // The chunk cap applies only to hoppers not yet tracked: a hopper already in
        // lastHopperTransfer keeps moving items even when its chunk is at the limit, while a new
        // one in a full chunk is cancelled and stays untracked.
        if (lastTransfer == null && limitPerChunkEnabled.get()) {
            ChunkIdentifier chunkId = new ChunkIdentifier(hopperLoc.getWorld().getName(), hopperLoc.getBlockX() >> 4, hopperLoc.getBlockZ() >> 4);
            // getOrDefault with a fresh zero counter reads the count without creating a map entry
            // for an unseen chunk.
            int count = hoppersInChunk.getOrDefault(chunkId, new AtomicInteger(0)).get();
            if (count >= maxHoppersPerChunk.get()) {
                event.setCancelled(true);
                skippedByLimitTransfers.incrementAndGet();
                return;
            }
        }

        // Ticks to milliseconds at 50 ms per tick: the default 8 ticks gives a 400 ms minimum gap,
        // so a transfer 300 ms after the last allowed one is cancelled.
        long cooldownMs = transferCooldown.get() * TICKS_TO_MS;
        if (lastTransfer != null && (currentTime - lastTransfer) < cooldownMs) {
            event.setCancelled(true);
            delayedTransfers.incrementAndGet();
            return;
        }

        // put returns null only when this location was not tracked, so the chunk counter grows
        // once per hopper rather than once per transfer; cancelled transfers never get here, so
        // the stored time is that of the last allowed one.
        if (lastHopperTransfer.put(hopperLoc, currentTime) == null) {
            ChunkIdentifier chunkId = new ChunkIdentifier(hopperLoc.getWorld().getName(), hopperLoc.getBlockX() >> 4, hopperLoc.getBlockZ() >> 4);
            hoppersInChunk.computeIfAbsent(chunkId, k -> new AtomicInteger(0)).incrementAndGet();
        }
        totalTransfers.incrementAndGet();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryPickupItem(InventoryPickupItemEvent event) {
        // Outside lag mode, pickups into hoppers are not throttled at all.
        if (hoppersDisabledByLag.get() && event.getInventory().getHolder() instanceof Hopper) {
            event.setCancelled(true);
            delayedTransfers.incrementAndGet();
        }
    }

    /**
     * Runs at MONITOR so the unload is final before tracking for the chunk is dropped; the scan
     * itself is moved off the main thread.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            int chunkX = event.getChunk().getX();
            int chunkZ = event.getChunk().getZ();
            String worldName = event.getWorld().getName();

            // Each removed location also decrements its chunk counter, so after the scan the chunk
            // has no entries in either map.
            lastHopperTransfer.keySet().removeIf(loc -> {
                if (loc.getBlockX() >> 4 == chunkX && loc.getBlockZ() >> 4 == chunkZ && loc.getWorld().getName().equals(worldName)) {
                    decrementChunkCounter(loc);
                    return true;
                }
                return false;
            });
        });
    }

    /**
     * Drops hoppers whose last allowed transfer is older than inactive-for-minutes; with the
     * default 10, a hopper last moved 11 minutes ago is removed and its chunk count lowered by
     * one, freeing room under the chunk cap.
     */
    private void cleanupHopperMap() {
        if(isShuttingDown.get()) return;
        long expiryTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(inactiveForMinutes.get());
        lastHopperTransfer.entrySet().removeIf(entry -> {
            if (entry.getValue() < expiryTime) {
                decrementChunkCounter(entry.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * Locations without a world are skipped, since no chunk key can be built for them.
     */
    private void decrementChunkCounter(Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        ChunkIdentifier chunkId = new ChunkIdentifier(loc.getWorld().getName(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        AtomicInteger count = hoppersInChunk.get(chunkId);
        // remove with both key and value deletes the counter only if it is still the same object,
        // so a counter replaced meanwhile through computeIfAbsent is left alone.
        if (count != null && count.decrementAndGet() <= 0) {
            hoppersInChunk.remove(chunkId, count);
        }
    }

    /**
     * Compares the collector's average TPS to the threshold; with the default 16.0, a reading of
     * 15.9 disables hoppers and a reading of 16.0 re-enables them.
     */
    private void checkServerLag() {
        if (isShuttingDown.get() || !disableDuringLag.get()) return;

        final double currentTps = plugin.getMetricsCollector().getAvgTps();
        lastTps.set(currentTps);
        boolean isLagging = currentTps < lagThreshold.get();

        // compareAndSet makes each change of state, and its announcement, happen once per
        // transition even if readings stay low for many checks.
        if (isLagging && hoppersDisabledByLag.compareAndSet(false, true)) {
            long now = System.currentTimeMillis();
            // The low-TPS broadcast is limited to one per minute so a server hovering around the
            // threshold does not flood admins; the recovery broadcast has no such limit.
            if(notifyAdmins.get() && now - lastLagNotification.get() > NOTIFICATION_COOLDOWN_MS) {
                Messages.broadcastToAdmins(String.format("&cServer TPS is low (%.2f). Hopper transfers temporarily disabled.", currentTps));
                lastLagNotification.set(now);
            }
        } else if (!isLagging && hoppersDisabledByLag.compareAndSet(true, false)) {
            if(notifyAdmins.get()) {
                Messages.broadcastToAdmins(String.format("&aServer TPS recovered (%.2f). Hopper transfers re-enabled.", currentTps));
            }
        }
    }

    private void resetStats() {
        totalTransfers.set(0);
        delayedTransfers.set(0);
        skippedEmptyTransfers.set(0);
        skippedByLimitTransfers.set(0);
    }

    /**
     * Shared rule of the three overloads: values below min become min and values above max become
     * max, so clamp(150, 10, 1000) stays 150 and clamp(5, 10, 1000) becomes 10.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
