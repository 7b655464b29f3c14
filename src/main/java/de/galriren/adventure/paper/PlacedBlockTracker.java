package de.galriren.adventure.paper;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Merkt sich von Spielern gesetzte Bloecke, damit BLOCK_BREAK-Ziele mit
 * {@code NOT_TRACKED_AS_PLAYER_PLACED} sie nicht zaehlen. Gehalten wird nur im Speicher, solange
 * das Plug-in laeuft.
 */
public final class PlacedBlockTracker {
    /**
     * Keys are "world/x/y/z" strings in a concurrent set, so marking and removing need no outside
     * lock. Marking the same block twice keeps one entry.
     */
    private final Set<String> placed = ConcurrentHashMap.newKeySet();

    public PlacedBlockTracker(JavaPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
    }

    public void markPlaced(Block block) {
        placed.add(key(block));
    }

    /** Forgets the block, since it is gone once broken; true when a player had placed it. */
    public boolean removePlaced(Block block) {
        return placed.remove(key(block));
    }

    /**
     * Example: the block at 10, 64, -3 in "minecraft:overworld" gives
     * "minecraft:overworld/10/64/-3". The same coordinates in another world give another key.
     */
    private static String key(Block block) {
        Location location = block.getLocation();
        return block.getWorld().getKey().asString() + "/" + location.getBlockX() + "/" + location.getBlockY()
                + "/" + location.getBlockZ();
    }
}
