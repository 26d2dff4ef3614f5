// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.block;

public interface TileState {
    Block getBlock();
}
