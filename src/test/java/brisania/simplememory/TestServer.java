package brisania.simplememory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Console;
import standin.PlayerImpl;

/**
 * The stand-in server with SimpleMemory loaded from the classpath as the server loads a jar: its
 * plugin.yml read, the main class created and enabled. A test may write config.yml first.
 */
final class TestServer implements AutoCloseable {
    final Path folder;
    final Server server;
    final World world;
    final Path dataFolder;
    SimpleMemory plugin;

    /** A server with "world" and its 3x3 spawn chunks; config null keeps the jar's config.yml. */
    TestServer(String config) throws Exception {
        Console.LINES.clear();
        folder = Files.createTempDirectory("simplememory-test");
        server = new Server(folder.toFile());
        world = server.createWorld("world");
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) world.loadChunk(x, z, true);
        dataFolder = folder.resolve("plugins/SimpleMemory");
        Files.createDirectories(dataFolder);
        if (config != null) Files.writeString(dataFolder.resolve("config.yml"), config);
    }

    SimpleMemory enable() throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (SimpleMemory) server.getPluginManager().loadPlugin(description, getClass().getClassLoader());
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /** Runs n ticks, each followed by the async work it started. */
    void tick(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            server.tick(1);
            server.awaitAsync();
        }
    }

    /** Makes the last 20 ticks measure about this TPS: 19 quick ticks, then one slow one. */
    void lagTo(double tps) throws Exception {
        tick(19);
        long ms = Math.round(20_000 / tps) - 19 * 50;
        server.runOnMain(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        tick(1);
    }

    PlayerImpl join(String name, double x, double z) {
        return server.addPlayer(name, new org.bukkit.Location(world, x, 64, z));
    }

    /** What the command printed to the console, or sent to the player. */
    List<String> run(CommandSender sender, String line) {
        List<String> seen = sender instanceof PlayerImpl p ? p.messages : Console.LINES;
        int mark = seen.size();
        server.dispatchCommand(sender, line);
        return new ArrayList<>(seen.subList(mark, seen.size()));
    }

    List<String> console(String line) {
        return run(server.getConsoleSender(), line);
    }

    @SuppressWarnings("unchecked")
    <T extends MemoryFeature> T feature(String key) {
        return (T) plugin.getFeatures().get(key);
    }

    String stats(String key) {
        return feature(key).getStats();
    }

    static boolean logged(String text) {
        return Console.LINES.stream().anyMatch(l -> l.contains(text));
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
        try (var paths = Files.walk(folder)) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
