// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, SAND,
    CHEST(true), TRAPPED_CHEST(true), ENDER_CHEST(true), FURNACE(true), BLAST_FURNACE(true), SMOKER(true),
    HOPPER(true), DROPPER(true), DISPENSER(true), BREWING_STAND(true), BEACON(true), SHULKER_BOX(true),
    REDSTONE_WIRE, REPEATER, COMPARATOR(true), OBSERVER, PISTON, STICKY_PISTON, REDSTONE_TORCH, REDSTONE_BLOCK, LEVER,
    TORCH, GLOWSTONE,
    DIAMOND(false, false, 64), EGG(false, false, 16), ROTTEN_FLESH(false, false, 64), BONE(false, false, 64),
    ARROW(false, false, 64), DIAMOND_SWORD(false, false, 1), WHEAT_SEEDS(false, false, 64);

    private final boolean tile;
    private final boolean block;
    private final int maxStack;

    Material() { this(false); }
    Material(boolean tile) { this(tile, true, 64); }
    Material(boolean tile, boolean block, int maxStack) {
        this.tile = tile;
        this.block = block;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStack; }
    /** Whether a block of this type carries a tile entity (a block state of its own). */
    public boolean hasTileEntity() { return tile; }
}
