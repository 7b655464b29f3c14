/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** A recipe cooked in a furnace, blast furnace or smoker. */
public abstract class CookingRecipe implements Recipe {
    private final ItemStack result;

    protected CookingRecipe(ItemStack result) {
        this.result = result;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }
}
