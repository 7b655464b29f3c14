/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** A crafting-table recipe. */
public class CraftingRecipe implements Recipe {
    private final ItemStack result;

    public CraftingRecipe(ItemStack result) {
        this.result = result;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }
}
