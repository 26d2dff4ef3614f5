/*
 * Deletes the saved player files of players who have not joined for a configured number of days,
 * on a repeating asynchronous Bukkit timer. initialize reads and clamps the config, checks the
 * backup folder, then schedules purgeInactivePlayersSafe, which runs purgeInactivePlayers either
 * on a CompletableFuture or inline. Each run lists the .dat files in the first world's playerdata
 * folder and asks shouldPurgePlayer whether each owner is inactive. For those owners it calls
 * purgePlayerData, which backs up, deletes the file with retries and then removes matching stats
 * and advancements files. Counters shared across threads are atomics, isPurging keeps runs from
 * overlapping, and shutdown sets isShuttingDown so a running loop stops at its next file.
 */
package brisania.simplememory.features;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Automatically purges inactive player data from the server to free up disk space.
 * This feature safely deletes player data files based on configurable inactivity thresholds.
 * 
 * <p>Features include:
 * <ul>
 *   <li>Automatic detection of inactive players</li>
 *   <li>Configurable retention periods</li>
 *   <li>Optional data backups before deletion</li>
 *   <li>Asynchronous processing for performance</li>
 *   <li>Comprehensive logging and statistics</li>
 * </ul>
 * 
 * <p><strong>WARNING:</strong> This feature permanently deletes player data. 
 * Ensure you have appropriate backups before using.
 */
public class PlayerDataPurger implements MemoryFeature {
    
    // Default configuration values
    private static final int DEFAULT_INACTIVE_DAYS = 180;
    /**
     * Limits used by loadConfiguration: configured values outside them are clamped rather than
     * rejected, so inactive-days 10 becomes 30 and 5000 becomes 3650.
     */
    private static final int MIN_INACTIVE_DAYS = 30;
    private static final int MAX_INACTIVE_DAYS = 3650;
    /**
     * Run interval limits in days; with at least 1 day the timer period is at least 1,728,000
     * ticks.
     */
    private static final int DEFAULT_RUN_INTERVAL = 30;
    private static final int MIN_RUN_INTERVAL = 1;
    private static final int MAX_RUN_INTERVAL = 365;
    
    // Performance constants
    private static final int DEFAULT_MAX_FILES_PER_BATCH = 50;
    /**
     * Batch limits: after this many files performPurge sleeps batchDelayMs, so with 50 files and
     * 100 ms a scan of 1000 files pauses 20 times, adding about 2 seconds.
     */
    private static final int MIN_MAX_FILES_PER_BATCH = 10;
    private static final int MAX_MAX_FILES_PER_BATCH = 1000;
    private static final long DEFAULT_BATCH_DELAY = 100L;
    private static final long MIN_BATCH_DELAY = 50L;
    private static final long MAX_BATCH_DELAY = 1000L;
    /**
     * A failed delete is tried up to three times with a 50 ms sleep after each failure, so a stuck
     * file costs about 150 ms before it is reported as failed.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 50L;
    /**
     * Milliseconds a purge cycle may take before purgeInactivePlayers logs a warning, itself
     * throttled to one per five minutes.
     */
    private static final int PERFORMANCE_WARNING_THRESHOLD = 5000;
    
    // Date formatters
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Backups go into one folder per year-month of the player's last play time, not of the purge
     * time.
     */
    private static final DateTimeFormatter BACKUP_DIR_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM");
    /**
     * 86,400,000 ms as a long, so products such as 180 days stay in range: 180 × 86,400,000 =
     * 15,552,000,000, beyond the int range.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
    
    // File extensions
    private static final String PLAYER_DATA_EXT = ".dat";
    /**
     * Stats and advancements files share the .json extension and use the player's UUID as base
     * name, so each is found by name in its own folder.
     */
    private static final String STATS_EXT = ".json";
    private static final String ADVANCEMENTS_EXT = ".json";
    
    private final SimpleMemory plugin;
    /**
     * Set by initialize, cancelled and cleared by shutdown; null while no timer is scheduled.
     */
    private volatile BukkitTask purgeTask;
    
