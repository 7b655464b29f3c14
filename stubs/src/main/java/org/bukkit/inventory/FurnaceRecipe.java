/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** A furnace recipe. */
public class FurnaceRecipe extends CookingRecipe {
    public FurnaceRecipe(ItemStack result) {
        super(result);
    }
}
