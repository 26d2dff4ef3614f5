/*
 * On a fixed main-thread timer, saves every world (or only autosave-enabled ones) unless average
 * TPS is below a threshold or heap use is high. Worlds are saved either through a reflected
 * `saveAsync` method returning a `CompletableFuture` or by calling `world.save()` on the main
 * thread. Each per-world outcome goes through `handleSaveResult`, which updates shared atomic
 * counters and per-world maps. `handleCompletion` then reports the run, using counter snapshots
 * taken when the run started. `initialize` must load the config before detecting the API and
 * scheduling; an invalid interval leaves the feature unscheduled.
 */
package brisania.simplememory.features;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Periodically saves all worlds asynchronously to minimize server impact.
 * <p>
 * This feature prioritizes the native Paper API for asynchronous saving, falling back
 * to a managed synchronous main-thread call on Spigot or other forks. It includes
 * performance safeguards like TPS and memory usage checks to prevent unnecessary saves
 * during periods of high server load.
 */
public class AsyncWorldSave implements MemoryFeature {

    private static final String CONFIG_PATH = "async-world-save";
    /**
     * The timeout applies to the combined future of all worlds in one asynchronous run, not to
     * each world.
     */
    private static final int SAVE_TIMEOUT_SECONDS = 300; // 5 minutes
    /**
     * A save is skipped when heap use is strictly greater than this percentage of the maximum
     * heap.
     */
    private static final int HIGH_MEMORY_THRESHOLD_PERCENT = 85;

    private final SimpleMemory plugin;
    /**
     * Null until scheduled and after shutdown; it stays null when the config is rejected.
     */
    private BukkitTask saveTask;

    // --- Config state ---
    private long saveIntervalTicks;
    private double minTpsThreshold;
    private boolean broadcastMessages;
    private boolean respectServerAutoSave;
    private String saveMessage;
    private String saveCompleteMessage;
    private boolean checkMemoryBeforeSave;

    // --- API state ---
    private boolean isPaper = false;
    /**
     * Set only together with `isPaper = true`, so `isPaper` is true exactly when this is non-null.
     */
    private Method saveAsyncMethod;

    // --- Statistics ---
    private final AtomicInteger successfulSaves = new AtomicInteger(0);
    private final AtomicInteger failedSaves = new AtomicInteger(0);
    /**
     * Snapshots of the cumulative counters at the start of each run; volatile because
     * `handleCompletion` may read them on a thread other than the one that set them.
     */
    private volatile int runStartSuccesses, runStartFailures;
    private final AtomicLong totalSaveTimeMs = new AtomicLong(0);
    private final AtomicLong maxSaveTimeMs = new AtomicLong(0);
    /**
     * Per-world counts keyed by world name, each created on that world's first result.
     */
    private final Map<String, AtomicInteger> worldSuccessStats = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> worldFailureStats = new ConcurrentHashMap<>();

    public AsyncWorldSave(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // Statistics are reset even when the config is then rejected, so `getStats` reports zeros.
        resetStatistics();

        if (!loadConfiguration()) {
            plugin.getLogger().warning("[" + getName() + "] Disabled due to invalid configuration.");
            return;
        }

        detectPaperSupport();
        scheduleSaveTask();

        plugin.getLogger().info(String.format("[%s] Initialized. Using %s API. Interval: %d minutes.",
                getName(), isPaper ? "Paper Async" : "Bukkit Sync", saveIntervalTicks / 20L / 60));
    }

