/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

/** An entity with health that can die. */
public interface LivingEntity extends Entity {
}
