// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

import net.kyori.adventure.text.Component;

/** The stand-in's entities: one class per kind that the plug-in tells apart. */
public final class Entities {
    private Entities() {
    }

    public static Entity create(EntityType type, Location loc) {
        Class<? extends Entity> kind = type.getEntityClass();
        if (kind == Monster.class) return new MonsterImpl(type, loc);
        if (kind == Animals.class) return new AnimalImpl(type, loc);
        if (kind == Villager.class) return new VillagerImpl(type, loc);
        if (kind == Item.class) return new ItemImpl(type, loc);
        if (type.isAlive()) return new Living(type, loc);
        return new Base(type, loc);
    }

    public static class Base implements Entity {
        private final UUID uuid;
        private final EntityType type;
        private volatile Location location;
        private volatile int ticksLived;
        private volatile boolean removed;
        private volatile Component customName;
        private volatile boolean gravity = true;

        Base(EntityType type, Location loc, UUID uuid) {
            this.type = type;
            this.location = loc;
            this.uuid = uuid;
        }

        Base(EntityType type, Location loc) { this(type, loc, UUID.randomUUID()); }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public EntityType getType() { return type; }
        /**
         * Returns the held Location itself, so changing it moves the entity; Paper's getLocation
         * gives a fresh copy on each call.
         */
        @Override public Location getLocation() { return location; }
        @Override public World getWorld() { return location.getWorld(); }
        @Override public int getTicksLived() { return ticksLived; }
        @Override public void setTicksLived(int ticks) { ticksLived = ticks; }
        @Override public boolean isDead() { return removed; }
        @Override public boolean isValid() { return !removed && location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
        @Override public Component customName() { return customName; }
        @Override public void customName(Component name) { customName = name; }
        /**
         * This stub always gives a zero vector and always reports the entity on the ground,
         * whereas Paper reports the entity's real motion and footing.
         */
        @Override public Vector getVelocity() { return new Vector(0, 0, 0); }
        @Override public boolean isOnGround() { return true; }
        @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
        @Override public boolean hasGravity() { return gravity; }

        @Override
        public void remove() {
            removed = true;
            location.getWorld().removeEntity(this);
        }

        /** Host: moves the entity, from chunk to chunk. */
        public void teleport(Location to) {
            location.getWorld().removeEntity(this);
            location = to;
            to.getWorld().addEntity(this);
        }

        /** Host: one server tick of this entity's life. */
        public void tick() { ticksLived++; }

        @Override
        public String toString() { return type + "@" + location; }
    }

    public static class Living extends Base implements LivingEntity {
        private volatile boolean ai = true;
        private volatile boolean collidable = true;

        Living(EntityType type, Location loc, UUID uuid) { super(type, loc, uuid); }
        Living(EntityType type, Location loc) { super(type, loc); }

        @Override public boolean hasAI() { return ai; }
        @Override public void setAI(boolean ai) { this.ai = ai; }
        @Override public boolean isCollidable() { return collidable; }
        @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    }

    public static class MonsterImpl extends Living implements Monster {
        MonsterImpl(EntityType type, Location loc) { super(type, loc); }
    }

    public static class VillagerImpl extends Living implements Villager {
        VillagerImpl(EntityType type, Location loc) { super(type, loc); }
    }

    public static class AnimalImpl extends Living implements Animals, Tameable {
        private volatile UUID owner;

        AnimalImpl(EntityType type, Location loc) { super(type, loc); }

        /** Host: tames the animal for this owner. */
        public void setOwner(UUID owner) { this.owner = owner; }

        @Override public boolean isTamed() { return owner != null; }
        @Override public OfflinePlayer getOwner() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }
    }

    public static class ItemImpl extends Base implements Item {
        private volatile ItemStack stack;
        private volatile int pickupDelay;

        ItemImpl(EntityType type, Location loc) { super(type, loc); }

        @Override public ItemStack getItemStack() { return stack == null ? null : stack.clone(); }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
        @Override public int getPickupDelay() { return pickupDelay; }
        @Override public void setPickupDelay(int delay) { pickupDelay = delay; }

        /** Items count down their pickup delay and despawn at 6000 ticks lived, as the game's do. */
        @Override
        public void tick() {
            super.tick();
            // This stub counts down any positive delay, while the game treats 32767 as never
            // pickable and leaves it unchanged.
            if (pickupDelay > 0) pickupDelay--;
            if (getTicksLived() >= 6000) remove();
        }
    }
}
