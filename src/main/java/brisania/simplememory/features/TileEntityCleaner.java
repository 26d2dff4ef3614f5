/*
 * Scans, on a repeating main-thread timer, every loaded chunk of every world for block states of
 * the monitored materials whose block no longer matches them, and tries to clear or rebuild each
 * one it finds. initialize loads the settings and schedules the timer; each run goes through
 * cleanOrphanedTileEntitiesSafe into cleanOrphanedTileEntities, which asks isOrphanedTileEntity
 * about each monitored tile and hands hits to attemptTileEntityFix. Counters gathered across runs
 * feed getStats, and shutdown cancels the timer and zeroes them. reloadConfig refreshes settings
 * and materials, but the timer keeps the period it was scheduled with.
 */
package brisania.simplememory.features;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

public class TileEntityCleaner implements MemoryFeature {

	private static final int MIN_CHECK_INTERVAL = 1; // 1 minute minimum
	private static final int MAX_CHECK_INTERVAL = 1440; // 24 hours maximum
	private static final int DEFAULT_CHECK_INTERVAL = 30; // 30 minutes default
	private static final int TICKS_PER_SECOND = 20;
	/**
	 * Scan duration in milliseconds above which a warning is logged, at most once per five
	 * minutes.
	 */
	private static final int PERFORMANCE_WARNING_THRESHOLD = 1000; // ms
	/**
	 * A run removing more than this many tiles is logged at info level even when removal logging
	 * is off.
	 */
	private static final int BULK_REMOVAL_THRESHOLD = 10;
	private static final int MAX_CHUNKS_PER_TICK = 5;
	/**
	 * Exceeding this only logs a warning; the chunk is still processed in full.
	 */
	private static final int MAX_TILE_ENTITIES_PER_CHUNK = 100; // Warning threshold per chunk

	private final SimpleMemory plugin;
	/**
	 * Holds the repeating timer; null before initialize and after shutdown.
	 */
	private volatile BukkitTask cleanupTask;

	// Statistics
	private final AtomicInteger removedTileEntities = new AtomicInteger(0);
	private final AtomicInteger scannedChunks = new AtomicInteger(0);
	private final AtomicLong lastCleanupTime = new AtomicLong(0);
	/**
	 * Emptied and refilled in place by loadConfiguration and emptied by shutdown; a tile is
	 * examined only if its snapshot type is in this set.
	 */
	private final Set<Material> tileEntityMaterials = Collections.synchronizedSet(EnumSet.noneOf(Material.class));
	/**
	 * Cumulative removals per world name, written only for worlds with at least one removal in a
	 * run; getStats does not read it.
	 */
	private final Map<String, Integer> worldStats = new ConcurrentHashMap<>();
	private final Map<Material, Integer> materialStats = new ConcurrentHashMap<>();

	// Configuration
	private final AtomicReference<Boolean> logRemovals = new AtomicReference<>(false);
	/**
	 * Minutes, clamped to 1..1440 by loadConfiguration and turned into ticks only in initialize.
	 */
	private final AtomicReference<Integer> intervalMinutes = new AtomicReference<>(DEFAULT_CHECK_INTERVAL);
	/**
	 * When true the scan is deferred one tick but still runs on the main thread.
	 */
	private final AtomicReference<Boolean> asyncCleanup = new AtomicReference<>(false);
	private final AtomicReference<Boolean> skipEmptyChunks = new AtomicReference<>(true);

	// Performance metrics
	private final AtomicLong totalScanTime = new AtomicLong(0);
	private final AtomicInteger cleanupCycles = new AtomicInteger(0);
	private final AtomicInteger failedFixes = new AtomicInteger(0);
	private final AtomicInteger skippedChunks = new AtomicInteger(0);
	private final AtomicLong lastPerformanceWarning = new AtomicLong(0);

	public TileEntityCleaner(SimpleMemory plugin) {
		this.plugin = plugin;
	}

