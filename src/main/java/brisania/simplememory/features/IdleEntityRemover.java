/*
 * Removes entities of configured types once they have gone longer than a per-type time without
 * recorded activity, optionally telling the owners of tamed ones. Activity times live in a map
 * from entity UUID to wall-clock milliseconds, filled for all existing tracked entities at startup
 * and refreshed or dropped through the public update and remove methods. A repeating main-thread
 * task scans the map in batches and collects idle UUIDs, then hands them to processRemovals in a
 * separate task, which looks each entity up again before removing it. If no idle time is
 * configured, initialize stops before registering the tracker or starting any task.
 */
package brisania.simplememory.features;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Removes entities of configured types that have been idle for a configurable amount of time.
 */
public class IdleEntityRemover implements MemoryFeature {

    /**
     * At most 100 live entities are examined per check, each check going on where the last one
     * stopped in the map's iteration order.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Position in lastActivityTime's iteration order where the next check begins; reset to 0 once
     * a check reaches the end of the map.
     */
    private int batchStart;

    private final SimpleMemory plugin;

    private volatile BukkitTask checkTask;
    private EntityTracker entityTracker;

    /**
     * Last activity per entity UUID in milliseconds; entries for entities that no longer exist are
     * pruned as checks come across them.
     */
    private final Map<UUID, Long> lastActivityTime = new ConcurrentHashMap<>();
    /**
     * Idle limit in milliseconds per entity type; a type missing here is never removed.
     */
    private final Map<EntityType, Long> idleTimeMillis = new ConcurrentHashMap<>();

    private final AtomicInteger removedEntities = new AtomicInteger(0);
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    private final AtomicInteger cleanupCycles = new AtomicInteger(0);

    private final AtomicReference<Boolean> notifyOwners = new AtomicReference<>(true);
    private final AtomicReference<Boolean> requireOwnerOffline = new AtomicReference<>(true);
    private final AtomicReference<String> removalMessage = new AtomicReference<>("&eYour %entity% was removed due to being idle.");
    private final AtomicReference<Boolean> debug = new AtomicReference<>(false);

    public IdleEntityRemover(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        loadConfiguration();

        if (idleTimeMillis.isEmpty()) {
            plugin.getLogger().warning("IdleEntityRemover disabled: no idle times configured.");
            return;
        }

        // The tracker is created and registered only after the empty-config return, so a disabled
        // remover registers no listener.
        entityTracker = new EntityTracker(this, plugin);
        Bukkit.getPluginManager().registerEvents(entityTracker, plugin);

        // Default 400 ticks, about 20 seconds at 20 TPS, used as both first delay and period; with
        // at most 100 entries per check, 1000 tracked entities take ten checks to cover.
        long checkInterval = plugin.getConfig().getLong("idle-entity-remover.check-interval-ticks", 400L);
        checkTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkIdleEntities, checkInterval, checkInterval);

