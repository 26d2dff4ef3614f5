/*
 * Reads per-entity-type tracking ranges and lower minimum ranges from the plugin config, then
 * swaps worlds between the two sets based on the average TPS from the plugin's metrics collector.
 * initialize must run first: it fills defaultRanges, then reads or derives minimumRanges from
 * them, checks each minimum against its default, and copies the defaults into currentRanges. It
 * then looks up a World method setTrackingRange(EntityType, int) by reflection and applies the
 * ranges once. A repeating scheduler task calls updateTrackingRanges, which pushes ranges to
 * worlds only when the reduced state flips. shutdown cancels the task and puts defaults back if
 * ranges were reduced.
 */
package brisania.simplememory.features;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * <p><b>Entity Tracking Range Manager</b></p>
 * <p>Adjusts entity tracking ranges.</p>
 * <ul>
 *   <li>Reduces tracking ranges when TPS falls below a threshold.</li>
 *   <li>Restores original ranges when TPS recovers.</li>
 *   <li>Tracks reduction and restoration counts for diagnostics.</li>
 * </ul>
 *
 * <p><b>Configuration (<code>config.yml</code>):</b></p>
 * <pre>
 * tracking-range-manager:
 *   dynamic-adjustment: true
 *   tps-threshold: 18.0
 *   check-interval: 6000
 *   tracking-ranges:
 *     PLAYER: 64
 *   minimum-ranges:
 *     PLAYER: 32
 * </pre>
 */
public class TrackingRangeManager implements MemoryFeature {

    private final SimpleMemory plugin;
    /**
     * Stays null when dynamic adjustment is off or no default ranges loaded, which is why shutdown
     * checks it before cancelling.
     */
    private BukkitTask updateTask;

    // Data
    private final Map<EntityType, Integer> defaultRanges = new EnumMap<>(EntityType.class);
    /**
     * Category keys in minimum-ranges only reach types already in defaultRanges, but an exact type
     * name can add a type that has no default.
     */
    private final Map<EntityType, Integer> minimumRanges = new EnumMap<>(EntityType.class);
    /**
     * Holds whichever set was last chosen; each change clears it, refills it, then calls
     * applyTrackingRanges.
     */
    private final Map<EntityType, Integer> currentRanges = new EnumMap<>(EntityType.class);

    // Config
    private boolean dynamicAdjustment;
    /**
     * Clamped to 0..20 in loadConfig; a reading strictly below it triggers reduction.
     */
    private double tpsThreshold;
    /**
     * Ticks between TPS checks, used as both the initial delay and the period of the timer.
     */
    private int checkInterval;

    // Runtime state
    private long lastUpdateTime;
    /**
     * Starts at 20.0 so getStats shows a full-speed reading before the first check; lastUpdateTime
     * starts at 0, so the "ago" figure before the first check counts from the epoch.
     */
    private double lastTpsValue = 20.0;
    /**
     * True exactly while currentRanges holds the minimum set; the two counters count reduce and
     * restore transitions.
     */
    private final AtomicBoolean rangesReduced = new AtomicBoolean(false);
    private final AtomicInteger reductionCount = new AtomicInteger(0);
    private final AtomicInteger restorationCount = new AtomicInteger(0);

    // Reflection
    private Method setTrackingRangeMethod;
    private boolean reflectionAvailable = false;

    public TrackingRangeManager(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // Order matters: minimum-ranges category keys and the computed fallback both iterate
        // defaultRanges, and validateRanges compares against it.
        loadConfig();
        loadDefaultRanges();
        loadMinimumRangesOrCompute();
        validateRanges();

        // Cleared first so currentRanges holds only the defaults before the first apply.
        currentRanges.clear();
        currentRanges.putAll(defaultRanges);

        initReflection();
        // Applies the defaults once even when dynamic adjustment is off.
        applyTrackingRanges();

        // If the config section exists but every entry is invalid, defaultRanges is empty and no
        // timer is started.
        if (dynamicAdjustment && !defaultRanges.isEmpty()) {
            // Runs on the server thread; the default 6000 ticks is five minutes at 20 TPS.
            updateTask = Bukkit.getScheduler().runTaskTimer(
                    plugin, this::updateTrackingRanges,
                    checkInterval, checkInterval
            );
        }

        plugin.getLogger().info(String.format(
                "TrackingRangeManager initialized: types=%d dynamic=%b interval=%dt",
                defaultRanges.size(), dynamicAdjustment, checkInterval
        ));
        Messages.debug("Default ranges = " + defaultRanges);
        Messages.debug("Minimum ranges = " + minimumRanges);
    }

