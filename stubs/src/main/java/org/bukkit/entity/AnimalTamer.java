/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

/** Someone who can tame an animal. */
public interface AnimalTamer {
}
