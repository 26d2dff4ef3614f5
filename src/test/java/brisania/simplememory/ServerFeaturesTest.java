/*
 * Each test configures one server-wide feature on a test server, drives it with fired Bukkit
 * events, ticks, real sleeps, files on disk or commands, and checks the effects, admin messages
 * and the feature's stats line. Rules the features time in seconds are driven with Thread.sleep,
 * and rules counted in ticks with tick calls. The helpers redstone, data, move and load build the
 * events, player files and plugin descriptions the tests feed in.
 */
package brisania.simplememory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import brisania.simplememory.features.GarbageCollector;
import standin.PlayerImpl;

/** The server-wide jobs, driven through the plug-in on the stand-in server. */
class ServerFeaturesTest {

    /**
     * Fires a rising redstone change from 0 to 15 at y 64 and returns the current after all
     * listeners; 15 means untouched, a lower value means throttled.
     */
    private static int redstone(TestServer s, World world, int x, int z) {
        BlockRedstoneEvent event = new BlockRedstoneEvent(world.getBlockAt(x, 64, z), 0, 15);
        s.server.getPluginManager().callEvent(event);
        return event.getNewCurrent();
    }

    @Test
    void redstoneLimiterThrottlesBusyChunksOutsideExemptions() throws Exception {
        // At most 5 updates per tick per chunk, a 1-second cooldown and an offence multiplier of
        // 3; the flat world and the region 100,100 to 120,120 in world are exempt.
        String config = "redstone-limiter:\n  enabled: true\n  max-updates-per-tick: 5\n  cooldown-period: 1\n  offense-multiplier: 3\n"
                + "  exempt-worlds: [flat]\n  exempt-regions: ['world:100,100:120,120']\n";
        try (TestServer s = new TestServer(config)) {
            World flat = s.server.createWorld("flat");
            PlayerImpl admin = s.join("Admin", 0, 0);
            admin.setOp(true);
            s.enable();
            s.tick(1);
            for (int i = 0; i < 5; i++) assertEquals(15, redstone(s, s.world, 1, 1));
            // The sixth update in chunk 0,0 is cut from 15 to 12; block 2,2 is the same chunk and
            // is cut too, while 40,40 is in chunk 2,2 and passes.
            assertEquals(12, redstone(s, s.world, 1, 1), "the sixth update in the tick is throttled");
            assertEquals(12, redstone(s, s.world, 2, 2));
            assertEquals(15, redstone(s, s.world, 40, 40), "another chunk is not");
            for (int i = 0; i < 10; i++) {
                assertEquals(15, redstone(s, flat, 1, 1));
                assertEquals(15, redstone(s, s.world, 110, 110));
            }
            // Admins are told once for the throttled chunk, not once per throttled update.
            assertEquals(1, admin.messages.stream().filter(m -> m.startsWith("High redstone activity in world 'world' at chunk [0,0]")).count());
            assertTrue(s.stats("redstone-limiter").contains("Circuits throttled: 1, Active throttles: 1"), s.stats("redstone-limiter"));

            // After 1.1 seconds the 1-second throttle has expired, so updates pass even before a
            // sweep removes it; the next sixth update is a second offence, cut by 6 to 9.
            Thread.sleep(1100);
            s.tick(1);
            assertEquals(15, redstone(s, s.world, 1, 1), "the cooldown has passed before the sweep");
            for (int i = 0; i < 4; i++) redstone(s, s.world, 1, 1);
            assertEquals(9, redstone(s, s.world, 1, 1), "a second offence cuts more");
            // The second throttle lasts the cooldown times the multiplier, 3 seconds, so after 2.1
            // seconds it still holds.
            Thread.sleep(2100);
            s.tick(1);
            assertEquals(9, redstone(s, s.world, 1, 1), "for three times the cooldown");
            Thread.sleep(1000);
            // 1200 ticks let the periodic sweep clear the expired throttle, yet the offence count
            // survives, so the next sixth update is the third offence and gives 15 - 9 = 6.
            s.tick(1200);
            assertTrue(s.stats("redstone-limiter").contains("Active throttles: 0"), s.stats("redstone-limiter"));
            assertEquals(15, redstone(s, s.world, 1, 1));
            for (int i = 0; i < 4; i++) redstone(s, s.world, 1, 1);
            assertEquals(6, redstone(s, s.world, 1, 1), "the offence after the sweep is the third");

            // With disable-redstone set, updates within the limit still pass unchanged and the
            // sixth is cut to 0; five passing updates show each update is counted once after the
            // reload.
            Files.writeString(s.dataFolder.resolve("config.yml"), config + "  disable-redstone: true\n");
            s.console("sm reload");
            s.tick(1);
            for (int i = 0; i < 5; i++) assertEquals(15, redstone(s, s.world, 1, 1), "each update counts once after a reload");
            assertEquals(0, redstone(s, s.world, 1, 1));
        }
    }

