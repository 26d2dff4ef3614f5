// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plug-ins and hands events to their handlers. */
public class PluginManager {
    private final List<JavaPlugin> order = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final File pluginsFolder;

    private record Registration(Listener listener, Plugin plugin, Method method, EventHandler spec) {
        Class<?> eventClass() { return method.getParameterTypes()[0]; }
    }

    public PluginManager(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }

    /** Host: loads a plug-in jar by its plugin.yml. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            return loadPlugin(new PluginDescriptionFile(in), loader);
        }
    }

    /** Host: creates a plug-in's main class from a description and the loader that holds it. */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader loader) throws Exception {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()), loader);
        order.add(plugin);
        plugin.onLoad();
        return plugin;
    }

    public Plugin[] getPlugins() { return order.toArray(new Plugin[0]); }

    public void enablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (p.isEnabled()) return;
        p.getLogger().info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        p.setEnabled(true);
        try {
            p.onEnable();
        } catch (Throwable e) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
            disablePlugin(p);
            return;
        }
        callEvent(new PluginEnableEvent(p));
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            p.onDisable();
        } catch (Throwable e) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
        }
        // Here onDisable runs before the handlers are dropped and PluginDisableEvent fires after
        // that, so the plug-in's own handlers never get it; Bukkit fires the event before
        // onDisable.
        handlers.removeIf(r -> r.plugin == p);
        p.setEnabled(false);
        callEvent(new PluginDisableEvent(p));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a non-public @EventHandler is skipped, unlike
        // Bukkit, which also registers the class's declared methods; nor is the plug-in checked
        // for being enabled, which Bukkit requires.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Registration(listener, plugin, m, spec));
        }
    }

    /** Drops the listener's handlers, those of one event class only when it is given. */
    public void unregister(Listener listener, Class<? extends Event> eventClass) {
        handlers.removeIf(r -> r.listener == listener && (eventClass == null || r.eventClass() == eventClass));
    }

    /** Hands the event to every handler whose parameter takes it, LOWEST to MONITOR. */
    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : handlers) if (r.eventClass().isInstance(event)) matching.add(r);
        matching.sort(Comparator.comparing(r -> r.spec.priority()));
        for (Registration r : matching) {
            if (r.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a permission that nobody set explicitly is held: by plugin.yml's default, else by op. */
    public boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin p : order) {
            String def = p.getDescription().getPermissionDefault(permission);
            if (def == null) continue;
            switch (def.toLowerCase()) {
                case "true": return true;
                case "false": return false;
                // Only the spelling "not op" gives not-op here; "!op" or "notop" fall to the op
                // branch, whereas Bukkit reads them as not op.
                case "not op": return !op;
                default: return op;
            }
        }
        return op;
    }
}
