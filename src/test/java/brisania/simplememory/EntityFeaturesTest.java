/*
 * Each test writes a config for one entity feature, builds the world on a test server, enables the
 * plugin, then drives it with spawns, drops, ticks and fired events, checking entity state and the
 * feature's stats line. In several tests players join or TPS is lowered before enable, so the
 * feature sees them from its first check. Tests that change settings rewrite config.yml and issue
 * sm reload before checking again.
 */
package brisania.simplememory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import brisania.simplememory.features.ItemDespawnManager;
import brisania.simplememory.features.ItemMergeManager;
import net.kyori.adventure.text.Component;
import standin.Entities;
import standin.PlayerImpl;

/** The entity jobs, driven through the plug-in on the stand-in server. */
class EntityFeaturesTest {

    /**
     * Every spawn uses the NATURAL reason, the one the adaptive spawning test manages; a null
     * return means a listener cancelled the spawn, which the cap assertions rely on.
     */
    private static Entity spawn(World world, double x, double z, EntityType type) {
        return world.spawnEntity(new Location(world, x, 64, z), type, SpawnReason.NATURAL);
    }

    @Test
    void entityManagerCapsSpawnsPerChunkAndRemovesDistantUnnamedMobsWhileLagging() throws Exception {
        // Cows are capped at 2 per chunk, and distant mobs are removed only below 18 TPS and
        // farther than 40 blocks from a player; Alex at 0,0 is that player.
        String config = "entity-manager:\n  enabled: true\n  check-interval: 20\n  lag-tps-threshold: 18.0\n"
                + "  removal-distance: 40\n  entity-caps:\n    cow: 2\n";
        try (TestServer s = new TestServer(config)) {
            s.join("Alex", 0, 0);
            s.lagTo(10);
            s.enable();
            assertNotNull(spawn(s.world, 3, 3, EntityType.COW));
            assertNotNull(spawn(s.world, 4, 4, EntityType.COW));
            // The third cow in chunk 0,0 is refused, while the cow at x 20 lands in chunk 1,0,
            // which still has room.
            assertNull(spawn(s.world, 5, 5, EntityType.COW));
            assertNotNull(spawn(s.world, 20, 3, EntityType.COW), "another chunk has room");
            assertEquals(3, s.world.getEntitiesByClass(org.bukkit.entity.Animals.class).size());

            Entity far = spawn(s.world, 200, 200, EntityType.ZOMBIE);
            Entity named = spawn(s.world, 210, 200, EntityType.ZOMBIE);
            named.customName(Component.text("Bob"));
            Entity near = spawn(s.world, 10, 10, EntityType.ZOMBIE);
            // 21 ticks cover one 20-tick check: the zombie at 200,200 is removed, the named one at
            // the same range is protected, and the one at 10,10 is close enough to stay.
            s.tick(21);
            assertTrue(far.isDead());
            assertFalse(named.isDead());
            assertFalse(near.isDead());
            // The stats count the one removed zombie, the one refused cow and the one protected
            // named zombie.
            assertTrue(s.stats("entity-manager").startsWith("Removed: 1 | Prevented: 1 |"), s.stats("entity-manager"));
            assertTrue(s.stats("entity-manager").endsWith("Protected: 1"), s.stats("entity-manager"));
        }
    }

    @Test
    void entityManagerRemovesNothingAtFullTps() throws Exception {
        // Without lagTo the TPS stays full, so the same distant zombie survives a check.
        try (TestServer s = new TestServer("entity-manager:\n  enabled: true\n  check-interval: 20\n  entity-caps:\n    cow: 2\n")) {
            s.enable();
            Entity far = spawn(s.world, 200, 200, EntityType.ZOMBIE);
            s.tick(21);
            assertFalse(far.isDead());
        }
    }

