package brisania.simplememory.features;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

import brisania.simplememory.SimpleMemory;

/**
 * Keeps the IdleEntityRemover's activity clock for the types it tracks: a spawn or a player's
 * interaction restarts an entity's clock, a death drops it.
 */
public class EntityTracker implements Listener {

    private final IdleEntityRemover remover;

    public EntityTracker(IdleEntityRemover remover, SimpleMemory plugin) {
        this.remover = remover;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        markActive(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        markActive(event.getRightClicked());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        remover.removeEntityActivity(event.getEntity().getUniqueId());
    }

    private void markActive(Entity entity) {
        if (remover.isEntityTypeTracked(entity.getType())) {
            remover.updateEntityActivity(entity.getUniqueId());
        }
    }

    /**
     * The clock itself lives in the remover, which clears it on shutdown; the tracker holds
     * nothing else to release.
     */
    public void cleanup() {
    }
}
