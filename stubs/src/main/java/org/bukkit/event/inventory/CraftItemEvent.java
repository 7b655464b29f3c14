/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Recipe;

/** A player takes the result of a recipe. */
public class CraftItemEvent extends Event implements Cancellable {
    private final Recipe recipe;
    private final HumanEntity whoClicked;

    /**
     * Unlike Paper, not an InventoryClickEvent here.
     */
    public CraftItemEvent(Recipe recipe, HumanEntity whoClicked) {
        this.recipe = recipe;
        this.whoClicked = whoClicked;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }
}
