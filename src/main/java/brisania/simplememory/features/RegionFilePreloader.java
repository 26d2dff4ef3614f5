/*
 * Warms the operating system's file cache by reading each loaded world's non-empty .mca region
 * files from start to end on a fixed worker pool and throwing the bytes away. initialize reads the
 * config, builds the pool, the I/O semaphore and the per-thread buffers, then schedules one
 * asynchronous cycle. That cycle scans the region folders, orders the files by priority world and
 * then by size, submits one task per file, and waits on a latch until every task counts down or
 * the timeout passes. A shared state value stops cycles from overlapping, session counters feed
 * getStats, and shutdown cancels the pending task, stops the workers and sets the state back to
 * IDLE.
 */
package brisania.simplememory.features;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Preloads .mca region files into the OS page cache by reading them on a small worker pool,
 * using a reusable buffer per thread, throttled I/O and a memory usage threshold,
 * and cleans up its threads on shutdown.
 */

public class RegionFilePreloader implements MemoryFeature, Listener {


    /**
     * Given in kilobytes; the bufferSize field and loadConfig multiply it by 1024 to get the byte
     * size each worker's buffer is allocated with.
     */
    private static final int DEFAULT_BUFFER_SIZE_KB = 8;
    private static final int DEFAULT_WORKER_THREADS = 2;
    private static final int DEFAULT_IO_PERMITS = 2;
    private static final int DEFAULT_MEMORY_THRESHOLD_PERCENT = 85;
    /**
     * At Bukkit's nominal 20 ticks per second, 100 ticks is a delay of about 5 seconds after
     * initialize.
     */
    private static final long DEFAULT_PRELOAD_DELAY_TICKS = 100L;
    private static final int DEFAULT_COMPLETION_TIMEOUT_SECONDS = 60;


    private final SimpleMemory plugin;


    private final AtomicInteger workerThreads = new AtomicInteger(DEFAULT_WORKER_THREADS);
    private final AtomicInteger ioPermits = new AtomicInteger(DEFAULT_IO_PERMITS);
    private final AtomicInteger memoryThresholdPercent = new AtomicInteger(DEFAULT_MEMORY_THRESHOLD_PERCENT);
    private final AtomicInteger bufferSize = new AtomicInteger(DEFAULT_BUFFER_SIZE_KB * 1024);
    private final AtomicLong preloadDelayTicks = new AtomicLong(DEFAULT_PRELOAD_DELAY_TICKS);
    private final AtomicInteger completionTimeoutSeconds = new AtomicInteger(DEFAULT_COMPLETION_TIMEOUT_SECONDS);

    /**
     * loadConfig replaces this list as a whole, and its order sets which worlds are read first.
     */
    private final AtomicReference<List<String>> priorityWorlds = new AtomicReference<>(new ArrayList<>());

    /**
     * A cycle moves IDLE to SCANNING to PRELOADING to FINISHED; shutdown is the only shown code
     * that returns the state to IDLE.
     */
    private enum PreloadState { IDLE, SCANNING, PRELOADING, FINISHED, ABORTED }
    private final AtomicReference<PreloadState> state = new AtomicReference<>(PreloadState.IDLE);
    private volatile ExecutorService preloadExecutor;
    private volatile Semaphore ioThrottler;


    /**
     * Each worker thread lazily gets its own direct buffer on first use and reuses it for every
     * file it reads, so the number of buffers never exceeds the number of pool threads.
     */
    private ThreadLocal<ByteBuffer> threadLocalBuffer;

    /**
     * Volatile because scanRegionFiles builds a fresh map and swaps it in whole, so readers see
     * either the old map or the complete new one.
     */
    private volatile Map<String, List<File>> cachedRegionFiles = new ConcurrentHashMap<>();
    private volatile BukkitTask preloadTask;


    private final AtomicInteger filesScanned = new AtomicInteger(0);
    private final AtomicInteger filesPreloadedThisSession = new AtomicInteger(0);
    private final AtomicInteger filesFailedThisSession = new AtomicInteger(0);
    private final AtomicLong lastPreloadDurationMillis = new AtomicLong(0);

    public RegionFilePreloader(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        loadConfig();
        setupThreadPool();

        schedulePreload();
        plugin.getLogger().info("RegionFilePreloader initialized and scheduled.");
    }

