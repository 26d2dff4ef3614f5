// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final InventoryHolder holder;
    private final List<ItemStack> contents = new ArrayList<>();

    public Inventory(InventoryHolder holder) { this.holder = holder; }

    public InventoryHolder getHolder() { return holder; }
    public boolean isEmpty() { return contents.isEmpty(); }
    public void addItem(ItemStack stack) { contents.add(stack); }
}
