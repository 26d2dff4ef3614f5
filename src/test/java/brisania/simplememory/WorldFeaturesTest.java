/*
 * Tests SimpleMemory's world and chunk features end to end on the in-process test server. Each
 * test writes a config.yml that enables one feature, builds chunks, blocks, entities or players,
 * enables the plug-in and advances ticks with TestServer.tick, which also waits for the async work
 * each tick starts. It then checks the world, the players' messages and the feature's getStats()
 * text. Tick counts are chosen so that each feature's interval falls due at a known point, and
 * lagTo shapes the TPS the features measure.
 */
package brisania.simplememory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

import brisania.simplememory.features.LagMachineDetector;
import standin.PlayerImpl;

/** The world and chunk jobs, driven through the plug-in on the stand-in server. */
class WorldFeaturesTest {

    @Test
    void chunkUnloaderUnloadsInactiveEmptyChunksOutOfPlayersView() throws Exception {
        // The inactive time is 0 so any chunk qualifies at once; the check runs every 20 ticks,
        // with at most 3 chunks per cycle, and the "flat" world is left alone.
        String config = "chunk-unloader:\n  enabled: true\n  check-interval: 20\n  inactive-time-minutes: 0\n"
                + "  max-chunks-per-cycle: 3\n  ignored-worlds: [flat]\n";
        try (TestServer s = new TestServer(config)) {
            World flat = s.server.createWorld("flat");
            flat.loadChunk(4, 4, true);
            // With the 9 spawn chunks from TestServer, this makes 25 loaded chunks in "world".
            for (int x = 5; x < 9; x++) for (int z = 5; z < 9; z++) s.world.loadChunk(x, z, true);
            // The cow at block 20,20 lies in chunk (1,1), which must stay loaded.
            s.world.spawnEntity(new Location(s.world, 20, 64, 20), EntityType.COW, SpawnReason.NATURAL);
            // View distance 1 keeps a plus shape around (0,0): that chunk and its four edge
            // neighbours, but not the corners.
            s.join("Alex", 0, 0).setClientViewDistance(1);
            s.enable();
            // The 21st tick runs the first cycle, so 25 chunks drop to 22 or 23.
            s.tick(21);
            int first = s.world.getLoadedChunks().length;
            assertTrue(first == 22 || first == 23, "at most 3 attempts per cycle, " + first + " left");
            s.tick(200);
            // 19 of the 25 chunks are unloaded: all but the 5 in view and the cow's chunk (1,1).
            // The corner (1,-1) holds no entity, so it goes.
            assertEquals(6, s.world.getLoadedChunks().length, "the player's 5 chunks and the one holding an entity");
            assertTrue(s.world.isChunkLoaded(1, 1) && s.world.isChunkLoaded(0, 1) && !s.world.isChunkLoaded(1, -1));
            assertTrue(flat.isChunkLoaded(4, 4));
            assertTrue(s.stats("chunk-unloader").startsWith("Unloaded: 19,"), s.stats("chunk-unloader"));
        }
        try (TestServer s = new TestServer(config.replace("max-chunks-per-cycle: 3", "max-chunks-per-cycle: 1"))) {
            for (int x = 5; x < 9; x++) for (int z = 5; z < 9; z++) {
                // A cow goes in each of the 16 chunks except (5,5), whose x+z is 10, so 15 chunks
                // hold entities.
                if (x + z > 10) s.world.spawnEntity(new Location(s.world, x * 16 + 8, 64, z * 16 + 8), EntityType.COW, SpawnReason.NATURAL);
            }
            s.world.loadChunk(5, 5, true);
            s.enable();
            // There is no player and one unload per cycle. About 11 cycles must clear the 9 spawn
            // chunks and (5,5), which holds only if chunks with entities use no slot.
            s.tick(221);
            assertEquals(15, s.world.getLoadedChunks().length, "chunks holding entities take no place in a cycle");
        }
    }

