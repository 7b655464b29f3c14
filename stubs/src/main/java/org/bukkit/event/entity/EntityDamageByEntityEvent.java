/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity takes damage from another entity, such as a player or an arrow. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double finalDamage) {
        super(entity, finalDamage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
