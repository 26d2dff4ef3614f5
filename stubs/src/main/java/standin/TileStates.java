// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;

/** The stand-in's tile entities: a hopper holds an inventory, every other kind only its state. */
public final class TileStates {
    private TileStates() {
    }

    public static BlockState create(Block block, Material type) {
        return type == Material.HOPPER ? new HopperState(block) : new Tile(block, type);
    }

    public static class Tile extends BlockState implements TileState {
        Tile(Block block, Material type) { super(block, type); }
    }

    public static class HopperState extends Tile implements Hopper {
        private final Inventory inventory = new Inventory(this);

        HopperState(Block block) { super(block, Material.HOPPER); }

        @Override public Inventory getInventory() { return inventory; }
        @Override public Location getLocation() { return super.getLocation(); }
    }
}
