/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health that can die. */
public interface LivingEntity extends Entity, ProjectileSource {
    /** The player who dealt the last damage, or null. */
    Player getKiller();

    EntityDamageEvent getLastDamageCause();
}
