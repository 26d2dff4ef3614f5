// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender, OfflinePlayer {
    int getClientViewDistance();
    int getViewDistance();
    void setViewDistance(int distance);
    int getSimulationDistance();
    void setSimulationDistance(int distance);
}
