package brisania.simplememory;

/**
 * Interface that must be implemented by all features of the SimpleMemory plugin
 * Defines the lifecycle methods that each feature must implement
 */
public interface MemoryFeature {
    
    /**
     * Called when the feature is initialized
     * Use this method to set up any tasks, listeners, or other resources
     */
    void initialize();
    
    /**
     * Called when the feature is being shut down
     * Clean up any resources or tasks here
     */
    void shutdown();
    
    /**
     * Gets the friendly name of this feature
     * This name will be used in commands and logs
     *
     * @return The display name of this feature
     */
    String getName();
    
    /**
     * Gets statistics about this feature's performance
     * This will be displayed in the /sm advstats command
     *
     * @return A formatted string with this feature's stats
     */
    String getStats();
}
