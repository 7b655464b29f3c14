/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import java.util.Iterator;

import org.bukkit.inventory.Recipe;

/** The running server, as the plug-in sees it. */
public interface Server {
    Iterator<Recipe> recipeIterator();
}