    @Test
    void itemMergeJoinsEqualStacksUpToTheMaxStackSize() throws Exception {
        try (TestServer s = new TestServer("item-merge:\n  enabled: true\n")) {
            s.enable();
            Location at = new Location(s.world, 5, 64, 5);
            s.world.dropItem(at, new ItemStack(Material.DIAMOND, 3));
            s.world.dropItem(at, new ItemStack(Material.DIAMOND, 3));
            s.world.dropItem(at, new ItemStack(Material.BONE, 40));
            s.world.dropItem(at, new ItemStack(Material.BONE, 40));
            s.tick(20);
            List<Integer> amounts = new ArrayList<>();
            s.world.getEntitiesByClass(Item.class).forEach(i -> amounts.add(i.getItemStack().getAmount()));
            amounts.sort(Comparator.naturalOrder());
            // Merging respects the max stack size: 3 and 3 diamonds give 6, while 40 and 40 bones
            // give a full 64 and a remainder of 16.
            assertEquals(List.of(6, 16, 64), amounts);

            ItemMergeManager merge = s.feature("item-merge");
            s.world.dropItem(at, new ItemStack(Material.DIAMOND_SWORD, 1));
            s.world.dropItem(at, new ItemStack(Material.EGG, 1));
            // forceMerge counts the eligible items: the fresh sword and egg are not yet eligible,
            // leaving the 3 merged stacks; after 20 ticks the egg joins them, but the excluded
            // sword never does.
            assertEquals(3, merge.forceMerge(), "freshly dropped and excluded items are not eligible");
            s.tick(20);
            assertEquals(4, merge.forceMerge(), "the excluded sword never is");
        }
    }

    /**
     * Lists item entities as TYPExAMOUNT strings in sorted order, so assertions do not depend on
     * the order the world returns entities.
     */
    private static List<String> items(World world) {
        List<String> stacks = new ArrayList<>();
        world.getEntitiesByClass(Item.class).forEach(i -> stacks.add(i.getItemStack().getType() + "x" + i.getItemStack().getAmount()));
        stacks.sort(Comparator.naturalOrder());
        return stacks;
    }

