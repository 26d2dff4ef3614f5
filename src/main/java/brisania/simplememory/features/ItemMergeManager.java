/*
 * Merges dropped item entities that hold matching stacks, and caps how many dropped items a chunk
 * may hold. initialize reads and clamps the item-merge settings into atomic fields, tries to write
 * the merge radius into the server's Paper or Spigot config by reflection, and, when custom
 * merging is enabled, starts two repeating main-thread tasks. The first runs every 20 ticks: it
 * groups each world's items whose pickup delay has run out by stack (amount aside), then tops up
 * the largest stack in each group from group members within the radius. The second runs every
 * check-frequency ticks: it buckets items by chunk, removes the items past the per-chunk limit,
 * then merges eligible pairs, recording each handled item's UUID with a timestamp so that item is
 * skipped for 30 seconds until cleanupCache drops the entry. shutdown sets a flag that both tasks
 * check, cancels them and stops the worker pool, and the counters feed getStats.
 */
package brisania.simplememory.features;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Item merging implementation that provides:
 * - Periodic merging of identical dropped item stacks
 * - Configurable merge behavior
 * - Chunk-based item limiting
 */
public class ItemMergeManager implements MemoryFeature {
    /**
     * Source of the config, scheduler and logger used by every method here.
     */
    private final SimpleMemory plugin;
    /**
     * Read at the start of both task bodies so a run that starts after shutdown does nothing;
     * initialize sets it back to false.
     */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    /**
     * Handle of the 20-tick grouping task; shutdown takes it with getAndSet(null), so a second
     * shutdown finds nothing to cancel.
     */
    private final AtomicReference<BukkitTask> mergeTask = new AtomicReference<>();
    /**
     * Handle of the runCustomMerge timer, managed the same way as mergeTask.
     */
    private final AtomicReference<BukkitTask> checkTask = new AtomicReference<>();
    /**
     * Fixed pool of three minimum-priority threads, all named alike; shutdown stops it.
     */
    private final ExecutorService executorService;

    // Statistics
    private final AtomicInteger itemsMerged = new AtomicInteger(0);
    /**
     * Sum of the counts returned by enforceItemLimit, so it counts only items that were still
     * alive when removed.
     */
    private final AtomicInteger itemsRemoved = new AtomicInteger(0);
    /**
     * Incremented when mergeItemEntities reports no success or a pair check throws in
     * processChunkItems.
     */
    private final AtomicInteger failedMerges = new AtomicInteger(0);

    // Configuration
    private final AtomicReference<Double> mergeRadius = new AtomicReference<>();
    /**
     * Cached square of mergeRadius so distance checks can use distanceSquared without a square
     * root; the default radius 4.0 gives 16.0.
     */
    private final AtomicReference<Double> mergeRadiusSquared = new AtomicReference<>();
    /**
     * When true, processChunkItems skips canMerge, and mergeItemEntities then adds item2's amount
     * to item1's stack type, whatever item2 held.
     */
    private final AtomicReference<Boolean> forceMergeDifferentItems = new AtomicReference<>();
    /**
     * Upper-case Material names; both merge passes and isItemValidForMerging compare them with
     * getType().name().
     */
    private final AtomicReference<Set<String>> excludedItemTypes = new AtomicReference<>();
    /**
     * Read only in initialize, where it decides whether either merge task is scheduled.
     */
    private final AtomicReference<Boolean> checkEnabled = new AtomicReference<>();
    /**
     * Set by initialize from item-limit-per-chunk, clamped to 1..200 (default 20).
     */
    private final AtomicReference<Integer> itemLimit = new AtomicReference<>();
    /**
     * When false, runCustomMerge skips enforceItemLimit and only merges.
     */
    private final AtomicReference<Boolean> enforceItemLimit = new AtomicReference<>();

