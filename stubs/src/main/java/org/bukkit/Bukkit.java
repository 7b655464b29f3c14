/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server; {@link #getServer()} is null until one is set. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /** Sets the running server; null clears it once that server has stopped. */
    public static void setServer(Server running) {
        // Null always clears here, and another server may follow; Bukkit throws once any server is
        // set.
        if (server != null && running != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        server = running;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }

    public static Iterator<Recipe> recipeIterator() {
        return server.recipeIterator();
    }
}
