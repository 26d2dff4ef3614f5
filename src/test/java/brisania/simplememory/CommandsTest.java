/*
 * Drives the plugin's lifecycle and its /sm command through a test server. Each test supplies a
 * config, enables the plugin, issues console or player commands and asserts on the lines returned
 * or logged. Each test closes its server in try-with-resources, so every test starts from its own
 * server.
 */
package brisania.simplememory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import brisania.simplememory.features.LagMachineDetector;
import standin.PlayerImpl;

/** Start, stop and the /sm command, through the plug-in as the stand-in server loads it. */
class CommandsTest {

    @Test
    void startSavesConfigInitializesEnabledFeaturesAndStopShutsThemDown() throws Exception {
        // With no config supplied, enabling must still create config.yml in the data folder, and
        // the defaults switch some features on and leave Player Data Purger off.
        try (TestServer s = new TestServer(null)) {
            s.enable();
            assertTrue(Files.exists(s.dataFolder.resolve("config.yml")));
            assertTrue(TestServer.logged("SimpleMemory has been enabled!"));
            assertTrue(TestServer.logged("Enabled feature: Inactive Chunk Unloader"));
            assertTrue(TestServer.logged("Enabled feature: Entity Tracking Range Manager"));
            assertTrue(TestServer.logged("Feature disabled in config: Player Data Purger"));
            // 25 is the number of features reported at enable, each logged once as enabled or
            // disabled; adding or removing a feature changes this count and the matching one in
            // the advstats test.
            assertEquals(25, standin.Console.LINES.stream().filter(l -> l.matches(".*(Enabled feature|Feature disabled in config): .*")).count());

            s.server.shutdown();
            assertTrue(TestServer.logged("SimpleMemory has been disabled!"));
            // The merge task, started at enable, no longer runs.
            s.world.dropItem(new org.bukkit.Location(s.world, 5, 64, 5), new ItemStack(Material.DIAMOND, 1));
            s.world.dropItem(new org.bukkit.Location(s.world, 5, 64, 5), new ItemStack(Material.DIAMOND, 1));
            // 40 ticks is twice the 20 ticks the merge test needs to join two diamond drops, so a
            // merge task still running would have left one entity instead of two.
            s.tick(40);
            assertEquals(2, s.world.getEntitiesByClass(Item.class).size());
        }
    }

    @Test
    void helpListsVersionAndOnlyTheSubCommandsTheSenderMayRun() throws Exception {
        // A config holding only the debug flag keeps every feature at its defaults, so the help
        // output depends on the sender's permissions alone.
        try (TestServer s = new TestServer("general:\n  debug: false\n")) {
            s.enable();
            // The console sees the admin lines such as reload and lagmachines; a fresh player who
            // is not op must see stats but neither reload nor gc.
            List<String> console = s.console("sm");
            assertTrue(console.contains("Version: 1.0"));
            assertTrue(console.contains("/sm reload - Reload the plugin configuration"));
            assertTrue(console.contains("/sm lagmachines - List detected lag machines"));

            PlayerImpl player = s.join("Alex", 0, 0);
            List<String> help = s.run(player, "simplememory help");
            assertTrue(help.contains("/sm stats - Show simplified statistics"));
            assertFalse(help.stream().anyMatch(l -> l.startsWith("/sm reload") || l.startsWith("/sm gc")));
        }
    }

