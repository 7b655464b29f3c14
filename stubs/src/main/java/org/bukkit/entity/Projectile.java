/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile such as an arrow. */
public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
