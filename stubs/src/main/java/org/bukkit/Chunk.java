// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

import standin.TileStates;

public class Chunk {
    private final World world;
    private final int x, z;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, BlockState> tiles = new ConcurrentHashMap<>();
    /** Entities standing in this chunk; they stay here, out of the world, while it is unloaded. */
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    volatile boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public static long getChunkKey(int x, int z) { return ((long) z << 32) | (x & 0xFFFFFFFFL); }

    public long getChunkKey() { return getChunkKey(x, z); }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    public boolean load() { return world.loadChunk(x, z, true); }

    /** The block at coordinates relative to this chunk (0 to 15 across). */
    public Block getBlock(int rx, int y, int rz) { return new Block(world, (x << 4) + rx, y, (z << 4) + rz); }

    public Entity[] getEntities() { return entities.toArray(new Entity[0]); }
    public BlockState[] getTileEntities() { return tiles.values().toArray(new BlockState[0]); }

    static long pos(int bx, int by, int bz) { return (((long) (bx & 15) << 4 | (bz & 15)) << 32) | (by & 0xFFFFFFFFL); }

    public Material typeAt(int bx, int by, int bz) { return blocks.getOrDefault(pos(bx, by, bz), Material.AIR); }
    public BlockState tileAt(int bx, int by, int bz) { return tiles.get(pos(bx, by, bz)); }

    /** A copy of this chunk's block types, read with coordinates relative to the chunk. */
    public ChunkSnapshot getChunkSnapshot() { return new ChunkSnapshot(Map.copyOf(blocks)); }

    /** Puts a state back: the block takes its type, and a tile state becomes its tile entity again. */
    public void setState(Block block, BlockState state) {
        setType(block, state.getType(), true);
        if (state.getType().hasTileEntity()) tiles.put(pos(block.getX(), block.getY(), block.getZ()), state);
    }

    /**
     * Sets a block's type. With updateTile the tile entity follows the block (made for a tile type,
     * dropped otherwise); without it the old tile entity is left behind, as world corruption does.
     */
    public void setType(Block block, Material type, boolean updateTile) {
        long p = pos(block.getX(), block.getY(), block.getZ());
        if (type == Material.AIR) blocks.remove(p); else blocks.put(p, type);
        if (!updateTile) return;
        if (type.hasTileEntity()) tiles.put(p, TileStates.create(block, type));
        else tiles.remove(p);
    }

    @Override
    public String toString() { return "Chunk{" + world.getName() + " " + x + "," + z + "}"; }
}
