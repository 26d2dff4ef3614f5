// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

public interface Hopper extends TileState, InventoryHolder {
    Location getLocation();
}
