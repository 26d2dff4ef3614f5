// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Tameable extends LivingEntity {
    boolean isTamed();
    /** The owner: the Player while online, else the offline player; null when untamed. */
    OfflinePlayer getOwner();
}
