/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

/** A human: in this stand-in, always a player. */
public interface HumanEntity extends LivingEntity {
}
