/*
 * Watches for steady heap growth on a Bukkit server by sampling used heap into a bounded history
 * at a configured interval and fitting a least-squares slope in MB per minute. initialize reads
 * the config, rebuilds the worker pool if an earlier shutdown ended it, prepares the dump
 * directory, seeds collector counts and starts asynchronous timers; shutdown cancels them and
 * stops the pool. When enabled, a GC sync timer records how far heap moved from the newest
 * snapshot whenever a collector ran, and each check folds that change into the slope. After enough
 * consecutive over-threshold checks, a heap dump and a post-GC log run on the worker pool and an
 * admin broadcast runs on the main thread, while a cleanup timer prunes dump files by age and
 * count.
 */
package brisania.simplememory.features;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

public class MemoryLeakDetector implements MemoryFeature {

    /**
     * Dividing a byte count by this gives the MB figures used in snapshots, thresholds and
     * messages.
     */
    private static final double MB_IN_BYTES = 1024.0 * 1024.0;
    private static final double MS_IN_MINUTE = 60000.0;
    /**
     * How long getCachedGrowthRate reuses a fitted slope before it fits again.
     */
    private static final long CACHE_DURATION_MS = 1000L;

    private final SimpleMemory plugin;
    /**
     * Fetched once; initGcCounts and updateGcStats walk the same list, so their per-name counts
     * line up.
     */
    private final List<GarbageCollectorMXBean> gcBeans;
    private ExecutorService executorService;
    /**
     * Oldest sample at the head, newest at the tail, trimmed to maxHistorySize; a concurrent deque
     * because the check timer writes it while the sync timer and getStats read it from other
     * threads.
     */
    private final Deque<MemorySnapshot> memoryHistory = new ConcurrentLinkedDeque<>();
    /**
     * Last collection count seen per collector name, so updateGcStats can tell that a new
     * collection happened.
     */
    private final ConcurrentHashMap<String, Long> lastGcCounts = new ConcurrentHashMap<>();

    private int checkIntervalMinutes;
    private int maxHistorySize;
    private double growthThreshold;
    private boolean collectHeapDumps;
    private Path heapDumpPath;
    private boolean alertAdmins;
    private boolean logPostGcState;
    private long alertCooldownMs;
    private boolean considerGcCycles;
    private boolean forceGcBeforeMeasurement;
    private int consecutiveThresholdExceeds;
    private int maxHeapDumps;
    private long heapDumpMaxAgeDays;

    private final AtomicInteger potentialLeaksDetected = new AtomicInteger(0);
    private final AtomicInteger heapDumpsCollected = new AtomicInteger(0);
    private final AtomicLong lastAlertTime = new AtomicLong(0);
    /**
     * Length of the current run of over-threshold checks; reset by any check at or under the
     * threshold and after each reaction.
     */
    private final AtomicInteger thresholdExceedsCount = new AtomicInteger(0);
    /**
     * Heap MB right after a detected collection minus the newest snapshot; negative when the
     * collection freed memory.
     */
    private final AtomicReference<Double> lastGcMemoryChange = new AtomicReference<>(0.0);
    private final AtomicLong lastGcTime = new AtomicLong(0);
    private final AtomicReference<Double> cachedGrowthRate = new AtomicReference<>(0.0);
    /**
     * Zero until the first fit, so the first getCachedGrowthRate call always computes.
     */
    private volatile long lastGrowthRateUpdate = 0;

    private BukkitTask checkTask;
    private BukkitTask gcSyncTask;
    private BukkitTask cleanupTask;

    public MemoryLeakDetector(SimpleMemory plugin) {
        this.plugin = plugin;
        this.gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        // Built here so the pool exists before initialize; initialize replaces it only if shutdown
        // ended it.
        this.executorService = createThreadPool();
    }

