/*
 * Whether an activity can be repeated never, after a cooldown, or without limit.
 */
package de.galriren.adventure.model;

public enum RepeatMode {
    NEVER,
    COOLDOWN,
    UNLIMITED
}
