// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

/** The handlers registered for one event class (and what it is assignable from). */
public class HandlerList {
    private final Class<? extends Event> eventClass;

    public HandlerList(Class<? extends Event> eventClass) { this.eventClass = eventClass; }

    /** Drops the listener's handlers of this event class. */
    public void unregister(Listener listener) { Bukkit.getPluginManager().unregister(listener, eventClass); }

    /** Drops every handler of the listener. */
    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(listener, null); }
}
