// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml, handed to its executor and tab completer. */
public class Command {
    private final String name;
    private final List<String> aliases;
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public Command(String name, List<String> aliases, Plugin owner) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
        this.owner = owner;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        CommandExecutor target = executor != null ? executor : (CommandExecutor) owner;
        return target.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer : (TabCompleter) owner;
        List<String> result = target.onTabComplete(sender, this, alias, args);
        return result != null ? result : new ArrayList<>();
    }
}
