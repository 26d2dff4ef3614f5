// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's data; the stand-in's blocks have no orientation or state beyond their type. */
public class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }
}
