/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.plugin;

import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
