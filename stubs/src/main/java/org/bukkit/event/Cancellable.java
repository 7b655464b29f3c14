/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event;

/** An event a listener can cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
