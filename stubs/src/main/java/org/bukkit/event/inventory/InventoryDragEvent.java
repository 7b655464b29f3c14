/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** Items dragged across slots. */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