    // Statistics
    private final AtomicInteger purgedPlayers = new AtomicInteger(0);
    /**
     * failedPurges and skippedPlayers are added to at the end of each full or interrupted scan,
     * while purgedPlayers and totalFilesProcessed only grow in cycles that purged at least one
     * player.
     */
    private final AtomicInteger failedPurges = new AtomicInteger(0);
    private final AtomicInteger skippedPlayers = new AtomicInteger(0);
    private final AtomicLong lastPurgeTime = new AtomicLong(0);
    private final AtomicInteger totalFilesProcessed = new AtomicInteger(0);
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    /**
     * Counts only cycles that purged something, and totalProcessingTime only sums those cycles, so
     * getStats averages over them alone.
     */
    private final AtomicInteger purgeCycles = new AtomicInteger(0);
    private final AtomicLong lastPerformanceWarning = new AtomicLong(0);
    
    // State management
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    /**
     * Held true for the length of one purge so a timer tick, a direct call, or an async run cannot
     * overlap another.
     */
    private final AtomicBoolean isPurging = new AtomicBoolean(false);
    private final Map<String, Integer> worldStats = new ConcurrentHashMap<>();
    /**
     * Number of backups written per year-month folder name, merged in backupPlayerData.
     */
    private final Map<String, Integer> backupStats = new ConcurrentHashMap<>();
    
    // Configuration with thread safety
    private final AtomicReference<Integer> inactiveDays = new AtomicReference<>(DEFAULT_INACTIVE_DAYS);
    /**
     * Settings sit in AtomicReferences so reloadConfig can replace them while a purge reads them
     * on another thread; each read sees either the old or the new value of that one field.
     */
    private final AtomicReference<Boolean> createBackups = new AtomicReference<>(true);
    /**
     * A relative path resolves against the server's working directory.
     */
    private final AtomicReference<String> backupPath = new AtomicReference<>("plugins/SimpleMemory/player-backups");
    private final AtomicReference<Integer> runIntervalDays = new AtomicReference<>(DEFAULT_RUN_INTERVAL);
    private final AtomicReference<Boolean> purgeStats = new AtomicReference<>(true);
    private final AtomicReference<Boolean> purgeAdvancements = new AtomicReference<>(true);
    private final AtomicReference<Integer> maxFilesPerBatch = new AtomicReference<>(DEFAULT_MAX_FILES_PER_BATCH);
    private final AtomicReference<Long> batchDelayMs = new AtomicReference<>(DEFAULT_BATCH_DELAY);
    private final AtomicReference<Boolean> skipOnlinePlayers = new AtomicReference<>(true);
    private final AtomicReference<Boolean> skipNeverPlayed = new AtomicReference<>(true);
    private final AtomicReference<Boolean> asyncProcessing = new AtomicReference<>(true);
    
    /**
     * Internal class to track purge batch results
     */
    private static class PurgeResult {
        /**
         * purgedCount is players whose files were removed; processedCount is every .dat file
         * examined in the scan, including skipped and failed ones.
         */
        final int purgedCount;
        final int processedCount;
        
        PurgeResult(int purgedCount, int processedCount) {
            this.purgedCount = purgedCount;
            this.processedCount = processedCount;
        }
    }
    
    /**
     * Creates a new PlayerDataPurger instance.
     * 
     * @param plugin the SimpleMemory plugin instance (must not be null)
     */
    public PlayerDataPurger(SimpleMemory plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public void initialize() {
        try {
            // Cleared first so a feature shut down earlier can run again after re-initialization.
            isShuttingDown.set(false);
            loadConfiguration();
            
            // If the backup folder cannot be created or written, backups are turned off for this
            // run rather than blocking startup, and purges then delete without copying.
            if (createBackups.get()) {
                if (!setupBackupDirectory()) {
                    createBackups.set(false);
                }
            }
            
            // Schedule periodic purge task with proper interval
            long intervalTicks = 20L * 60 * 60 * 24 * runIntervalDays.get(); // Convert days to ticks
            // Because the interval is at least 1,728,000 ticks after clamping, this always yields
            // 6000 ticks, about five minutes after startup at 20 ticks per second.
            long initialDelay = Math.min(6000L, intervalTicks); // Start within 5 minutes or interval, whichever is smaller
            
            // The timer runs off the main thread, so file work never blocks server ticks; with
            // async-processing on, purgeInactivePlayersSafe hands off once more.
            purgeTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, 
                this::purgeInactivePlayersSafe, initialDelay, intervalTicks);
            
            plugin.getLogger().info(String.format(
                "Player Data Purger initialized - Threshold: %d days, Interval: %d days, Backups: %s",
                inactiveDays.get(), runIntervalDays.get(), createBackups.get()));
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize PlayerDataPurger: " + e.getMessage());
            throw e; // Re-throw to signal initialization failure
        }
    }
    
