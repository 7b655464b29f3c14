/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.entity;

/** Only the spawn reasons are used from this event. */
public final class CreatureSpawnEvent {
    private CreatureSpawnEvent() {}

    /** Why a creature came into the world. */
    public enum SpawnReason {
        NATURAL, SPAWNER, SPAWNER_EGG, BREEDING, COMMAND, CUSTOM, DEFAULT
    }
}
