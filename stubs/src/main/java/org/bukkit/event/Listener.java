/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