    /**
     * Loads and validates configuration values
     */
    private void loadConfiguration() {
        try {
            // Each numeric setting is read with its default and clamped into range; booleans and
            // the backup path are taken as read.
            inactiveDays.set(clamp(plugin.getConfig().getInt("player-data-purger.inactive-days", DEFAULT_INACTIVE_DAYS),
                MIN_INACTIVE_DAYS, MAX_INACTIVE_DAYS));
            runIntervalDays.set(clamp(plugin.getConfig().getInt("player-data-purger.run-interval-days", DEFAULT_RUN_INTERVAL),
                MIN_RUN_INTERVAL, MAX_RUN_INTERVAL));
            maxFilesPerBatch.set(clamp(plugin.getConfig().getInt("player-data-purger.max-files-per-batch", DEFAULT_MAX_FILES_PER_BATCH),
                MIN_MAX_FILES_PER_BATCH, MAX_MAX_FILES_PER_BATCH));
            batchDelayMs.set(clamp(plugin.getConfig().getLong("player-data-purger.batch-delay-ms", DEFAULT_BATCH_DELAY),
                MIN_BATCH_DELAY, MAX_BATCH_DELAY));
            
            createBackups.set(plugin.getConfig().getBoolean("player-data-purger.create-backups", true));
            purgeStats.set(plugin.getConfig().getBoolean("player-data-purger.purge-stats", true));
            purgeAdvancements.set(plugin.getConfig().getBoolean("player-data-purger.purge-advancements", true));
            skipOnlinePlayers.set(plugin.getConfig().getBoolean("player-data-purger.skip-online-players", true));
            skipNeverPlayed.set(plugin.getConfig().getBoolean("player-data-purger.skip-never-played", true));
            asyncProcessing.set(plugin.getConfig().getBoolean("player-data-purger.async-processing", true));
            // Only the path string is updated here; the folder itself is created and tested by
            // setupBackupDirectory, which initialize calls.
            backupPath.set(plugin.getConfig().getString("player-data-purger.backup-path", "plugins/SimpleMemory/player-backups"));
        } catch (Exception e) {
            plugin.getLogger().severe("Error loading PlayerDataPurger configuration: " + e.getMessage());
            throw e; // Re-throw configuration errors
        }
    }
    
    /**
     * Utility method to clamp values
     */
    private static int clamp(int value, int min, int max) {
        // Bounds the value below by min, then above by max; for example clamp(5, 10, 1000) gives
        // 10 and clamp(2000, 10, 1000) gives 1000.
        return Math.min(Math.max(value, min), max);
    }
    
    /**
     * Utility method to clamp long values
     */
    private static long clamp(long value, long min, long max) {
        // Same as the int version, used for batch-delay-ms.
        return Math.min(Math.max(value, min), max);
    }
    
    /**
     * Creates and verifies the backup directory
     * 
     * @return true if backup directory is ready, false otherwise
     */
    private boolean setupBackupDirectory() {
        try {
            Path backupDir = Paths.get(backupPath.get());
            // createDirectories does not fail if the folder already exists, so repeated starts
            // still reach the write test.
            Files.createDirectories(backupDir);
            
            // Test write permissions
            Path testFile = backupDir.resolve(".test");
            // Writing and deleting a small file proves the folder is writable, which an existence
            // check alone would not show.
            Files.write(testFile, "test".getBytes());
            Files.deleteIfExists(testFile);
            
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe(String.format(
                "Could not create or access backup directory '%s': %s", backupPath.get(), e.getMessage()));
            // Any IO failure here makes initialize turn backups off.
            return false;
        }
    }
    
