/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** A recipe known to the server. */
public interface Recipe {
    ItemStack getResult();
}