    private void loadConfig() {
        dynamicAdjustment = plugin.getConfig()
                .getBoolean("tracking-range-manager.dynamic-adjustment", true);
        tpsThreshold = plugin.getConfig()
                .getDouble("tracking-range-manager.tps-threshold", 18.0);
        // For example, 25 becomes 20 and -3 becomes 0.
        tpsThreshold = Math.max(0, Math.min(20, tpsThreshold));
        checkInterval = plugin.getConfig()
                .getInt("tracking-range-manager.check-interval", 6000);
        // Zero or negative intervals fall back to 6000 instead of failing when the timer is
        // scheduled.
        if (checkInterval < 1) {
            plugin.getLogger().warning("check-interval <1; defaulting to 6000 ticks");
            checkInterval = 6000;
        }
    }

    private void loadDefaultRanges() {
        ConfigurationSection sec = plugin.getConfig()
                .getConfigurationSection("tracking-range-manager.tracking-ranges");
        // The PLAYER=64 fallback applies only to a missing or empty section; a section whose
        // entries are all invalid leaves the map empty.
        if (sec == null || sec.getKeys(false).isEmpty()) {
            plugin.getLogger().warning("No 'tracking-ranges' section; defaulting PLAYER=64");
            defaultRanges.put(EntityType.PLAYER, 64);
            return;
        }
        for (String key : sec.getKeys(false)) {
            String name = key.toUpperCase(Locale.ROOT);
            // A non-numeric value reads as -1 and is rejected along with anything outside 1..512.
            int range = sec.getInt(key, -1);
            if (range < 1 || range > 512) {
                plugin.getLogger().warning("Invalid range " + range + " for " + name + "; skipping");
                continue;
            }
            try {
                // Exact enum names are matched first; only names that are not entity types reach
                // the category switch.
                EntityType et = EntityType.valueOf(name);
                defaultRanges.put(et, range);
            } catch (IllegalArgumentException e) {
                switch (name) {
                    // Keys are handled in turn and a later key overwrites an earlier one for the
                    // same type, so MONSTER: 48 followed by ZOMBIE: 32 leaves ZOMBIE at 32, while
                    // the reverse order leaves it at 48.
                    case "MONSTER" -> {
                        for (EntityType et : EntityType.values()) {
                            Class< ? extends Entity> cls = et.getEntityClass();
                            if (cls != null && Monster.class.isAssignableFrom(cls)) {
                                defaultRanges.put(et, range);
                            }
                        }
                    }
                    case "ANIMAL" -> {
                        for (EntityType et : EntityType.values()) {
                            Class< ? extends Entity> cls = et.getEntityClass();
                            if (cls != null && Animals.class.isAssignableFrom(cls)) {
                                defaultRanges.put(et, range);
                            }
                        }
                    }
                    // Catches every type with a known entity class that is neither a player, a
                    // Monster nor an Animals subtype.
                    case "MISC", "OTHER" -> {
                        for (EntityType et : EntityType.values()) {
                            if (et == EntityType.PLAYER) {
                                continue;
                            }
                            Class< ? extends Entity> cls = et.getEntityClass();
                            if (cls != null
                                    && !Monster.class.isAssignableFrom(cls)
                                    && !Animals.class.isAssignableFrom(cls)) {
                                defaultRanges.put(et, range);
                            }
                        }
                    }
                    case "PLAYER" -> {
                        defaultRanges.put(EntityType.PLAYER, range);
                    }
                    default -> {
                        plugin.getLogger().warning("Unknown key in tracking-ranges: " + name);
                    }
                }
            }
        }
    }

