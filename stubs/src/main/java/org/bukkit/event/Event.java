/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event;

/**
 * Something that happened on the server, handed to listeners. The cancelled flag takes effect
 * only for events that are {@link Cancellable}.
 */
public abstract class Event {
    /**
     * Bukkit's Event has no cancelled flag.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
