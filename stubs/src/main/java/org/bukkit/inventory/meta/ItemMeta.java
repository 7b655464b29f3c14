/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/** An item's name, lore and plug-in data; {@code ItemStack.getItemMeta()} hands out a copy. */
public final class ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private final PersistentDataContainer data;

    public ItemMeta() {
        data = new PersistentDataContainer();
    }

    public ItemMeta(ItemMeta source) {
        displayName = source.displayName;
        lore = source.lore;
        data = new PersistentDataContainer(source.data);
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<Component> lines) {
        lore = lines == null ? null : List.copyOf(lines);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
