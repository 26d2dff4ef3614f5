// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit;

import java.util.Map;

public class ChunkSnapshot {
    private final Map<Long, Material> blocks;

    ChunkSnapshot(Map<Long, Material> blocks) { this.blocks = blocks; }

    public Material getBlockType(int x, int y, int z) { return blocks.getOrDefault(Chunk.pos(x, y, z), Material.AIR); }
}
