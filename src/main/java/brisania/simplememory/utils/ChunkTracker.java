package brisania.simplememory.utils;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chunk tracker identified by world UID and chunk coordinates
 * Features: Hash caching, world UID lookups, activity timestamps
 */
public class ChunkTracker {
    // World identified by its UUID
    private final UUID worldUID;
    private final int chunkX;
    private final int chunkZ;
    /**
     * The only mutable field. It is left out of equals and hashCode, so recording activity never
     * changes a tracker's identity in a set or map.
     */
    private long lastActivity;
    
    // Cached hash code for use in collections
    private final int hashCode;
    
    public ChunkTracker(@NotNull Chunk chunk) {
        this.worldUID = chunk.getWorld().getUID();
        this.chunkX = chunk.getX();
        this.chunkZ = chunk.getZ();
        this.lastActivity = System.currentTimeMillis();
        // Computed once from the same three final fields that equals compares, so it stays
        // consistent with equals.
        this.hashCode = Objects.hash(worldUID, chunkX, chunkZ);
    }
    
    public ChunkTracker(@NotNull World world, int chunkX, int chunkZ) {
        this.worldUID = world.getUID();
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.lastActivity = System.currentTimeMillis();
        this.hashCode = Objects.hash(worldUID, chunkX, chunkZ);
    }
    
    /**
     * Get the world associated with this chunk, using UUID for lookup
     * Returns null if the world is no longer loaded
     */
    @Nullable
    public World getWorld() {
        // Looked up by UID on every call instead of holding a World reference. Returns null once
        // the world is unloaded.
        return Bukkit.getWorld(worldUID);
    }
    
    /**
     * Get the UUID of the world for this chunk
     */
    public UUID getWorldUID() {
        return worldUID;
    }
    
    public int getChunkX() {
        return chunkX;
    }
    
    public int getChunkZ() {
        return chunkZ;
    }
    
    /**
     * Resolve this chunk tracker back to an actual Chunk object
     * Returns null if the chunk is not currently loaded
     */
    @Nullable
    public Chunk resolveChunk() {
        World world = getWorld();
        if (world == null) {
            return null; // World is no longer loaded
        }
        
        // Checked first so that resolving only returns chunks that are already loaded and never
        // asks getChunkAt to load one.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return null; // Chunk is not loaded
        }
        
        return world.getChunkAt(chunkX, chunkZ);
    }
    
    /**
     * Check if the chunk associated with this tracker is currently loaded
     */
    public boolean isAssociatedChunkLoaded() {
        World world = getWorld();
        if (world == null) {
            return false;
        }
        
        return world.isChunkLoaded(chunkX, chunkZ);
    }
    
    /**
     * Update the last activity timestamp to current time
     */
    public void updateLastActivity() {
        this.lastActivity = System.currentTimeMillis();
    }
    
    /**
     * Get the last activity timestamp in milliseconds
     */
    public long getLastActivity() {
        return lastActivity;
    }
    
    /**
     * Get how many minutes since the last activity
     */
    public long getMinutesSinceLastActivity() {
        long currentTime = System.currentTimeMillis();
        // Integer division truncates, so 119999 ms gives 1 minute.
        return (currentTime - lastActivity) / (60 * 1000);
    }
    
    /**
     * Get a string key representation for this chunk (world:x:z)
     */
    public String getKey() {
        World world = getWorld();
        // Uses the UID when the world is not loaded, so the same chunk can give different keys
        // depending on world state.
        String worldName = (world != null) ? world.getName() : worldUID.toString();
        return worldName + ":" + chunkX + ":" + chunkZ;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an instance of a subclass never equals a ChunkTracker.
        if (o == null || getClass() != o.getClass()) return false;
        ChunkTracker that = (ChunkTracker) o;
        return chunkX == that.chunkX && 
               chunkZ == that.chunkZ &&
               worldUID.equals(that.worldUID);
    }
    
    @Override
    public int hashCode() {
        return hashCode; // Use cached hash code
    }
}
