/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
