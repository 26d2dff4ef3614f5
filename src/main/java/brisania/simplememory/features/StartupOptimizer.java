/*
 * Runs a small dependency-ordered startup pipeline on the server's main thread, spreading
 * synchronous work across ticks under a per-tick time budget, and preloads chunks around players
 * who join before that pipeline finishes. initialize reads config, registers the tasks, warns
 * about unknown dependencies, then starts a one-tick repeating processor and an optional
 * asynchronous progress logger. Each tick the processor picks pending tasks whose dependencies
 * have all completed, runs them by descending priority and records them as completed; async tasks
 * go to a worker pool and report completion back on the main thread. The task maps are concurrent
 * because the main thread, worker threads and the async logger all read them. Startup ends once
 * nothing is pending or running, or when a stall is detected, after which timings are logged and a
 * delayed GC is requested.
 */
package brisania.simplememory.features;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Acts both as a plugin feature with an initialize/shutdown lifecycle and as an event listener, so
 * player joins can trigger chunk preloading only while startup is still running.
 */
public class StartupOptimizer implements MemoryFeature, Listener {

    // Configuration Constants
    private static final int DEFAULT_MAX_MILLIS_PER_TICK = 10;
    /**
     * The configured budget is clamped into this range, so a config value of 0 becomes 1 ms and a
     * value of 80 becomes 50 ms.
     */
    private static final int MIN_MAX_MILLIS_PER_TICK = 1;
    private static final int MAX_MAX_MILLIS_PER_TICK = 50;
    private static final int DEFAULT_CHUNK_LOAD_RADIUS = 3;
    /**
     * Intervals are in server ticks, assuming 20 ticks per second, which gives the 5 and 10 second
     * figures.
     */
    private static final long PROGRESS_LOG_INTERVAL_TICKS = 100L; // 5 seconds
    private static final long POST_STARTUP_GC_DELAY_TICKS = 200L; // 10 seconds
    private static final int MAX_SLOWEST_TASKS_TO_SHOW = 5;

    private final SimpleMemory plugin;

    // Task Management
    private final Map<String, StartupTask> pendingTasks = new ConcurrentHashMap<>();
    /**
     * A task moves from pendingTasks to completedTasks once it has run, even if its action threw;
     * dependency checks only consult completedTasks.
     */
    private final Map<String, StartupTask> completedTasks = new ConcurrentHashMap<>();
    /**
     * Holds names of tasks handed to the worker pool that have not yet reported back, so the stall
     * check and finish check do not fire while async work is still in flight.
     */
    private final Set<String> runningAsyncTasks = ConcurrentHashMap.newKeySet();
    private volatile BukkitTask taskProcessor;
    private volatile BukkitTask progressLogger;

    // State Tracking
    private final AtomicBoolean startupComplete = new AtomicBoolean(false);
    /**
     * Captured when the feature object is constructed, so elapsed and final durations include time
     * spent before initialize is called.
     */
    private final long startupStartTime = System.currentTimeMillis();
    private final AtomicLong finalDurationMillis = new AtomicLong(0);
    /**
     * Shown by the progress logger and getStats; it is reset to "None" whenever any task
     * completes.
     */
    private final AtomicReference<String> currentTaskName = new AtomicReference<>("None");

    // Configurable values (loaded from config)
    private final AtomicInteger maxMillisPerTick = new AtomicInteger(DEFAULT_MAX_MILLIS_PER_TICK);
    private final AtomicBoolean useAsyncChunkLoading = new AtomicBoolean(true);
    private final AtomicBoolean showProgressInLog = new AtomicBoolean(true);
    private final AtomicBoolean detailedLogging = new AtomicBoolean(false); // For verbose logs

    // Performance Metrics
    private final AtomicInteger totalTasksRegistered = new AtomicInteger(0);
    /**
     * Per-task wall time in nanoseconds, used only to rank the slowest tasks once startup
     * finishes.
     */
    private final Map<String, Long> executionNanos = new ConcurrentHashMap<>();

