/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

/** Numbered item slots. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    InventoryHolder getHolder();
}
