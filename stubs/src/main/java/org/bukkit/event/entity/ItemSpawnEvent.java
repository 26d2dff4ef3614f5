// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.HandlerList;

public class ItemSpawnEvent extends EntitySpawnEvent {
    private static final HandlerList HANDLERS = new HandlerList(ItemSpawnEvent.class);

    public ItemSpawnEvent(Item item) { super(item); }

    @Override
    public Item getEntity() { return (Item) super.getEntity(); }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
