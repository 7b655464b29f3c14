/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.CreatureSpawnEvent;

/** Any entity in a world. */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    /** Why the entity came into the world. */
    CreatureSpawnEvent.SpawnReason getEntitySpawnReason();
}
