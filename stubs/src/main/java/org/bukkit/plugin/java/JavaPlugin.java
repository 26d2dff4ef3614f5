// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Console;

/** A plug-in's main class: its description, data folder, config.yml, logger and commands. */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    /** Called by the plug-in manager right after it created the main class. */
    public final void init(PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Console.logger(description.getName());
        description.getCommands().forEach((name, aliases) -> commands.put(name, new Command(name, aliases, this)));
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
    public Server getServer() { return Bukkit.getServer(); }
    public Command getCommand(String name) { return commands.get(name); }
    public Map<String, Command> getCommands() { return commands; }

    /** Set by the plug-in manager, which calls onEnable or onDisable around it. */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    public InputStream getResource(String name) { return loader.getResourceAsStream(name); }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Could not save config.yml", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads the data folder's config.yml, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        FileConfiguration fresh = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) fresh.setDefaults(FileConfiguration.load(in));
        } catch (IOException e) {
            logger.warning("Could not read the jar's config.yml: " + e.getMessage());
        }
        config = fresh;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
}
