/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** A living entity dies. */
public class EntityDeathEvent extends Event {
    /**
     * Not Cancellable here; Paper's EntityDeathEvent is.
     */
    private final LivingEntity entity;

    public EntityDeathEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
