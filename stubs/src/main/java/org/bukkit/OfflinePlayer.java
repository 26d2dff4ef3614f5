// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    /** Milliseconds since the epoch of the last play, 0 when never played. */
    long getLastPlayed();
}
