/*
 * Block-origin filter values: any block, or only blocks not tracked as player-placed.
 */
package de.galriren.adventure.model;

public enum BlockOrigin {
    ANY,
    NOT_TRACKED_AS_PLAYER_PLACED
}
