/*
 * Serves as the plugin's entry point: it owns a registry of MemoryFeature objects keyed by config
 * section name and drives their lifecycle from the server's enable, disable and reload calls.
 * onEnable saves the default config, sets up Messages and a MetricsCollector, then builds and
 * initializes the features before creating the CommandHandler, so the handler receives an already
 * filled map. That same map instance is shared with CommandHandler and exposed through
 * getFeatures. A feature is initialized only when its "<key>.enabled" flag is true, and reload
 * repeats that check against the freshly read config after shutting every feature down.
 */
package brisania.simplememory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import brisania.simplememory.commands.CommandHandler;
import brisania.simplememory.features.AdaptiveMobSpawner;
import brisania.simplememory.features.AsyncWorldSave;
import brisania.simplememory.features.ChunkPrioritizer;
import brisania.simplememory.features.ChunkUnloader;
import brisania.simplememory.features.CommandThrottler;
import brisania.simplememory.features.EntityAILimiter;
import brisania.simplememory.features.EntityManager;
import brisania.simplememory.features.GarbageCollector;
import brisania.simplememory.features.HopperOptimizer;
import brisania.simplememory.features.IdleEntityRemover;
import brisania.simplememory.features.ItemDespawnManager;
import brisania.simplememory.features.ItemMergeManager;
import brisania.simplememory.features.LagMachineDetector;
import brisania.simplememory.features.LagSpikeDetector;
import brisania.simplememory.features.LightOptimizer;
import brisania.simplememory.features.MemoryLeakDetector;
import brisania.simplememory.features.PlayerDataPurger;
import brisania.simplememory.features.PluginLoadManager;
import brisania.simplememory.features.RedstoneLimiter;
import brisania.simplememory.features.RegionFilePreloader;
import brisania.simplememory.features.StartupOptimizer;
import brisania.simplememory.features.TileEntityCleaner;
import brisania.simplememory.features.TrackingRangeManager;
import brisania.simplememory.features.ViewDistanceManager;
import brisania.simplememory.features.VillagerOptimizer;
import brisania.simplememory.utils.Messages;
import brisania.simplememory.utils.MetricsCollector;

public class SimpleMemory extends JavaPlugin {

    /**
     * Keys are config section names. The same string selects the ".enabled" flag in loadFeatures
     * and reload, and onEnable looks up "player-data-purger" by key. HashMap has no defined
     * iteration order, so the order in which features are initialized or shut down is unspecified.
     */
    private final Map<String, MemoryFeature> features = new HashMap<>();
    private CommandHandler commandHandler;
    private MetricsCollector metricsCollector;

    @Override
    public void onEnable() {
        // Any exception that escapes setup is logged and the plugin disables itself.
        try {
            // Initialize configuration
            saveDefaultConfig();
            
            // Initialize utility classes
            Messages.init(this);
            
            // Initialize metrics collector
            this.metricsCollector = new MetricsCollector(this);
            
            // Load all features
            loadFeatures();
            
            // Register command handler
            this.commandHandler = new CommandHandler(this, features);
            // requireNonNull throws if the plugin descriptor does not declare the "simplememory"
            // command, which sends control to the catch below and disables the plugin.
            Objects.requireNonNull(getCommand("simplememory")).setExecutor(commandHandler);
            Objects.requireNonNull(getCommand("simplememory")).setTabCompleter(commandHandler);
            
            getLogger().info("SimpleMemory has been enabled!");
            
            // Run player data purge asynchronously if configured to run on startup
            if (getConfig().getBoolean("player-data-purger.run-at-startup") && 
                getConfig().getBoolean("player-data-purger.enabled")) {
                // Get the player purger feature and run it as an async task
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    try {
                        // The cast depends on loadFeatures registering a PlayerDataPurger under
                        // exactly this key. Only the two config flags are checked, so the purge
                        // runs on an async thread even if that feature's initialize call failed.
                        PlayerDataPurger purger = (PlayerDataPurger) features.get("player-data-purger");
                        purger.purgeInactivePlayers();
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "Failed to purge inactive players", e);
                    }
                });
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to enable SimpleMemory", e);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        try {
            // Stop metrics collection
            if (metricsCollector != null) {
                metricsCollector.shutdown();
                // Nulling the field makes a second onDisable skip the collector instead of
                // shutting it down twice.
                metricsCollector = null;
            }
            
            // Shutdown all features
            features.values().forEach(feature -> {
                try {
                    // shutdown is called on every registered feature, including ones never
                    // initialized because their config flag was false, so implementations must
                    // cope with shutdown without a prior initialize.
                    feature.shutdown();
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Error shutting down feature: " + feature.getName(), e);
                }
            });
            
            // Cancel all scheduled tasks
            Bukkit.getScheduler().cancelTasks(this);
            