    private void loadConfig() {
        // Values are clamped rather than rejected, for example a threshold of 150 becomes 99, a
        // timeout of 5 becomes 10, and worker or permit counts of 0 become 1; the preload delay is
        // not clamped.
        workerThreads.set(Math.max(1, plugin.getConfig().getInt("region-preloader.worker-threads", DEFAULT_WORKER_THREADS)));
        ioPermits.set(Math.max(1, plugin.getConfig().getInt("region-preloader.io-permits", DEFAULT_IO_PERMITS)));
        memoryThresholdPercent.set(Math.max(1, Math.min(99, plugin.getConfig().getInt("region-preloader.memory-threshold-percent", DEFAULT_MEMORY_THRESHOLD_PERCENT))));
        // A configured 0 KB gives 0 * 1024 = 0 bytes, which is raised to the 1024-byte minimum.
        bufferSize.set(Math.max(1024, plugin.getConfig().getInt("region-preloader.buffer-size-kb", DEFAULT_BUFFER_SIZE_KB) * 1024));
        preloadDelayTicks.set(plugin.getConfig().getLong("region-preloader.preload-delay-ticks", DEFAULT_PRELOAD_DELAY_TICKS));
        completionTimeoutSeconds.set(Math.max(10, plugin.getConfig().getInt("region-preloader.completion-timeout-seconds", DEFAULT_COMPLETION_TIMEOUT_SECONDS)));
        priorityWorlds.set(plugin.getConfig().getStringList("region-preloader.priority-worlds"));
    }

    private void setupThreadPool() {
        // Permits limit concurrent reads separately from the thread count, so with 4 workers and 2
        // permits only 2 files are read at once while the other 2 workers block in acquire.
        this.ioThrottler = new Semaphore(ioPermits.get());


        this.threadLocalBuffer = ThreadLocal.withInitial(() -> ByteBuffer.allocateDirect(bufferSize.get()));

        // Core and maximum sizes are equal, so the pool is fixed; once all workers are busy and
        // 1024 tasks are queued, AbortPolicy makes submit throw RejectedExecutionException.
        this.preloadExecutor = new ThreadPoolExecutor(
                workerThreads.get(), workerThreads.get(),
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1024),
                r -> new Thread(r, "SimpleMemory-RegionPreloader-Worker"),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    private void schedulePreload() {
        // Runs beginPreloadCycle once, off the main server thread, after the configured number of
        // ticks.
        this.preloadTask = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::beginPreloadCycle, preloadDelayTicks.get());
    }