        // Seeds every tracked entity with the current time, so entities already present get a full
        // idle period instead of counting as idle at once.
        initializeExistingEntities();
        plugin.getLogger().info("Idle Entity Remover initialized, monitoring " + idleTimeMillis.size() + " types.");
    }

    @Override
    public void shutdown() {
        // The tracker is unregistered before its cleanup and then dropped, so a later initialize
        // builds a new one.
        if (entityTracker != null) {
            HandlerList.unregisterAll(entityTracker);
            entityTracker.cleanup();
            entityTracker = null;
        }

        if (checkTask != null) {
            checkTask.cancel();
        }
        checkTask = null;

        lastActivityTime.clear();
        idleTimeMillis.clear();
    }

    @Override
    public String getName() {
        return "Idle Entity Remover";
    }

    @Override
    public String getStats() {
        // Whole milliseconds per counted cycle, and 0 before any cycle is counted.
        long avgTime = cleanupCycles.get() > 0 ? totalProcessingTime.get() / cleanupCycles.get() : 0;
        return String.format("Removed: %d, Tracked: %d, Avg. Time: %dms",
                removedEntities.get(), lastActivityTime.size(), avgTime);
    }

    public boolean isEntityTypeTracked(EntityType type) {
        return idleTimeMillis.containsKey(type);
    }

    /**
     * Updates an entity's last-known activity time using the current wall-clock time in milliseconds.
     */
    public void updateEntityActivity(UUID uuid) {
        lastActivityTime.put(uuid, System.currentTimeMillis());
    }

    public void removeEntityActivity(UUID uuid) {
        lastActivityTime.remove(uuid);
    }

    /**
     * Rebuilds the type table from scratch: keys are upper-cased before lookup, so wolf matches
     * WOLF; an unknown name is logged and skipped, and zero or negative minutes leave the type
     * untracked. For example, wolf: 30 stores 1,800,000 ms.
     */
    private void loadConfiguration() {
        idleTimeMillis.clear();
        FileConfiguration config = plugin.getConfig();

        ConfigurationSection section = config.getConfigurationSection("idle-entity-remover.idle-time-minutes");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    long minutes = section.getLong(key);
                    if (minutes > 0) {
                        idleTimeMillis.put(type, TimeUnit.MINUTES.toMillis(minutes));
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid entity type in idle-time-minutes: " + key);
                }
            }
        }

        String path = "idle-entity-remover.";
        notifyOwners.set(config.getBoolean(path + "notify-owners", true));
        requireOwnerOffline.set(config.getBoolean(path + "require-owner-offline", true));
        removalMessage.set(config.getString(path + "removal-message", "&eYour %entity% was removed due to being idle."));
        debug.set(config.getBoolean("general.debug", false));
    }

    private void initializeExistingEntities() {
        long now = System.currentTimeMillis();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (isEntityTypeTracked(entity.getType())) {
                    lastActivityTime.put(entity.getUniqueId(), now);
                }
            }
        }
    }

    private void checkIdleEntities() {
        long startTime = System.nanoTime();
        long now = System.currentTimeMillis();
        Set<UUID> toRemove = new HashSet<>();

        Iterator<Map.Entry<UUID, Long>> iterator = lastActivityTime.entrySet().iterator();
        int processed = 0;
        // Advances past entries already examined in earlier checks; if the map now holds fewer
        // entries than batchStart, the loop stops at the end.
        for (int skipped = 0; skipped < batchStart && iterator.hasNext(); skipped++) {
            iterator.next();
        }

        while (iterator.hasNext() && processed < BATCH_SIZE) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Entity entity = Bukkit.getEntity(entry.getKey());

            // Missing or invalid entities are removed from the map through the iterator and do not
            // count toward the batch.
            if (entity == null || !entity.isValid()) {
                iterator.remove();
                continue;
            }

            Long idleThreshold = idleTimeMillis.get(entity.getType());
            // An entity counts as idle only when strictly more than its limit has passed; with a
            // 30-minute limit, one last active 31 minutes ago is queued.
            if (idleThreshold != null && (now - entry.getValue()) > idleThreshold) {
                toRemove.add(entry.getKey());
            }
            processed++;
        }
        // If entries remain, the next check starts after this batch; otherwise it wraps to the
        // start. With 250 live entries, checks begin at 0, 100 and 200, the third examines 50, and
        // the next starts again at 0.
        batchStart = iterator.hasNext() ? batchStart + processed : 0;

        // Processing time and the cycle count are only added when at least one entity is queued.
        if (toRemove.isEmpty()) {
            return;
        }

        // Removal runs in a separate scheduled task, so an entity may change or vanish before
        // processRemovals runs, which is why each UUID is looked up again there.
        Bukkit.getScheduler().runTask(plugin, () -> processRemovals(toRemove));
        totalProcessingTime.addAndGet(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        cleanupCycles.incrementAndGet();
    }

    private void processRemovals(Set<UUID> toRemove) {
        int actuallyRemoved = 0;
        for (UUID uuid : toRemove) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity == null || !entity.isValid()) {
                lastActivityTime.remove(uuid);
                continue;
            }

            // When requireOwnerOffline is set, a tamed entity whose owner is an online player is
            // skipped and keeps its map entry, so later checks queue it again while it stays idle.
            if (entity instanceof Tameable tameable && tameable.isTamed() && tameable.getOwner() != null) {
                if (requireOwnerOffline.get() && tameable.getOwner() instanceof Player owner && owner.isOnline()) {
                    continue;
                }
                // notifyOwner delivers the notice only if the owner is online at that moment.
                if (notifyOwners.get()) {
                    notifyOwner(tameable.getOwner().getUniqueId(), getEntityDisplayName(entity));
                }
            }

            // The entity and its map entry are removed together so the UUID is not checked again.
            entity.remove();
            lastActivityTime.remove(uuid);
            actuallyRemoved++;
        }

        if (actuallyRemoved > 0) {
            removedEntities.addAndGet(actuallyRemoved);
            if (debug.get()) {
                Messages.debug("IdleEntityRemover removed " + actuallyRemoved + " entities.");
            }
        }
    }

    /**
     * Uses the custom name as plain text if one is set; otherwise the type name in lower case with
     * underscores turned to spaces, so IRON_GOLEM gives iron golem.
     */
    private String getEntityDisplayName(Entity entity) {
        Component customName = entity.customName();
        if (customName != null) {
            return PlainComponentSerializer.plain().serialize(customName);
        }
        return entity.getType().name().toLowerCase().replace('_', ' ');
    }

    private void notifyOwner(UUID ownerUUID, String entityName) {
        // Only the %entity% placeholder is replaced; the rest of the configured text is passed to
        // Messages.send as it is.
        String message = removalMessage.get().replace("%entity%", entityName);
        Player player = Bukkit.getPlayer(ownerUUID);
        if (player != null && player.isOnline()) {
            Messages.send(player, message);
        }
    }
}
