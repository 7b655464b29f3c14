/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import java.util.Iterator;

import org.bukkit.inventory.Recipe;

/** Static access to the one running server; {@link #getServer()} is null until one is set. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server running) {
        if (server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        server = running;
    }

    public static Iterator<Recipe> recipeIterator() {
        return server.recipeIterator();
    }
}