    @Override
    public void shutdown() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        plugin.getLogger().info("[" + getName() + "] Shut down.");
    }

    @Override
    public String getName() {
        return "Async World Save";
    }

    @Override
    public String getStats() {
        int successes = successfulSaves.get();
        int failures = failedSaves.get();
        int total = successes + failures;
        // The average uses successful saves only, since failures add no time; 3 successes
        // totalling 900 ms give 300 ms.
        long avgTime = (successes > 0) ? totalSaveTimeMs.get() / successes : 0;

        StringJoiner sj = new StringJoiner(", ");
        sj.add(String.format("Saves: %d/%d", successes, total));
        sj.add(String.format("Failed: %d", failures));
        sj.add(String.format("Avg Time: %dms", avgTime));
        sj.add(String.format("Max Time: %dms", maxSaveTimeMs.get()));

        return sj.toString();
    }

    /**
     * Main task executor. Performs performance checks and then dispatches to the
     * appropriate save method.
     */
    private void initiateWorldSave() {
        // Either check skips the whole run, with no broadcast and no statistics change.
        if (plugin.getMetricsCollector().getAvgTps() < minTpsThreshold) {
            Messages.debug("[" + getName() + "] Skipping save due to low TPS.");
            return;
        }

        if (checkMemoryBeforeSave && isMemoryUsageHigh()) {
            Messages.debug("[" + getName() + "] Skipping save due to high memory usage.");
            return;
        }

        // With `respectServerAutoSave` on, worlds whose autosave is off are left out; if none
        // remain, the run ends before any broadcast.
        final List<World> worldsToSave = Bukkit.getWorlds().stream()
                .filter(w -> !respectServerAutoSave || w.isAutoSave())
                .collect(Collectors.toList());

        if (worldsToSave.isEmpty()) {
            return;
        }

        if (broadcastMessages) {
            Messages.broadcast(saveMessage);
        }

        // The snapshots are taken before dispatch because asynchronous results can raise the
        // counters at any moment afterwards.
        runStartSuccesses = successfulSaves.get();
        runStartFailures = failedSaves.get();
        if (isPaper) {
            saveWorldsPaperAsync(worldsToSave);
        } else {
            saveWorldsSync(worldsToSave);
        }
    }

    /**
     * Uses the Paper API to save worlds asynchronously off the main thread.
     * @param worlds The worlds to save.
     */
    private void saveWorldsPaperAsync(List<World> worlds) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (World world : worlds) {
            // Timing is per world and starts before the reflective call, so the duration covers
            // starting and finishing that world's save.
            long startTime = System.nanoTime();
            try {
                // Invoke World#saveAsync() via reflection.
                CompletableFuture<?> future = (CompletableFuture<?>) saveAsyncMethod.invoke(world);
                futures.add(future
                        .<Void>thenAccept(result -> {
                            // A null or false result counts as a failure without an error, logged
                            // with the reason "Unknown".
                            boolean success = result != null && (Boolean) result;
                            handleSaveResult(world.getName(), startTime, success, null);
                        })
                        .exceptionally(error -> {
                            handleSaveResult(world.getName(), startTime, false, error);
                            return null;
                        }));
            } catch (Exception e) {
                // A failed reflective call is recorded at once and adds no future to wait for.
                handleSaveResult(world.getName(), startTime, false, e);
            }
        }

        // `whenComplete` runs on whichever thread completes the combined future, or on the calling
        // thread if it is already done; with no futures it completes at once.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .orTimeout(SAVE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((result, error) -> handleCompletion(worlds.size(), error));
    }

    /**
     * Performs a managed synchronous save on the main server thread for non-Paper servers.
     * @param worlds The worlds to save.
     */
    private void saveWorldsSync(List<World> worlds) {
        // The saves are deferred to a later main-thread tick instead of running inside the timer
        // callback.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (World world : worlds) {
                long startTime = System.nanoTime();
                try {
                    // Each save blocks the tick until it returns, and the next world starts only
                    // afterwards.
                    world.save();
                    handleSaveResult(world.getName(), startTime, true, null);
                } catch (Exception e) {
                    handleSaveResult(world.getName(), startTime, false, e);
                }
            }
            // No error is passed on this path, so the timeout message is never logged for
            // synchronous saves.
            handleCompletion(worlds.size(), null);
        });
    }

    private void handleSaveResult(String worldName, long startTimeNs, boolean success, Throwable error) {
        // The nanosecond difference is truncated to whole milliseconds; 1999999 ns gives 1 ms.
        long durationMs = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTimeNs, TimeUnit.NANOSECONDS);

        if (success) {
            successfulSaves.incrementAndGet();
            totalSaveTimeMs.addAndGet(durationMs);
            // `updateAndGet` applies the max atomically, so concurrent completions cannot
            // overwrite a larger value with a smaller one.
            maxSaveTimeMs.updateAndGet(currentMax -> Math.max(currentMax, durationMs));
            worldSuccessStats.computeIfAbsent(worldName, k -> new AtomicInteger(0)).incrementAndGet();
        } else {
            failedSaves.incrementAndGet();
            worldFailureStats.computeIfAbsent(worldName, k -> new AtomicInteger(0)).incrementAndGet();
            plugin.getLogger().warning(String.format("[%s] Failed to save world '%s'. Took %dms. Reason: %s",
                    getName(), worldName, durationMs, (error != null ? error.getMessage() : "Unknown")));
        }
    }

    private void handleCompletion(int total, Throwable error) {
        // Because each per-world future already handles its own errors, any non-null error here is
        // reported as a timeout.
        if (error != null) {
            plugin.getLogger().severe("[" + getName() + "] World save operation timed out!");
        }

        // Counts for this run alone: the running totals less those at the start of the run.
        int successes = successfulSaves.get() - runStartSuccesses;
        int failures = failedSaves.get() - runStartFailures;

        if (broadcastMessages) {
            // The broadcast depends only on this run's failures; the success count goes to the
            // console log alone.
            if (failures == 0) {
                Messages.broadcast(saveCompleteMessage);
            } else {
                Messages.broadcast(String.format("&eWorld save finished with %d issue(s). See console.", failures));
            }
        }

        plugin.getLogger().info(String.format("[%s] Save complete. Success: %d, Failed: %d.",
                getName(), successes, failures));
    }

    private boolean isMemoryUsageHigh() {
        Runtime r = Runtime.getRuntime();
        long used = r.totalMemory() - r.freeMemory();
        // Example: with 3600 MB used of a 4096 MB maximum, 360000 / 4096 = 87, which is above 85,
        // so the save is skipped.
        return ((used * 100) / r.maxMemory()) > HIGH_MEMORY_THRESHOLD_PERCENT;
    }

    private void scheduleSaveTask() {
        // Schedule the check to run on the main thread. The task itself will decide
        // whether to perform the save sync or async.
        this.saveTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::initiateWorldSave, saveIntervalTicks, saveIntervalTicks);
    }

    private void detectPaperSupport() {
        try {
            // `getMethod` finds only public methods; if none exists, `NoSuchMethodException`
            // leaves the synchronous path in use.
            Method method = World.class.getMethod("saveAsync");
            // The return-type check keeps the later cast of the invoke result to
            // `CompletableFuture` valid.
            if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
                this.saveAsyncMethod = method;
                this.isPaper = true;
            }
        } catch (NoSuchMethodException e) {
            this.isPaper = false; // This is not a Paper server, expected behavior.
        }
    }

    private boolean loadConfiguration() {
        int intervalMins = plugin.getConfig().getInt(CONFIG_PATH + ".save-interval", 30);
        // The interval is in minutes, and zero or a negative value rejects the whole config; 30
        // minutes × 60 × 20 gives 36000 ticks, and the `60L` makes the product a long.
        if (intervalMins <= 0) return false;
        this.saveIntervalTicks = intervalMins * 60L * 20L;

        this.minTpsThreshold = plugin.getConfig().getDouble(CONFIG_PATH + ".min-tps-threshold", 16.0);
        this.broadcastMessages = plugin.getConfig().getBoolean(CONFIG_PATH + ".broadcast-messages", true);
        this.respectServerAutoSave = plugin.getConfig().getBoolean(CONFIG_PATH + ".respect-server-autosave", true);
        this.saveMessage = plugin.getConfig().getString(CONFIG_PATH + ".messages.save-start", "&aSaving worlds...");
        this.saveCompleteMessage = plugin.getConfig().getString(CONFIG_PATH + ".messages.save-complete", "&aWorld save complete!");
        this.checkMemoryBeforeSave = plugin.getConfig().getBoolean(CONFIG_PATH + ".check-memory-before-save", true);

        return true;
    }

    private void resetStatistics() {
        successfulSaves.set(0);
        failedSaves.set(0);
        totalSaveTimeMs.set(0);
        maxSaveTimeMs.set(0);
        worldSuccessStats.clear();
        worldFailureStats.clear();
    }
}
