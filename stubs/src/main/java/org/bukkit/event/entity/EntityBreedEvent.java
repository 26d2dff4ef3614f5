// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class EntityBreedEvent extends CancellableEvent {
    private final LivingEntity child, mother, father;

    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father) {
        this.child = child;
        this.mother = mother;
        this.father = father;
    }

    public LivingEntity getEntity() { return child; }
    public LivingEntity getMother() { return mother; }
    public LivingEntity getFather() { return father; }
}
