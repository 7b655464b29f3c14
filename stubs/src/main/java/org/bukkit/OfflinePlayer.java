/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online; the name is null for one who never joined. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