    @Test
    void tileEntityCleanerFixesTileEntitiesLeftBehindByTheirBlock() throws Exception {
        try (TestServer s = new TestServer("tile-entity-cleaner:\n  enabled: true\n  check-interval: 1\n  types-to-check: [CHEST]\n")) {
            s.enable();
            Block orphan = s.world.getBlockAt(1, 64, 1);
            orphan.setType(Material.CHEST);
            // Changing the block through the chunk leaves the chest's tile entity behind, so this
            // chest becomes an orphan.
            orphan.getChunk().setType(orphan, Material.STONE, false);
            Block healthy = s.world.getBlockAt(2, 64, 2);
            healthy.setType(Material.CHEST);
            Block rebuilt = s.world.getBlockAt(3, 64, 3);
            rebuilt.setType(Material.CHEST);
            rebuilt.getChunk().setType(rebuilt, Material.STONE, false);
            assertEquals(3, orphan.getChunk().getTileEntities().length);
            // 1200 ticks give the cleaner time to find the two orphans. Setting DIRT before the
            // next tick checks that the repair does not overwrite a block placed since.
            s.tick(1200);
            rebuilt.setType(Material.DIRT);
            s.tick(1);
            assertEquals(Material.DIRT, rebuilt.getType(), "a block placed meanwhile is kept");
            assertEquals(1, orphan.getChunk().getTileEntities().length);
            assertEquals(Material.CHEST, orphan.getChunk().getTileEntities()[0].getType());
            // Only the healthy chest's tile entity remains, and the orphan's position still shows
            // the STONE set earlier.
            assertEquals(Material.STONE, orphan.getType(), "the block itself is put back");
            assertTrue(s.stats("tile-entity-cleaner").startsWith("Removed: 2 orphaned tile entities"), s.stats("tile-entity-cleaner"));
        }
    }