    private ExecutorService createThreadPool() {
        // Half the processors clamped to 1..4: 6 cores give 3 threads, 1 core gives 0 and so 1, 16
        // cores give 4.
        int threadCount = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        ThreadFactory threadFactory = r -> {
            Thread thread = new Thread(r, "SimpleMemory-LeakDetector-Worker");
            // Daemon threads keep a slow dump from holding the JVM open on exit.
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newFixedThreadPool(threadCount, threadFactory);
    }

    @Override
    public void initialize() {
        try {
            loadConfig();
            // Shutdown ends the pool, so a re-initialization makes a new one.
            if (executorService.isShutdown()) this.executorService = createThreadPool();
            // A directory that can't be created or written turns dumps off for this run instead of
            // failing initialization.
            if (!prepareHeapDumpDir()) {
                this.collectHeapDumps = false;
            }
            // Seeding counts before the sync timer starts keeps collections from before startup
            // from being read as new ones.
            initGcCounts();
            scheduleTasks();
            plugin.getLogger().info(String.format("MemoryLeakDetector enabled: Check every %d min, history size %d, threshold %.1f MB/min.",
                    checkIntervalMinutes, maxHistorySize, growthThreshold));
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize MemoryLeakDetector: " + e.getMessage());
            throw new IllegalStateException("MemoryLeakDetector init failed", e);
        }
    }

    private void loadConfig() {
        this.logPostGcState = plugin.getConfig().getBoolean("memory-leak-detector.log-post-gc-state", true);
        this.heapDumpPath = Paths.get(plugin.getConfig().getString("memory-leak-detector.heap-dump-path", "plugins/SimpleMemory/heapdumps"));
        this.checkIntervalMinutes = plugin.getConfig().getInt("memory-leak-detector.check-interval", 30);
        this.maxHistorySize = plugin.getConfig().getInt("memory-leak-detector.history-size", 10);
        this.growthThreshold = plugin.getConfig().getDouble("memory-leak-detector.growth-threshold", 50.0);
        this.collectHeapDumps = plugin.getConfig().getBoolean("memory-leak-detector.collect-heap-dumps", true);
        this.alertAdmins = plugin.getConfig().getBoolean("memory-leak-detector.alert-admins", true);
        // Minutes to milliseconds; the default 15 becomes 900000.
        this.alertCooldownMs = TimeUnit.MINUTES.toMillis(plugin.getConfig().getInt("memory-leak-detector.alert-cooldown", 15));
        this.considerGcCycles = plugin.getConfig().getBoolean("memory-leak-detector.consider-gc-cycles", true);
        this.forceGcBeforeMeasurement = plugin.getConfig().getBoolean("memory-leak-detector.force-gc-before-measurement", false);
        this.consecutiveThresholdExceeds = plugin.getConfig().getInt("memory-leak-detector.consecutive-threshold-exceeds", 3);
        this.maxHeapDumps = plugin.getConfig().getInt("memory-leak-detector.max-heap-dumps", 10);
        this.heapDumpMaxAgeDays = plugin.getConfig().getLong("memory-leak-detector.heap-dump-max-age-days", 7);
    }

    private void scheduleTasks() {
        // Minutes to seconds, then 20 ticks per second: the default 5 minutes become 6000 ticks
        // and a 30-minute interval 36000 ticks.
        long initialDelayTicks = TimeUnit.MINUTES.toSeconds(plugin.getConfig().getInt("memory-leak-detector.initial-delay", 5)) * 20L;
        long checkIntervalTicks = TimeUnit.MINUTES.toSeconds(checkIntervalMinutes) * 20L;

        if (considerGcCycles) {
            // Seconds to ticks, so the default 10 polls the collectors every 200 ticks.
            long syncPeriodTicks = plugin.getConfig().getLong("memory-leak-detector.gc-sync-interval-seconds", 10) * 20L;
            this.gcSyncTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::updateGcStats, syncPeriodTicks, syncPeriodTicks);
        }

        this.checkTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::runLeakCheck, initialDelayTicks, checkIntervalTicks);
        // 36000 ticks is 30 minutes, both as the first delay and as the period.
        this.cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::runCleanup, 36000L, 36000L);
    }

    private boolean prepareHeapDumpDir() {
        // With dumps off there is nothing to prepare, so this counts as success.
        if (!collectHeapDumps) return true;
        try {
            // createDirectories succeeds on an existing directory, so the writability check is
            // what rejects a read-only one.
            Files.createDirectories(heapDumpPath);
            if (Files.isWritable(heapDumpPath)) {
                return true;
            } else {
                plugin.getLogger().warning("Heap dump directory is not writable: " + heapDumpPath);
                return false;
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not create heap dump directory '" + heapDumpPath + "': " + e.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // Null checks let shutdown run even if scheduling never happened.
        if (gcSyncTask != null) gcSyncTask.cancel();
        if (checkTask != null) checkTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();

        // Queued dump and log jobs get up to 5 seconds to finish before the pool is interrupted.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        // The atomic counters and cached rate are not cleared, so getStats totals carry across a
        // re-initialization.
        memoryHistory.clear();
        lastGcCounts.clear();
        plugin.getLogger().info("MemoryLeakDetector has been shut down.");
    }

    private void runLeakCheck() {
        try {
            // Optionally requests a collection and waits 100 ms so the sample leans toward live
            // data.
            if (forceGcBeforeMeasurement) {
                System.gc();
                Thread.sleep(100);
            }
            recordMemorySnapshot();
            // A slope needs at least three samples: with a 30-minute interval the first analysis
            // comes at the third check, an hour after the initial delay.
            if (memoryHistory.size() >= 3) {
                analyzeGrowth();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error during memory leak check: " + e.getMessage());
        }
    }

    private void recordMemorySnapshot() {
        MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
        double usedMB = mb.getHeapMemoryUsage().getUsed() / MB_IN_BYTES;
        // Append the newest sample, then drop from the head; a history of 10 at 30 minutes spans
        // about 4.5 hours.
        memoryHistory.offerLast(new MemorySnapshot(usedMB, System.currentTimeMillis()));
        while (memoryHistory.size() > maxHistorySize) {
            memoryHistory.pollFirst();
        }
    }

    private void analyzeGrowth() {
        double growthRate = calculateCurrentGrowthRate();
        // The raw slope is cached before the GC adjustment, so getStats and the admin alert show
        // the unadjusted figure.
        cachedGrowthRate.set(growthRate);
        lastGrowthRateUpdate = System.currentTimeMillis();

        if (considerGcCycles) {
            // With no collection recorded lastGcTime is 0, the gap is huge and no adjustment is
            // made.
            long sinceGcMs = System.currentTimeMillis() - lastGcTime.get();
            if (sinceGcMs < TimeUnit.MINUTES.toMillis(checkIntervalMinutes)) {
                // Spreads the post-GC change over the interval: a change of -60 MB with a
                // 30-minute interval gives -2, so the rate compared below rises by 2; a +30 MB
                // change lowers it by 1.
                double gcImpact = lastGcMemoryChange.get() / checkIntervalMinutes;
                growthRate -= gcImpact;
            }
        }

        if (growthRate > growthThreshold) {
            plugin.getLogger().warning(String.format(Locale.ROOT, "Abnormal memory growth detected: %.2f MB/min (Threshold: %.2f MB/min)", growthRate, growthThreshold));
            // With the default 3, three over-threshold checks in a row trigger one reaction and
            // reset the run, so ongoing growth reacts again every third check.
            if (thresholdExceedsCount.incrementAndGet() >= consecutiveThresholdExceeds) {
                handlePotentialLeak();
                thresholdExceedsCount.set(0);
            }
        } else {
            thresholdExceedsCount.set(0);
        }
    }

    // Least-squares slope of used heap (MB) over elapsed time (minutes)
    private double calculateCurrentGrowthRate() {
        // Copying first gives one stable set of samples while other threads append or trim.
        List<MemorySnapshot> history = new ArrayList<>(memoryHistory);
        int n = history.size();
        if (n < 2) return 0.0;

        double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0;
        // Minutes elapsed since the first sample serve as x, keeping the sums small.
        long t0 = history.get(0).timestamp;

        for (MemorySnapshot snapshot : history) {
            double x = (snapshot.timestamp - t0) / MS_IN_MINUTE;
            double y = snapshot.usedMemory;
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumX2 += x * x;
        }

        double denominator = (n * sumX2 - sumX * sumX);
        // Samples of 100, 130 and 160 MB at 0, 30 and 60 minutes give sums 90, 390, 13500 and
        // 4500, so (40500 - 35100) / (13500 - 8100) = 1.0 MB/min; the denominator is zero only
        // when all timestamps are equal.
        return denominator == 0 ? 0.0 : (n * sumXY - sumX * sumY) / denominator;
    }

    private void handlePotentialLeak() {
        // Counted on every reaction, even when the dump, alert and log are all skipped.
        potentialLeaksDetected.incrementAndGet();

        if (collectHeapDumps) {
            executorService.submit(this::collectHeapDump);
        }

        long now = System.currentTimeMillis();
        // lastAlertTime starts at 0, so the first reaction always alerts; after that, only once
        // per cooldown.
        if (alertAdmins && now - lastAlertTime.get() > alertCooldownMs) {
            lastAlertTime.set(now);
            // The broadcast is handed to the main server thread rather than run on this async
            // timer thread.
            Bukkit.getScheduler().runTask(plugin, this::alertAdmins);
        }

        if (logPostGcState) {
            executorService.submit(this::logPostGcMemoryState);
        }
    }

    private void collectHeapDump() {
        try {
            // Names resolve to the second, so two dumps within one second target the same file.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            Path dumpFile = heapDumpPath.resolve("leak_" + timestamp + ".hprof");

            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName diagBeanName = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
            // Calls dumpHeap(String, boolean) on the HotSpot diagnostic bean through the platform
            // MBean server; true writes only live objects.
            mbs.invoke(diagBeanName, "dumpHeap", new Object[]{dumpFile.toString(), true}, new String[]{"java.lang.String", "boolean"});

            plugin.getLogger().info("Heap dump collected successfully: " + dumpFile);
            heapDumpsCollected.incrementAndGet();
        } catch (Exception e) {
            // Any failure, including a missing bean or an existing file, is logged and leaves
            // heapDumpsCollected unchanged.
            plugin.getLogger().severe("Failed to collect heap dump. Ensure the JVM has JMX enabled. Error: " + e.getMessage());
        }
    }

    private void alertAdmins() {
        // Reuses the slope analyzeGrowth just stored if it is under a second old, else fits again.
        double slope = getCachedGrowthRate();
        MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
        long usedMB = (long) (mb.getHeapMemoryUsage().getUsed() / MB_IN_BYTES);
        // A heap with no defined maximum reports -1, which prints as 0 after the cast.
        long maxMB = (long) (mb.getHeapMemoryUsage().getMax() / MB_IN_BYTES);

        String message = String.format(Locale.ROOT,
                "&c[SimpleMemory] Potential memory leak detected!\n" +
                        "&7 > Growth: &c%.2f MB/min\n" +
                        "&7 > Heap: &c%dMB / %dMB",
                slope, usedMB, maxMB);

        Messages.broadcastToAdmins(message);
    }

    private void logPostGcMemoryState() {
        try {
            plugin.getLogger().info("Logging memory state due to potential leak...");
            Runtime rt = Runtime.getRuntime();
            // Used bytes as Runtime reports them, total minus free.
            long before = rt.totalMemory() - rt.freeMemory();
            System.gc();
            // Gives the requested collection 200 ms before the second reading.
            Thread.sleep(200);
            long after = rt.totalMemory() - rt.freeMemory();

            plugin.getLogger().info(String.format(Locale.ROOT,
                    "Post-GC Memory: %.1f MB -> %.1f MB. For deep analysis, use a profiler like VisualVM on a heap dump.",
                    before / MB_IN_BYTES, after / MB_IN_BYTES));
        } catch (Exception e) {
            plugin.getLogger().warning("Error in post-GC memory logger: " + e.getMessage());
        }
    }

    private void runCleanup() {
        if (collectHeapDumps) {
            executorService.submit(this::cleanupHeapDumps);
        }
    }

    private void cleanupHeapDumps() {
        // Lists only the top level of the directory; try-with-resources closes the directory
        // stream.
        try (Stream<Path> stream = Files.list(heapDumpPath)) {
            List<Path> dumps = stream
                    .filter(p -> p.toString().endsWith(".hprof"))
                    .sorted(Comparator.comparing(this::getLastModifiedTime))
                    .collect(Collectors.toList());

            // With the default 7 days, any dump last modified more than 604800000 ms ago is
            // deleted.
            long ageCutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(heapDumpMaxAgeDays);
            Iterator<Path> iterator = dumps.iterator();
            while (iterator.hasNext()) {
                Path dump = iterator.next();
                if (getLastModifiedTime(dump).toMillis() < ageCutoff) {
                    deleteFile(dump, "old");
                    // Dropping the path here lets the count pass see only the dumps that survived
                    // the age pass.
                    iterator.remove();
                }
            }

            // Deletes oldest survivors until the limit holds: 12 left with a limit of 10 removes
            // the two oldest.
            while (dumps.size() > maxHeapDumps) {
                Path oldest = dumps.remove(0);
                deleteFile(oldest, "excess");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Error during heap dump cleanup: " + e.getMessage());
        }
    }

    private FileTime getLastModifiedTime(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException e) {
            // The epoch fallback keeps the sort and age check from throwing, and places such a
            // file before any cutoff.
            return FileTime.fromMillis(0);
        }
    }

    private void deleteFile(Path path, String reason) {
        try {
            Files.delete(path);
            plugin.getLogger().info("Deleted " + reason + " heap dump: " + path.getFileName());
        } catch (IOException e) {
            // A failed delete is only logged, so cleanup goes on with the remaining files.
            plugin.getLogger().warning("Failed to delete " + reason + " heap dump " + path + ": " + e.getMessage());
        }
    }

    private void initGcCounts() {
        for (GarbageCollectorMXBean bean : gcBeans) {
            // Baseline counts that updateGcStats compares against.
            lastGcCounts.put(bean.getName(), bean.getCollectionCount());
        }
    }

    private void updateGcStats() {
        boolean gcOccurred = false;
        for (GarbageCollectorMXBean bean : gcBeans) {
            long currentCount = bean.getCollectionCount();
            // A collector missing from the baseline starts from 0.
            long previousCount = lastGcCounts.getOrDefault(bean.getName(), 0L);

            // Any increase since the last poll means at least one collection; only the counts that
            // grew are stored.
            if (currentCount > previousCount) {
                gcOccurred = true;
                lastGcCounts.put(bean.getName(), currentCount);
            }
        }

        if (gcOccurred) {
            MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
            double usedMB = mb.getHeapMemoryUsage().getUsed() / MB_IN_BYTES;
            // The newest snapshot can be up to a full check interval old, so the change mixes
            // allocation since then with what the collection freed.
            MemorySnapshot lastSnapshot = memoryHistory.peekLast();

            // With no snapshot yet there is no baseline, so nothing is recorded and lastGcTime
            // stays as it was.
            if (lastSnapshot != null) {
                lastGcMemoryChange.set(usedMB - lastSnapshot.usedMemory);
                lastGcTime.set(System.currentTimeMillis());
            }
        }
    }

    private double getCachedGrowthRate() {
        // Fits again only when the cached value is over a second old, so repeated getStats calls
        // within a second share one fit.
        if (System.currentTimeMillis() - lastGrowthRateUpdate > CACHE_DURATION_MS) {
            cachedGrowthRate.set(calculateCurrentGrowthRate());
            lastGrowthRateUpdate = System.currentTimeMillis();
        }
        return cachedGrowthRate.get();
    }

    @Override
    public String getName() {
        return "Memory Leak Detector";
    }

    @Override
    public String getStats() {
        // Can trigger a fresh fit through getCachedGrowthRate when the cache is stale.
        return String.format(Locale.ROOT, "Leaks Detected: %d, Dumps: %d, Growth: %.2f MB/min",
                potentialLeaksDetected.get(), heapDumpsCollected.get(), getCachedGrowthRate());
    }

    /**
     * One sample: used heap in MB and wall-clock milliseconds.
     */
    private record MemorySnapshot(double usedMemory, long timestamp) {}
}