	@Override
	public void initialize() {
		try {
			loadConfiguration();

			// The 60L keeps the product in long; the default 30 minutes gives 30 * 60 * 20 = 36000
			// ticks.
			final long checkInterval = intervalMinutes.get() * 60L * TICKS_PER_SECOND;
			if (checkInterval < TICKS_PER_SECOND * 60) {
				plugin.getLogger().warning(
						String.format("TileEntityCleaner interval too short, setting to %d minutes minimum",
								MIN_CHECK_INTERVAL));
				intervalMinutes.set(MIN_CHECK_INTERVAL);
				final long adjustedInterval = MIN_CHECK_INTERVAL * 60L * TICKS_PER_SECOND;
				cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin,
						this::cleanOrphanedTileEntitiesSafe, adjustedInterval, adjustedInterval);
			} else {
				// The first run comes one full interval after scheduling, not immediately.
				cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin,
						this::cleanOrphanedTileEntitiesSafe, checkInterval, checkInterval);
			}

			plugin.getLogger().info(
					String.format("Tile Entity Cleaner initialized with interval: %d minutes, monitoring %d tile types",
							intervalMinutes.get(), tileEntityMaterials.size()));

		} catch (final Exception e) {
			plugin.getLogger().severe("Failed to initialize TileEntityCleaner: " + e.getMessage());
			// Rethrown so the caller sees the failure; if loadConfiguration throws, no timer is
			// scheduled.
			throw e;
		}
	}

	private void loadConfiguration() {
		try {
			// Example: a configured 0 becomes 1, 2000 becomes 1440, and a missing key gives 30.
			intervalMinutes.set(clamp(plugin.getConfig().getInt("tile-entity-cleaner.check-interval", DEFAULT_CHECK_INTERVAL), MIN_CHECK_INTERVAL, MAX_CHECK_INTERVAL));
			logRemovals.set(plugin.getConfig().getBoolean("tile-entity-cleaner.log-removals", false));
			asyncCleanup.set(plugin.getConfig().getBoolean("tile-entity-cleaner.async-cleanup", false));
			skipEmptyChunks.set(plugin.getConfig().getBoolean("tile-entity-cleaner.skip-empty-chunks", true));

			// Load configured tile entity types
			final List<String> typesToCheck = plugin.getConfig().getStringList("tile-entity-cleaner.types-to-check");
			final Set<Material> validMaterials = EnumSet.noneOf(Material.class);

			// An absent or empty list selects the twelve default materials below.
			if (typesToCheck.isEmpty()) {
				// Default tile entities if none configured
				validMaterials.addAll(Arrays.asList(
						Material.CHEST, Material.TRAPPED_CHEST, Material.ENDER_CHEST,
						Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER,
						Material.HOPPER, Material.DROPPER, Material.DISPENSER,
						Material.BREWING_STAND, Material.BEACON, Material.SHULKER_BOX
				));
				plugin.getLogger().info("Using default tile entity types for cleaning");
			} else {
				for (final String typeString : typesToCheck) {
					if (typeString == null || typeString.trim().isEmpty()) {
						continue;
					}

					try {
						// Input is trimmed and upper-cased, so " chest" becomes CHEST; names that
						// match no enum constant throw and are only logged.
						final Material material = Material.valueOf(typeString.toUpperCase().trim());
						if (material.isBlock()) {
							validMaterials.add(material);
						} else {
							plugin.getLogger().warning("Material " + typeString + " is not a block, skipping");
						}
					} catch (final IllegalArgumentException e) {
						plugin.getLogger().warning("Unknown material type in config: " + typeString);
					}
				}
			}

			// Reached when every configured entry was blank, unknown or not a block, giving a
			// smaller four-material fallback than the default list.
			if (validMaterials.isEmpty()) {
				plugin.getLogger().warning("No valid tile entity types configured, using defaults");
				// Fallback to essential types
				validMaterials.addAll(Arrays.asList(
						Material.CHEST, Material.FURNACE, Material.HOPPER, Material.DISPENSER
				));
			}

			// The new set is built locally first, so an exception while parsing leaves the
			// previous materials in place.
			tileEntityMaterials.clear();
			tileEntityMaterials.addAll(validMaterials);
			Messages.debug("Loaded " + tileEntityMaterials.size() + " tile entity types for monitoring");

		} catch (final Exception e) {
			plugin.getLogger().severe("Error loading TileEntityCleaner configuration: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * With min <= max the result lies in [min, max]; values below min become min and values above
	 * max become max.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	@Override
	public void shutdown() {
		try {
			// Cancels at most once, so calling shutdown twice is harmless.
			if (cleanupTask != null && !cleanupTask.isCancelled()) {
				cleanupTask.cancel();
				cleanupTask = null;
			}

			// Clear all data structures
			tileEntityMaterials.clear();
			// Clearing the materials means a later initialize must reload them before anything is
			// monitored.
			worldStats.clear();
			materialStats.clear();

			// Reset counters
			removedTileEntities.set(0);
			scannedChunks.set(0);
			lastCleanupTime.set(0);
			totalScanTime.set(0);
			cleanupCycles.set(0);
			failedFixes.set(0);
			skippedChunks.set(0);
			lastPerformanceWarning.set(0);

		} catch (final Exception e) {
			plugin.getLogger().warning("Error during TileEntityCleaner shutdown: " + e.getMessage());
		}
	}

	@Override
	public String getName() {
		return "Orphaned Tile Entity Cleaner";
	}

	@Override
	public String getStats() {
		// Integer average: 2500 ms over 3 cycles gives 833 ms; zero cycles gives 0 instead of
		// dividing by zero.
		final long avgScanTime = cleanupCycles.get() > 0 ? totalScanTime.get() / cleanupCycles.get() : 0;
		return String.format(
				"Removed: %d orphaned tile entities, Scanned: %d chunks, Failed fixes: %d, Skipped chunks: %d, Avg scan time: %dms, Last cleanup: %s",
				removedTileEntities.get(),
				scannedChunks.get(),
				failedFixes.get(),
				skippedChunks.get(),
				avgScanTime,
				lastCleanupTime.get() > 0 ? (System.currentTimeMillis() - lastCleanupTime.get()) / 1000 + "s ago" : "Never"
		);
	}

	/**
	 * Timer entry point; in synchronous mode any exception from the scan is logged here instead of
	 * reaching the scheduler.
	 */
	private void cleanOrphanedTileEntitiesSafe() {
		try {
			// In async mode the scan runs on the next tick instead of this timer tick (on the main
			// thread, as it changes blocks), and exceptions thrown there are not caught by this try.
			if (asyncCleanup.get()) {
				Bukkit.getScheduler().runTask(plugin, this::cleanOrphanedTileEntities);
			} else {
				cleanOrphanedTileEntities();
			}
		} catch (final Exception e) {
			plugin.getLogger().warning("Error during tile entity cleanup: " + e.getMessage());
			Messages.debug("TileEntityCleaner error: " + e.toString());
		}
	}

	private void cleanOrphanedTileEntities() {
		// Timing is wall-clock and covers all worlds in one run.
		final long startTime = System.currentTimeMillis();
		int removedCount = 0;
		int chunksScanned = 0;
		int tileEntitiesChecked = 0;
		int chunksSkipped = 0;

		try {
			for (final World world : Bukkit.getWorlds()) {
				if (world == null) continue;

				final String worldName = world.getName();
				int worldRemoved = 0;

				// Only loaded chunks are scanned
				final Chunk[] loadedChunks = world.getLoadedChunks();

				// Only chunks loaded at the moment of the scan are visited; unloaded chunks keep
				// whatever they hold.
				for (final Chunk chunk : loadedChunks) {
					if (chunk == null || !chunk.isLoaded()) {
						continue;
					}

					// Skip chunks with no tile entities if configured
					if (skipEmptyChunks.get() && chunk.getTileEntities().length == 0) {
						// Skipped chunks are counted separately and never added to chunksScanned.
						chunksSkipped++;
						continue;
					}

					chunksScanned++;

					// A per-chunk try, so one failing chunk does not stop the rest of the world.
					try {
						final BlockState[] tileEntities = chunk.getTileEntities();

						if (tileEntities.length > MAX_TILE_ENTITIES_PER_CHUNK) {
							plugin.getLogger().warning(String.format(
									"Chunk at %d,%d in %s has %d tile entities (max: %d)",
									chunk.getX(), chunk.getZ(), worldName, tileEntities.length, MAX_TILE_ENTITIES_PER_CHUNK
							));
						}

						for (final BlockState blockState : tileEntities) {
							if (blockState == null) continue;
							// Counted before the material filter, so the reported tile count
							// includes unmonitored types.
							tileEntitiesChecked++;

							final Material tileMaterial = blockState.getType();

							// Skip materials that are not monitored
							if (!tileEntityMaterials.contains(tileMaterial)) {
								continue;
							}

							final Block block = blockState.getBlock();
							if (block == null) continue;

							// tileMaterial comes from the snapshot, currentBlockType from the live
							// world; isOrphanedTileEntity compares the two.
							final Material currentBlockType = block.getType();

							if (isOrphanedTileEntity(blockState, block, tileMaterial, currentBlockType)) {
								// A true result counts as a removal even in the branch where the
								// block is put back a tick later.
								if (attemptTileEntityFix(block, tileMaterial, currentBlockType)) {
									removedCount++;
									worldRemoved++;
									materialStats.merge(tileMaterial, 1, Integer::sum);

									if (logRemovals.get()) {
										plugin.getLogger().info(String.format(
												"Removed orphaned tile entity: %s at %s",
												tileMaterial.name(),
												formatLocation(block)
										));
									}
								} else {
									// Added at once, unlike the per-run counters, which are added
									// after the loops.
									failedFixes.incrementAndGet();
								}
							}
						}
					} catch (final Exception e) {
						plugin.getLogger().warning(String.format(
								"Error processing chunk at %d,%d in %s: %s",
								chunk.getX(), chunk.getZ(), worldName, e.getMessage()
						));
					}
				}

				if (worldRemoved > 0) {
					// merge adds this run's count to the world's earlier total.
					worldStats.merge(worldName, worldRemoved, Integer::sum);
				}
			}
		} catch (final Exception e) {
			// An exception outside the per-chunk try stops the remaining worlds, but the
			// statistics below are still updated with the partial counts.
			plugin.getLogger().severe("Critical error during tile entity cleanup: " + e.getMessage());
		}

		// Update statistics
		if (removedCount > 0) {
			removedTileEntities.addAndGet(removedCount);
		}
		scannedChunks.addAndGet(chunksScanned);
		skippedChunks.addAndGet(chunksSkipped);
		lastCleanupTime.set(System.currentTimeMillis());

		final long scanTime = System.currentTimeMillis() - startTime;
		totalScanTime.addAndGet(scanTime);
		cleanupCycles.incrementAndGet();

		// Small cleanups go to debug unless removals are logged
		if (removedCount > 0) {
			final String message = String.format(
					"Tile entity cleanup completed: removed %d orphaned entities, scanned %d chunks (%d skipped, %d tile entities) in %dms",
					removedCount, chunksScanned, chunksSkipped, tileEntitiesChecked, scanTime
			);

			// Example: 11 removals go to info; 10 go to debug unless removal logging is on.
			if (logRemovals.get() || removedCount > BULK_REMOVAL_THRESHOLD) {
				plugin.getLogger().info(message);
			} else {
				Messages.debug(message);
			}
		} else {
			Messages.debug(String.format(
					"Tile entity cleanup completed: no orphaned entities found, scanned %d chunks (%d skipped, %d tile entities) in %dms",
					chunksScanned, chunksSkipped, tileEntitiesChecked, scanTime
			));
		}

		// Performance warning with rate limiting
		if (scanTime > PERFORMANCE_WARNING_THRESHOLD) {
			final long now = System.currentTimeMillis();
			// lastPerformanceWarning starts at 0, so the first slow scan always warns; the next
			// one needs more than 300000 ms to have passed.
			if (now - lastPerformanceWarning.get() > TimeUnit.MINUTES.toMillis(5)) {
				plugin.getLogger().warning(String.format(
						"Tile entity cleanup took %dms, consider increasing the check interval",
						scanTime
				));
				lastPerformanceWarning.set(now);
			}
		}
	}

	/**
	 * Returns true for air or a type mismatch between snapshot and live block; for matching types
	 * only a TileState is checked further, comparing its block's location and type. Any exception
	 * counts as orphaned.
	 */
	private boolean isOrphanedTileEntity(BlockState blockState, Block block, Material tileMaterial, Material currentBlockType) {
		try {
			// Primary check: block type mismatch
			if (currentBlockType == Material.AIR) {
				return true; // Block is air but tile entity exists
			}

			if (currentBlockType != tileMaterial) {
				return true; // Block type doesn't match tile entity type
			}

			// Secondary check: verify tile state is valid
			if (blockState instanceof TileState) {
				try {
					TileState tileState = (TileState) blockState;
					Block stateBlock = tileState.getBlock();

					// If we can't get the block or it doesn't match, it's orphaned
					return stateBlock == null
							|| !stateBlock.getLocation().equals(block.getLocation())
							|| stateBlock.getType() != currentBlockType;
				} catch (Exception e) {
					// If tile state is corrupted, consider it orphaned
					Messages.debug("Failed to validate tile state: " + e.getMessage());
					return true;
				}
			}

			// A matching block whose state is not a TileState is kept as is.
			return false;
		} catch (Exception e) {
			plugin.getLogger().warning("Error checking orphaned state: " + e.getMessage());
			return true; // Assume orphaned if we can't check
		}
	}

	/**
	 * The three branches mirror isOrphanedTileEntity: air, type mismatch, and a matching type
	 * whose TileState check failed. Returns true once the block change is made, false on any
	 * exception.
	 */
	private boolean attemptTileEntityFix(Block block, Material tileMaterial, Material currentBlockType) {
		try {
			if (currentBlockType == Material.AIR) {
				// Set to air again with physics to drop the stale tile entity
				block.setType(Material.AIR, true);
				return true;
			} else if (currentBlockType != tileMaterial) {
				// Clear the tile entity by temporarily setting the block to air; its block data
				// (type, orientation and state) is put back
				BlockData originalData = block.getBlockData();
				// Physics is off so neighbours are not updated during the one-tick gap.
				block.setType(Material.AIR, false);

				// Restore the original block one tick later, unless something was placed meanwhile
				Bukkit.getScheduler().runTaskLater(plugin, () -> {
					try {
						// The captured block and data are reused later; placing them with physics
						// on lets neighbours react to the restored block.
						if (block.getType() == Material.AIR) block.setBlockData(originalData, true);
					} catch (Exception e) {
						Messages.debug("Failed to restore block type: " + e.getMessage());
					}
				}, 1L);

				// Returns before the restore runs; a restore failure is only logged at debug and
				// never counted in failedFixes.
				return true;
			} else {
				// Force refresh the tile entity by clearing and re-setting
				block.setType(Material.AIR, false);
				// setType builds default block data for the material, so the earlier orientation
				// and state are not kept.
				block.setType(tileMaterial, true);
				return true;
			}
		} catch (Exception e) {
			plugin.getLogger().warning(String.format(
					"Failed to fix orphaned tile entity at %s: %s",
					formatLocation(block), e.getMessage()
			));
			// The caller counts false as a failed fix.
			return false;
		}
	}

	private String formatLocation(Block block) {
		// Null-safe, since it is also used inside the error path of attemptTileEntityFix.
		if (block == null || block.getLocation() == null) {
			return "unknown location";
		}
		return String.format("%s(%d,%d,%d)",
				block.getWorld() != null ? block.getWorld().getName() : "unknown",
				block.getX(), block.getY(), block.getZ());
	}

	/**
	 * Reload configuration without full restart
	 */
	public void reloadConfig() {
		try {
			// Flags and materials take effect on the next run; a changed interval needs initialize
			// to reschedule, and errors are logged rather than rethrown.
			loadConfiguration();
			plugin.getLogger().info("TileEntityCleaner configuration reloaded");
		} catch (Exception e) {
			plugin.getLogger().warning("Failed to reload TileEntityCleaner config: " + e.getMessage());
		}
	}
}
