/*
 * Limits how often each player without the exempt permission may run configured commands within a
 * fixed window, and cancels a command once the window's limit is exceeded. loadConfig fills the
 * command-to-limit map that onPlayerCommand reads. Usage is kept per player UUID, then per
 * lowercase command. A window resets lazily on the first use after it expires. An asynchronous
 * timer and the quit handler prune stale entries.
 */
package brisania.simplememory.features;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

import brisania.simplememory.MemoryFeature;
import brisania.simplememory.SimpleMemory;
import brisania.simplememory.utils.Messages;

public class CommandThrottler implements MemoryFeature, Listener {

    private final SimpleMemory plugin;
    /**
     * Maps a lowercase base command name to the uses allowed per window; only limits above zero
     * are stored.
     */
    private final Map<String, Integer> throttledCommands = new ConcurrentHashMap<>();
    /**
     * Both levels are concurrent maps because the asynchronous cleanup iterates and removes
     * entries while event handlers update the same maps.
     */
    private final Map<UUID, Map<String, UsageData>> playerCommandUsage = new ConcurrentHashMap<>();
    private final AtomicInteger commandsThrottledCount = new AtomicInteger(0);

    private String exemptPermission = "simplememory.throttler.bypass";
    private String cooldownMessage;
    private long cooldownPeriodMillis;

    private BukkitTask cleanupTask;

    public CommandThrottler(SimpleMemory plugin) {
        this.plugin = plugin;
    }

    /**
     * One window of usage: the number of attempts since it opened and the wall-clock time it ends.
     * The end is fixed at creation, so later uses do not extend it.
     */
    private static class UsageData {
        private final AtomicInteger count;
        private final long expiryTimestamp;

        UsageData(int initialCount, long expiryTimestamp) {
            this.count = new AtomicInteger(initialCount);
            this.expiryTimestamp = expiryTimestamp;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expiryTimestamp;
        }
    }

    @Override
    public void initialize() {
        loadConfig();
        commandsThrottledCount.set(0);
        playerCommandUsage.clear();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // 6000 ticks is about five minutes at 20 ticks per second; the task runs off the main
        // thread and relies on the concurrent maps.
        cleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupExpiredUsageData,
                6000L, 6000L);

        plugin.getLogger().info(String.format("%s initialized. Monitoring %d commands with a %d-second cooldown.",
                getName(), throttledCommands.size(), cooldownPeriodMillis / 1000));
    }

    private void loadConfig() {
        final ConfigurationSection section = plugin.getConfig().getConfigurationSection("command-throttler");
        // Without the section, the fields and the command map keep their previous contents.
        if (section == null) {
            plugin.getLogger().severe("[CommandThrottler] Config section is missing!");
            return;
        }

        this.exemptPermission = section.getString("exempt-permission", "simplememory.throttler.bypass");
        this.cooldownMessage = section.getString("cooldown-message", "&cPlease wait before using this command again!");
        // Converts seconds to milliseconds: the default 60 becomes 60000.
        this.cooldownPeriodMillis = section.getLong("cooldown-period-seconds", 60) * 1000;

        throttledCommands.clear();
        final ConfigurationSection commandsSection = section.getConfigurationSection("throttled-commands");
        if (commandsSection != null) {
            commandsSection.getKeys(false).forEach(cmd -> {
                // A key that is not an integer reads as 0 and is skipped, like a negative limit.
                final int limit = commandsSection.getInt(cmd);
                if (limit > 0) {
                    throttledCommands.put(cmd.toLowerCase(), limit);
                }
            });
        }
    }

    @Override
    public void shutdown() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        HandlerList.unregisterAll(this);
        playerCommandUsage.clear();
        throttledCommands.clear();
    }

    @Override
    public String getName() {
        return "Command Throttler";
    }

    @Override
    public String getStats() {
        return String.format("Commands throttled: %d | Players tracked: %d | Monitored commands: %d",
                commandsThrottledCount.get(), playerCommandUsage.size(), throttledCommands.size());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        final Player player = event.getPlayer();
        if (player.hasPermission(exemptPermission)) {
            return;
        }

        final String message = event.getMessage();
        // Ignores a bare slash and text that does not start with one.
        if (message.length() < 2 || message.charAt(0) != '/') {
            return;
        }

        final String commandStr = message.substring(1);
        // Only the first word is used, lowercased to match the stored keys: "/Home set" yields
        // "home".
        final String baseCommand = commandStr.split(" ", 2)[0].toLowerCase();

        final Integer limit = throttledCommands.get(baseCommand);
        if (limit == null) {
            return;
        }

        final Map<String, UsageData> playerUsage = playerCommandUsage.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());

        // compute runs atomically per key, so the choice between reset and increment cannot
        // interleave with another update of the same entry. Cancelled attempts still raise the
        // count.
        UsageData usage = playerUsage.compute(baseCommand, (cmd, oldUsage) -> {
            if (oldUsage == null || oldUsage.isExpired()) {
                return new UsageData(1, System.currentTimeMillis() + cooldownPeriodMillis);
            }
            oldUsage.count.incrementAndGet();
            return oldUsage;
        });

        // With limit 3 and a 60-second cooldown, uses one to three pass and a fourth within those
        // 60 seconds is cancelled. The first use after expiry opens a new window with count 1.
        if (usage.count.get() > limit) {
            event.setCancelled(true);
            Messages.send(player, cooldownMessage);
            commandsThrottledCount.incrementAndGet();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A player who rejoins starts with fresh windows.
        playerCommandUsage.remove(event.getPlayer().getUniqueId());
    }

    private void cleanupExpiredUsageData() {
        final int playersBefore = playerCommandUsage.size();
        // ConcurrentHashMap allows removal during forEach. A player whose windows have all expired
        // is dropped entirely.
        playerCommandUsage.forEach((uuid, usageMap) -> {
            usageMap.values().removeIf(UsageData::isExpired);
            if (usageMap.isEmpty()) {
                playerCommandUsage.remove(uuid);
            }
        });
        final int playersAfter = playerCommandUsage.size();
        final int cleared = playersBefore - playersAfter;
        if (cleared > 0) {
            Messages.debug("[" + getName() + "] Cleaned up expired usage data for " + cleared + " players.");
        }
    }
}
