/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Registers listeners and disables plug-ins. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