    // Chunk loading reflection cache
    private volatile Method loadChunkAsyncMethod = null;
    /**
     * Ensures the reflective lookup for async chunk loading is attempted only once, whether or not
     * it succeeds.
     */
    private volatile boolean reflectionAttempted = false;

    private final ExecutorService asyncExecutor;

    public StartupOptimizer(SimpleMemory plugin) {
        this.plugin = plugin;
        // Dedicated thread pool for async startup tasks
        this.asyncExecutor = new ThreadPoolExecutor(
                2, Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    // Worker threads are daemons, so a queued or running startup job does not keep
                    // the JVM alive during shutdown, and they run at slightly below normal
                    // priority.
                    Thread thread = new Thread(r, "SimpleMemory-StartupOptimizer-Worker");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                });
    }

    @Override
    public void initialize() {
        // Config must be loaded first, because registerTask reads detailedLogging and the
        // processor reads the time budget.
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registerAllTasks();
        validateDependencies();

        plugin.getLogger().info("StartupOptimizer initialized with " + totalTasksRegistered.get() + " tasks.");

        // Start the main task processor on the next tick
        taskProcessor = Bukkit.getScheduler().runTaskTimer(plugin, this::processTasks, 1L, 1L);

        // Start a progress logger if enabled
        if (showProgressInLog.get()) {
            // The logger runs off the main thread, which is why the state it reads is kept in
            // atomics and concurrent maps.
            progressLogger = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::logProgress,
                    PROGRESS_LOG_INTERVAL_TICKS, PROGRESS_LOG_INTERVAL_TICKS);
        }
    }

    private void loadConfig() {
        int configuredMaxMillis = plugin.getConfig().getInt("startup-optimizer.max-millis-per-tick",
                DEFAULT_MAX_MILLIS_PER_TICK);
        // Clamps with max(min, min(value, max)); for example 25 stays 25, while -5 becomes 1.
        this.maxMillisPerTick.set(Math.max(MIN_MAX_MILLIS_PER_TICK, Math.min(configuredMaxMillis, MAX_MAX_MILLIS_PER_TICK)));

        useAsyncChunkLoading.set(plugin.getConfig().getBoolean("startup-optimizer.use-async-chunk-loading", true));
        showProgressInLog.set(plugin.getConfig().getBoolean("startup-optimizer.show-progress", true));
        detailedLogging.set(plugin.getConfig().getBoolean("general.debug", false));

        // Only values above the cap produce a warning; values raised to the minimum are clamped
        // silently.
        if (configuredMaxMillis > MAX_MAX_MILLIS_PER_TICK) {
            plugin.getLogger().warning("Configured 'max-millis-per-tick' was capped at " + MAX_MAX_MILLIS_PER_TICK + "ms.");
        }
    }

    // --- Task Registration ---

    private void registerTask(String name, int priority, Runnable action, String... dependencies) {
        registerTask(name, priority, false, action, dependencies); // Default to synchronous
    }

    private void registerAsyncTask(String name, int priority, Runnable action, String... dependencies) {
        registerTask(name, priority, true, action, dependencies); // Force async
    }

    /**
     * Rejects blank names, null actions and names already pending or completed, logging a warning
     * instead of throwing, so a bad registration simply leaves that task out.
     */
    private void registerTask(String name, int priority, boolean isAsync, Runnable action, String... dependencies) {
        if (name == null || name.isBlank() || action == null) {
            plugin.getLogger().warning("Attempted to register an invalid startup task (name or action is null).");
            return;
        }
        if (pendingTasks.containsKey(name) || completedTasks.containsKey(name)) {
            plugin.getLogger().warning("Attempted to register a duplicate startup task: " + name);
            return;
        }

        // Counted in totalTasksRegistered, which progress and stats use as the denominator.
        StartupTask task = new StartupTask(name, priority, isAsync, action, dependencies);
        pendingTasks.put(name, task);
        totalTasksRegistered.incrementAndGet();

        if (detailedLogging.get()) {
            Messages.debug("Registered task: " + name + (isAsync ? " (async)" : ""));
        }
    }
    
    /**
     * Registers a fixed chain: a prepare step, one spawn-chunk task per loaded world, a join step
     * that waits for every world task, and a final step.
     */
    private void registerAllTasks() {
        // World and chunk loading
        registerTask("PrepareWorldLoading", 100, () -> Messages.debug("Preparing to load world spawn chunks..."));

        // Registered before the world tasks exist; its dependency list is widened afterwards once
        // all world task names are known.
        registerTask("AllSpawnsLoaded", 80, () -> Messages.debug("All world spawn chunks have been processed."), "PrepareWorldLoading");

        // Dynamically register a task for each world to load spawn chunks.
        List<String> worldTaskNames = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            String taskName = "LoadSpawn_" + world.getName();
            worldTaskNames.add(taskName);
            // Each lambda captures its own World; it loads the spawn chunk only if that chunk is
            // not already loaded.
            registerTask(taskName, 90, () -> {
                Location spawn = world.getSpawnLocation();
                if (!spawn.getChunk().isLoaded()) {
                    spawn.getChunk().load();
                    if (detailedLogging.get()) Messages.debug("Loaded spawn chunk for world: " + world.getName());
                }
            }, "PrepareWorldLoading"); // Depends on prepare task
        }

        // Update the "AllSpawnsLoaded" task to depend on all individual world spawn tasks.
        StartupTask allSpawnsTask = pendingTasks.get("AllSpawnsLoaded");
        // Still runs with only the prepare dependency when no worlds are loaded, because the added
        // list is then empty.
        if (allSpawnsTask != null) {
            allSpawnsTask.addDependencies(worldTaskNames.toArray(new String[0]));
        }
        
        // Cleanup, runs after all spawns are loaded
        registerTask("FinalizeStartup", 10, () -> Messages.debug("All startup tasks have been finalized."), "AllSpawnsLoaded");
    }

    /**
     * Runs after every task is registered, so late-added dependencies such as the world task names
     * are already known; it only warns, and an unknown dependency later surfaces as a stall.
     */
    private void validateDependencies() {
        for (StartupTask task : pendingTasks.values()) {
            for (String dep : task.dependencies) {
                if (!pendingTasks.containsKey(dep) && !completedTasks.containsKey(dep)) {
                    plugin.getLogger().warning("Startup task '" + task.name + "' has an unknown dependency: '" + dep + "'. This may cause a stall.");
                }
            }
        }
    }

    // --- Task Processing Engine ---

    private void processTasks() {
        // The timer keeps firing until cancelled, so this guard makes ticks after completion do
        // nothing.
        if (startupComplete.get()) return;

        long tickStartNanos = System.nanoTime();
        // With the default 10 ms this is 10,000,000 ns; elapsed time is measured from before the
        // runnable-task scan, so the scan counts against the budget.
        long timeBudgetNanos = maxMillisPerTick.get() * 1_000_000L;

        // The runnable list is computed once per tick, so a task unblocked by something completed
        // this tick waits for the next tick. With one world the chain runs as prepare on tick 1,
        // the spawn task on tick 2, AllSpawnsLoaded on tick 3 and FinalizeStartup on tick 4.
        List<StartupTask> runnableTasks = findRunnableTasks();

        // Nothing runnable while tasks remain pending and no async work is outstanding means no
        // dependency can ever become satisfied, as with a missing name or a cycle.
        if (runnableTasks.isEmpty()) {
            // If no tasks can run, check for a stall
            if (!pendingTasks.isEmpty() && runningAsyncTasks.isEmpty()) {
                diagnoseAndHandleStall();
            }
            return;
        }

        // The budget is checked only before starting each task, so one long sync task can overrun
        // it; skipped tasks stay pending for the next tick.
        for (StartupTask task : runnableTasks) {
            // Sync tasks stop once this tick's time budget is used up; async tasks are always dispatched.
            if (!task.isAsync && System.nanoTime() - tickStartNanos > timeBudgetNanos) {
                break; // Budget exceeded for this tick
            }

            // Removed from pending before running, so the same task cannot be selected again on a
            // later tick while an async run is still outstanding.
            pendingTasks.remove(task.name);
            currentTaskName.set(task.name);

            if (task.isAsync) {
                executeAsyncTask(task);
            } else {
                executeSyncTask(task);
            }
        }

        // After processing, check if the entire startup is finished
        if (pendingTasks.isEmpty() && runningAsyncTasks.isEmpty()) {
            // Reached in the same tick as the last sync task; when the last task was async, the
            // check passes on the first tick after its completion callback runs.
            finishStartup();
        }
    }

    /**
     * Sorts by priority descending, so 100 runs before 90; tasks with equal priority have no
     * defined order.
     */
    private List<StartupTask> findRunnableTasks() {
        return pendingTasks.values().stream()
                .filter(this::areDependenciesMet)
                .sorted(Comparator.comparingInt(StartupTask::getPriority).reversed())
                .collect(Collectors.toList());
    }

    /**
     * A task with no dependencies is always runnable; a dependency that never completes keeps the
     * task pending forever.
     */
    private boolean areDependenciesMet(StartupTask task) {
        for (String depName : task.dependencies) {
            if (!completedTasks.containsKey(depName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throwable is caught so even Errors from an action do not stop the tick loop, and the finally
     * block always records completion and duration.
     */
    private void executeSyncTask(StartupTask task) {
        long taskStartNanos = System.nanoTime();
        try {
            task.action.run();
        } catch (Throwable t) {
            plugin.getLogger().severe("An error occurred while executing startup task '" + task.name + "':");
            t.printStackTrace();
            // A failed task still counts as completed for dependency purposes
        } finally {
            long durationNanos = System.nanoTime() - taskStartNanos;
            // Records completion so dependents become runnable on a later tick.
            completeTask(task, durationNanos);
        }
    }

    private void executeAsyncTask(StartupTask task) {
    // Added before submission so a task still waiting in the queue already counts as running for
    // the stall and finish checks.
    runningAsyncTasks.add(task.name);
    asyncExecutor.submit(() -> {
        long taskStartNanos = System.nanoTime();
        currentTaskName.set(task.name + " (async)");
        try {
            task.action.run();
        } catch (Throwable t) {
            plugin.getLogger().severe("An error occurred while executing async startup task '" + task.name + "':");
            t.printStackTrace();
        } finally {
            // Completion is posted back to the main thread via the scheduler, so completedTasks
            // and runningAsyncTasks change only between processTasks runs rather than in the
            // middle of one.
            long durationNanos = System.nanoTime() - taskStartNanos;
                    
                    // Schedule completion back on the main server thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                runningAsyncTasks.remove(task.name);
                completeTask(task, durationNanos);
            });
        }
    });
}

    /**
     * Later completions with the same name overwrite the earlier timing and map entry.
     */
    private void completeTask(StartupTask task, long durationNanos) {
        executionNanos.put(task.name, durationNanos);
        completedTasks.put(task.name, task);
        currentTaskName.set("None");
        if (detailedLogging.get()) {
            Messages.debug(String.format("✓ Completed task: %s (%.2fms)", task.name, durationNanos / 1_000_000.0));
        }
    }

    private void finishStartup() {
        // compareAndSet makes this idempotent; the normal finish and the stall path may both call
        // it, but only the first call does the work.
        if (!startupComplete.compareAndSet(false, true)) return; // Ensure this only runs once

        // Stop all repeating tasks
        if (progressLogger != null) progressLogger.cancel();
        if (taskProcessor != null) taskProcessor.cancel();

        // Measured from object construction, in milliseconds; for example 4,250 ms is logged as
        // 4.25 seconds.
        long duration = System.currentTimeMillis() - startupStartTime;
        finalDurationMillis.set(duration);

        plugin.getLogger().info(String.format("✔ StartupOptimizer finished all %d tasks in %.2f seconds.", 
            totalTasksRegistered.get(), duration / 1000.0));
        
        logSlowestTasks();

        // Schedule a cleanup GC after a short delay to reclaim memory from startup
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // Runs on an async scheduler thread 200 ticks after completion; System.gc only
            // requests a collection.
            System.gc();
            Messages.debug("Post-startup garbage collection completed.");
        }, POST_STARTUP_GC_DELAY_TICKS);
    }

    /**
     * Lists each pending task with the dependency names not yet completed, then forces completion
     * so the remaining tasks are abandoned rather than retried.
     */
    private void diagnoseAndHandleStall() {
        plugin.getLogger().severe("!!! StartupOptimizer has stalled! !!!");
        plugin.getLogger().warning("This is likely due to a missing or circular dependency.");
        plugin.getLogger().warning("Remaining tasks and their unmet dependencies:");
        pendingTasks.values().forEach(task -> {
            String unmetDeps = task.dependencies.stream()
                    .filter(dep -> !completedTasks.containsKey(dep))
                    .collect(Collectors.joining(", "));
            if (!unmetDeps.isEmpty()) {
                plugin.getLogger().warning("  - Task '" + task.name + "' is waiting for: [" + unmetDeps + "]");
            }
        });
        plugin.getLogger().severe("Forcing completion to prevent server hang...");
        finishStartup();
    }

    // --- Logging and Reporting ---

    private void logProgress() {
        // Cancels itself from within its own run once startup is done, in case it fires before or
        // after finishStartup cancels it.
        if (startupComplete.get()) {
            if (progressLogger != null) progressLogger.cancel();
            return;
        }

        int total = totalTasksRegistered.get();
        int done = completedTasks.size();
        // For example 3 of 4 tasks done gives 75.0%; with no registered tasks it reports 100%
        // instead of dividing by zero.
        double percent = (total > 0) ? (done * 100.0) / total : 100.0;
        double elapsedSeconds = (System.currentTimeMillis() - startupStartTime) / 1000.0;

        plugin.getLogger().info(String.format("[Startup] %.1f%% (%d/%d) | Current: %s | Elapsed: %.1fs",
                percent, done, total, currentTaskName.get(), elapsedSeconds));
    }

    /**
     * Sorts the recorded durations descending and logs at most five, converting nanoseconds to
     * milliseconds with two decimals.
     */
    private void logSlowestTasks() {
        if (executionNanos.isEmpty()) return;

        plugin.getLogger().info("--- Top " + MAX_SLOWEST_TASKS_TO_SHOW + " Slowest Startup Tasks ---");
        executionNanos.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(MAX_SLOWEST_TASKS_TO_SHOW)
                .forEach(entry -> plugin.getLogger().info(
                        String.format("  - %s: %.2f ms", entry.getKey(), entry.getValue() / 1_000_000.0)
                ));
    }

    // --- Event Handling ---

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Joins after startup completion do nothing, even though the listener stays registered
        // until shutdown.
        if (startupComplete.get()) return; // No longer needed after startup

        Player player = event.getPlayer();
        // A radius of 3 covers a 7 by 7 square, up to 49 chunks centred on the player's chunk.
        Location loc = player.getLocation();
        
        // Pre-load chunks around the joining player
        int loadedCount = preloadChunksAround(loc, DEFAULT_CHUNK_LOAD_RADIUS);
        if (detailedLogging.get() && loadedCount > 0) {
            Messages.debug("Preloaded " + loadedCount + " chunks for joining player " + player.getName());
        }
    }

    private int preloadChunksAround(Location loc, int radius) {
        // A location without a world cannot be mapped to chunks, so nothing is loaded and 0 is
        // reported.
        if (loc.getWorld() == null) return 0;

        World world = loc.getWorld();
        // Shifting right by 4 divides by 16 and rounds toward negative infinity, so block x 37
        // maps to chunk 2 and block x -1 maps to chunk -1.
        int centerChunkX = loc.getBlockX() >> 4;
        int centerChunkZ = loc.getBlockZ() >> 4;
        int loaded = 0;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = centerChunkX + dx;
                int z = centerChunkZ + dz;

                if (!world.isChunkLoaded(x, z)) {
                    // A chunk counts as loaded once an async load has been requested, even if it
                    // has not finished; if the request is unavailable or fails, the chunk is
                    // loaded synchronously with generation allowed.
                    if (useAsyncChunkLoading.get() && tryLoadChunkAsync(world, x, z)) {
                        loaded++;
                    } else {
                        world.loadChunk(x, z, true); // Fallback to synchronous
                        loaded++;
                    }
                }
            }
        }
        return loaded;
    }

    // --- Reflection-based Chunk Loading ---

    private boolean tryLoadChunkAsync(World world, int x, int z) {
        // The flag is set before the lookup, so a failed lookup is not retried and its info
        // message is logged once.
        if (!reflectionAttempted) {
            reflectionAttempted = true;
            try {
                // Paper API
                loadChunkAsyncMethod = World.class.getMethod("loadChunkAsync", int.class, int.class, boolean.class);
            } catch (NoSuchMethodException e) {
                // Method not found, will use sync loading.
                plugin.getLogger().info("Paper's 'loadChunkAsync' not found. Using synchronous chunk loading for player joins.");
                loadChunkAsyncMethod = null;
            }
        }

        // Invokes loadChunkAsync with the generate flag true and ignores its return value; any
        // invocation exception makes the caller fall back to synchronous loading.
        if (loadChunkAsyncMethod != null) {
            try {
                loadChunkAsyncMethod.invoke(world, x, z, true);
                return true;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to invoke async chunk loading: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    // --- Lifecycle Methods ---

    @Override
    public void shutdown() {
        // Unregisters the join listener and stops both timers before stopping the worker pool, so
        // no new ticks or joins start work during teardown.
        try {
            HandlerList.unregisterAll(this);
            if (taskProcessor != null) taskProcessor.cancel();
            if (progressLogger != null) progressLogger.cancel();
            
            asyncExecutor.shutdown();
            // Waits up to 5 seconds for queued and running async tasks, then interrupts any still
            // running.
            if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }

            // Cleared only when the await completes without interruption; an interrupt skips
            // straight to the catch and leaves the maps as they were.
            pendingTasks.clear();
            completedTasks.clear();
            runningAsyncTasks.clear();
            executionNanos.clear();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            plugin.getLogger().severe("An error occurred during StartupOptimizer shutdown: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "Startup Optimizer";
    }

    @Override
    public String getStats() {
        // After completion it reports the frozen duration and task count; before that, live
        // progress and the current task name.
        if (startupComplete.get()) {
            return String.format("Status: Complete | Duration: %.2fs | Tasks: %d", 
                finalDurationMillis.get() / 1000.0, totalTasksRegistered.get());
        } else {
            return String.format("Status: Running | Progress: %d/%d | Current: %s", 
                completedTasks.size(), totalTasksRegistered.get(), currentTaskName.get());
        }
    }

    // --- Inner Classes ---

    private static class StartupTask {
        final String name;
        final int priority;
        final boolean isAsync;
        final Runnable action;
        final List<String> dependencies;

        StartupTask(String name, int priority, boolean isAsync, Runnable action, String... dependencies) {
            this.name = name;
            this.priority = priority;
            this.isAsync = isAsync;
            this.action = action;
            // The varargs array is copied into a growable ArrayList so addDependencies can append
            // later; a null array becomes an empty dependency list.
            this.dependencies = new ArrayList<>(Arrays.asList(dependencies == null ? new String[0] : dependencies));
        }
        
        public int getPriority() {
            return priority;
        }
        
        /**
         * Appends without checking for duplicates, which is harmless because dependency checks
         * only test membership in completedTasks.
         */
        public void addDependencies(String... deps) {
            this.dependencies.addAll(Arrays.asList(deps));
        }
    }
}
