/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player takes smelted items out of a furnace. */
public class FurnaceExtractEvent extends Event {
    private final Player player;
    private final Material itemType;
    private final int itemAmount;

    /**
     * Unlike Paper, this has no block or experience.
     */
    public FurnaceExtractEvent(Player player, Material itemType, int itemAmount) {
        this.player = player;
        this.itemType = itemType;
        this.itemAmount = itemAmount;
    }

    public Player getPlayer() {
        return player;
    }

    public Material getItemType() {
        return itemType;
    }

    public int getItemAmount() {
        return itemAmount;
    }
}
