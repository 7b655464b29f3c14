/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

/** Any entity in a world. */
public interface Entity {
}
