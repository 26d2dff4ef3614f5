package brisania.simplememory.features;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

/**
 * Manages plugin load order optimization. It calculates a dependency graph and generates a load
 * order file (for Paper) and a generic text file.
 */
public class PluginLoadManager implements MemoryFeature, Listener {

    private static final long DEFAULT_OPTIMIZE_DELAY_TICKS = 600L; // 30 seconds delay after startup

    private final SimpleMemory plugin;
    private final AtomicBoolean optimizeOnNextRestart = new AtomicBoolean(true);
    private final AtomicBoolean detailedLogging = new AtomicBoolean(false);
    private final AtomicLong optimizeDelayTicks = new AtomicLong(DEFAULT_OPTIMIZE_DELAY_TICKS);

    // Thread-safe data structures for dependency graph management - Async Safe
    private final Map<String, Plugin> pluginMap = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> hardDependencies = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> softDependencies = new ConcurrentHashMap<>();
    private final AtomicBoolean isDirty = new AtomicBoolean(true); // Control flag: true means recalculate
    private List<String> lastCalculatedOrder = Collections.emptyList();

    private volatile BukkitTask optimizeTask;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SimpleMemory-PluginLoadManager-Worker")
    );

    private final AtomicLong lastAnalysisDurationNanos = new AtomicLong(0);
    private final AtomicInteger circularDependenciesFound = new AtomicInteger(0);

    public PluginLoadManager(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Initial run schedules optimization to happen shortly after startup is complete
        if (optimizeOnNextRestart.get()) {
            // This runs once, off the main thread, after the configured delay. If
            // optimize-next-restart is false, no files are written.
            optimizeTask = Bukkit.getScheduler().runTaskLaterAsynchronously(
                    plugin,
                    this::generateLoadOrderFiles,
                    optimizeDelayTicks.get()
            );
        }

        plugin.getLogger().info("PluginLoadManager initialized.");
    }

    private void loadConfig() {
        optimizeOnNextRestart.set(plugin.getConfig().getBoolean("plugin-load-manager.optimize-next-restart", true));
        detailedLogging.set(plugin.getConfig().getBoolean("plugin-load-manager.detailed-logging", false));
        optimizeDelayTicks.set(plugin.getConfig().getLong("plugin-load-manager.optimize-delay-ticks", DEFAULT_OPTIMIZE_DELAY_TICKS));
        isDirty.set(true); // Force recalculation on reload
    }

    /**
     * Rebuilds the plugin dependency graphs from scratch.
     */
    private synchronized void rebuildDependencyGraphs() {
        long startTime = System.nanoTime();

        pluginMap.clear();
        hardDependencies.clear();
        softDependencies.clear();

        // Cache all plugins, case-insensitively
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            // Keys are lowercased, so two plugins whose names differ only in case share one entry,
            // and the later one wins.
            pluginMap.put(p.getName().toLowerCase(Locale.ROOT), p);
        }

        // Populate dependency graphs from plugin.yml files
        for (Plugin p : pluginMap.values()) {
            String name = p.getName().toLowerCase(Locale.ROOT);

            // Hard dependencies (required)
            p.getDescription().getDepend().forEach(depName ->
                    hardDependencies.computeIfAbsent(name, k -> new HashSet<>()).add(depName.toLowerCase(Locale.ROOT))
            );

            // Soft dependencies (optional, but influence load order)
            p.getDescription().getSoftDepend().forEach(depName ->
                    softDependencies.computeIfAbsent(name, k -> new HashSet<>()).add(depName.toLowerCase(Locale.ROOT))
            );
        }

        // Add custom dependencies from the config override
        ConfigurationSection customDepsSection = plugin.getConfig().getConfigurationSection("plugin-load-manager.dependencies");
        if (customDepsSection != null) {
            for (String pluginName : customDepsSection.getKeys(false)) {
                String key = pluginName.toLowerCase(Locale.ROOT);
                if (pluginMap.containsKey(key)) {
                    // The list is read with the key as written in the config, while the graph uses
                    // its lowercased form.
                    customDepsSection.getStringList(pluginName).forEach(depName ->
                            // Custom deps are always treated as hard dependencies
                            hardDependencies.computeIfAbsent(key, k -> new HashSet<>()).add(depName.toLowerCase(Locale.ROOT))
                    );
                }
            }
        }

        // This time covers only the graph rebuild, not the topological sort.
        lastAnalysisDurationNanos.set(System.nanoTime() - startTime);
        if (detailedLogging.get()) Messages.debug("Rebuilt plugin dependency graphs.");
    }

    /**
     * Calculates the load order, caching the result to avoid
     * re-running the topological sort if the dependency graph hasn't been marked as dirty.
     * @return The calculated load order.
     */
    private synchronized List<String> calculateOptimalLoadOrder() {
        // Only re-calculate if data is dirty or the order list is empty
        if (isDirty.get() || lastCalculatedOrder.isEmpty()) {
            rebuildDependencyGraphs(); // Rebuild the cached graph data
            // lastCalculatedOrder is only read and written inside synchronized methods, which
            // makes it visible across the async task and other callers.
            lastCalculatedOrder = performTopologicalSort();
            isDirty.set(false);
        }
        return lastCalculatedOrder;
    }

    /**
     * Performs a topological sort to determine a valid load order based on dependencies.
     * Handles potential circular dependencies gracefully.
     * @return A list of plugin names in the optimal load order.
     */
    private List<String> performTopologicalSort() {
        Map<String, Set<String>> combinedDeps = new HashMap<>();
        pluginMap.keySet().forEach(p -> combinedDeps.put(p, new HashSet<>()));

        // Combine hard and soft deps. Plugins should load after their dependencies, regardless of hardness.
        hardDependencies.forEach((p, deps) -> combinedDeps.get(p).addAll(deps));
        softDependencies.forEach((p, deps) -> combinedDeps.get(p).addAll(deps));

        Map<String, Integer> inDegree = new HashMap<>();
        pluginMap.keySet().forEach(p -> inDegree.put(p, 0));

        combinedDeps.forEach((plugin, deps) -> {
            for (String dep : deps) {
                // Only count dependencies on plugins that are actually installed
                if (pluginMap.containsKey(dep)) {
                    // Only dependencies on installed plugins raise the in-degree, so a missing
                    // dependency never blocks a plugin from being placed. Hard and soft deps are
                    // merged into one set, so a name listed as both counts once.
                    inDegree.merge(plugin, 1, Integer::sum);
                }
            }
        });

        Queue<String> queue = new LinkedList<>();
        inDegree.forEach((plugin, degree) -> {
            if (degree == 0) {
                queue.add(plugin);
            }
        });

        List<String> sortedOrder = new ArrayList<>();
        while (!queue.isEmpty()) {
            String p = queue.poll();
            sortedOrder.add(p);

            // Every plugin that lists p as a dependency loses one from its in-degree. It joins the
            // queue when that reaches exactly zero, so each plugin is queued at most once.
            combinedDeps.forEach((plugin, deps) -> {
                if (deps.contains(p)) {
                    int newDegree = inDegree.merge(plugin, -1, Integer::sum);
                    if (newDegree == 0) {
                        queue.add(plugin);
                    }
                }
            });
        }

        // Identify and handle any remaining plugins due to circular dependencies
        if (sortedOrder.size() < pluginMap.size()) {
            Set<String> remaining = new HashSet<>(pluginMap.keySet());
            remaining.removeAll(sortedOrder);
            // This counts every leftover plugin, not only cycle members. In the A, B, C example it
            // is 3.
            circularDependenciesFound.set(remaining.size());
            plugin.getLogger().warning("Circular or missing dependencies detected for: " + remaining);
            // Append them at the end, sorted alphabetically for a deterministic order
            sortedOrder.addAll(remaining.stream().sorted().collect(Collectors.toList()));
        } else {
            circularDependenciesFound.set(0);
        }

        // Convert back from lowercase name to original name
        return sortedOrder.stream()
                .map(key -> pluginMap.get(key).getName())
                .collect(Collectors.toList());
    }

    /**
     * Generates and writes the optimized load order to files for server consumption.
     */
    private void generateLoadOrderFiles() {
        try {
            List<String> order = calculateOptimalLoadOrder();
            if (order.isEmpty()) {
                plugin.getLogger().warning("PluginLoadManager: No plugins found to generate a load order.");
                return;
            }

            // Write files for Paper and generic servers/wrappers
            writeOrderFile(new File("config/paper-plugin-loader.yml"), order, "Paper");
            writeOrderFile(new File(this.plugin.getDataFolder(), "plugin-load-order.txt"), order, "Generic");

            plugin.getLogger().info("PluginLoadManager: Wrote optimized load order for " + order.size() + " plugins.");
            if (detailedLogging.get()) {
                Messages.debug("Order: " + String.join(", ", order));
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to generate plugin load order files: " + e.getMessage());
        }
    }

    private void writeOrderFile(File file, List<String> order, String label) {
        // Ensure the parent directory exists before writing the file
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // CREATE with TRUNCATE_EXISTING replaces any earlier file entirely instead of appending.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Header comment
            writer.write("# Generated by SimpleMemory's PluginLoadManager\n");
            writer.write("# " + new Date() + "\n");

            // The output format is chosen from the file extension, not from the label.
            if (file.getName().endsWith(".yml")) {
                // Paper YAML format: load-plugins
                writer.write("load-plugins:\n");
                for (String name : order) {
                    writer.write("  " + name + ": true\n");
                }
            } else {
                // Generic list format
                for (String name : order) {
                    writer.write(name + "\n");
                }
            }
        } catch (IOException e) {
            // Write failures are always logged. The caller still goes on to the next file and its
            // success message.
            plugin.getLogger().warning("Could not write " + label + " load order file to " + file.getPath() + ": " + e.getMessage());
        }
    }

    @Override
    public void shutdown() {
        // Ensure event listeners and scheduled tasks are cleaned up immediately
        HandlerList.unregisterAll(this);
        if (optimizeTask != null) optimizeTask.cancel();
        executorService.shutdownNow();
    }

    // --- Event Handlers to mark data as dirty ---

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // This only marks the graph stale. Nothing recalculates until generateLoadOrderFiles runs
        // again.
        isDirty.set(true);
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        isDirty.set(true);
    }

    // --- Reporting ---

    @Override
    public String getName() {
        return "Plugin Load Manager";
    }

    @Override
    public String getStats() {
        // This reads the concurrent maps without the lock, so a rebuild in progress can show
        // partial counts. Dependency totals include names of plugins that are not installed.
        return String.format(
                "Plugins: %d | Hard Deps: %d | Soft Deps: %d | Circular: %d | Last Analysis: %.2fms",
                pluginMap.size(),
                hardDependencies.values().stream().mapToLong(Set::size).sum(),
                softDependencies.values().stream().mapToLong(Set::size).sum(),
                circularDependenciesFound.get(),
                lastAnalysisDurationNanos.get() / 1_000_000.0
        );
    }
}
