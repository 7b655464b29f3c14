/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.player;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player's statistic grows. */
public class PlayerStatisticIncrementEvent extends PlayerEvent implements Cancellable {
    private final Statistic statistic;
    private final int previousValue;
    private final int newValue;

    public PlayerStatisticIncrementEvent(Player player, Statistic statistic, int previousValue, int newValue) {
        super(player);
        this.statistic = statistic;
        this.previousValue = previousValue;
        this.newValue = newValue;
    }

    public Statistic getStatistic() {
        return statistic;
    }

    public int getPreviousValue() {
        return previousValue;
    }

    public int getNewValue() {
        return newValue;
    }
}
