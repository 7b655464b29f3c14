/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.persistence;

/** How a value is stored in a persistent data container. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {};
}
