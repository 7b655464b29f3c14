/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
