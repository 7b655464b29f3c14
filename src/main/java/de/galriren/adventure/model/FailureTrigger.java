/*
 * Events that can count as a failure during an activity.
 */
package de.galriren.adventure.model;

public enum FailureTrigger {
    PLAYER_DEATH,
    DAMAGE_TAKEN,
    WORLD_EXIT,
    PLAYER_DISCONNECT
}