    @Test
    void statsShowTheCollectedMetrics() throws Exception {
        try (TestServer s = new TestServer("general:\n  debug: false\n")) {
            // Cows spawn and TPS is lowered before enable, so the first stats after two ticks
            // already count 3 entities and 9 loaded chunks.
            for (int i = 0; i < 3; i++) s.world.spawnEntity(new org.bukkit.Location(s.world, i, 64, 3), EntityType.COW, SpawnReason.NATURAL);
            s.lagTo(10);
            s.enable();
            s.tick(2);
            List<String> out = s.console("sm stats");
            assertTrue(out.contains("Loaded Chunks: 9"), out.toString());
            assertTrue(out.contains("Entities: 3"), out.toString());
            // The TPS value is parsed from the fifth character on, after "TPS: "; with lagTo(10)
            // it must land between 5 and 15.
            double tps = Double.parseDouble(out.stream().filter(l -> l.startsWith("TPS: ")).findFirst().orElseThrow().substring(5));
            assertTrue(tps > 5 && tps < 15, "measured TPS " + tps);
            // The memory line is pinned to the second line of the output and must show used,
            // total, max and a whole-number percentage.
            assertTrue(out.get(1).matches("Memory: [0-9.]+ MB / [0-9.]+ MB \\(Max: [0-9.]+ MB\\) \\(Usage: \\d+%\\)"), out.get(1));
        }
    }

    @Test
    void advancedStatsMarkEachFeatureByItsEnabledFlag() throws Exception {
        try (TestServer s = new TestServer("garbage-collector:\n  enabled: true\n")) {
            s.enable();
            List<String> out = s.console("sm advstats");
            // Only the garbage collector is switched on here, so it shows zero runs while the
            // chunk unloader shows as disabled.
            assertTrue(out.contains("✓ Automatic Garbage Collector: Total Runs: 0, Last Run: 0 min ago"), out.toString());
            assertTrue(out.contains("✗ Inactive Chunk Unloader (disabled)"), out.toString());
            assertEquals(25, out.stream().filter(l -> l.startsWith("✓") || l.startsWith("✗")).count());
            // No ticks run before the command, so both an empty and a 9-chunk count are accepted.
            assertTrue(out.contains("Loaded Chunks: 0") || out.contains("Loaded Chunks: 9"));
        }
    }

    @Test
    void gcRunsOnlyWhenTheConfigAllowsIt() throws Exception {
        try (TestServer s = new TestServer("general:\n  allow-manual-gc: false\n")) {
            s.enable();
            // The refusal is the only line sent; rewriting config.yml and reloading must let the
            // next gc run, which shows reload reads the file from disk again.
            assertEquals(List.of("Manual garbage collection is disabled in the config."), s.console("sm gc"));
            Files.writeString(s.dataFolder.resolve("config.yml"), "general:\n  allow-manual-gc: true\n");
            s.console("sm reload");
            assertEquals(List.of("Manually triggered garbage collection! (Note: This is not usually recommended)"), s.console("sm gc"));
        }
    }

    @Test
    void unknownSubCommandsMissingPermissionsAndTabCompletion() throws Exception {
        try (TestServer s = new TestServer("general:\n  debug: false\n")) {
            s.enable();
            assertEquals(List.of("Unknown command. Use /sm help for help."), s.console("sm nonsense"));
            PlayerImpl player = s.join("Alex", 0, 0);
            assertEquals(List.of("You don't have permission to use this command!"), s.run(player, "sm reload"));
            assertEquals(List.of("You don't have permission to use this command!"), s.run(player, "sm lagmachines"));
            // Completion lists only the subcommands the sender may run, sorted; the prefix match
            // ignores case, since "RE" yields reload. Once the player is op all six appear, and
            // nothing completes after a full subcommand.
            assertEquals(List.of("advstats", "help", "stats"), s.server.tabComplete(player, "sm "));
            assertEquals(List.of("reload"), s.server.tabComplete(s.server.getConsoleSender(), "sm RE"));
            player.setOp(true);
            assertEquals(List.of("advstats", "gc", "help", "lagmachines", "reload", "stats"), s.server.tabComplete(player, "sm "));
            assertEquals(List.of(), s.server.tabComplete(player, "sm stats "));
            assertTrue(s.run(player, "sm reload").contains("Plugin configuration reloaded!"));
        }
    }

