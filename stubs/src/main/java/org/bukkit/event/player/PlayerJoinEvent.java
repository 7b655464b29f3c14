/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joins the server. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
