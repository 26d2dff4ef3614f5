// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** An online player: location, view distances, permissions and the messages it was sent. */
public class PlayerImpl extends Entities.Living implements Player {
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    /** Every message this player received, colour codes stripped, in order. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile int clientViewDistance = 10;
    private volatile int viewDistance = Bukkit.getViewDistance();
    private volatile int simulationDistance = Bukkit.getViewDistance();

    public PlayerImpl(String name, UUID uuid, Location loc) {
        super(EntityType.PLAYER, loc, uuid);
        this.name = name;
    }

    /** Host: grants (true) or denies (false) a permission explicitly. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    public void setOp(boolean op) { this.op = op; }
    public void setOnline(boolean online) { this.online = online; }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public long getLastPlayed() { return System.currentTimeMillis(); }
    @Override public int getClientViewDistance() { return clientViewDistance; }
    public void setClientViewDistance(int distance) { clientViewDistance = distance; }
    @Override public int getViewDistance() { return viewDistance; }
    @Override public void setViewDistance(int distance) { viewDistance = distance; }
    @Override public int getSimulationDistance() { return simulationDistance; }
    @Override public void setSimulationDistance(int distance) { simulationDistance = distance; }

    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        return explicit != null ? explicit : Bukkit.getPluginManager().permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        String plain = Console.strip(message);
        messages.add(plain);
        System.out.println("[to " + name + "] " + plain);
    }
}
