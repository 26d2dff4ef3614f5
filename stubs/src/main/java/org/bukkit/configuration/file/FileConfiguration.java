// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's configuration, with the defaults that fill the keys it lacks. */
public class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    public static FileConfiguration load(Reader reader) {
        FileConfiguration config = new FileConfiguration();
        Object data = new Yaml().load(reader);
        if (data instanceof Map<?, ?> map) map.forEach((k, v) -> config.set(String.valueOf(k), v));
        return config;
    }

    public static FileConfiguration load(InputStream in) {
        return load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static FileConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return load(reader);
        } catch (IOException e) {
            return new FileConfiguration();
        }
    }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    @Override
    protected ConfigurationSection getDefaults() { return defaults; }
}
