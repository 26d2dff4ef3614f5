/*
 * Routes the plugin's command to named sub-commands and provides tab completion for them.
 * Sub-commands live in a TreeMap, so help output and completions come out in alphabetical order.
 * Each entry carries an optional permission node that onCommand, showHelp and onTabComplete all
 * check the same way, with null meaning open to everyone. The feature map it receives is the
 * plugin's live registry, read for per-feature stats and the lag machine list, while the metrics
 * collector is fetched from the plugin on every call.
 */
package brisania.simplememory.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.features.LagMachineDetector;
import brisania.simplememory.utils.Messages;
import brisania.simplememory.utils.MetricsCollector;

public class CommandHandler implements CommandExecutor, TabCompleter {

    private final SimpleMemory plugin;
    private final Map<String, MemoryFeature> features;
    /**
     * Names must be lowercase because onCommand lowercases the first argument before lookup, so a
     * key containing capitals could never be matched.
     */
    private final Map<String, SubCommand> subCommands = new TreeMap<>();
    
    // Interface for sub-commands
    private interface SubCommand {
        /**
         * args still holds the sub-command name at index 0.
         */
        void execute(CommandSender sender, String[] args);
        /**
         * Returns null when any sender may run the command and see it in help and completions.
         */
        String getPermission();
        String getDescription();
    }

    public CommandHandler(SimpleMemory plugin, Map<String, MemoryFeature> features) {
        this.plugin = plugin;
        // Kept by reference, not copied, so advstats and lagmachines read the plugin's current
        // registry.
        this.features = features;
        
        // Register sub-commands
        registerSubCommands();
    }
    
    /**
     * Register all sub-commands
     */
    private void registerSubCommands() {
        // Help command
        subCommands.put("help", new SubCommand() {
            @Override
            public void execute(CommandSender sender, String[] args) {
                showHelp(sender);
            }
            
            @Override
            public String getPermission() {
                return null; // No permission needed
            }
            
            @Override
            public String getDescription() {
                return "Show this help message";
            }
        });
        
        // Reload command
        subCommands.put("reload", new SubCommand() {
            @Override
            public void execute(CommandSender sender, String[] args) {
                // reload catches and logs its own errors, so this success message is sent even
                // when the reload failed partway.
                plugin.reload();
                Messages.send(sender, "&aPlugin configuration reloaded!");
            }
            
            @Override
            public String getPermission() {
                return "simplememory.reload";
            }
            
            @Override
            public String getDescription() {
                return "Reload the plugin configuration";
            }
        });
        
        // Stats command (simplified)
        put("stats", this::showStats, null, "Show simplified statistics");
        
        // Advanced stats command
        put("advstats", this::showAdvancedStats, null, "Show detailed statistics");
        
        // Lag machines command, for those the detector notifies
        put("lagmachines", this::showLagMachines, "simplememory.notifications.lagmachine", "List detected lag machines");
        
        // GC command
        subCommands.put("gc", new SubCommand() {
            @Override
            public void execute(CommandSender sender, String[] args) {
                // The default is false, so a config without "general.allow-manual-gc" refuses the
                // request even for senders holding simplememory.gc.
                if (!plugin.getConfig().getBoolean("general.allow-manual-gc", false)) {
                    Messages.send(sender, "&cManual garbage collection is disabled in the config.");
                    return;
                }
                
                // Trigger GC
                System.gc();
                // System.gc only asks the JVM for a collection, so this message is sent whether or
                // not one actually ran.
                Messages.send(sender, "&aManually triggered garbage collection! &e(Note: This is not usually recommended)");
            }
            
            @Override
            public String getPermission() {
                return "simplememory.gc";
            }
            
            @Override
            public String getDescription() {
                return "Manually trigger garbage collection";
            }
        });
    }
    