    @Override
    public void shutdown() {
        try {
            // Set before cancelling so a purge already in its file loop stops at the next file
            // instead of running on.
            isShuttingDown.set(true);
            
            if (purgeTask != null && !purgeTask.isCancelled()) {
                purgeTask.cancel();
                purgeTask = null; // Clear reference to help GC
            }
            
            // Clear statistics to free memory
            worldStats.clear();
            backupStats.clear();
            
            // Reset atomic values for clean restart
            purgedPlayers.set(0);
            failedPurges.set(0);
            skippedPlayers.set(0);
            lastPurgeTime.set(0);
            totalFilesProcessed.set(0);
            totalProcessingTime.set(0);
            purgeCycles.set(0);
            lastPerformanceWarning.set(0);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error during PlayerDataPurger shutdown: " + e.getMessage());
        }
    }
    
    @Override
    public String getName() {
        return "Player Data Purger";
    }
    
    @Override
    public String getStats() {
        // Average over purgeCycles; zero when no cycle has purged anything, which also avoids
        // dividing by zero.
        long avgProcessingTime = purgeCycles.get() > 0 ? 
            totalProcessingTime.get() / purgeCycles.get() : 0;
        
        return String.format("Purged: %d players, Failed: %d, Skipped: %d, Files processed: %d, Avg processing time: %dms, Last purge: %s",
                purgedPlayers.get(), failedPurges.get(), skippedPlayers.get(), 
                totalFilesProcessed.get(), avgProcessingTime,
                lastPurgeTime.get() > 0 ? 
                (System.currentTimeMillis() - lastPurgeTime.get()) / (MILLIS_PER_DAY) + " days ago" : "Never");
    }
    
