/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** A player has moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
        this.from = from;
    }

    public World getFrom() {
        return from;
    }
}