            getLogger().info("SimpleMemory has been disabled!");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during plugin shutdown", e);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Delegates to the handler built in onEnable. The field stays null if onEnable failed
        // before that point.
        return commandHandler.onCommand(sender, command, label, args);
    }

    /**
     * Load and initialize all plugin features
     */
    private void loadFeatures() {
        try {
            // Register all features
            registerFeature("chunk-unloader", new ChunkUnloader(this));
            registerFeature("entity-manager", new EntityManager(this));
            registerFeature("redstone-limiter", new RedstoneLimiter(this));
            registerFeature("tile-entity-cleaner", new TileEntityCleaner(this));
            registerFeature("garbage-collector", new GarbageCollector(this));
            // This key must match the one onEnable casts to PlayerDataPurger.
            registerFeature("player-data-purger", new PlayerDataPurger(this));
            registerFeature("async-world-save", new AsyncWorldSave(this));
            // Keys need not follow class names. For example, LagSpikeDetector sits under
            // "lag-detector", so its config section is "lag-detector", not one named after the
            // class.
            registerFeature("lag-detector", new LagSpikeDetector(this));
            registerFeature("item-merge", new ItemMergeManager(this));
            registerFeature("idle-entity-remover", new IdleEntityRemover(this));
            registerFeature("view-distance-manager", new ViewDistanceManager(this));
            registerFeature("entity-ai-limiter", new EntityAILimiter(this));
            registerFeature("hopper-optimizer", new HopperOptimizer(this));
            registerFeature("chunk-prioritizer", new ChunkPrioritizer(this));
            registerFeature("adaptive-mob-spawning", new AdaptiveMobSpawner(this));
            registerFeature("region-preloader", new RegionFilePreloader(this));
            registerFeature("startup-optimizer", new StartupOptimizer(this));
            registerFeature("plugin-load-manager", new PluginLoadManager(this));
            registerFeature("command-throttler", new CommandThrottler(this));
            registerFeature("villager-optimizer", new VillagerOptimizer(this));
            registerFeature("lag-machine-detector", new LagMachineDetector(this));
            registerFeature("item-despawn-manager", new ItemDespawnManager(this));
            registerFeature("light-optimizer", new LightOptimizer(this));
            registerFeature("memory-leak-detector", new MemoryLeakDetector(this));
            registerFeature("tracking-range-manager", new TrackingRangeManager(this));
            
            // Initialize only enabled features
            features.forEach((key, feature) -> {
                try {
                    // A missing entry counts as disabled because of the false default. For
                    // example, with no "light-optimizer.enabled" entry, LightOptimizer is
                    // registered but never initialized.
                    if (getConfig().getBoolean(key + ".enabled", false)) {
                        feature.initialize();
                        getLogger().info("Enabled feature: " + feature.getName());
                    } else {
                        getLogger().info("Feature disabled in config: " + feature.getName());
                    }
                } catch (Exception e) {
                    // A failing feature is logged and skipped so that the remaining features still
                    // initialize.
                    getLogger().log(Level.SEVERE, "Failed to initialize feature: " + feature.getName(), e);
                }
            });
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to load features", e);
            // Only errors outside the per-feature try reach this point, such as a feature
            // constructor throwing. Rethrowing sends them to onEnable's catch, which disables the
            // plugin.
            throw e;
        }
    }

    /**
     * Register a feature in the features map
     * 
     * @param configKey Config key for the feature
     * @param feature Feature instance
     */
    private void registerFeature(String configKey, MemoryFeature feature) {
        // put replaces whatever is already stored under the key, so registering a duplicate key
        // keeps only the last feature.
        features.put(configKey, feature);
    }

    /**
     * Get all registered features
     * 
     * @return Map of all features
     */
    public Map<String, MemoryFeature> getFeatures() {
        // Returns the live map, not a copy, so callers see and can change the registry itself.
        return features;
    }
    
    /**
     * Get the metrics collector
     * 
     * @return The MetricsCollector instance
     */
    public MetricsCollector getMetricsCollector() {
        // May be null after onDisable, and reload replaces it with a new instance, so callers
        // should fetch it each time instead of keeping a reference.
        return metricsCollector;
    }

    /**
     * Reload the plugin configuration and re-enable features
     */
    public void reload() {
        try {
            // Shutdown existing features
            features.values().forEach(feature -> {
                try {
                    // Every feature is shut down, including disabled ones, before the config is
                    // reloaded, so shutdown still sees the old settings.
                    feature.shutdown();
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Error shutting down feature during reload: " + feature.getName(), e);
                }
            });
            
            // Stop metrics collection
            if (metricsCollector != null) {
                // Unlike onDisable, the field is not nulled here because it is reassigned a few
                // steps later.
                metricsCollector.shutdown();
            }
            
            // Reset scheduled tasks
            Bukkit.getScheduler().cancelTasks(this);
            
            // Reload config
            reloadConfig();
            
            // Reinitialize utility classes
            Messages.init(this);
            
            // Reinitialize metrics collector
            this.metricsCollector = new MetricsCollector(this);
            
            // Re-enable features that are turned on in config
            features.forEach((key, feature) -> {
                try {
                    // This reads the reloaded config, so flipping a flag and reloading turns a
                    // feature on or off without a restart.
                    if (getConfig().getBoolean(key + ".enabled", false)) {
                        feature.initialize();
                        getLogger().info("Re-enabled feature: " + feature.getName());
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Failed to reinitialize feature: " + feature.getName(), e);
                }
            });
            
            getLogger().info("SimpleMemory has been reloaded successfully!");
        } catch (Exception e) {
            // The error is only logged and the plugin stays enabled, possibly with features shut
            // down but not re-initialized.
            getLogger().log(Level.SEVERE, "Failed to reload SimpleMemory", e);
        }
    }
}
