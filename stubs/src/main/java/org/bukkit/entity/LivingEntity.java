// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    boolean hasAI();
    void setAI(boolean ai);
    boolean isCollidable();
    void setCollidable(boolean collidable);
}
