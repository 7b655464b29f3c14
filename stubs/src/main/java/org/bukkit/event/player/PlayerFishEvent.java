/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A fishing rod event; CAUGHT_FISH carries the caught item entity. */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    /** What happened to the hook. */
    public enum State {
        FISHING, CAUGHT_FISH, CAUGHT_ENTITY, FAILED_ATTEMPT, REEL_IN
    }

    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) {
        super(player);
        this.caught = caught;
        this.state = state;
    }

    public Entity getCaught() {
        return caught;
    }

    public State getState() {
        return state;
    }
}
