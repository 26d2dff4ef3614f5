// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