    // Constants
    private static final long CACHE_EXPIRY_TIME = 30000; // 30 seconds cache expiry
    private static final long MIN_MERGE_INTERVAL = 2000;
    /**
     * isItemValidForMerging rejects pickup delays above this value; 10 itself passes, which is the
     * delay mergeItemEntities gives both merged items.
     */
    private static final int MIN_PICKUP_DELAY_FOR_MERGE = 10;
    /**
     * Items younger than this many ticks are never eligible for the chunk pass.
     */
    private static final int MIN_AGE_FOR_MERGE = 20; // 1 second
    /**
     * UUID to the wall-clock millisecond time the item was last handled by the chunk pass; an
     * entry younger than CACHE_EXPIRY_TIME makes isItemValidForMerging return false.
     */
    private final Map<UUID, Long> recentlyProcessed = new ConcurrentHashMap<>();
    /**
     * cleanupCache trims the map back to this size by dropping the oldest timestamps first.
     */
    private static final int MAX_PROCESSED_ITEMS = 10000;
    /**
     * Counts cleanupCache calls; every tenth call also checks that each cached UUID still belongs
     * to a live entity.
     */
    private final AtomicLong cacheCleanupCounter = new AtomicLong(0);
    private final AtomicLong lastMergeTime = new AtomicLong(0);
    private final Object mergeLock = new Object();
    private static final int MERGE_BATCH_SIZE = 100;
    private static final int MERGE_TIMEOUT = 5;
    /**
     * An item younger than this many ticks is ineligible if it has any pickup delay left, even one
     * within MIN_PICKUP_DELAY_FOR_MERGE.
     */
    private static final int FRESHLY_DROPPED_DELAY = 40;
    private static final double MIN_TPS_FOR_MERGE = 16.0;
    /**
     * Compared with the squared velocity length, so an item counts as moving once its speed
     * exceeds about 0.316 blocks per tick.
     */
    private static final double VELOCITY_THRESHOLD = 0.1;

