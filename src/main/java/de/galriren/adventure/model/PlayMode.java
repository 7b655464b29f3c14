/*
 * Game modes a player can be in, used to filter objectives.
 */
package de.galriren.adventure.model;

public enum PlayMode {
    SURVIVAL,
    ADVENTURE,
    CREATIVE,
    SPECTATOR
}
