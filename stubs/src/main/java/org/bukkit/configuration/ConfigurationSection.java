// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values by '.'-separated path. A getter without a default falls back to the root's defaults (the
 * jar's file); a getter given a default uses it whenever this configuration lacks the key.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The root's defaults; none here. */
    protected ConfigurationSection getDefaults() { return null; }

    /**
     * Reads only this configuration's own values, unlike Bukkit, whose get without a default falls
     * back to the defaults.
     */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) return map.get(key);
        Object child = map.get(key.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(key.substring(dot + 1)) : null;
    }

    private Object getOrDefault(String key) {
        Object value = get(key);
        ConfigurationSection defaults = root.getDefaults();
        return value != null || defaults == null ? value : defaults.get(path.isEmpty() ? key : path + "." + key);
    }

    public boolean isConfigurationSection(String key) { return getOrDefault(key) instanceof ConfigurationSection; }
    public boolean isList(String key) { return getOrDefault(key) instanceof List; }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(key);
            else map.put(key, value instanceof Map<?, ?> m ? fromMap(key, m) : value);
            return;
        }
        String head = key.substring(0, dot);
        if (!(map.get(head) instanceof ConfigurationSection)) map.put(head, new ConfigurationSection(root, child(head)));
        ((ConfigurationSection) map.get(head)).set(key.substring(dot + 1), value);
    }

    private String child(String key) { return path.isEmpty() ? key : path + "." + key; }

    private ConfigurationSection fromMap(String key, Map<?, ?> values) {
        ConfigurationSection section = new ConfigurationSection(root, child(key));
        values.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    public ConfigurationSection createSection(String key) {
        set(key, new LinkedHashMap<>());
        return getConfigurationSection(key);
    }

    /**
     * A section found only in the defaults gives null in this stub, unlike Bukkit, which creates
     * it from the defaults.
     */
    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection s ? s : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public String getString(String key) { return text(getOrDefault(key), null); }
    public String getString(String key, String def) { return text(get(key), def); }

    private static String text(Object v, String def) {
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public boolean getBoolean(String key) { return getOrDefault(key) instanceof Boolean b && b; }
    public boolean getBoolean(String key, boolean def) { return get(key) instanceof Boolean b ? b : def; }

    public int getInt(String key) { return getInt(key, getOrDefault(key) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String key, int def) { return get(key) instanceof Number n ? n.intValue() : def; }

    public long getLong(String key) { return getLong(key, getOrDefault(key) instanceof Number n ? n.longValue() : 0L); }
    public long getLong(String key, long def) { return get(key) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String key) { return getDouble(key, getOrDefault(key) instanceof Number n ? n.doubleValue() : 0.0); }
    public double getDouble(String key, double def) { return get(key) instanceof Number n ? n.doubleValue() : def; }

    public List<String> getStringList(String key) {
        List<String> result = new ArrayList<>();
        // Adds every element as text, unlike Bukkit, which keeps only strings and primitive
        // wrappers and skips others such as maps.
        if (getOrDefault(key) instanceof List<?> list) list.forEach(v -> result.add(String.valueOf(v)));
        return result;
    }
}
