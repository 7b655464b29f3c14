/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

/** A creature a player can tame. */
public interface Tameable extends LivingEntity {
}
