/*
 * Who an activity belongs to: a player, a team or the server.
 */
package de.galriren.adventure.model;

public enum ScopeType {
    PLAYER,
    TEAM,
    SERVER
}
