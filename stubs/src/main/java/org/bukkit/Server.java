// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Console;
import standin.Entities;
import standin.PlayerImpl;

/**
 * The server: worlds, players, plug-ins, scheduler and the tick that drives them, with the host
 * operations that give the plug-in its input.
 */
public class Server {
    private static final int TPS_WINDOW = 20;

    private final File container;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, PlayerImpl> players = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final long[] tickMillis = new long[TPS_WINDOW];
    private volatile int ticksDone;
    private final Console console = new Console();

    public Server(File container) {
        this.container = container;
        this.pluginManager = new PluginManager(new File(container, "plugins"));
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public List<World> getWorlds() { return worlds; }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    public World getWorld(UUID uid) { return worlds.stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null); }
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayer(UUID uuid) { return players.get(uuid); }
    public int getViewDistance() { return 10; }
    public CommandSender getConsoleSender() { return console; }
    public Spigot spigot() { return new Spigot(); }

    public Entity getEntity(UUID uuid) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(uuid)) return e;
        return null;
    }

    /** The player while online, else one whose last play is the time of its playerdata file. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = players.get(uuid);
        if (online != null) return online;
        File data = new File(worlds.get(0).getWorldFolder(), "playerdata/" + uuid + ".dat");
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return uuid; }
            @Override public String getName() { return null; }
            @Override public boolean isOnline() { return false; }
            @Override public long getLastPlayed() { return data.lastModified(); }
        };
    }

    /** Ticks per second over the last ticks, from how long each took (50 ms at least), at most 20. */
    public double[] getTPS() {
        int n = Math.min(ticksDone, TPS_WINDOW);
        long total = 0;
        for (int i = 0; i < n; i++) total += Math.max(50, tickMillis[i]);
        double tps = n == 0 ? 20.0 : Math.min(20.0, n * 1000.0 / total);
        return new double[] {tps, tps, tps};
    }

    /** The server's empty Spigot part: SimpleMemory only looks for its config by reflection. */
    public static class Spigot {
    }

    // --- host operations ---

    public World createWorld(String name) {
        World world = new World(name, new File(container, name));
        worlds.add(world);
        return world;
    }

    /** Loads every plugins/*.jar and enables them, in name order. */
    public void loadPlugins() throws Exception {
        File[] jars = new File(container, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) pluginManager.loadPlugin(jar);
        for (Plugin p : pluginManager.getPlugins()) pluginManager.enablePlugin(p);
    }

    public PlayerImpl addPlayer(String name, Location location) {
        PlayerImpl player = new PlayerImpl(name, UUID.nameUUIDFromBytes(name.getBytes()), location);
        players.put(player.getUniqueId(), player);
        location.getWorld().addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void removePlayer(PlayerImpl player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.getWorld().removeEntity(player);
        player.setOnline(false);
    }

    /** Moves the player unless a handler cancels the teleport. */
    public boolean teleport(PlayerImpl player, Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return false;
        player.teleport(to);
        return true;
    }

    /** A player typing "/line": the preprocess event first, then the command unless cancelled. */
    public void chatCommand(PlayerImpl player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) dispatchCommand(player, line);
    }

    private Command findCommand(String label) {
        for (Plugin p : pluginManager.getPlugins()) {
            if (!p.isEnabled()) continue;
            for (Command c : ((JavaPlugin) p).getCommands().values()) {
                if (c.getName().equalsIgnoreCase(label) || c.getAliases().contains(label.toLowerCase())) return c;
            }
        }
        return null;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Command command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of a typed line's last word (a trailing space starts a new, empty one). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = (line + (line.endsWith(" ") ? "x" : "")).trim().split("\\s+");
        if (line.endsWith(" ")) words[words.length - 1] = "";
        Command command = findCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs an action on the main thread at the next tick. */
    public void runOnMain(Runnable action) { pending.add(action); }

    /** Runs n ticks, as fast as asked. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    private void tick() {
        long start = System.nanoTime();
        Runnable action;
        while ((action = pending.poll()) != null) action.run();
        scheduler.tick();
        for (World w : worlds) for (Entity e : w.getEntities()) ((Entities.Base) e).tick();
        tickMillis[ticksDone % TPS_WINDOW] = (System.nanoTime() - start) / 1_000_000;
        ticksDone++;
    }

    /** Waits (up to 30 s) for the async task runs that the ticks so far started. */
    public void awaitAsync() throws Exception { scheduler.awaitAsync(30); }

    /** Disables every plug-in and stops the worker pool. */
    public void shutdown() {
        List<Plugin> all = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        for (int i = all.size() - 1; i >= 0; i--) pluginManager.disablePlugin(all.get(i));
        scheduler.shutdown();
    }
}
