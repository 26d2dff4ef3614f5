// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

import net.kyori.adventure.text.Component;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    int getTicksLived();
    void setTicksLived(int ticks);
    boolean isDead();
    boolean isValid();
    void remove();
    Component customName();
    void customName(Component name);
    Vector getVelocity();
    boolean isOnGround();
    void setGravity(boolean gravity);
    boolean hasGravity();
}
