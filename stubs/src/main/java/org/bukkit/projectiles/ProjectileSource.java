/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.projectiles;

/** Whatever can shoot a projectile. */
public interface ProjectileSource {
}