    @Test
    void reloadReadsTheConfigAgainAndEveryFeatureWorksAfterIt() throws Exception {
        // The leak detector starts disabled so the reload must switch it on; inactive-time-minutes
        // 0 with a 20-tick check lets the unloader drop the 9 loaded chunks within 25 ticks.
        String config = "chunk-unloader:\n  enabled: true\n  check-interval: 20\n  inactive-time-minutes: 0\n"
                + "item-merge:\n  enabled: true\n"
                + "lag-machine-detector:\n  enabled: true\n"
                + "memory-leak-detector:\n  enabled: false\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            s.tick(25);
            assertTrue(s.stats("chunk-unloader").startsWith("Unloaded: 9,"), s.stats("chunk-unloader"));

            java.nio.file.Path dumps = s.folder.resolve("dumps");
            // The replacement makes the detector fire at once: no delay or interval, a negative
            // growth threshold that any reading exceeds, three exceedances in a row, no alert
            // cooldown, and dumps written to the test folder.
            Files.writeString(s.dataFolder.resolve("config.yml"), config.replace("memory-leak-detector:\n  enabled: false\n",
                    "memory-leak-detector:\n  enabled: true\n  initial-delay: 0\n  check-interval: 0\n  growth-threshold: -1000000\n"
                    + "  consecutive-threshold-exceeds: 3\n  alert-cooldown: 0\n  consider-gc-cycles: false\n  heap-dump-path: " + dumps + "\n"));
            // 31 hoppers laid 8 per row from block 16,16 cover x 16 to 23 and z 16 to 19, all in
            // chunk 1,1, which the detector must report as a single lag machine.
            for (int x = 0; x < 31; x++) s.world.getBlockAt(16 + x % 8, 64, 16 + x / 8).setType(Material.HOPPER);
            s.world.loadChunk(5, 5, true);
            s.world.loadChunk(6, 6, true);
            s.lagTo(17.5);
            assertTrue(s.console("sm reload").contains("Plugin configuration reloaded!"));
            assertFalse(TestServer.logged("Failed to reinitialize feature"));

            // Lag machine detector: the hopper chunk is found.
            s.tick(2);
            ((LagMachineDetector) s.feature("lag-machine-detector")).forceScan();
            assertTrue(s.stats("lag-machine-detector").startsWith("Total: 1,"), s.stats("lag-machine-detector"));
            assertFalse(TestServer.logged("Error during lag machine scan"));
            // Item merge: two drops of one stack become one.
            s.world.dropItem(new org.bukkit.Location(s.world, 5, 64, 5), new ItemStack(Material.DIAMOND, 3));
            s.world.dropItem(new org.bukkit.Location(s.world, 5, 64, 5), new ItemStack(Material.DIAMOND, 3));
            s.tick(25);
            // Chunk unloader: the chunks loaded since are unloaded again.
            assertFalse(s.world.isChunkLoaded(6, 6));
            assertFalse(s.stats("chunk-unloader").startsWith("Unloaded: 0,"), s.stats("chunk-unloader"));
            List<Item> items = List.copyOf(s.world.getEntitiesByClass(Item.class));
            assertEquals(1, items.size());
            // The two stacks of 3 became one stack of 6.
            assertEquals(6, items.get(0).getItemStack().getAmount());
            // Memory leak detector, enabled by the reload: a dump, the admins' alert, the post-GC log.
            for (int i = 0; i < 400 && !TestServer.logged("Post-GC Memory:"); i++) {
                s.tick(1);
                Thread.sleep(5);
            }
            assertTrue(TestServer.logged("Potential memory leak detected!"));
            assertTrue(TestServer.logged("Post-GC Memory:"));
            for (int i = 0; i < 200 && !TestServer.logged("Heap dump collected successfully"); i++) Thread.sleep(50);
            try (var files = Files.list(dumps)) {
                assertTrue(files.anyMatch(f -> f.toString().endsWith(".hprof")));
            }
        }
    }
}