    @Test
    void asyncWorldSaveSavesAtTheIntervalUnlessTpsIsLow() throws Exception {
        String config = "async-world-save:\n  enabled: true\n  save-interval: 1\n  min-tps-threshold: 16.0\n"
                + "  check-memory-before-save: false\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            PlayerImpl alex = s.join("Alex", 0, 0);
            // With save-interval 1 the first save is due after 1200 ticks. The online player gets
            // the start and end messages.
            s.tick(1201);
            assertTrue(Files.exists(s.world.getWorldFolder().toPath().resolve("level.dat")));
            assertEquals(List.of("Saving worlds...", "World save complete!"), alex.messages);
            assertTrue(s.stats("async-world-save").startsWith("Saves: 1/1"), s.stats("async-world-save"));

            // This brings the count to 1779 ticks; the lagTo calls then make the next save
            // interval fall due at about 10 TPS.
            s.tick(1779 - 1201);
            // lagTo(10) sleeps 2000 − 19·50 = 1050 ms in its last tick, so 20 ticks take about
            // 2000 ms, about 10 TPS, below the 16.0 threshold.
            s.lagTo(10);
            s.tick(580);
            s.lagTo(10);
            s.tick(1);
            // The low-TPS save is skipped: the count stays 1/1 and no new messages arrive.
            assertTrue(s.stats("async-world-save").startsWith("Saves: 1/1"), s.stats("async-world-save"));
            assertEquals(2, alex.messages.size());

            java.nio.file.Path level = s.world.getWorldFolder().toPath().resolve("level.dat");
            Files.delete(level);
            // A directory named level.dat makes the next save fail, so the second message of that
            // run reports one issue.
            Files.createDirectory(level);
            s.tick(1201);
            assertEquals("World save finished with 1 issue(s). See console.", alex.messages.get(3));
            Files.delete(level);
            s.tick(1200);
            // Once the directory is removed, the next run says complete. An issue from an earlier
            // run is not carried into it.
            assertEquals("World save complete!", alex.messages.get(5), "a later run reports only its own saves");
        }
    }

    @Test
    void chunkPrioritizerLoadsTheChunksAroundATeleportAtItsRate() throws Exception {
        try (TestServer s = new TestServer("chunk-prioritizer:\n  enabled: true\n  max-chunks-per-tick: 4\n  min-chunks-per-tick: 1\n")) {
            s.enable();
            PlayerImpl alex = s.join("Alex", 0, 0);
            alex.setClientViewDistance(2);
            // Block 1000 lies in chunk 62. View distance 2 covers the 13 chunks with dx²+dz² ≤ 4
            // around (62,62).
            s.server.teleport(alex, new Location(s.world, 1000, 64, 1000));
            int before = s.world.getLoadedChunks().length;
            s.tick(1);
            // With max-chunks-per-tick 4, the first tick loads 2 chunks.
            assertEquals(before + 2, s.world.getLoadedChunks().length, "rate max/2 = 2 per tick");
            s.tick(10);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                assertEquals(dx * dx + dz * dz <= 4, s.world.isChunkLoaded(62 + dx, 62 + dz), dx + "," + dz);
            }
            // 12 loaded plus 1 skipped account for the 13 chunks in view, and the queue is empty.
            assertTrue(s.stats("chunk-prioritizer").startsWith("Queue: 0, Loaded: 12, Skipped: 1"), s.stats("chunk-prioritizer"));
        }
    }

    @Test
    void regionPreloaderReadsEveryWorldsRegionFiles() throws Exception {
        try (TestServer s = new TestServer("region-preloader:\n  enabled: true\n  preload-delay-ticks: 20\n  priority-worlds: [flat]\n")) {
            World flat = s.server.createWorld("flat");
            for (World w : List.of(s.world, flat)) Files.createDirectories(w.getWorldFolder().toPath().resolve("region"));
            // Only the three non-empty .mca files count: the 20000-byte file in "world" and two in
            // "flat". The zero-byte empty.mca and notes.txt are not scanned.
            Files.write(s.world.getWorldFolder().toPath().resolve("region/r.0.0.mca"), new byte[20000]);
            Files.write(flat.getWorldFolder().toPath().resolve("region/r.0.0.mca"), new byte[100]);
            Files.write(flat.getWorldFolder().toPath().resolve("region/r.1.0.mca"), new byte[100]);
            Files.write(flat.getWorldFolder().toPath().resolve("region/empty.mca"), new byte[0]);
            Files.write(flat.getWorldFolder().toPath().resolve("region/notes.txt"), new byte[10]);
            s.enable();
            // With preload-delay-ticks 20, nothing is scanned after 19 ticks; the 20th tick starts
            // the run and it finishes within that tick.
            s.tick(19);
            assertTrue(s.stats("region-preloader").startsWith("State: IDLE | Scanned: 0"));
            s.tick(1);
            assertTrue(s.stats("region-preloader").startsWith("State: FINISHED | Scanned: 3 | Session Preloaded: 3 | Session Failed: 0"),
                    s.stats("region-preloader"));
        }
    }

    @Test
    void startupOptimizerLoadsSpawnChunksAndPreloadsAroundEarlyJoins() throws Exception {
        try (TestServer s = new TestServer("startup-optimizer:\n  enabled: true\n")) {
            World flat = s.server.createWorld("flat");
            s.enable();
            // A join before startup completes preloads around chunk (62,62) at least 3 chunks out,
            // corners included.
            s.join("Early", 1000, 1000);
            assertTrue(s.world.isChunkLoaded(62 - 3, 62 + 3) && s.world.isChunkLoaded(62 + 3, 62 - 3));
            assertFalse(flat.isChunkLoaded(0, 0));
            // The spawn chunk of "flat" loads only after some ticks, not on enable.
            s.tick(5);
            assertTrue(flat.isChunkLoaded(0, 0));
            assertTrue(s.stats("startup-optimizer").startsWith("Status: Complete"), s.stats("startup-optimizer"));
            // Block 5000 is chunk 312. After startup completes, its neighbour 313 stays unloaded.
            s.join("Late", 5000, 5000);
            assertFalse(s.world.isChunkLoaded(313, 313), "after startup nothing is preloaded");
        }
    }

    @Test
    void lagMachineDetectorFindsHopperChainsOutsideTheWhitelist() throws Exception {
        String config = "lag-machine-detector:\n  enabled: true\n  thresholds:\n    hopper: 30\n  whitelist: ['world:-1:-1']\n";
        try (TestServer s = new TestServer(config)) {
            // This places 31 hoppers in chunk (1,1), spanning x 16..23 and z 16..19, and 31 in the
            // whitelisted chunk (-1,-1), one over the threshold of 30 in each.
            for (int i = 0; i < 31; i++) {
                s.world.getBlockAt(16 + i % 8, 64, 16 + i / 8).setType(Material.HOPPER);
                s.world.getBlockAt(-16 + i % 8, 64, -16 + i / 8).setType(Material.HOPPER);
            }
            // A 32nd hopper high in chunk (1,1) checks that height is ignored. The one at 10,64,10
            // is alone in chunk (0,0).
            s.world.getBlockAt(30, 150, 30).setType(Material.HOPPER);
            s.world.getBlockAt(10, 64, 10).setType(Material.HOPPER);
            PlayerImpl admin = s.join("Admin", 0, 0);
            admin.setOp(true);
            PlayerImpl other = s.join("Other", 0, 0);
            // lagTo(17.5) sleeps round(20000/17.5) − 950 = 193 ms, so the last 20 ticks measure
            // about 17.5 TPS.
            s.lagTo(17.5);
            s.enable();
            assertEquals(List.of("No lag machines detected."), s.run(admin, "sm lagmachines"));
            s.tick(200);
            // Only the operator is notified; the other player receives nothing.
            assertTrue(admin.messages.contains("Potential lag machines detected! Use /simplememory lagmachines to view details."));
            assertTrue(other.messages.isEmpty());
            assertTrue(TestServer.logged("Potential HOPPER_CHAIN detected at world 16,64,16"));
            assertEquals(0, s.world.getChunkAt(1, 1).getTileEntities().length, "its hoppers are removed, at any height");
            assertEquals(Material.HOPPER, s.world.getBlockAt(10, 64, 10).getType(), "a neighbour chunk is left");
            assertEquals(31, s.world.getChunkAt(-1, -1).getTileEntities().length, "whitelisted");
            List<String> listed = s.run(admin, "sm lagmachines");
            assertEquals(List.of("Detected Lag Machines (1)", "HOPPER_CHAIN in world at 16, 64, 16"), listed);

            LagMachineDetector detector = s.feature("lag-machine-detector");
            detector.removeFromWhitelist("world", -1, -1);
            detector.forceScan();
            // 200 ticks are about 10 seconds, so a forced scan is not run again within 30 seconds,
            // even with the whitelist entry removed.
            assertEquals(1, detector.getDetectedLagMachines().size(), "no second scan within 30 seconds");
            s.server.shutdown();
            // Stopping the server disables the plug-in, which puts back all 32 hoppers it removed.
            assertEquals(32, s.world.getChunkAt(1, 1).getTileEntities().length, "put back as the plug-in stops");
        }
        try (TestServer s = new TestServer("lag-machine-detector:\n  enabled: true\n  thresholds:\n    redstone: 40\n    entity: 20\n")) {
            // This alternates 40 wire and repeater blocks at height 100 in chunk (2,2), reaching
            // the redstone threshold of 40.
            for (int i = 0; i < 40; i++) s.world.getBlockAt(32 + i % 16, 100, 32 + i / 16).setType(i % 2 == 0 ? Material.REDSTONE_WIRE : Material.REPEATER);
            // 20 cows and one pig share chunk (5,5); the cows reach the entity threshold of 20.
            for (int i = 0; i < 20; i++) s.world.spawnEntity(new Location(s.world, 88 + i % 4, 64, 88), EntityType.COW, SpawnReason.NATURAL);
            Entity pig = s.world.spawnEntity(new Location(s.world, 90, 64, 90), EntityType.PIG, SpawnReason.NATURAL);
            s.lagTo(17.5);
            s.enable();
            s.tick(200);
            assertTrue(TestServer.logged("Potential REDSTONE_LOOP detected at world 32,64,32"), "wire and repeaters count");
            // Block 47,100,33 is i = 31, a repeater, and the feature removed it.
            assertEquals(Material.AIR, s.world.getBlockAt(47, 100, 33).getType());
            assertEquals(List.of(pig), s.world.getEntities(), "only the clustered type is removed");
        }
    }

    @Test
    void lightOptimizerProcessesQueuedUpdatesAndDropsThoseOfUnloadedChunks() throws Exception {
        try (TestServer s = new TestServer("light-optimizer:\n  enabled: true\n  max-updates-per-tick: 2\n  defer-distance: 16\n")) {
            PlayerImpl alex = s.join("Alex", 0, 0);
            s.enable();
            // Three placements near the player at 0,0 are priority updates. The breaks at 40,5 and
            // near 90,90 lie beyond defer-distance 16 and are deferred.
            for (int i = 0; i < 3; i++) s.server.getPluginManager().callEvent(new BlockPlaceEvent(s.world.getBlockAt(i, 64, 0), alex));
            s.server.getPluginManager().callEvent(new BlockBreakEvent(s.world.getBlockAt(40, 64, 5), alex));
            s.server.getPluginManager().callEvent(new BlockBreakEvent(s.world.getBlockAt(90, 64, 90), alex));
            s.server.getPluginManager().callEvent(new BlockBreakEvent(s.world.getBlockAt(91, 64, 91), alex));
            assertTrue(s.stats("light-optimizer").startsWith("Pending: 3, Priority: 3, Processed: 0, Deferred: 3"), s.stats("light-optimizer"));
            s.world.loadChunk(5, 5, true);
            // Unloading chunk (5,5) discards its two deferred updates, leaving one pending.
            s.world.unloadChunkRequest(5, 5);
            assertTrue(s.stats("light-optimizer").startsWith("Pending: 1, Priority: 3"), s.stats("light-optimizer"));
            // max-updates-per-tick 2 lets one tick process two of the three priority updates.
            s.tick(1);
            assertTrue(s.stats("light-optimizer").startsWith("Pending: 1, Priority: 1, Processed: 2"), s.stats("light-optimizer"));
            s.tick(2);
            // Chunk (2,0), holding the last deferred update, is outside the loaded spawn area and
            // must not be loaded just to apply it.
            assertEquals("Pending: 0, Priority: 0, Processed: 3, Deferred: 3, Dropped: 2", s.stats("light-optimizer"), "the unloaded chunk's update is not loaded");
            assertTrue(s.world.getRefreshCount() >= 2);
        }
    }
}
