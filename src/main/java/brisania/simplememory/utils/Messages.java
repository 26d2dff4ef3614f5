/*
 * Static helper shared across the plugin: init must store the plugin before debug can log, while
 * send and the broadcasts work without it. Every outgoing line passes through colorize, and both
 * broadcasts also echo the message to the console.
 */
package brisania.simplememory.utils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import brisania.simplememory.SimpleMemory;

/**
 * Sends the plugin's messages, translating '&' colour codes. Admins are the holders of
 * "simplememory.admin"; debug lines reach the log only while "general.debug" is true.
 */
public final class Messages {

    private static SimpleMemory plugin;

    private Messages() {
    }

    public static void init(SimpleMemory instance) {
        plugin = instance;
    }

    public static void send(CommandSender sender, String message) {
        sender.sendMessage(colorize(message));
    }

    public static void broadcast(String message) {
        Bukkit.getOnlinePlayers().forEach(player -> send(player, message));
        send(Bukkit.getConsoleSender(), message);
    }

    public static void broadcastToAdmins(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("simplememory.admin")) {
                send(player, message);
            }
        }
        send(Bukkit.getConsoleSender(), message);
    }

    public static void debug(String message) {
        if (plugin != null && plugin.getConfig().getBoolean("general.debug", false)) {
            plugin.getLogger().info("[Debug] " + message);
        }
    }

    private static String colorize(String message) {
        // Only an '&' followed by a digit, a-f, k-o or r, in either case, becomes the section
        // sign; for example "&cHi &zX" yields "§cHi &zX".
        return message.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
