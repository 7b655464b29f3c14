/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** A blast-furnace recipe. */
public class BlastingRecipe extends CookingRecipe {
    public BlastingRecipe(ItemStack result) {
        super(result);
    }
}
