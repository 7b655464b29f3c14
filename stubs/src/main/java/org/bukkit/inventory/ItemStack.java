/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of one material, with optional meta. */
public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy; changes take effect through {@link #setItemMeta(ItemMeta)}. */
    public ItemMeta getItemMeta() {
        // Gives a blank meta when the stack has none, so it is never null here; Paper returns null
        // for air.
        return meta == null ? new ItemMeta() : new ItemMeta(meta);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : new ItemMeta(itemMeta);
        // Always reports success, even for a material that cannot take the meta, where Paper
        // returns false.
        return true;
    }

    public boolean hasData(DataComponentType component) {
        // Only CONSUMABLE on an edible material counts as present, where Paper reports whether the
        // item actually carries the given component.
        return component == DataComponentTypes.CONSUMABLE && type.isEdible();
    }

    /**
     * Writes the stacks (null for an empty slot) as bytes: material, amount and the plain text of
     * the display name; other meta is not kept by this stand-in.
     */
    public static byte[] serializeItemsAsBytes(ItemStack... items) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(items.length);
            for (ItemStack item : items) {
                output.writeBoolean(item != null);
                if (item == null) continue;
                output.writeUTF(item.type.name());
                output.writeInt(item.amount);
                Component name = item.meta == null ? null : item.meta.displayName();
                output.writeUTF(name instanceof TextComponent text ? text.content() : "");
            }
            output.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            ItemStack[] items = new ItemStack[input.readInt()];
            for (int index = 0; index < items.length; index++) {
                if (!input.readBoolean()) continue;
                items[index] = new ItemStack(Material.valueOf(input.readUTF()), input.readInt());
                String name = input.readUTF();
                if (!name.isEmpty()) {
                    ItemMeta itemMeta = new ItemMeta();
                    itemMeta.displayName(Component.text(name));
                    items[index].setItemMeta(itemMeta);
                }
            }
            return items;
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalArgumentException("invalid item data", exception);
        }
    }
}
