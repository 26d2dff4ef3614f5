// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

import standin.Entities;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final File folder;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private int saves;
    private volatile int refreshes;

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
        folder.mkdirs();
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public File getWorldFolder() { return folder; }
    public boolean isAutoSave() { return true; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    /** Writes the world's state into its folder (level.dat), as a save does. */
    public void save() {
        try {
            Files.writeString(new File(folder, "level.dat").toPath(), "saves=" + (++saves) + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Sends the chunk to the players again; counted here, as nobody is there to see it. */
    public boolean refreshChunk(int x, int z) {
        refreshes++;
        return isChunkLoaded(x, z);
    }

    public int getRefreshCount() { return refreshes; }

    public boolean isChunkLoaded(int x, int z) {
        Chunk c = chunks.get(Chunk.getChunkKey(x, z));
        return c != null && c.loaded;
    }

    /** The chunk at x, z, loaded (and generated) first when it is not. */
    public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z, true);
        return chunks.get(Chunk.getChunkKey(x, z));
    }

    public boolean loadChunk(int x, int z, boolean generate) {
        Chunk c = generate ? chunks.computeIfAbsent(Chunk.getChunkKey(x, z), k -> new Chunk(this, x, z)) : chunks.get(Chunk.getChunkKey(x, z));
        if (c == null) return false;
        c.loaded = true;
        return true;
    }

    /** Unloads the chunk now, firing ChunkUnloadEvent; its entities go out of the world with it. */
    public boolean unloadChunkRequest(int x, int z) {
        Chunk c = chunks.get(Chunk.getChunkKey(x, z));
        if (c == null || !c.loaded) return false;
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(c));
        c.loaded = false;
        return true;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>();
        for (Chunk c : getLoadedChunks()) all.addAll(c.entities);
        return all;
    }

    public List<LivingEntity> getLivingEntities() { return new ArrayList<>(getEntitiesByClass(LivingEntity.class)); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> result = new ArrayList<>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) result.add(cls.cast(e));
        return result;
    }

    /** Host: spawns an entity, firing its spawn event; a cancelled spawn adds nothing and gives null. */
    public Entity spawnEntity(Location loc, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Entity entity = Entities.create(type, loc);
        EntitySpawnEvent event = entity instanceof LivingEntity living ? new CreatureSpawnEvent(living, reason) : new EntitySpawnEvent(entity);
        return add(entity, event);
    }

    /** Host: drops an item stack (pickup delay 10 ticks), firing ItemSpawnEvent. */
    public Item dropItem(Location loc, ItemStack stack) {
        Item item = (Item) Entities.create(EntityType.ITEM, loc);
        item.setItemStack(stack);
        item.setPickupDelay(10);
        return (Item) add(item, new ItemSpawnEvent(item));
    }

    private Entity add(Entity entity, EntitySpawnEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        entity.getLocation().getChunk().entities.add(entity);
        return entity;
    }

    /** Host: places an entity (a joining player) in the world without a spawn event. */
    public void addEntity(Entity entity) { entity.getLocation().getChunk().entities.add(entity); }

    /** Takes the entity out of the chunk that holds it. */
    public void removeEntity(Entity entity) { chunks.values().forEach(c -> c.entities.remove(entity)); }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
