/* Plain stand-in for the Paper server, written for this project: array-backed inventories and open windows. */
package standin.server;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Numbered slots with a title, as {@code createInventory} makes them. */
final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        // Any positive multiple of 9 is accepted here, while Paper also rejects sizes above 54.
        if (size <= 0 || size % 9 != 0) throw new IllegalArgumentException("Size must be a multiple of 9, not " + size);
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** An open window: the top inventory and the player looking at it. */
    record View(Inventory top, Player player) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Too many items: " + contents.length);
        clear();
        for (int slot = 0; slot < contents.length; slot++) setItem(slot, contents[slot]);
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** Title, size and each non-empty slot: {@code slot: MATERIAL xAmount "name" lore: a / b}. */
    static String describe(Inventory inventory) {
        StringBuilder text = new StringBuilder(inventory instanceof StandInInventory own ? own.title : "")
                .append(" (size ").append(inventory.getSize()).append(')');
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) text.append(" | ").append(slot).append(": ").append(describe(item));
        }
        return text.toString();
    }

    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (!item.hasItemMeta()) return text.toString();
        ItemMeta meta = item.getItemMeta();
        if (meta.displayName() != null) text.append(" \"").append(StandInServer.plain(meta.displayName())).append('"');
        List<?> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            text.append(" lore: ").append(meta.lore().stream().map(StandInServer::plain).collect(Collectors.joining(" / ")));
        }
        return text.toString();
    }
}