    /**
     * Safely executes player data purge with error handling and async support
     */
    private void purgeInactivePlayersSafe() {
        try {
            // With async processing, runAsync moves the purge onto the common ForkJoinPool and
            // this timer tick returns at once; failures there are logged by exceptionally rather
            // than reaching the catch below.
            if (asyncProcessing.get()) {
                CompletableFuture.runAsync(this::purgeInactivePlayers)
                    .exceptionally(throwable -> {
                        plugin.getLogger().severe("Error during player data purge: " + throwable.getMessage());
                        throwable.printStackTrace();
                        return null;
                    });
            } else {
                // Otherwise the purge runs on the scheduler's async thread itself.
                purgeInactivePlayers();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error during player data purge: " + e.getMessage());
            Messages.debug("PlayerDataPurger error: " + e.toString());
        }
    }
    
    /**
     * Performs the actual player data purging operation.
     * This method is called asynchronously by the scheduled task.
     */
    public void purgeInactivePlayers() {
        // Early exit conditions
        if (isShuttingDown.get()) {
            // Each early exit only logs at debug level and returns without touching any file.
            Messages.debug("Skipping player data purge - feature is shutting down");
            return;
        }
        
        if (isPurging.get()) {
            Messages.debug("Skipping player data purge - another purge is in progress");
            return;
        }
        
        if (!plugin.isEnabled()) {
            Messages.debug("Skipping player data purge - plugin is disabled");
            return;
        }
        
        // Claimed atomically, so a call that passed the check above at the same moment stops here
        if (!isPurging.compareAndSet(false, true)) {
            return;
        }
        // startTime is also what lastPurgeTime records, so getStats measures from the start of the
        // cycle.
        long startTime = System.currentTimeMillis();
        Messages.debug(String.format("Starting player data purge (threshold: %d days)", inactiveDays.get()));
        
        try {
            // performPurge has already added its failed and skipped counts by the time it returns.
            PurgeResult result = performPurge();
            
            // Update tracking variables
            lastPurgeTime.set(startTime);
            
            // Cycles that purge nobody add no processed files, time or cycle count, though
            // lastPurgeTime above is still set.
            if (result.purgedCount > 0) {
                purgedPlayers.addAndGet(result.purgedCount);
                totalFilesProcessed.addAndGet(result.processedCount);
                
                long duration = System.currentTimeMillis() - startTime;
                totalProcessingTime.addAndGet(duration);  // Track total processing time
                purgeCycles.incrementAndGet();            // Increment purge cycle counter
                
                plugin.getLogger().info(String.format("Player data purge completed: %d players purged, %d files processed in %dms", 
                        result.purgedCount, result.processedCount, duration));
                
                if (result.purgedCount >= 10) { // Only broadcast if significant number purged
                    Messages.broadcastToAdmins(String.format(
                            "&aPlayer data purge completed: &f%d &ainactive players cleaned up",
                            result.purgedCount));
                }
                
                // Performance warning for large operations
                if (duration > PERFORMANCE_WARNING_THRESHOLD) {
                    long now = System.currentTimeMillis();
                    // Only warn once per 5 minutes to avoid spam
                    if (now - lastPerformanceWarning.get() > TimeUnit.MINUTES.toMillis(5)) {
                        plugin.getLogger().warning(String.format("Player data purge took %dms, consider increasing the check interval", duration));
                        lastPerformanceWarning.set(now);
                    }
                }
            } else {
                Messages.debug("Player data purge completed - no inactive players found");
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to complete player data purge: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Released in finally so an exception in performPurge cannot leave every later cycle
            // skipping as if a purge were still running.
            isPurging.set(false);
        }
    }
    
    /**
     * Internal method to perform the actual purge operation
     */
    private PurgeResult performPurge() {
        // The world folder is resolved first because playerdata, stats and advancements all live
        // under it.
        File worldFolder = getMainWorldFolder();
        if (worldFolder == null) {
            plugin.getLogger().warning("Could not determine main world folder, skipping purge");
            return new PurgeResult(0, 0);
        }
        
        File playerDataFolder = new File(worldFolder, "playerdata");
        // A missing folder yields an empty result, so the cycle reports that nothing was purged.
        if (!playerDataFolder.exists() || !playerDataFolder.isDirectory()) {
            plugin.getLogger().warning("Player data folder not found: " + playerDataFolder.getPath());
            return new PurgeResult(0, 0);
        }
        
        // Players whose last play is before this instant count as inactive; with 180 days it is
        // now minus 15,552,000,000 ms.
        long thresholdTime = System.currentTimeMillis() - ((long) inactiveDays.get() * MILLIS_PER_DAY);
        // Only names ending in .dat are considered; listFiles returns null if the folder cannot be
        // read, which is handled next.
        File[] playerFiles = playerDataFolder.listFiles((dir, name) -> name.endsWith(PLAYER_DATA_EXT));
        
        if (playerFiles == null || playerFiles.length == 0) {
            Messages.debug("No player data files found");
            return new PurgeResult(0, 0);
        }
        
        Messages.debug("Found " + playerFiles.length + " player data files to check");
        
        int purgedCount = 0;
        int failedCount = 0;
        int skippedCount = 0;
        int processedCount = 0;
        
        // Process files in batches to avoid lag
        int batchCount = 0;
        for (File playerFile : playerFiles) {
            // Checked before each file so shutdown takes effect within one file's work; the counts
            // so far are still recorded and returned.
            if (isShuttingDown.get()) {
                Messages.debug("Purge interrupted - feature shutting down");
                break;
            }
            
            try {
                // Counted before the decision so processedCount includes skipped and failed files.
                processedCount++;
                if (shouldPurgePlayer(playerFile, thresholdTime)) {
                    if (purgePlayerData(playerFile, worldFolder)) {
                        purgedCount++;
                    } else {
                        failedCount++;
                    }
                } else {
                    skippedCount++;
                }
                
                // Batch processing to avoid server lag
                batchCount++;
                // Read on every file so a reload can change the batch size in the middle of a
                // scan.
                if (batchCount >= maxFilesPerBatch.get()) {
                    Thread.sleep(batchDelayMs.get()); // Brief pause between batches
                    batchCount = 0;
                }
                
            } catch (Exception e) {
                // A failure on one file is counted and the loop moves on to the next.
                plugin.getLogger().warning(String.format(
                        "Error processing player file %s: %s", playerFile.getName(), e.getMessage()));
                failedCount++;
            }
        }
        
        // Update instance counters with batch results
        if (failedCount > 0) {
            failedPurges.addAndGet(failedCount);
        }
        if (skippedCount > 0) {
            skippedPlayers.addAndGet(skippedCount);
        }
        
        return new PurgeResult(purgedCount, processedCount);
    }
    
    /**
     * Gets the main world folder for data storage
     */
    private File getMainWorldFolder() {
        try {
            // The first loaded world is treated as the main one, since Bukkit keeps player files
            // under it.
            if (!Bukkit.getWorlds().isEmpty()) {
                return Bukkit.getWorlds().get(0).getWorldFolder();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting main world folder: " + e.getMessage());
        }
        // With no worlds loaded the working directory is used, so performPurge then looks for
        // ./playerdata.
        return new File("."); // Fallback to current directory
    }
    
    /**
     * Determines if a player's data file should be purged based on inactivity.
     */
    private boolean shouldPurgePlayer(File playerFile, long thresholdTime) {
        String fileName = playerFile.getName();
        // Strips .dat to get the base name; for a file named <uuid>.dat this leaves the UUID text.
        String uuidStr = fileName.substring(0, fileName.length() - PLAYER_DATA_EXT.length());
        
        try {
            UUID uuid = UUID.fromString(uuidStr);
            // getOfflinePlayer by UUID returns an object even for players the server does not
            // know, and their getLastPlayed is 0.
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            
            // Skip players who are currently online and skip check is enabled
            if (skipOnlinePlayers.get() && player.isOnline()) {
                return false;
            }
            
            // Skip players who never played and skip check is enabled
            long lastPlayed = player.getLastPlayed();
            // lastPlayed is 0 when the server has no record of play; if skipNeverPlayed is off, 0
            // is below any threshold and the file is purged.
            if (skipNeverPlayed.get() && lastPlayed == 0) {
                return false;
            }
            
            // Check if player has been inactive for too long
            return lastPlayed < thresholdTime;
            
        } catch (IllegalArgumentException e) {
            // Invalid UUID format, keep the file
            plugin.getLogger().warning("Found player data file with invalid UUID: " + fileName);
            // Files whose names do not parse as UUIDs are always kept.
            return false; 
        }
    }
    
    /**
     * Purges all data files for a specific player.
     * 
     * @param playerFile The main player data file
     * @param worldFolder The world folder containing the player data
     * @return true if purge was successful, false otherwise
     */
    private boolean purgePlayerData(File playerFile, File worldFolder) {
        String fileName = playerFile.getName();
        // The UUID text is parsed again here because shouldPurgePlayer does not pass it along.
        String uuidStr = fileName.substring(0, fileName.length() - PLAYER_DATA_EXT.length());
        
        try {
            UUID uuid = UUID.fromString(uuidStr);
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            
            // Create backup if enabled
            if (createBackups.get()) {
                // The backup must succeed before anything is deleted; a failed copy leaves the
                // player's files in place and counts as a failed purge.
                if (!backupPlayerData(playerFile, uuid, player.getLastPlayed())) {
                    plugin.getLogger().warning(String.format(
                            "Failed to backup player data for %s, skipping deletion", 
                            player.getName() != null ? player.getName() : uuid.toString()));
                    return false;
                }
            }
            
            // Delete the main player data file with retry
            if (!deleteFileWithRetry(playerFile)) {
                // If the main file survives all retries nothing else is removed, so stats and
                // advancements stay with it.
                plugin.getLogger().warning("Failed to delete player data file: " + fileName);
                return false;
            }
            
            // Delete associated files
            deleteRelatedFiles(worldFolder, uuidStr);
            
            // Get player name for logging (may be null)
            String playerName = player.getName() != null ? player.getName() : uuid.toString();
            plugin.getLogger().info(String.format("Purged inactive player: %s (Last played: %s)", 
                    playerName, getLastPlayedDate(player)));
            
            // Reported as success once the main .dat file is deleted, whatever happened to the
            // stats and advancements files, whose delete results are not checked.
            return true;
            
        } catch (Exception e) {
            // Any unexpected exception, including one from the backup call or logging, becomes a
            // failed purge for this file.
            plugin.getLogger().warning(String.format("Error purging player data %s: %s", fileName, e.getMessage()));
            return false;
        }
    }
    
    /**
     * Deletes stats and advancements files for a player
     */
    private void deleteRelatedFiles(File worldFolder, String uuidStr) {
        // Delete stats file
        if (purgeStats.get()) {
            // A missing folder is skipped, and a missing file inside it is too, since
            // deleteFileWithRetry treats an absent file as deleted.
            File statsFolder = new File(worldFolder, "stats");
            if (statsFolder.exists()) {
                File statsFile = new File(statsFolder, uuidStr + STATS_EXT);
                deleteFileWithRetry(statsFile);
            }
        }
        
        // Delete advancements file
        if (purgeAdvancements.get()) {
            // Same lookup for advancements, controlled by its own setting.
            File advancementsFolder = new File(worldFolder, "advancements");
            if (advancementsFolder.exists()) {
                File advancementsFile = new File(advancementsFolder, uuidStr + ADVANCEMENTS_EXT);
                deleteFileWithRetry(advancementsFile);
            }
        }
    }
    
    /**
     * Deletes a file with retry logic
     */
    private boolean deleteFileWithRetry(File file) {
        if (!file.exists()) {
            // Callers therefore count already-removed files as success.
            return true; // File doesn't exist, consider it deleted
        }
        
        for (int attempt = 0; attempt < MAX_RETRY_ATTEMPTS; attempt++) {
            // File.delete reports failure by returning false rather than throwing, so the loop
            // retries on that result.
            if (file.delete()) {
                return true;
            }
            
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and retrying stops, so the method returns false.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        return false;
    }
    
    /**
     * Creates a backup of player data, organized by year-month of last play
     */
    private boolean backupPlayerData(File playerFile, UUID uuid, long lastPlayed) {
        try {
            // lastPlayed is converted in the server's default time zone, so the folder and file
            // names follow local time.
            LocalDateTime date = Instant.ofEpochMilli(lastPlayed)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            
            // Organize backups by year-month
            String dateDir = date.format(BACKUP_DIR_FORMATTER);
            
            Path backupDir = Paths.get(backupPath.get(), dateDir);
            Files.createDirectories(backupDir);
            
            // A name like <uuid>.dat becomes <uuid>_yyyyMMdd_HHmmss.dat using the last-played
            // time, inside a yyyy-MM folder.
            String backupFileName = playerFile.getName().replace(PLAYER_DATA_EXT, 
                    "_" + date.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + PLAYER_DATA_EXT);
            
            Path destination = backupDir.resolve(backupFileName);
            // REPLACE_EXISTING lets a repeated backup of the same player with the same last-played
            // time overwrite the earlier copy instead of failing.
            Files.copy(playerFile.toPath(), destination, StandardCopyOption.REPLACE_EXISTING);
            
            // Update backup stats
            backupStats.merge(dateDir, 1, Integer::sum);
            
            Messages.debug(String.format("Backed up player data: %s to %s", uuid, destination));
            return true;
            
        } catch (IOException e) {
            // Only IO failures are caught here and reported as false, which makes purgePlayerData
            // skip deletion.
            plugin.getLogger().warning(String.format("Failed to backup player data for %s: %s", uuid, e.getMessage()));
            return false;
        }
    }
    
    /**
     * Gets the formatted date of a player's last played time with error handling
     */
    private String getLastPlayedDate(OfflinePlayer player) {
        // Returns Unknown if the conversion or formatting throws.
        try {
            return LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(player.getLastPlayed()),
                    ZoneId.systemDefault()
            ).format(DATE_FORMATTER);
        } catch (Exception e) {
            return "Unknown";
        }
    }
    
    /**
     * Reloads configuration values from the config file.
     */
    public void reloadConfig() {
        try {
            // Only the setting fields change: the timer keeps the period it was scheduled with,
            // because runIntervalDays is read only in initialize, and the backup folder is not
            // tested again.
            loadConfiguration();
            plugin.getLogger().info("PlayerDataPurger configuration reloaded");
        } catch (Exception e) {
            // Errors are logged, not rethrown, so settings set before the failing read keep their
            // new values and the rest keep their old ones.
            plugin.getLogger().warning("Failed to reload PlayerDataPurger config: " + e.getMessage());
        }
    }
}
