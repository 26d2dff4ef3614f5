// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class),
    ZOMBIE(Monster.class), SKELETON(Monster.class), CREEPER(Monster.class), SPIDER(Monster.class),
    COW(Animals.class), PIG(Animals.class), SHEEP(Animals.class), CHICKEN(Animals.class),
    WOLF(Animals.class), CAT(Animals.class),
    VILLAGER(Villager.class),
    ARMOR_STAND(LivingEntity.class),
    ITEM(Item.class),
    FALLING_BLOCK(Entity.class), TNT(Entity.class), EXPERIENCE_ORB(Entity.class), MINECART(Entity.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(entityClass); }
}
