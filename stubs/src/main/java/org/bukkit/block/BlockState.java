// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** A tile entity: the state a block of its type left in its chunk, which may outlive that block. */
public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
    public Location getLocation() { return block.getLocation(); }

    /** Puts this state back in the world; without force only while the block is still of its type. */
    public boolean update(boolean force) {
        if (!force && block.getType() != type) return false;
        block.getChunk().setState(block, this);
        return true;
    }
}