    private void loadMinimumRangesOrCompute() {
        ConfigurationSection sec = plugin.getConfig()
                .getConfigurationSection("tracking-range-manager.minimum-ranges");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String name = key.toUpperCase(Locale.ROOT);
                int range = sec.getInt(key, -1);
                if (range < 1 || range > 512) {
                    plugin.getLogger().warning("Invalid minimum range " + range + " for " + name);
                    continue;
                }
                try {
                    EntityType et = EntityType.valueOf(name);
                    minimumRanges.put(et, range);
                } catch (IllegalArgumentException e) {
                    switch (name) {
                        case "MONSTER" -> {
                            // Only types that already have a default get a category minimum, so no
                            // minimum is created without a matching default.
                            for (EntityType et : defaultRanges.keySet()) {
                                Class< ? extends Entity> cls = et.getEntityClass();
                                if (cls != null && Monster.class.isAssignableFrom(cls)) {
                                    minimumRanges.put(et, range);
                                }
                            }
                        }
                        case "ANIMAL" -> {
                            for (EntityType et : defaultRanges.keySet()) {
                                Class< ? extends Entity> cls = et.getEntityClass();
                                if (cls != null && Animals.class.isAssignableFrom(cls)) {
                                    minimumRanges.put(et, range);
                                }
                            }
                        }
                        case "MISC", "OTHER" -> {
                            for (EntityType et : defaultRanges.keySet()) {
                                if (et == EntityType.PLAYER) {
                                    continue;
                                }
                                Class< ? extends Entity> cls = et.getEntityClass();
                                if (cls == null
                                        || Monster.class.isAssignableFrom(cls)
                                        || Animals.class.isAssignableFrom(cls)) {
                                    continue;
                                }
                                minimumRanges.put(et, range);
                            }
                        }
                        case "PLAYER" -> {
                            minimumRanges.put(EntityType.PLAYER, range);
                        }
                        default -> {
                            plugin.getLogger().warning("Unknown key in minimum-ranges: " + name);
                        }
                    }
                }
            }
        }
        // Fallback used only when no valid minimum was read: half the default with a floor of 8,
        // e.g. 64 gives 32 and 10 gives 8.
        if (minimumRanges.isEmpty()) {
            defaultRanges.forEach((et, def)
                    -> minimumRanges.put(et, Math.max(8, def / 2))
            );
        }
    }

    private void validateRanges() {
        minimumRanges.forEach((et, min) -> {
            // A type with a minimum but no default is compared against 32; e.g. minimum 40 with
            // default 32 is lowered to max(8, 16) = 16.
            int def = defaultRanges.getOrDefault(et, 32);
            if (min > def) {
                int adj = Math.max(8, def / 2);
                plugin.getLogger().warning(
                        String.format(
                                "Minimum %d > default %d for %s; adjusting to %d",
                                min, def, et, adj
                        )
                );
                minimumRanges.put(et, adj);
            }
        });
    }

    private void initReflection() {
        try {
            // getMethod finds public methods only; any lookup failure leaves the manager logging
            // intended changes without applying them.
            setTrackingRangeMethod
                    = World.class.getMethod("setTrackingRange", EntityType.class, int.class);
            reflectionAvailable = true;
            plugin.getLogger().info("Reflection-based tracking range adjustments enabled");
        } catch (Exception e) {
            reflectionAvailable = false;
            plugin.getLogger().info("Reflection unavailable; will only log changes");
        }
    }

    private void updateTrackingRanges() {
        lastTpsValue = plugin.getMetricsCollector().getAvgTps();
        lastUpdateTime = System.currentTimeMillis();

        // Strict comparison: a TPS exactly equal to the threshold counts as recovered.
        boolean shouldReduce = lastTpsValue < tpsThreshold;
        boolean isReduced = rangesReduced.get();

        // Acts only on a state change; with threshold 18, a reading of 17.5 reduces once, and a
        // following 17.0 does nothing until TPS reaches 18 or more.
        if (shouldReduce && !isReduced) {
            currentRanges.clear();
            // currentRanges now holds only types with a minimum, so types that have a default but
            // no minimum are not re-sent and keep their last applied range.
            currentRanges.putAll(minimumRanges);
            rangesReduced.set(true);
            reductionCount.incrementAndGet();
            plugin.getLogger().info(String.format(
                    "Reducing tracking ranges (TPS %.2f < %.2f)",
                    lastTpsValue, tpsThreshold
            ));
            applyTrackingRanges();

        } else if (!shouldReduce && isReduced) {
            // Restoring replaces the whole map with the defaults, so types that exist only in
            // minimumRanges are no longer sent.
            currentRanges.clear();
            currentRanges.putAll(defaultRanges);
            rangesReduced.set(false);
            restorationCount.incrementAndGet();
            plugin.getLogger().info(String.format(
                    "Restoring tracking ranges (TPS %.2f \u2265 %.2f)",
                    lastTpsValue, tpsThreshold
            ));
            applyTrackingRanges();
        }
    }

    /**
     * Pushes every current entry to every loaded world; each failed call is logged at debug level
     * and skipped, and the remaining entries still apply.
     */
    private void applyTrackingRanges() {
        if (!reflectionAvailable) {
            Messages.debug("Would set ranges: " + currentRanges);
            return;
        }
        for (World w : Bukkit.getWorlds()) {
            for (var e : currentRanges.entrySet()) {
                try {
                    setTrackingRangeMethod.invoke(w, e.getKey(), e.getValue());
                } catch (Exception ex) {
                    Messages.debug(String.format(
                            "Failed %s\u2192%d in %s: %s",
                            e.getKey(), e.getValue(), w.getName(), ex.getMessage()
                    ));
                }
            }
        }
    }

    @Override
    public void shutdown() {
        if (updateTask != null) {
            updateTask.cancel();
        }
        // Defaults are reapplied before the maps are cleared so worlds are not left at the reduced
        // ranges.
        if (rangesReduced.get()) {
            currentRanges.clear();
            currentRanges.putAll(defaultRanges);
            applyTrackingRanges();
        }
        defaultRanges.clear();
        minimumRanges.clear();
        currentRanges.clear();
    }

    @Override
    public String getName() {
        return "Entity Tracking Range Manager";
    }

    @Override
    public String getStats() {
        // Integer division truncates, so 1999 ms reports as 1s.
        long secsAgo = (System.currentTimeMillis() - lastUpdateTime) / 1000;
        return String.format(
                "reduced=%b, reductions=%d, restorations=%d, lastTPS=%.2f, %ds ago",
                rangesReduced.get(), reductionCount.get(),
                restorationCount.get(), lastTpsValue,
                secsAgo
        );
    }
}
