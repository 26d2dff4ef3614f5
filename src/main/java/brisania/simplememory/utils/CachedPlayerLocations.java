package brisania.simplememory.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import brisania.simplememory.SimpleMemory;

/**
 * Player location cache for fast proximity checks
 * Updates only when needed and groups locations by world
 */
public class CachedPlayerLocations {
    
    private final SimpleMemory plugin;
    /**
     * Replaced as a whole and never changed in place, so readers see either the previous map or
     * the new one; volatile makes the swap visible to other threads.
     */
    private volatile Map<String, List<PlayerLocationData>> cachedPlayerLocations = Collections.emptyMap();
    private long lastUpdateTime = 0L;
    private static final long CACHE_DURATION_MS = 2000L; // Update every 2 seconds
    
    public CachedPlayerLocations(SimpleMemory plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Update player location cache if needed
     * Uses time-based caching to avoid excessive recalculation
     */
    public void updateCacheIfNeeded() {
        long currentTime = System.currentTimeMillis();
        // Calls within 2000 ms of the last rebuild keep the old snapshot. The first call always
        // rebuilds because lastUpdateTime starts at 0.
        if (currentTime - lastUpdateTime < CACHE_DURATION_MS) {
            return; // Cache still valid
        }
        
        // Filled completely before being published at the assignment below.
        Map<String, List<PlayerLocationData>> newCache = new ConcurrentHashMap<>();
        
        // Pre-organize player locations by world for efficient lookups
        for (Player player : Bukkit.getOnlinePlayers()) {
            String worldName = player.getWorld().getName();
            Location loc = player.getLocation();
            
            newCache.computeIfAbsent(worldName, k -> new ArrayList<>())
                    .add(new PlayerLocationData(loc.getX(), loc.getZ()));
        }
        
        this.cachedPlayerLocations = newCache;
        this.lastUpdateTime = currentTime;
    }
    
    /**
     * Check if a player is within the specified squared horizontal distance of a location
     */
    public boolean isPlayerNearby(Location location, double distanceSquared) {
        // A world with no online players at the last rebuild has no entry and yields an empty
        // list.
        List<PlayerLocationData> players = cachedPlayerLocations.getOrDefault(
            location.getWorld().getName(), Collections.emptyList());
        
        if (players.isEmpty()) return false;
        
        double entityX = location.getX();
        double entityZ = location.getZ();
        
        for (PlayerLocationData player : players) {
            double dx = entityX - player.getX();
            double dz = entityZ - player.getZ();
            // Compares squared values, so no square root is needed. Y is ignored, so for a
            // 32-block radius pass 1024.
            if (dx * dx + dz * dz <= distanceSquared) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Get player locations for a specific world
     */
    public List<PlayerLocationData> getPlayerLocations(String worldName) {
        return cachedPlayerLocations.getOrDefault(worldName, Collections.emptyList());
    }
    
    /**
     * Immutable data class for player location caching
     */
    public static class PlayerLocationData {
        private final double x, z;
        
        public PlayerLocationData(double x, double z) {
            this.x = x;
            this.z = z;
        }
        
        public double getX() { return x; }
        public double getZ() { return z; }
    }
}