    @Test
    void itemMergeCustomCheckMergesWithinTheRadiusAndCutsChunksToTheLimitOnlyWhileEnabled() throws Exception {
        // With custom merging off, two egg stacks stay apart even after 60 ticks.
        try (TestServer s = new TestServer("item-merge:\n  enabled: true\n  enable-custom-merging: false\n")) {
            s.enable();
            s.world.dropItem(new Location(s.world, 5, 64, 5), new ItemStack(Material.EGG, 2));
            s.world.dropItem(new Location(s.world, 285, 64, 5), new ItemStack(Material.EGG, 2));
            s.tick(60);
            assertEquals(List.of("EGGx2", "EGGx2"), items(s.world), "no merging while disabled");
        }
        // With radius 3 and a 40-tick check, flesh at 2,2 and 3,3 (about 1.4 apart) merges to 19,
        // the excluded bones never merge, and eggs 6 blocks apart stay separate. Eight bone stacks
        // of 11 to 18 at 40,40 put chunk 2,2 over its limit of 6.
        String config = "item-merge:\n  enabled: true\n  merge-radius: 3\n  check-frequency: 40\n  item-limit-per-chunk: 6\n"
                + "  excluded-types: [BONE]\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            s.world.dropItem(new Location(s.world, 2, 64, 2), new ItemStack(Material.ROTTEN_FLESH, 7));
            s.world.dropItem(new Location(s.world, 3, 64, 3), new ItemStack(Material.ROTTEN_FLESH, 12));
            s.world.dropItem(new Location(s.world, 6, 64, 2), new ItemStack(Material.BONE, 6));
            s.world.dropItem(new Location(s.world, 6, 64, 3), new ItemStack(Material.BONE, 6));
            s.world.dropItem(new Location(s.world, 8, 64, 8), new ItemStack(Material.EGG, 2));
            s.world.dropItem(new Location(s.world, 14, 64, 8), new ItemStack(Material.EGG, 2));
            for (int i = 1; i <= 8; i++) s.world.dropItem(new Location(s.world, 40, 64, 40), new ItemStack(Material.BONE, 10 + i));
            // The first check merges only the flesh and removes nothing yet; the filter hides the
            // eight bone stacks, whose amounts all begin with 1.
            s.tick(21);
            List<String> stacks = items(s.world);
            assertEquals(List.of("BONEx6", "BONEx6", "EGGx2", "EGGx2", "ROTTEN_FLESHx19"), stacks.stream().filter(t -> !t.startsWith("BONEx1")).toList());
            assertTrue(s.stats("item-merge").startsWith("Merged: 1, Removed: 0,"), s.stats("item-merge"));
            s.tick(20);
            // The next check cuts the eight bone stacks in chunk 2,2 down to the limit of 6,
            // counting 2 removals.
            assertEquals(6, items(s.world).stream().filter(t -> t.startsWith("BONEx1")).count(), "the full chunk is cut to the limit");
            assertTrue(s.stats("item-merge").startsWith("Merged: 1, Removed: 2, Failed: 0,"), s.stats("item-merge"));
        }
    }

    @Test
    void idleEntityRemoverRemovesIdleEntitiesButKeepsActiveAndOwnedOnes() throws Exception {
        // Cows and wolves become idle after one minute, checked every 20 ticks; while
        // require-owner-offline is true a wolf whose owner is online is kept. %entity% in the
        // message becomes the lowercase type name.
        String config = "idle-entity-remover:\n  enabled: true\n  check-interval-ticks: 20\n  require-owner-offline: true\n"
                + "  removal-message: \"&eYour %entity% was removed due to being idle.\"\n"
                + "  idle-time-minutes:\n    cow: 1\n    wolf: 1\n";
        try (TestServer s = new TestServer(config)) {
            s.enable();
            PlayerImpl owner = s.join("Owner", 0, 0);
            Entity idle = spawn(s.world, 3, 3, EntityType.COW);
            Entity petted = spawn(s.world, 4, 4, EntityType.COW);
            Entities.AnimalImpl wolf = (Entities.AnimalImpl) spawn(s.world, 5, 5, EntityType.WOLF);
            wolf.setOwner(owner.getUniqueId());
            Entity pig = spawn(s.world, 6, 6, EntityType.PIG);
            List<Entity> cows = new ArrayList<>();
            // 110 owned wolves plus 20 cows push the tracked entities well past a hundred, so the
            // check must go beyond the first hundred to reach every cow.
            for (int i = 0; i < 110; i++) ((Entities.AnimalImpl) spawn(s.world, 8, 8, EntityType.WOLF)).setOwner(owner.getUniqueId());
            for (int i = 0; i < 20; i++) cows.add(spawn(s.world, 9, 9, EntityType.COW));
            // Idle time is real time, so the test waits in wall-clock seconds: the interaction at
            // 30 seconds restarts the petted cow's clock, leaving it 32 seconds idle when the
            // untouched cows pass one minute.
            waitSeconds(s, 30);
            s.server.getPluginManager().callEvent(new PlayerInteractEntityEvent(owner, petted));
            waitSeconds(s, 32);
            assertTrue(idle.isDead());
            assertTrue(cows.stream().allMatch(Entity::isDead), "checks go on past the first hundred");
            assertFalse(petted.isDead(), "interacted with inside its idle time");
            assertFalse(wolf.isDead(), "its owner is online");
            assertFalse(pig.isDead(), "untracked type");
            // No owned entity was removed, so the owner got no message.
            assertTrue(owner.messages.isEmpty());

            // With require-owner-offline turned off and reloaded, the online owner's wolf goes
            // after another minute and the owner is told.
            java.nio.file.Files.writeString(s.dataFolder.resolve("config.yml"), config.replace("require-owner-offline: true", "require-owner-offline: false"));
            s.console("sm reload");
            waitSeconds(s, 62);
            assertTrue(wolf.isDead());
            assertTrue(owner.messages.contains("Your wolf was removed due to being idle."), owner.messages.toString());
            assertTrue(s.stats("idle-entity-remover").startsWith("Removed: "));
        }
    }

    /**
     * Runs for the given seconds of real time, ticking 20 each round and sleeping 200 ms, then
     * ticks 21 more so that a 20-tick check runs after the deadline.
     */
    private static void waitSeconds(TestServer s, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            s.tick(20);
            Thread.sleep(200);
        }
        s.tick(21);
    }

    @Test
    void entityAiLimiterRunsFarAiOneRunInNAndRestoresItAtShutdown() throws Exception {
        // Zombies farther than 48 blocks from a player get AI only on one process run in 4, and
        // with a 1-tick interval that is every fourth tick; cows have no frequency rule.
        String config = "entity-ai-limiter:\n  enabled: true\n  process-interval-ticks: 1\n  player-distance: 48\n"
                + "  update-frequency:\n    zombie: 4\n";
        try (TestServer s = new TestServer(config)) {
            s.join("Alex", 0, 0);
            LivingEntity far = (LivingEntity) spawn(s.world, 300, 300, EntityType.ZOMBIE);
            LivingEntity near = (LivingEntity) spawn(s.world, 10, 10, EntityType.ZOMBIE);
            LivingEntity cow = (LivingEntity) spawn(s.world, 300, 310, EntityType.COW);
            LivingEntity other = (LivingEntity) spawn(s.world, 340, 340, EntityType.ZOMBIE);
            s.enable();
            List<Boolean> farAi = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                s.tick(1);
                farAi.add(far.hasAI());
                assertTrue(near.hasAI());
                assertTrue(cow.hasAI());
            }
            // AI is on only on every fourth tick, giving false, false, false, true twice.
            assertEquals(List.of(false, false, false, true, false, false, false, true), farAi);
            s.tick(1);
            assertFalse(far.hasAI() || other.hasAI());
            // Unloading chunk 21,21, which holds the zombie at 340,340, must give its AI back;
            // shutdown then restores the other far zombie.
            s.world.unloadChunkRequest(21, 21);
            assertTrue(other.hasAI(), "given back as its chunk unloads");
            s.server.shutdown();
            assertTrue(far.hasAI());
        }
    }

    @Test
    void adaptiveMobSpawningCancelsManagedSpawnsByWorldRate() throws Exception {
        // A rate of 0 cancels every managed spawn in world and 100 allows all in flat; SPAWNER_EGG
        // is not managed, so stats count 1 cancelled of the 2 managed spawns, 50.0%.
        String config = "adaptive-mob-spawning:\n  enabled: true\n  managed-spawn-reasons: [NATURAL]\n"
                + "  world-rates:\n    world: 0\n    flat: 100\n";
        try (TestServer s = new TestServer(config)) {
            World flat = s.server.createWorld("flat");
            s.enable();
            assertNull(spawn(s.world, 3, 3, EntityType.ZOMBIE));
            assertNotNull(spawn(flat, 3, 3, EntityType.ZOMBIE));
            assertNotNull(s.world.spawnEntity(new Location(s.world, 3, 64, 3), EntityType.ZOMBIE, SpawnReason.SPAWNER_EGG));
            assertTrue(s.stats("adaptive-mob-spawning").startsWith("Cancelled: 1/2 (50.0%)"), s.stats("adaptive-mob-spawning"));
        }
    }

    @Test
    void villagerOptimizerIdlesExtraVillagersAndBlocksBreedingAndTradingWhileLagging() throws Exception {
        // Only 2 villagers per chunk stay active; with TPS lowered to about 10 it is below both
        // the 16 breeding and 12 trading thresholds.
        String config = "villager-optimizer:\n  enabled: true\n  max-active-per-chunk: 2\n  reduce-pathfinding: false\n"
                + "  disable-breeding-below-tps: 16.0\n  disable-trading-below-tps: 12.0\n";
        try (TestServer s = new TestServer(config)) {
            PlayerImpl alex = s.join("Alex", 0, 0);
            List<Villager> villagers = new ArrayList<>();
            // Villagers at 3,3 to 12,12 all fall in chunk 0,0; the first two keep AI while the
            // other two lose AI, gravity and collision.
            for (int i = 1; i <= 4; i++) villagers.add((Villager) spawn(s.world, i * 3, i * 3, EntityType.VILLAGER));
            s.lagTo(10);
            s.enable();
            s.tick(20);
            assertTrue(villagers.get(0).hasAI() && villagers.get(1).hasAI());
            for (Villager far : villagers.subList(2, 4)) {
                assertFalse(far.hasAI() || far.hasGravity() || far.isCollidable());
            }
            assertTrue(s.stats("villager-optimizer").startsWith("Total: 4, Optimized: 2 | Breeding: Off, Trading: Off"),
                    s.stats("villager-optimizer"));

            // Breed and trade events are fired by hand; both must come back cancelled, and the
            // trading player is told why.
            EntityBreedEvent breed = new EntityBreedEvent(villagers.get(0), villagers.get(0), villagers.get(1));
            s.server.getPluginManager().callEvent(breed);
            assertTrue(breed.isCancelled());
            PlayerInteractEntityEvent trade = new PlayerInteractEntityEvent(alex, villagers.get(0));
            s.server.getPluginManager().callEvent(trade);
            assertTrue(trade.isCancelled());
            assertTrue(alex.messages.contains("Trading is temporarily disabled due to server lag."));

            // Unloading chunk 0,0 restores all four villagers; loading it again and ticking 100
            // applies the limit of 2 once more.
            s.world.unloadChunkRequest(0, 0);
            for (Villager v : villagers) assertTrue(v.hasAI() && v.hasGravity() && v.isCollidable(), "restored as their chunk unloads");
            s.world.loadChunk(0, 0, true);
            s.tick(100);
            assertEquals(2, villagers.stream().filter(v -> !v.hasAI()).count());
            s.server.shutdown();
            for (Villager v : villagers) assertTrue(v.hasAI() && v.hasGravity() && v.isCollidable());
        }
    }

    @Test
    void itemDespawnManagerShortensRuledItemsAndMoreSoWhileLagging() throws Exception {
        // Rotten flesh despawns after 60 seconds instead of the default 6000 ticks, and below 16
        // TPS that time is scaled by 0.5; diamonds have no rule.
        String config = "item-despawn-manager:\n  enabled: true\n  lag-threshold: 16.0\n  lag-multiplier: 0.5\n"
                + "  material-rules:\n    rotten_flesh: 60\n";
        try (TestServer s = new TestServer(config)) {
            Location at = new Location(s.world, 5, 64, 5);
            Item before = s.world.dropItem(at, new ItemStack(Material.ROTTEN_FLESH, 1));
            s.enable();
            s.tick(1);
            Item ruled = s.world.dropItem(at, new ItemStack(Material.ROTTEN_FLESH, 1));
            Item plain = s.world.dropItem(at, new ItemStack(Material.DIAMOND, 1));
            // The rule works by advancing ticksLived: 6000 - 60 * 20 = 4800, leaving 1200 ticks,
            // 60 seconds, before the 6000-tick despawn. The item dropped before enable has only
            // lived its 1 tick.
            assertEquals(6000 - 60 * 20, ruled.getTicksLived());
            assertEquals(0, plain.getTicksLived());
            assertEquals(1, before.getTicksLived());

            // forceCleanup returns 3 with three items lying in the world, and the earlier flesh
            // now gets the same 4800.
            assertEquals(3, ((ItemDespawnManager) s.feature("item-despawn-manager")).forceCleanup());
            assertEquals(6000 - 60 * 20, before.getTicksLived());
            // 1200 more ticks bring both flesh items to 6000 ticks and they are gone, while the
            // diamond remains.
            s.tick(60 * 20);
            assertTrue(ruled.isDead() && before.isDead());
            assertFalse(plain.isDead());

            s.lagTo(10);
            s.console("sm reload");
            s.tick(1);
            // After lowering TPS and reloading, the multiplier halves the time: 6000 - 30 * 20 =
            // 5400.
            assertEquals(6000 - 30 * 20, s.world.dropItem(at, new ItemStack(Material.ROTTEN_FLESH, 1)).getTicksLived());
        }
    }
}
