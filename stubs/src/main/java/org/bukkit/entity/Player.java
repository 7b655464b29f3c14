/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A connected player; messages, titles, action bars and boss bars come from {@link net.kyori.adventure.audience.Audience}. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer, AnimalTamer {
    GameMode getGameMode();

    void playSound(Location location, String sound, float volume, float pitch);

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
