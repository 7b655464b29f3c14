/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** A smoker recipe. */
public class SmokingRecipe extends CookingRecipe {
    public SmokingRecipe(ItemStack result) {
        super(result);
    }
}