    /**
     * Creates a new ItemMergeManager.
     *
     * @param plugin The plugin instance
     */
    public ItemMergeManager(SimpleMemory plugin) {
        this.plugin = plugin;
        // Workers run at minimum priority so that they yield to other server threads.
        this.executorService = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "ItemMergeManager-Worker");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    /**
     * Started by initialize while custom merging is enabled. This pass keeps to the merge radius
     * and the excluded types. It runs on the main thread every 20 ticks after a 20-tick delay.
     */
    private void scheduleMergeTask() {
        this.mergeTask.set(plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // Skip if shutting down
                if (isShuttingDown.get()) {
                    // Checked before touching any world so a run queued just before shutdown exits
                    // at once.
                    return;
                }

                // Process each world separately
                for (World world : plugin.getServer().getWorlds()) {
                    // Checked again per world so a shutdown during a long run stops it between
                    // worlds.
                    if (isShuttingDown.get()) {
                        return;
                    }
                    
                    // Each world has its own try, so an exception in one world skips only the rest
                    // of that world.
                    try {
                        // Get all item entities in this world
                        Collection<Item> items = world.getEntitiesByClass(Item.class);
                        // Worlds with no dropped items need no grouping.
                        if (items.isEmpty()) {
                            continue;
                        }

                        // Group items by their ItemStack properties, amount aside
                        Map<ItemStack, List<Item>> itemGroups = new HashMap<>();
                        for (Item item : items) {
                            if (item.isValid() && !item.isDead()) {
                                ItemStack stack = item.getItemStack();
                                if (stack != null && !stack.getType().isAir() && !excludedItemTypes.get().contains(stack.getType().name())) {
                                    // Don't process items that were just dropped (pickup delay > 0)
                                    if (item.getPickupDelay() <= 0) {
                                        // The key is a copy with amount 1 because ItemStack
                                        // equality also compares amount; this way 5 dirt and 12
                                        // dirt share one map key and one group, while stacks with
                                        // different meta stay apart.
                                        ItemStack key = stack.clone();
                                        key.setAmount(1);
                                        itemGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
                                    }
                                }
                            }
                        }

                        // Process each group of similar items
                        for (List<Item> group : itemGroups.values()) {
                            // A one-item group has nothing to merge with.
                            if (group.size() <= 1) {
                                continue;
                            }

                            // Sort by stack size descending so we merge into the largest stack
                            group.sort((a, b) -> Integer.compare(b.getItemStack().getAmount(), a.getItemStack().getAmount()));

                            // Get the first item as our base
                            Item target = group.get(0);
                            // The capacity comes from the target, and all group members share its
                            // type and meta, e.g. 64 for most blocks or 16 for ender pearls.
                            int maxStack = target.getItemStack().getMaxStackSize();
                            // Tracked locally so later merges in the loop build on earlier ones
                            // without reading the entity back each time.
                            int currentAmount = target.getItemStack().getAmount();

                            // Try to merge other items into the first one
                            for (int i = 1; i < group.size(); i++) {
                                Item source = group.get(i);
                                // Distance is measured to the target only, so two sources near
                                // each other but farther than the radius from the target are left
                                // alone.
                                if (!source.isValid() || source.isDead()
                                        || source.getLocation().distanceSquared(target.getLocation()) > mergeRadiusSquared.get()) {
                                    continue;
                                }

                                ItemStack sourceStack = source.getItemStack();
                                if (sourceStack == null || sourceStack.getType().isAir()) {
                                    continue;
                                }

                                // Moves only what fits: a target at 50 of 64 and a source of 20
                                // give 14, leaving the target at 64 and the source at 6.
                                int mergeAmount = Math.min(sourceStack.getAmount(), maxStack - currentAmount);
                                if (mergeAmount > 0) {
                                    // Merge the items
                                    ItemStack targetStack = target.getItemStack();
                                    targetStack.setAmount(currentAmount + mergeAmount);
                                    target.setItemStack(targetStack);

                                    // Update source stack
                                    if (mergeAmount == sourceStack.getAmount()) {
                                        source.remove();
                                    } else {
                                        sourceStack.setAmount(sourceStack.getAmount() - mergeAmount);
                                        source.setItemStack(sourceStack);
                                    }

                                    // Update current amount and break if full
                                    currentAmount += mergeAmount;
                                    // Counts merge steps, not items moved.
                                    itemsMerged.incrementAndGet();
                                    // Once the target is full the group stops; the remaining
                                    // members wait for a later run.
                                    if (currentAmount >= maxStack) {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Log error but continue with next world
                        plugin.getLogger().warning("Error processing world " + world.getName() + " for item merging: " + e.getMessage());
                        // The debug line carries the exception's type as well as its message.
                        Messages.debug("ItemMergeManager error: " + e.toString());
                    }
                }
            }
        }, 20L, 20L)); // Run every second (20 ticks)
    }

    /**
     * Loads the item-merge settings with clamping, configures the server's own merging, and starts
     * the timers when custom merging is enabled; any exception is logged as severe and rethrown to
     * the caller.
     */
    @Override
    public void initialize() {
        try {
            // Load configuration with validation
            double radius = Math.max(1.0, Math.min(16.0, 
                plugin.getConfig().getDouble("item-merge.merge-radius", 4.0)));
            // Radius is clamped to 1..16, so a configured 20 becomes 16 and 0.5 becomes 1.
            this.mergeRadius.set(radius);
            // Kept in step with the radius for the squared-distance checks in both merge passes.
            this.mergeRadiusSquared.set(radius * radius);
            this.forceMergeDifferentItems.set(
                plugin.getConfig().getBoolean("item-merge.force-merge-different-items", false));
            
            // Load configuration values
            int checkFrequency = Math.max(40, Math.min(1200, 
                plugin.getConfig().getInt("item-merge.check-frequency", 100)));
            
            // Load item limit from config
            this.itemLimit.set(Math.max(1, Math.min(200, 
                plugin.getConfig().getInt("item-merge.item-limit-per-chunk", 20))));
            this.enforceItemLimit.set(
                plugin.getConfig().getBoolean("item-merge.enforce-item-limit", true));
            
            // Load enabled state from config
            this.checkEnabled.set(
                plugin.getConfig().getBoolean("item-merge.enable-custom-merging", true));
            
            // Load excluded item types with validation
            Set<String> excluded = ConcurrentHashMap.newKeySet();
            // Only a list value is read; any other value leaves the exclusion set empty.
            if (plugin.getConfig().isList("item-merge.excluded-types")) {
                List<String> excludedList = plugin.getConfig().getStringList("item-merge.excluded-types");
                for (String materialName : excludedList) {
                    try {
                        // valueOf only validates the name; names it rejects are logged and
                        // skipped, and valid ones are stored upper-case so "dirt" matches
                        // getType().name() "DIRT".
                        Material.valueOf(materialName.toUpperCase());
                        excluded.add(materialName.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid material in item-merge exclusion list: " + materialName);
                    }
                }
            }
            // A fresh set replaces the previous one, so a reload drops exclusions no longer in the
            // config.
            this.excludedItemTypes.set(excluded);
            
            // Configure vanilla merging if available
            configureVanillaMerging();
            
            // The merge tasks start here; a shutdown cancels them, so a reload starts them again
            isShuttingDown.set(false);
            // Both tasks depend only on this setting, not on whether configureVanillaMerging
            // succeeded.
            if (checkEnabled.get()) {
                scheduleMergeTask();
                // checkFrequency is clamped to 40..1200 ticks and serves as both delay and period,
                // so the default 100 runs the chunk pass every 5 seconds at 20 ticks per second.
                checkTask.set(plugin.getServer().getScheduler().runTaskTimer(plugin,
                    this::runCustomMerge, checkFrequency, checkFrequency));
            }
            
            // Logged after the tasks are scheduled, so the message also confirms the clamped
            // radius.
            plugin.getLogger().info("Item Merge Manager initialized with radius: " + mergeRadius.get());
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize ItemMergeManager: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Stops both merge tasks and the worker pool; the flag is raised first so a task body already
     * queued returns before doing any work.
     */
    @Override
    public void shutdown() {
        isShuttingDown.set(true);
        // getAndSet(null) clears the handle, so a later initialize stores fresh tasks and a
        // repeated shutdown cancels nothing twice.
        BukkitTask task = mergeTask.getAndSet(null);
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        task = checkTask.getAndSet(null);
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        // Waits up to five seconds for running work before forcing the pool to stop.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Forces the stop and restores the thread's interrupt status so callers can still see
            // the interruption.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getName() {
        return "Item Merge Manager";
    }

    @Override
    public String getStats() {
        // The cache figure is the live size of recentlyProcessed, including entries that have
        // expired but are not yet cleaned.
        return String.format("Merged: %d, Removed: %d, Failed: %d, Cache: %d",
            itemsMerged.get(), itemsRemoved.get(), failedMerges.get(), recentlyProcessed.size());
    }

    /**
     * Configures vanilla Minecraft item merging if possible.
     */
    private void configureVanillaMerging() {
        // Each reflective attempt has its own catch, so a missing class, field or method just
        // moves on to the next option.
        try {
            // Try to modify vanilla item merge settings using reflection
            boolean configured = false;
            
            // Try Paper API first
            try {
                // Use reflection to get the configuration
                Class<?> paperConfigClass = Class.forName("com.destroystokyo.paper.PaperConfig");
                // The field is static, so it is read with a null receiver.
                Object paperConfig = paperConfigClass.getDeclaredField("config").get(null);
                if (paperConfig != null) {
                    Class<?> configClass = paperConfig.getClass();
                    // Writes the default world item merge radius through the config object's
                    // set(String, Object) method.
                    configClass.getMethod("set", String.class, Object.class)
                        .invoke(paperConfig, "world-settings.default.merge-radius.item", mergeRadius.get());
                    plugin.getLogger().info("Successfully set Paper item merge radius to " + mergeRadius.get());
                    // A success here skips the Spigot attempt.
                    configured = true;
                }
            } catch (Exception e) {
                // Failures are reported only in debug mode, since a missing Paper config is
                // expected on other servers.
                if (plugin.getConfig().getBoolean("general.debug")) {
                    plugin.getLogger().info("Paper merge radius config not available: " + e.getMessage());
                }
            }
            
            // Try Spigot API if Paper didn't work
            if (!configured) {
                try {
                    // Use reflection to get the configuration
                    Object spigotConfig = Bukkit.getServer().spigot().getClass()
                        .getMethod("getConfig").invoke(Bukkit.getServer().spigot());
                    // The Spigot config object is obtained reflectively through getConfig on the
                    // server's spigot() handle.
                    if (spigotConfig != null) {
                        // Writes the same radius key that the Paper attempt uses.
                        spigotConfig.getClass()
                            .getMethod("set", String.class, Object.class)
                            .invoke(spigotConfig, "world-settings.default.merge-radius.item", mergeRadius.get());
                        plugin.getLogger().info("Set Spigot item merge radius to " + mergeRadius.get());
                        configured = true;
                    }
                } catch (Exception e) {
                    if (plugin.getConfig().getBoolean("general.debug")) {
                        plugin.getLogger().info("Spigot merge radius config not available: " + e.getMessage());
                    }
                }
            }
            
            // The message is informational; the custom tasks are scheduled by initialize either
            // way.
            if (!configured) {
                // Neither Paper nor Spigot settings could be changed
                plugin.getLogger().info("Using custom item merge implementation with radius: " + mergeRadius.get());
            }
        } catch (Exception e) {
            // Only failures outside the two inner attempts reach here.
            plugin.getLogger().warning("Failed to configure vanilla item merging: " + e.getMessage());
            plugin.getLogger().info("Using custom item merge implementation as fallback");
        }
    }

    /**
     * The custom merge check: each world's items, grouped by chunk, are cut to the item limit
     * (when enforced) and merged within the merge radius.
     */
    private void runCustomMerge() {
        // Same shutdown guard as the 20-tick task.
        if (isShuttingDown.get()) {
            return;
        }
        // Read once per run and passed on to enforceItemLimit.
        boolean debug = plugin.getConfig().getBoolean("general.debug");
        long currentTime = System.currentTimeMillis();
        for (World world : plugin.getServer().getWorlds()) {
            // Built fresh for each world, so chunk keys from different worlds never share a
            // bucket.
            Map<Long, List<Item>> chunks = new HashMap<>();
            for (Item item : world.getEntitiesByClass(Item.class)) {
                // Items are bucketed by the chunk their current location falls in.
                chunks.computeIfAbsent(getChunkKey(item.getLocation()), k -> new ArrayList<>()).add(item);
            }
            for (Map.Entry<Long, List<Item>> chunk : chunks.entrySet()) {
                // The limit is enforced before merging, and enforceItemLimit also drops the
                // removed items from this list, so 25 items with a limit of 20 leave 20 candidates
                // for processChunkItems.
                if (enforceItemLimit.get()) {
                    itemsRemoved.addAndGet(enforceItemLimit(chunk.getValue(), chunk.getKey(), debug));
                }
                // Adds the number of successful pair merges in this chunk.
                itemsMerged.addAndGet(processChunkItems(chunk.getValue(), currentTime));
            }
        }
        // Runs once per pass, after all worlds, so the cache is trimmed at the same rate as the
        // check task.
        cleanupCache();
    }

    /**
     * Trims recentlyProcessed: first down to MAX_PROCESSED_ITEMS, then drops expired entries and,
     * on every tenth call, entries whose entity is gone or dead.
     */
    private void cleanupCache() {
        try {
            long currentTime = System.currentTimeMillis();
            // With the default 100-tick period, the tenth call and so the deeper check come about
            // every 1000 ticks.
            long cleanupCount = cacheCleanupCounter.incrementAndGet();
            
            // More aggressive cleanup after every 10 runs
            boolean aggressiveCleanup = cleanupCount % 10 == 0;
            
            // First ensure we're not over the max size
            if (recentlyProcessed.size() > MAX_PROCESSED_ITEMS) {
                // Sorted by timestamp so the oldest go first: 10,250 entries lose their 250
                // oldest.
                recentlyProcessed.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue())
                    .limit(recentlyProcessed.size() - MAX_PROCESSED_ITEMS)
                    .forEach(entry -> recentlyProcessed.remove(entry.getKey()));
            }
            
            // Then clean up expired entries
            recentlyProcessed.entrySet().removeIf(entry -> {
                // Expiry uses the same 30-second window as isRecentlyProcessed, so removed entries
                // would no longer block an item anyway.
                UUID uuid = entry.getKey();
                Long timestamp = entry.getValue();
                
                // Check if expired
                if (currentTime - timestamp > CACHE_EXPIRY_TIME) {
                    return true;
                }
                
                // Only do deeper validation on aggressive cleanup runs
                if (aggressiveCleanup) {
                    try {
                        // An entity that cannot be looked up, or whose lookup throws, has its
                        // entry dropped.
                        Entity entity = Bukkit.getEntity(uuid);
                        return entity == null || entity.isDead();
                    } catch (Exception e) {
                        return true;
                    }
                }
                
                // Entries still within the window stay on non-deep runs, even if their entity is
                // gone.
                return false;
            });
            
            // Only log stats if debug is enabled
            if (plugin.getConfig().getBoolean("general.debug")) {
                // The size is logged after trimming, so it reflects what the next pass will
                // consult.
                Messages.debug("Cleaned item merge processing cache, size: " + recentlyProcessed.size());
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so the check task keeps its schedule.
            plugin.getLogger().warning("Error cleaning up item merge cache: " + e.getMessage());
        }
    }

    /**
     * Decides chunk-pass eligibility with cheap checks first, then age, pickup delay, ground
     * contact and speed; for example, an item 30 ticks old with pickup delay 5 passes the age and
     * delay checks but fails the fresh-drop check (30 < 40 and 5 > 0), while the same item at 45
     * ticks passes it; any exception yields false.
     */
    private boolean isItemValidForMerging(Item item) {
        try {
            // Basic dead/stack check
            if (item.isDead() || item.getItemStack() == null) {
                return false;
            }

            // Check if already processed recently
            if (isRecentlyProcessed(item.getUniqueId())) {
                // Items handled by the chunk pass within the last 30 seconds are skipped; the
                // 20-tick grouping task does not consult this cache.
                return false;
            }

            // Check excluded types first since it's a quick check
            if (excludedItemTypes.get().contains(item.getItemStack().getType().name())) {
                return false;
            }

            // Get ticks lived using Entity method
            int ticksLived = item.getTicksLived();
            int pickupDelay = item.getPickupDelay();

            // Check age requirements
            if (ticksLived < MIN_AGE_FOR_MERGE) {
                return false;
            }

            // Check pickup delay requirements
            if (pickupDelay > MIN_PICKUP_DELAY_FOR_MERGE) {
                return false;
            }

            // For freshly dropped items, require a longer wait time
            if (ticksLived < FRESHLY_DROPPED_DELAY && pickupDelay > 0) {
                // With MIN_AGE_FOR_MERGE at 20, this narrows the window for items aged 20 to 39
                // ticks to those with no pickup delay at all.
                return false;
            }

            // Only merge items resting on the ground
            if (!item.isOnGround()) {
                return false;
            }

            // Skip items that are still moving
            Vector velocity = item.getVelocity();
            // A null velocity is treated as at rest.
            if (velocity != null && velocity.lengthSquared() > VELOCITY_THRESHOLD) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only for an entry younger than CACHE_EXPIRY_TIME; expired entries stay in the map until
     * cleanupCache removes them.
     */
    private boolean isRecentlyProcessed(UUID uuid) {
        Long timestamp = recentlyProcessed.get(uuid);
        if (timestamp == null) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        return (currentTime - timestamp) < CACHE_EXPIRY_TIME;
    }

    /**
     * Overwrites any earlier timestamp, restarting the 30-second window.
     */
    private void markAsProcessed(UUID uuid) {
        recentlyProcessed.put(uuid, System.currentTimeMillis());
    }

    /**
     * Removes dropped items past itemLimit in one chunk's list, keeping those with the highest
     * pickup delay and, among equal delays, the youngest; returns how many live entities were
     * removed.
     */
    private int enforceItemLimit(List<Item> chunkItems, long chunkKey, boolean debug) {
        // Nothing to remove when the chunk is within the limit
        if (chunkItems.size() <= itemLimit.get()) {
            return 0;
        }

        // Sort items: highest pickup delay first, then youngest first
        chunkItems.sort(Comparator
            .comparingInt((Item i) -> -i.getPickupDelay())  // Items with pickup delay first
            .thenComparingInt(Entity::getTicksLived));      // Younger items first
        
        // Everything past the limit is removed
        List<Item> excessItems = chunkItems.subList(itemLimit.get(), chunkItems.size());
        // excessItems is a view of chunkItems, so each iterator.remove below also shortens the
        // caller's list; items with a low pickup delay that have lived longest sit past the limit
        // and are the ones removed.
        int removedCount = 0;
        
        // Process removals safely
        Iterator<Item> iterator = excessItems.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            try {
                // Already-dead items leave the list without counting as removed.
                if (!item.isDead()) {
                    item.remove();
                    removedCount++;
                    // The removed entity's UUID is cached like a merged item's and later cleared
                    // by expiry or the deep check.
                    markAsProcessed(item.getUniqueId());
                }
                // Removing from the view keeps the caller's list down to itemLimit entries for the
                // merge step.
                iterator.remove(); // Safe removal from list
            } catch (Exception e) {
                // Skip if item is already dead or invalid
                iterator.remove();
            }
        }
        
        // Logged only when something was actually removed.
        if (debug && removedCount > 0) {
            Messages.debug("Removed " + removedCount + " excess items from chunk " + chunkKey);
        }
        
        return removedCount;
    }

    /**
     * Tries each eligible item against every later item in the chunk, merging pairs within the
     * radius and returning the number of successful merges.
     */
    private int processChunkItems(List<Item> chunkItems, long currentTime) {
        int mergeCount = 0;
        // Works on a copy so removals here do not change the caller's list.
        List<Item> itemsToProcess = new ArrayList<>(chunkItems);
        
        // Process items in the chunk
        for (int i = 0; i < itemsToProcess.size(); i++) {
            Item item1 = itemsToProcess.get(i);
            // An ineligible item1 is skipped without being marked, so it can be tried again on the
            // next pass.
            if (!isItemValidForMerging(item1)) {
                continue;
            }

            Location loc1 = item1.getLocation();
            
            // Find mergeable items
            for (int j = i + 1; j < itemsToProcess.size(); j++) {
                Item item2 = itemsToProcess.get(j);
                // Each item2 is rechecked per pairing, since a merge earlier in this loop may have
                // marked it.
                if (!isItemValidForMerging(item2)) {
                    continue;
                }

                try {
                    Location loc2 = item2.getLocation();
                    // Chunk lists come from one world, so this only matters if a location reports
                    // a different world.
                    if (!loc1.getWorld().equals(loc2.getWorld())) {
                        continue;
                    }

                    double distanceSquared = loc1.distanceSquared(loc2);
                    // Squared distances avoid a square root; with radius 4, items up to 16 squared
                    // blocks apart qualify.
                    if (distanceSquared <= mergeRadiusSquared.get()) {
                        // Check if items can merge
                        if (forceMergeDifferentItems.get() || canMerge(item1, item2)) {
                            MergeResult result = mergeItemEntities(item1, item2);
                            if (result.success) {
                                mergeCount++;
                                // Marking item2 makes it ineligible for the rest of this pass even
                                // when it keeps a remainder.
                                markAsProcessed(item2.getUniqueId());
                                
                                // Only a fully absorbed item2 leaves the list; the index steps
                                // back so the item that moved into slot j is not skipped.
                                if (result.item2Removed) {
                                    itemsToProcess.remove(j);
                                    j--; // Adjust index after removal
                                }
                            } else {
                                // A full item1 lands here too: with items of 10, 60 and 5 in a
                                // stack of 64, the first pair gives 64 and 6, then the third pair
                                // fails because item1 is full, for one merge and one failure.
                                failedMerges.incrementAndGet();
                            }
                        }
                    }
                } catch (Exception e) {
                    if (plugin.getConfig().getBoolean("general.debug")) {
                        plugin.getLogger().warning("Error processing item merge: " + e.getMessage());
                    }
                    failedMerges.incrementAndGet();
                }
            }
            // Marked once its merges are done, as mergeItemEntities refuses a processed item1
            markAsProcessed(item1.getUniqueId());
        }
        
        return mergeCount;
    }

    /**
     * Packs a location's chunk coordinates into one long, X in the high 32 bits and Z in the low
     * 32 bits.
     */
    private long getChunkKey(Location location) {
        // An arithmetic shift by 4 floors to the chunk, so block -1 is chunk -1, not 0.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        // Z is masked so a negative Z does not sign-extend over X: block (-1, 35) gives chunk (-1,
        // 2) and key 0xFFFFFFFF00000002.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Two items can merge when both have stacks of the same type that are similar, meaning equal
     * apart from amount; any exception yields false.
     */
    private boolean canMerge(Item item1, Item item2) {
        try {
            ItemStack stack1 = item1.getItemStack();
            ItemStack stack2 = item2.getItemStack();
            
            if (stack1 == null || stack2 == null) {
                return false;
            }
            
            // Basic material check
            if (!stack1.getType().equals(stack2.getType())) {
                // The type comparison is a cheap early exit before the full similarity check.
                return false;
            }
            
            // Check item meta similarity
            return stack1.isSimilar(stack2);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Outcome of one merge attempt; item2Removed tells processChunkItems to drop item2 from its
     * working list.
     */
    private static class MergeResult {
        final boolean success;
        final boolean item2Removed;

        MergeResult(boolean success, boolean item2Removed) {
            this.success = success;
            this.item2Removed = item2Removed;
        }
    }

    /**
     * Moves as much of item2's amount into item1 as fits under item1's max stack size, updating or
     * removing item2 and giving both a pickup delay of 10.
     */
    private MergeResult mergeItemEntities(Item item1, Item item2) {
        try {
            ItemStack stack1 = item1.getItemStack();
            ItemStack stack2 = item2.getItemStack();
            
            if (stack1 == null || stack2 == null) {
                return new MergeResult(false, false);
            }
            
            // Final validation before merging
            if (!isItemValidForMerging(item1) || !isItemValidForMerging(item2)) {
                return new MergeResult(false, false);
            }

            // Create new stacks to avoid modifying the originals directly
            ItemStack newStack1 = stack1.clone();
            ItemStack newStack2 = stack2.clone();
            
            int amount1 = newStack1.getAmount();
            int amount2 = newStack2.getAmount();
            // Capacity comes from item1's stack, which is the one that grows.
            int maxStackSize = newStack1.getMaxStackSize();
            
            // Safety check - Don't merge if first stack is already at max
            if (amount1 >= maxStackSize) {
                return new MergeResult(false, false);
            }
            
            // Calculate how much we can move, ensuring we don't exceed max stack size
            int canMerge = Math.min(amount2, maxStackSize - amount1);
            if (canMerge <= 0) {
                return new MergeResult(false, false);
            }
            
            int newAmount1 = amount1 + canMerge;
            int newAmount2 = amount2 - canMerge;
            
            // Double check the calculations
            if (newAmount1 > maxStackSize || newAmount1 <= 0) {
                plugin.getLogger().warning("Invalid merge calculation: newAmount1=" + newAmount1 + ", maxStackSize=" + maxStackSize);
                return new MergeResult(false, false);
            }
            
            // Update first item
            newStack1.setAmount(newAmount1);
            // item1 is updated before item2 is changed or removed.
            item1.setItemStack(newStack1);
            
            // Reset pickup delay for safety
            item1.setPickupDelay(10); 
            
            // Handle second item
            boolean item2Removed = false;
            // A partial move leaves item2 with the remainder and the same pickup delay of 10 as
            // item1.
            if (newAmount2 > 0) {
                newStack2.setAmount(newAmount2);
                item2.setItemStack(newStack2);
                item2.setPickupDelay(10);
            } else {
                // If item2 is now empty, remove it
                item2Removed = true;
                try {
                    item2.remove();
                } catch (Exception e) {
                    plugin.getLogger().warning("Error removing merged item: " + e.getMessage());
                    return new MergeResult(false, false);
                }
            }
            
            // Success means item1 grew; the caller then marks item2 as processed.
            return new MergeResult(true, item2Removed);
        } catch (Exception e) {
            // Any unexpected exception is logged and reported as a failed merge.
            plugin.getLogger().warning("Error merging items: " + e.getMessage());
            return new MergeResult(false, false);
        }
    }

    /**
     * True only when the vector is non-null and each of its three components is neither NaN nor
     * infinite.
     */
    private boolean isValidVector(Vector vector) {
        if (vector == null) return false;
        
        // Check for NaN and infinite values
        double x = vector.getX();
        double y = vector.getY();
        double z = vector.getZ();
        
        return !Double.isNaN(x) && !Double.isInfinite(x) &&
               !Double.isNaN(y) && !Double.isInfinite(y) &&
               !Double.isNaN(z) && !Double.isInfinite(z);
    }

    /**
     * Returns how many dropped items in all worlds pass isItemValidForMerging right now, changing
     * no entity; items handled by the chunk pass within the last 30 seconds are not counted.
     */
    public int forceMerge() {
        int count = 0;
        // Counts the item entities currently eligible for merging
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // getEntities returns every entity type, so dropped items are picked out with
                // instanceof.
                if (entity instanceof Item) {
                    Item item = (Item) entity;
                    if (isItemValidForMerging(item)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
