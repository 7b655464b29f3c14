/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** Owns an inventory; menus are recognised by their holder type. */
public interface InventoryHolder {
    Inventory getInventory();
}
