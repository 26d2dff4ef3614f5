// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Material getType() { return getChunk().typeAt(x, y, z); }
    public BlockState getState() {
        BlockState tile = getChunk().tileAt(x, y, z);
        return tile != null ? tile : new BlockState(this, getType());
    }

    /** Sets the type; the block's tile entity is replaced by one of the new type, or dropped. */
    public void setType(Material type, boolean applyPhysics) {
        getChunk().setType(this, type, true);
    }

    public void setType(Material type) { setType(type, true); }

    public BlockData getBlockData() { return new BlockData(getType()); }
    public void setBlockData(BlockData data, boolean applyPhysics) { setType(data.getMaterial(), applyPhysics); }

    @Override
    public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }
}
