/* Stand-in for the Paper server API: only the members the plug-in calls, written for this project. */
package org.bukkit;

import org.bukkit.block.Block;

/** A loaded world; its key is the dimension key, such as "minecraft:the_nether". */
public interface World {
    String getName();

    NamespacedKey getKey();

    Block getBlockAt(int x, int y, int z);
}
