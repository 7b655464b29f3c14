package de.galriren.adventure.backpack;

import de.galriren.adventure.storage.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** Der Inhalt jedes Rucksacks in einer eigenen Datei {@code <uuid>.items}. */
public final class BackpackStore {
    private final Path directory;

    public BackpackStore(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    /** The saved contents fitted to size; a player without a file has an empty backpack. */
    public ItemStack[] load(UUID playerId, int size) throws IOException {
        Path file = file(playerId);
        if (!Files.exists(file)) {
            return new ItemStack[size];
        }
        try {
            // copyOf pads missing slots with null and cuts off stacks past size. A 54-slot file
            // loaded at 27 slots keeps only the first 27 stacks, and the next save writes only
            // those.
            return Arrays.copyOf(ItemStack.deserializeItemsFromBytes(Files.readAllBytes(file)), size);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Rucksack von " + playerId + " ist beschaedigt: " + exception.getMessage(), exception);
        }
    }

    public void save(UUID playerId, ItemStack[] contents) throws IOException {
        AtomicFiles.writeAtomically(file(playerId), ItemStack.serializeItemsAsBytes(contents));
    }

    private Path file(UUID playerId) {
        // The name is the UUID's string form, one file per player id.
        return directory.resolve(playerId + ".items");
    }
}
