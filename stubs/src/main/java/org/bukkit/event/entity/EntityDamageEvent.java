/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity takes damage; the final damage is what remains after armour and effects. */
public class EntityDamageEvent extends Event implements Cancellable {
    private final Entity entity;
    private final double finalDamage;

    public EntityDamageEvent(Entity entity, double finalDamage) {
        this.entity = entity;
        this.finalDamage = finalDamage;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getFinalDamage() {
        return finalDamage;
    }
}