    @Test
    void garbageCollectorRunsWhenConditionsHoldAndSaysWhyWhenNot() throws Exception {
        // Thresholds of 0 memory percent and 0 players with a 10 TPS floor let the first 1-minute
        // run, 1200 ticks, go ahead with nobody online.
        String config = "garbage-collector:\n  enabled: true\n  interval-minutes: 1\n  memory-threshold-percent: 0\n"
                + "  player-threshold: 0\n  tps-threshold: 10.0\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            s.tick(1200);
            assertTrue(TestServer.logged("Garbage collection complete. Memory freed: "));
            assertTrue(s.stats("garbage-collector").startsWith("Total Runs: 1,"), s.stats("garbage-collector"));

            // A manual trigger with one player online is refused, and the reason reaches the
            // player after the next tick.
            PlayerImpl alex = s.join("Alex", 0, 0);
            ((GarbageCollector) s.feature("garbage-collector")).triggerGarbageCollection(alex);
            s.tick(1);
            assertEquals(List.of("Garbage collection was not triggered. Reason: Player count 1 is above threshold 0."), alex.messages);
        }
    }

    @Test
    void playerDataPurgerBacksUpAndDeletesInactivePlayersOnly() throws Exception {
        try (TestServer s = new TestServer(null)) {
            // The config is written before enable so the purger runs at startup, with a 30-day
            // limit against files dated 60 days back.
            Path backups = s.folder.resolve("backups");
            Files.writeString(s.dataFolder.resolve("config.yml"), "player-data-purger:\n  enabled: true\n  run-at-startup: true\n"
                    + "  inactive-days: 30\n  backup-path: " + backups + "\n");
            Path world = s.world.getWorldFolder().toPath();
            for (String dir : List.of("playerdata", "stats", "advancements")) Files.createDirectories(world.resolve(dir));
            // Last-played times are set through playerdata file modification times: the 60-day-old
            // file is purged with its stats and advancements, while the recent file, the one at
            // the epoch, the online player's file and the non-UUID name all stay.
            Instant longAgo = Instant.now().minus(60, ChronoUnit.DAYS);
            UUID inactive = UUID.randomUUID();
            UUID recent = UUID.randomUUID();
            UUID never = UUID.randomUUID();
            Path inactiveFile = data(world, inactive, longAgo);
            Files.writeString(world.resolve("stats/" + inactive + ".json"), "{}");
            Files.writeString(world.resolve("advancements/" + inactive + ".json"), "{}");
            Path recentFile = data(world, recent, Instant.now());
            Path neverFile = data(world, never, Instant.EPOCH);
            PlayerImpl online = s.join("Online", 0, 0);
            Path onlineFile = data(world, online.getUniqueId(), longAgo);
            Path oddFile = world.resolve("playerdata/notes.dat");
            Files.writeString(oddFile, "x");
            Files.setLastModifiedTime(oddFile, FileTime.from(longAgo));

            s.enable();
            s.tick(1);
            assertFalse(Files.exists(inactiveFile));
            assertFalse(Files.exists(world.resolve("stats/" + inactive + ".json")));
            assertFalse(Files.exists(world.resolve("advancements/" + inactive + ".json")));
            // Backups go into a folder named by the year and month of the last-played time in the
            // system zone, and each name starts with the UUID and an underscore.
            String month = DateTimeFormatter.ofPattern("yyyy-MM").format(longAgo.atZone(ZoneId.systemDefault()));
            try (var copies = Files.list(backups.resolve(month))) {
                assertTrue(copies.anyMatch(p -> p.getFileName().toString().startsWith(inactive + "_")));
            }
            assertTrue(Files.exists(recentFile) && Files.exists(neverFile) && Files.exists(onlineFile) && Files.exists(oddFile));
            assertTrue(s.stats("player-data-purger").startsWith("Purged: 1 players"), s.stats("player-data-purger"));
        }
    }

    /**
     * Writes a small playerdata file for the UUID and sets its modification time to lastPlayed.
     */
    private static Path data(Path world, UUID uuid, Instant lastPlayed) throws Exception {
        Path file = world.resolve("playerdata/" + uuid + ".dat");
        Files.writeString(file, "nbt");
        Files.setLastModifiedTime(file, FileTime.from(lastPlayed));
        return file;
    }

    @Test
    void lagDetectorAlertsOncePerCooldown() throws Exception {
        // Alerts below 16 TPS with a cooldown of 5 between alerts; memory alerts are off, so only
        // TPS drops count.
        String config = "lag-detector:\n  enabled: true\n  tps-threshold: 16.0\n  alert-cooldown: 5\n  alert-on-memory: false\n";
        try (TestServer s = new TestServer(config)) {
            PlayerImpl admin = s.join("Admin", 0, 0);
            admin.setOp(true);
            s.world.spawnEntity(new Location(s.world, 3, 64, 3), org.bukkit.entity.EntityType.COW, null);
            s.enable();
            // 79 full-speed ticks, then one lagged tick raise the alert, which lists entity counts
            // in either order, the 9 loaded chunks and memory details.
            s.tick(79);
            s.lagTo(10);
            s.tick(1);
            assertEquals(1, admin.messages.size(), admin.messages.toString());
            String alert = admin.messages.get(0);
            assertTrue(alert.startsWith("⚠ TPS drop detected at "), alert);
            assertTrue(alert.contains("Entity counts: PLAYER: 1, COW: 1") || alert.contains("Entity counts: COW: 1, PLAYER: 1"), alert);
            assertTrue(alert.contains("Loaded chunks: 9 total (world: 9)"), alert);
            assertTrue(alert.contains("Memory details: Used: "), alert);
            assertTrue(TestServer.logged("Lag spike detected: TPS drop | TPS: "));

            // A second drop 80 ticks later falls inside the cooldown: no new message, the spike
            // total stays 1, and the lowest TPS recorded is under 15.
            s.tick(79);
            s.lagTo(10);
            s.tick(1);
            assertEquals(1, admin.messages.size(), "inside the cooldown");
            String stats = s.stats("lag-detector");
            assertTrue(stats.startsWith("Total spikes: 1 (TPS: 1, Memory: 0) | Lowest TPS: "), stats);
            double lowest = Double.parseDouble(stats.replaceAll(".*Lowest TPS: ([0-9.]+).*", "$1"));
            assertTrue(lowest < 15, stats);
        }
    }

    @Test
    void viewDistanceFollowsTpsZonesPermissionsAndIsRestoredAtShutdown() throws Exception {
        // Default distance 10, one permission level of 12, and a zone of radius 50 around
        // 100,64,100 in world capped at 4.
        String config = "view-distance-manager:\n  enabled: true\n  check-interval-ticks: 20\n  default-view-distance: 10\n"
                + "  permission-levels: ['12']\n  reduced-view-locations: ['world:100,64,100:50:4']\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            PlayerImpl alex = s.join("Alex", 0, 0);
            PlayerImpl zoe = s.join("Zoe", 100, 100);
            PlayerImpl vip = s.join("Vip", 0, 0);
            vip.setPermission("simplememory.viewdistance.12", true);
            // Joining applies the default or the zone cap at once and sends no message.
            assertEquals(10, alex.getViewDistance());
            assertEquals(4, zoe.getViewDistance());
            assertTrue(alex.messages.isEmpty());

            s.tick(21);
            // At TPS 20 the check raises the default by one, to 11, and tells the player; the zone
            // player stays at 4 and the permission holder at 12.
            assertEquals(11, alex.getViewDistance(), "TPS 20 is excellent: one more");
            assertEquals(List.of("Your view distance has been adjusted to 11"), alex.messages);
            assertEquals(4, zoe.getViewDistance());
            assertTrue(zoe.messages.isEmpty());
            assertEquals(12, vip.getViewDistance());
            assertTrue(s.stats("view-distance-manager").endsWith("Tracked Players: 3"), s.stats("view-distance-manager"));

            // Quitting drops the player from tracking, and shutdown puts the remaining players
            // back to 10 for both view and simulation distance.
            s.server.removePlayer(alex);
            assertTrue(s.stats("view-distance-manager").endsWith("Tracked Players: 2"));
            s.server.shutdown();
            assertEquals(10, zoe.getViewDistance());
            assertEquals(10, vip.getSimulationDistance());
        }
    }

    @Test
    void hopperOptimizerDelaysSkipsAndLimitsTransfers() throws Exception {
        // A 20-tick cooldown between transfers per hopper and at most 10 hoppers per chunk.
        String config = "hopper-optimizer:\n  enabled: true\n  transfer-cooldown: 20\n  limit-per-chunk:\n    max-hoppers: 10\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            // Twelve hoppers in a row at x 0 to 11 share chunk 0,0; every one but the first holds
            // a cobblestone.
            Hopper[] hoppers = new Hopper[12];
            for (int i = 0; i < hoppers.length; i++) {
                Block block = s.world.getBlockAt(i, 64, 0);
                block.setType(Material.HOPPER);
                hoppers[i] = (Hopper) block.getState();
                if (i > 0) hoppers[i].getInventory().addItem(new ItemStack(Material.COBBLESTONE, 1));
            }
            assertFalse(move(s, hoppers[1]));
            // A second transfer from hopper 1 inside its cooldown is delayed by cancelling; the
            // empty hopper 0 is only skipped, and hoppers 1 to 10 fill the chunk's 10 tracked
            // slots, so hopper 11 is refused.
            assertTrue(move(s, hoppers[1]), "a second transfer inside the cooldown");
            assertFalse(move(s, hoppers[0]), "empty hoppers are skipped, not cancelled");
            for (int i = 2; i <= 10; i++) assertFalse(move(s, hoppers[i]));
            assertTrue(move(s, hoppers[11]), "the eleventh hopper of the chunk");
            // No ticks run during the 1.1-second sleep, so the cooldown is judged by elapsed time.
            Thread.sleep(1100);
            assertFalse(move(s, hoppers[1]), "after the cooldown");
            assertEquals("Tracked: 10, Chunks: 1, Delayed: 1, Skipped (Empty): 1, Skipped (Limit): 1, Lag Disabled: false",
                    s.stats("hopper-optimizer"));
        }
    }

    @Test
    void hopperOptimizerStopsHoppersWhileLaggingAndTellsAdmins() throws Exception {
        // Default settings with TPS lowered before enable: within 100 ticks transfers are disabled
        // and admins are told, so moves and hopper pickups are cancelled.
        try (TestServer s = new TestServer("hopper-optimizer:\n  enabled: true\n")) {
            PlayerImpl admin = s.join("Admin", 0, 0);
            admin.setOp(true);
            s.lagTo(10);
            s.enable();
            Block block = s.world.getBlockAt(3, 64, 3);
            block.setType(Material.HOPPER);
            Hopper hopper = (Hopper) block.getState();
            hopper.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 1));
            s.tick(100);
            assertTrue(admin.messages.get(0).matches("Server TPS is low \\([0-9.]+\\)\\. Hopper transfers temporarily disabled\\."), admin.messages.toString());
            assertTrue(move(s, hopper));
            InventoryPickupItemEvent pickup = new InventoryPickupItemEvent(hopper.getInventory(), null);
            s.server.getPluginManager().callEvent(pickup);
            assertTrue(pickup.isCancelled());

            // 600 ticks later TPS reads 20.00 again, admins get the recovery message and transfers
            // resume.
            s.tick(600);
            assertEquals("Server TPS recovered (20.00). Hopper transfers re-enabled.", admin.messages.get(1));
            assertFalse(move(s, hopper));
        }
    }

    /**
     * Fires a move of one cobblestone out of the hopper with a null destination and reports
     * whether any listener cancelled it.
     */
    private static boolean move(TestServer s, Hopper from) {
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(from.getInventory(), new ItemStack(Material.COBBLESTONE, 1), null);
        s.server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /** Another plug-in on the server, known by its plugin.yml alone. */
    public static class OtherPlugin extends JavaPlugin {
    }

    /**
     * Registers a named plugin from an in-memory plugin.yml whose main class is OtherPlugin; deps
     * supplies its depend or softdepend lines.
     */
    private static void load(TestServer s, String name, String deps) throws Exception {
        String yml = "name: " + name + "\nversion: 1\nmain: " + OtherPlugin.class.getName() + "\n" + deps;
        s.server.getPluginManager().loadPlugin(new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))),
                ServerFeaturesTest.class.getClassLoader());
    }

    @Test
    void pluginLoadManagerWritesTheDependencyOrder() throws Exception {
        try (TestServer s = new TestServer("plugin-load-manager:\n  enabled: true\n  optimize-delay-ticks: 20\n")) {
            // Alpha needs Beta, Beta soft-depends on Gamma, and Delta and Epsilon need each other,
            // forming a cycle.
            load(s, "Alpha", "depend: [Beta]\n");
            load(s, "Beta", "softdepend: [Gamma]\n");
            load(s, "Gamma", "");
            load(s, "Delta", "depend: [Epsilon]\n");
            load(s, "Epsilon", "depend: [Delta]\n");
            s.enable();
            s.tick(20);
            // After the two header lines the order file lists six plugins: Gamma before Beta
            // before Alpha, with the cycle in fifth and sixth place; stats count 3 hard depends, 1
            // soft and 2 plugins in the cycle.
            List<String> order = Files.readAllLines(s.dataFolder.resolve("plugin-load-order.txt")).subList(2, 8);
            assertTrue(order.indexOf("Gamma") < order.indexOf("Beta") && order.indexOf("Beta") < order.indexOf("Alpha"), order.toString());
            assertEquals(List.of("Delta", "Epsilon"), order.subList(4, 6));
            // This file is resolved against the working directory, not the data folder, and
            // repeats the same order under load-plugins.
            List<String> paper = Files.readAllLines(Path.of("config/paper-plugin-loader.yml"));
            assertEquals("load-plugins:", paper.get(2));
            assertEquals(order.stream().map(n -> "  " + n + ": true").toList(), paper.subList(3, 9));
            assertTrue(s.stats("plugin-load-manager").startsWith("Plugins: 6 | Hard Deps: 3 | Soft Deps: 1 | Circular: 2"),
                    s.stats("plugin-load-manager"));
        }
    }

    @Test
    void commandThrottlerCancelsUsesPastTheLimitUntilTheWindowEnds() throws Exception {
        // The sm label may be used twice per 60-second window before further uses are cancelled
        // with the cooldown message.
        String config = "command-throttler:\n  enabled: true\n  cooldown-period-seconds: 60\n"
                + "  cooldown-message: '&cSlow down!'\n  throttled-commands:\n    sm: 2\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            PlayerImpl alex = s.join("Alex", 0, 0);
            for (int i = 0; i < 2; i++) s.server.chatCommand(alex, "sm stats");
            alex.messages.clear();
            // The third use is cancelled with only the cooldown message; the simplememory label is
            // counted on its own, ops are not throttled, and rejoining clears the count.
            s.server.chatCommand(alex, "sm stats");
            assertEquals(List.of("Slow down!"), alex.messages, "cancelled: the command did not run");
            s.server.chatCommand(alex, "simplememory stats");
            assertTrue(alex.messages.size() > 2, "another label is another command");

            PlayerImpl op = s.join("Op", 0, 0);
            op.setOp(true);
            for (int i = 0; i < 3; i++) s.server.chatCommand(op, "sm stats");
            assertFalse(op.messages.contains("Slow down!"));

            s.server.removePlayer(alex);
            alex = s.join("Alex", 0, 0);
            s.server.chatCommand(alex, "sm stats");
            assertFalse(alex.messages.contains("Slow down!"), "quitting resets the count");
            // Only one command was cancelled in the whole test.
            assertTrue(s.stats("command-throttler").startsWith("Commands throttled: 1 |"), s.stats("command-throttler"));
        }
    }

    @Test
    void memoryLeakDetectorAlertsDumpsAndLogsOnSustainedGrowth() throws Exception {
        // The config is written before enable: the detector checks on every tick, and any reading
        // exceeds the negative growth threshold.
        try (TestServer s = new TestServer(null)) {
            Path dumps = s.folder.resolve("dumps");
            Files.writeString(s.dataFolder.resolve("config.yml"), "memory-leak-detector:\n  enabled: true\n  initial-delay: 0\n"
                    + "  check-interval: 0\n  growth-threshold: -1000000\n  consecutive-threshold-exceeds: 3\n"
                    + "  consider-gc-cycles: false\n  heap-dump-path: " + dumps + "\n");
            PlayerImpl admin = s.join("Admin", 0, 0);
            admin.setOp(true);
            s.enable();
            // The alert waits for three exceedances in a row, so no message arrives during the
            // first four ticks.
            for (int i = 0; i < 4; i++) {
                assertTrue(admin.messages.isEmpty(), "growth must exceed on consecutive checks first");
                s.tick(1);
            }
            // Polls up to 400 ticks for the post-GC log, then up to 10 seconds for the heap dump
            // to appear as an .hprof file.
            for (int i = 0; i < 400 && !TestServer.logged("Post-GC Memory:"); i++) s.tick(1);
            assertTrue(admin.messages.get(0).startsWith("[SimpleMemory] Potential memory leak detected!"), admin.messages.toString());
            for (int i = 0; i < 200 && !TestServer.logged("Heap dump collected successfully"); i++) Thread.sleep(50);
            try (var files = Files.list(dumps)) {
                assertTrue(files.anyMatch(f -> f.toString().endsWith(".hprof")));
            }
            assertFalse(s.stats("memory-leak-detector").startsWith("Leaks Detected: 0"));
        }
    }

    @Test
    void trackingRangesAreReducedWhileTpsIsLowAndRestoredAfter() throws Exception {
        // Below 18 TPS, checked every 100 ticks, the player tracking range of 64 is reduced toward
        // the minimum 32, and advstats shows the same state; 600 more ticks must bring one
        // restoration.
        String config = "tracking-range-manager:\n  enabled: true\n  tps-threshold: 18.0\n  check-interval: 100\n"
                + "  tracking-ranges:\n    PLAYER: 64\n  minimum-ranges:\n    PLAYER: 32\n";
        try (TestServer s = new TestServer(config)) {
            s.lagTo(10);
            s.enable();
            s.tick(100);
            assertTrue(s.stats("tracking-range-manager").startsWith("reduced=true, reductions=1, restorations=0"), s.stats("tracking-range-manager"));
            assertTrue(s.console("sm advstats").stream().anyMatch(l -> l.startsWith("✓ Entity Tracking Range Manager: reduced=true")));
            s.tick(600);
            assertTrue(s.stats("tracking-range-manager").startsWith("reduced=false, reductions=1, restorations=1"), s.stats("tracking-range-manager"));
        }
    }
}
