// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plugin.yml: name, version, main, depend, softdepend, commands and permissions. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> data = new Yaml().load(in);
        this.yaml = data != null ? data : new LinkedHashMap<>();
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public List<String> getDepend() { return list(yaml.get("depend")); }
    public List<String> getSoftDepend() { return list(yaml.get("softdepend")); }

    /** Command name to its aliases. */
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, spec) -> commands.put(String.valueOf(name),
                    spec instanceof Map<?, ?> s ? list(s.get("aliases")) : new ArrayList<>()));
        }
        return commands;
    }

    /** The declared default of a permission ("true", "false", "op", "not op"), null when undeclared. */
    public String getPermissionDefault(String permission) {
        if (yaml.get("permissions") instanceof Map<?, ?> map && map.get(permission) instanceof Map<?, ?> spec) {
            return String.valueOf(spec.containsKey("default") ? spec.get("default") : "op");
        }
        return null;
    }

    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> l) l.forEach(v -> result.add(String.valueOf(v)));
        else if (value != null) result.add(String.valueOf(value));
        return result;
    }
}