    /**
     * Helper method to register a sub-command
     */
    private void put(String name, Consumer<CommandSender> executor, String permission, String description) {
        // The wrapped Consumer receives only the sender, so sub-commands registered through this
        // helper cannot read arguments.
        subCommands.put(name, new SubCommand() {
            @Override
            public void execute(CommandSender sender, String[] args) {
                executor.accept(sender);
            }
            
            @Override
            public String getPermission() {
                return permission;
            }
            
            @Override
            public String getDescription() {
                return description;
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command with no arguments shows help instead of an error.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // Lowercasing makes "STATS" match the "stats" entry.
        String subCommandName = args[0].toLowerCase();
        SubCommand subCommand = subCommands.get(subCommandName);
        
        // Handle unknown subcommand
        if (subCommand == null) {
            Messages.send(sender, "&cUnknown command. Use &e/sm help &cfor help.");
            return true;
        }
        
        // Check permission
        if (subCommand.getPermission() != null && !sender.hasPermission(subCommand.getPermission())) {
            Messages.send(sender, "&cYou don't have permission to use this command!");
            return true;
        }
        
        // Execute the command
        subCommand.execute(sender, args);
        // Returns true on every path, so Bukkit never prints the command's usage line; problems
        // are reported through Messages instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed. For example, typing "r" offers "reload" only to
        // senders with simplememory.reload. Later arguments get an empty list.
        if (args.length == 1) {
            return subCommands.keySet().stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .filter(s -> {
                        SubCommand sub = subCommands.get(s);
                        return sub.getPermission() == null || sender.hasPermission(sub.getPermission());
                    })
                    .collect(Collectors.toList());
        }
        
        return new ArrayList<>();
    }

    /**
     * Show the help message
     * 
     * @param sender Command sender
     */
    private void showHelp(CommandSender sender) {
        Messages.send(sender, "&b&lSimpleMemory &f- Memory optimization for Paper");
        Messages.send(sender, "&7Version: &f" + plugin.getDescription().getVersion());
        Messages.send(sender, "&7Commands:");
        
        subCommands.forEach((name, cmd) -> {
            // Entries the sender lacks permission for are left out of the list rather than shown
            // as locked.
            if (cmd.getPermission() == null || sender.hasPermission(cmd.getPermission())) {
                Messages.send(sender, String.format("&e/sm %s &7- %s", name, cmd.getDescription()));
            }
        });
    }
    
    /**
     * Show simplified statistics
     * 
     * @param sender Command sender
     */
    private void showStats(CommandSender sender) {
        Messages.send(sender, "&b&lSimpleMemory Statistics");
        
        // Get metrics from collector
        MetricsCollector metrics = plugin.getMetricsCollector();
        
        // Format memory usage
        String memUsage = metrics.getMemoryUsageString();
        // The %d and %.2f formats below expect an int percentage and a double TPS. For example, a
        // TPS of 19.987 prints as 19.99.
        int memPercent = metrics.getMemoryUsagePercent();
        
        // Get TPS
        double tps = metrics.getAvgTps();
        
        // Display basic metrics
        Messages.send(sender, String.format("&7Memory: &f%s &7(Usage: &f%d%%&7)", memUsage, memPercent));
        Messages.send(sender, String.format("&7TPS: &f%.2f", tps));
        Messages.send(sender, String.format("&7Loaded Chunks: &f%d", metrics.getLoadedChunks()));
        Messages.send(sender, String.format("&7Entities: &f%d", metrics.getEntityCount()));
        
        // Show advanced stats option
        Messages.send(sender, "&7Type &e/sm advstats &7for detailed information.");
    }
    
    /**
     * Show advanced statistics
     * 
     * @param sender Command sender
     */
    private void showAdvancedStats(CommandSender sender) {
        Messages.send(sender, "&b&lSimpleMemory Advanced Statistics");
        
        // Show stats for each feature
        new TreeMap<>(features).forEach((key, feature) -> {
            // The TreeMap copy orders lines by config key. Enabled status comes from the config
            // flag, not from whether initialize succeeded, so getStats is still called on a
            // feature whose initialize threw.
            boolean enabled = plugin.getConfig().getBoolean(key + ".enabled", false);
            
            if (enabled) {
                Messages.send(sender, "&a✓ &b" + feature.getName() + "&7: " + feature.getStats());
            } else {
                Messages.send(sender, "&c✗ &7" + feature.getName() + " &8(disabled)");
            }
        });
        
        // Show separator
        Messages.send(sender, "&7-----------------------------------");
        
        // Show metrics summary
        MetricsCollector metrics = plugin.getMetricsCollector();
        Messages.send(sender, "&7Memory: &f" + metrics.getMemoryUsageString());
        Messages.send(sender, String.format("&7TPS: &f%.2f", metrics.getAvgTps()));
        Messages.send(sender, "&7Loaded Chunks: &f" + metrics.getLoadedChunks());
        Messages.send(sender, "&7Entities: &f" + metrics.getEntityCount());
    }
    
    /**
     * List the lag machines held by the lag machine detector
     * 
     * @param sender Command sender
     */
    private void showLagMachines(CommandSender sender) {
        // Looked up under the same key that SimpleMemory registers the detector with.
        MemoryFeature feature = features.get("lag-machine-detector");
        // The pattern match both tests the type and binds detector. A missing entry is null and
        // fails instanceof, so an unregistered detector also gets the not-enabled message.
        if (!(feature instanceof LagMachineDetector detector)
                || !plugin.getConfig().getBoolean("lag-machine-detector.enabled", false)) {
            Messages.send(sender, "&cThe lag machine detector is not enabled.");
            return;
        }
        
        List<LagMachineDetector.LagMachineInfo> machines = detector.getDetectedLagMachines();
        if (machines.isEmpty()) {
            Messages.send(sender, "&aNo lag machines detected.");
            return;
        }
        
        Messages.send(sender, "&b&lDetected Lag Machines &7(" + machines.size() + ")");
        for (LagMachineDetector.LagMachineInfo info : machines) {
            Location loc = info.getLocation();
            // Block coordinates are the floored location values. For example, x = -3.5 prints as
            // -4.
            Messages.send(sender, String.format("&e%s &7in &f%s &7at &f%d, %d, %d", info.getType(),
                    loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
        }
    }
}
