/*
 * Passes player join, quit and position-changing move events to the view distance manager, which
 * keeps all per-player state; the listener holds only the manager reference. Every handler runs at
 * MONITOR priority, so it only observes the outcome other listeners have already settled.
 */
package brisania.simplememory.features;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import brisania.simplememory.SimpleMemory;

/**
 * Hands the ViewDistanceManager its player events: joins, quits and real movement, which keeps
 * a player from counting as AFK.
 */
public class ViewDistanceEventListener implements Listener {

    private final ViewDistanceManager manager;

    public ViewDistanceEventListener(ViewDistanceManager manager, SimpleMemory plugin) {
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        manager.playerJoined(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        manager.playerQuit(event.getPlayer());
    }

    /**
     * ignoreCancelled skips moves that another listener cancelled, so a blocked move never resets
     * the player's AFK state.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        // getTo can be null, and a null destination counts as no activity; only a change in X, Y
        // or Z marks the player active.
        Location to = event.getTo();
        // Turning the head alone is no movement.
        if (to != null && (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ())) {
            manager.updatePlayerActivity(event.getPlayer());
        }
    }
}
