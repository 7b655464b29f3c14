/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open window: the top inventory a player looks at. */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();
}