    private void beginPreloadCycle() {
        // Only a thread that moves the state from IDLE can run a cycle; because cycles end in
        // FINISHED, a second call does nothing until shutdown resets the state.
        if (!state.compareAndSet(PreloadState.IDLE, PreloadState.SCANNING)) {
            plugin.getLogger().info("Region preload cycle already in progress.");
            return;
        }

        long startTime = System.currentTimeMillis();
        filesPreloadedThisSession.set(0);
        filesFailedThisSession.set(0);

        try {
            scanRegionFiles();
            List<File> allFilesToPreload = getPrioritizedFileList();
            final int totalFiles = allFilesToPreload.size();
            // This return still passes through the finally block, which logs a zero-count summary
            // and sets FINISHED.
            if (totalFiles == 0) {
                plugin.getLogger().info("RegionFilePreloader: No region files found to preload.");
                state.set(PreloadState.FINISHED);
                return;
            }

            plugin.getLogger().info("RegionFilePreloader: Starting preload of " + totalFiles + " region files...");
            state.set(PreloadState.PRELOADING);
            // The latch holds one count per file, and every path in dispatchAllFiles and in the
            // tasks must count down once per file, or await below blocks until the timeout.
            final CountDownLatch latch = new CountDownLatch(totalFiles);

            dispatchAllFiles(allFilesToPreload, latch);

            // Blocks this asynchronous scheduler thread; a timeout only logs a warning and leaves
            // queued tasks running.
            boolean completedInTime = latch.await(completionTimeoutSeconds.get(), TimeUnit.SECONDS);

            if (!completedInTime) {
                plugin.getLogger().warning("Region preload timed out after " + completionTimeoutSeconds.get() + "s. Some files may not have been preloaded.");
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            plugin.getLogger().warning("Region preload was interrupted.");
        } catch (Exception e) {
            plugin.getLogger().severe("An unexpected error occurred during region preload: " + e.getMessage());
            e.printStackTrace();
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            lastPreloadDurationMillis.set(duration);
            plugin.getLogger().info(String.format("RegionFilePreloader finished in %.2fs. Preloaded: %d, Failed: %d.",
                    duration / 1000.0,
                    filesPreloadedThisSession.get(),
                    filesFailedThisSession.get()));
            state.set(PreloadState.FINISHED);
        }
    }

    private void scanRegionFiles() {
        Messages.debug("Scanning for region files...");
        Map<String, List<File>> newCache = new ConcurrentHashMap<>();
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            File regionDir = new File(world.getWorldFolder(), "region");
            if (!regionDir.isDirectory()) continue;

            // Depth 1 lists only direct entries of the region folder; the folder itself is also
            // returned and is removed by the isFile check.
            try (Stream<Path> stream = Files.walk(regionDir.toPath(), 1)) {
                List<File> worldFiles = stream
                        .map(Path::toFile)
                        .filter(f -> f.isFile() && f.getName().endsWith(".mca") && f.length() > 0)
                        .collect(Collectors.toList());
                if (!worldFiles.isEmpty()) {
                    newCache.put(world.getName(), worldFiles);
                    count += worldFiles.size();
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not scan region directory for world " + world.getName() + ": " + e.getMessage());
            }
        }
        // Published only after every world has been scanned, and filesScanned keeps the total
        // across all worlds.
        this.cachedRegionFiles = newCache;
        this.filesScanned.set(count);
        Messages.debug("Found " + count + " region files across " + newCache.size() + " worlds.");
    }

    private List<File> getPrioritizedFileList() {
        List<File> sortedList = new ArrayList<>();
        final List<String> prio = priorityWorlds.get();
        // With priority ["nether"], nether's files come first, smallest first (for example 4 KB, 9
        // KB, 2 MB), then the other worlds; a name listed twice adds its files twice.
        prio.forEach(worldName -> {
            if (cachedRegionFiles.containsKey(worldName)) {
                List<File> files = new ArrayList<>(cachedRegionFiles.get(worldName));
                files.sort(Comparator.comparingLong(File::length));
                sortedList.addAll(files);
            }
        });
        // Non-priority worlds follow in the map's iteration order, which ConcurrentHashMap leaves
        // unspecified, and each is sorted smallest first.
        cachedRegionFiles.forEach((worldName, files) -> {
            if (!prio.contains(worldName)) {
                List<File> sortedFiles = new ArrayList<>(files);
                sortedFiles.sort(Comparator.comparingLong(File::length));
                sortedList.addAll(sortedFiles);
            }
        });
        return sortedList;
    }

    private void dispatchAllFiles(List<File> files, CountDownLatch latch) {
        int dispatched = 0;
        for (File file : files) {
            // Memory is checked before each submit, so dispatch stops at the first file found over
            // the threshold.
            if (shouldAbortDueToMemory()) {
                plugin.getLogger().warning("Aborting region preload due to high memory usage.");
                long remaining = latch.getCount();
                // Releases the latch's whole current count, so await returns at once.
                for(int i=0; i < remaining; i++){
                    latch.countDown();
                }
                break;
            }
            try {
                preloadExecutor.submit(() -> {
                    try {
                        preloadSingleFile(file);
                    } finally {
                        latch.countDown();
                    }
                });
                dispatched++;
            } catch (RejectedExecutionException e) {
                // Rejection only happens when the bounded queue is full, and no later file is
                // submitted after it.
                plugin.getLogger().warning("Region preloader queue is full. Halting dispatch.");
                // Release the latch for the rejected file and every file that will not be dispatched
                for (int i = dispatched; i < files.size(); i++) {
                    latch.countDown();
                }
                break;
            }
        }
    }

    private void preloadSingleFile(File file) {
        try {
            // If interrupted while waiting, control goes straight to the outer catch, skipping the
            // inner finally, so no permit is released that was never taken.
            ioThrottler.acquire();
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                ByteBuffer buffer = threadLocalBuffer.get();
                // Sets the position back to zero so the first read fills the buffer from the
                // start.
                buffer.clear();
                // Each read fills the buffer and the bytes are dropped; the loop ends at end of
                // file, when memory crosses the threshold, or when the thread is interrupted.
                while (channel.read(buffer) != -1 && !shouldAbortDueToMemory() && !Thread.currentThread().isInterrupted()) {
                    buffer.clear(); // Clear and reuse the buffer for the next read
                }
                filesPreloadedThisSession.incrementAndGet();
            } catch (IOException e) {
                // An interrupt during a FileChannel read closes the channel and throws
                // ClosedByInterruptException, which is an IOException and lands here as a failure.
                filesFailedThisSession.incrementAndGet();
                Messages.debug("Failed to preload " + file.getName() + ": " + e.getMessage());
            } finally {
                // Released only once acquired
                ioThrottler.release();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            filesFailedThisSession.incrementAndGet();
        }
    }

    private boolean shouldAbortDueToMemory() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        long max = rt.maxMemory();
        // Example: 850 MB used of a 1000 MB maximum gives 85, which meets the default 85 and
        // aborts; a non-positive maximum never aborts.
        return max > 0 && (int)((used * 100) / max) >= memoryThresholdPercent.get();
    }

    @Override
    public void shutdown() {
        HandlerList.unregisterAll(this);
        if (this.preloadTask != null) {
            this.preloadTask.cancel();
        }
        if (preloadExecutor != null) {
            preloadExecutor.shutdown();
            try {
                // Waits up to 5 seconds for running and queued tasks, then shutdownNow interrupts
                // workers so their read loops and channels stop.
                if (!preloadExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    preloadExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                preloadExecutor.shutdownNow();
            }
        }
        // Resetting to IDLE lets a later initialize schedule a new cycle that passes the check in
        // beginPreloadCycle.
        state.set(PreloadState.IDLE);
    }

    @Override
    public String getName() {
        return "Region File Preloader";
    }

    @Override
    public String getStats() {
        // Counters are read one at a time without a lock, so during a cycle the values may come
        // from slightly different moments.
        return String.format("State: %s | Scanned: %d | Session Preloaded: %d | Session Failed: %d | Last Duration: %.2fs",
                state.get(), filesScanned.get(), filesPreloadedThisSession.get(), filesFailedThisSession.get(), lastPreloadDurationMillis.get() / 1000.0);
    }
}
